/*
 * Shows a grid of fixed color swatches and mixes the ones the user picks into a single preview
 * color. The grid is built only after the first layout pass, because its column count depends on
 * the measured width. Each pick adds a chip to the selected-color flex row and halves the running
 * mix with the new color. It then fades the preview to the result and shows the hex value with a
 * matched name from color_names. The reset text clears the chips, the adapter's state, the mix and
 * the preview together.
 */
package org.dalvero.colormixer;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.colorpicker.palette.ColorMatcher;

/**
 * 색상표 액티비티
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ColorMixerActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = ColorMixerActivity.class.getSimpleName();
	private ViewGroup rootLayout;            //루트 layout
	private RecyclerView colorList;    //색상 그리드뷰
	private TextView resetText;        //리셋 텍스트뷰
	private ViewGroup selectedLayout;//선택한 색상 layout
	private FlexboxLayout selectedColorFlex;    //선택한 색상 flex layout
	private ImageView blendedColorView;    //혼합 색상 imageview
	private TextView blendedColorText;    //혼합 색상명 textview
	private ColorSwatchAdapter adapter;
	private GridLayoutManager layoutManager;
	private String[] colorNames;
	/**
	 * Running mix of every color picked so far. Null means nothing has been picked yet, so the
	 * next pick is taken as-is rather than blended.
	 */
	private Integer blendedColor = null;
	/**
	 * Created on the first pick and reused through setColor on later picks.
	 */
	private ColorMatcher colorPicker = null;
	/**
	 * Current fade on blendedColorView, kept so that a new pick or a reset can cancel it.
	 */
	private ValueAnimator backgroundAnim = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.colormixer_main_activity);

		rootLayout = (ViewGroup) this.findViewById(R.id.rootLayout);
		colorList = (RecyclerView) this.findViewById(R.id.colorRv);
		resetText = (TextView) this.findViewById(R.id.colorResetTv);
		selectedLayout = (ViewGroup) findViewById(R.id.selectedColorLayout);
		selectedColorFlex = (FlexboxLayout) findViewById(R.id.selectedColorFlexBox);
		blendedColorView = (ImageView) findViewById(R.id.blendedColorIv);
		blendedColorText = (TextView) findViewById(R.id.blendedColorTv);

		// Stays hidden until the first pick makes it visible in onColorSelected.
		selectedLayout.setVisibility(View.GONE);
		resetText.setOnClickListener(this);

		colorNames = getResources().getStringArray(R.array.color_names);
		// Recycler setup is deferred to layout, since the span count is derived from colorList's
		// width, which is zero before measuring.
		setupLayoutListener();
	}

	@Override
	public void onClick(View v) {
		// Reset returns every piece of mixing state to its pre-pick values, including a running
		// fade that could otherwise repaint the cleared preview.
		if (resetText == v) {
			selectedColorFlex.removeAllViews();
			adapter.clear();
			selectedLayout.setVisibility(View.GONE);
			// Null makes the next pick start a fresh mix instead of blending with the old one.
			blendedColor = null;
			if (backgroundAnim != null) {
				backgroundAnim.cancel();
				backgroundAnim = null;
			}
			blendedColorView.setBackgroundColor(Color.TRANSPARENT);
			blendedColorText.setText("");
		}
	}

	private void setupLayoutListener() {
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					if (!rootLayout.getViewTreeObserver().isAlive()) {
						return;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// The listener unregisters itself at once, so the setup below runs only on
						// the first layout pass.
						rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					setupRecycler();

					ArrayList<ColorItem> colors = new ArrayList<>();
					// Nineteen fixed swatches, shown in this order.
					Integer[] intColors = new Integer[]{Color.BLACK, Color.WHITE, Color.RED, 0xffff7f00, Color.GREEN, Color.BLUE, Color.YELLOW, 0xff4b0082, 0xff9400d3, Color.CYAN, Color.MAGENTA, 0xffc0c0c0, 0xff808080, 0xff800000, 0xff808000, 0xff008000, 0xff800080, 0xff008080, 0xff000080};
					for (Integer intColor : intColors) {
						ColorItem ci = new ColorItem(intColor);
						colors.add(ci);
					}
					adapter.setItems(colors);

					final int height = rootLayout.getHeight();
					// Gives the preview at least a quarter of the root height; for example, a 1600
					// px root gives it 400 px.
					if (blendedColorView.getHeight() < height / 4) {
						ViewGroup.LayoutParams params = blendedColorView.getLayoutParams();
						params.height = height / 4;
						blendedColorView.setLayoutParams(params);
					}

					colorList.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Sizes bottomView to fill the space left below the grid. It is read
							// 100 ms later, after the swatches were just handed to the adapter in
							// this pass.
							int height = rootLayout.getHeight() - colorList.getBottom();
							View v = findViewById(R.id.bottomView);
							ViewGroup.LayoutParams params = v.getLayoutParams();
							params.height = height;
							v.setLayoutParams(params);
							Logger.debug(TAG, "height=" + height);
						}
					}, 100);
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		});
	}

	private void setupRecycler() {
		int itemWidth = (int) (getResources().getDimension(R.dimen.colormixer_item_width));
		int itemHLeftMargin = (int) (getResources().getDimension(R.dimen.colormixer_item_left_margin));
		int itemHSpacing = (int) (getResources().getDimension(R.dimen.colormixer_item_left_margin)) * 2;
		// Column count allows one left margin between columns. With a 1080 px list, 100 px items
		// and a 10 px margin: query = 9, Margin = 90, cnt = 990 / 100 = 9.
		int query = colorList.getWidth() / itemWidth - 1;
		int Margin = itemHLeftMargin * query;
		int cnt = (colorList.getWidth() - Margin) / itemWidth;
		colorList.setNestedScrollingEnabled(false);
		ViewCompat.setNestedScrollingEnabled(colorList, false);

		// Lets the list size itself to the full height of its rows instead of scrolling, with
		// nested scrolling off above.
		layoutManager = new WrappableGridLayoutManager(this, cnt, colorList);
		colorList.setLayoutManager(layoutManager);
		adapter = new ColorSwatchAdapter(this);
		colorList.setAdapter(adapter);
		adapter.setOnColorSelectedListener(new ColorSwatchAdapter.OnColorSelectedListener() {
			@Override
			public void onColorSelected(View view, int pos, ColorItem item) {
				LayoutInflater linflater = LayoutInflater.from(ColorMixerActivity.this);
				View v = linflater.inflate(R.layout.colormixer_selected_color, null);
				View colorView = v.findViewById(R.id.colorView);
				colorView.setBackgroundColor(item.color);


				int leftMargin = (int) DisplayUtil.dipToPixel(ColorMixerActivity.this, 5f);
				int rightMargin = (int) DisplayUtil.dipToPixel(ColorMixerActivity.this, 5f);
				FlexboxLayoutManager.LayoutParams params = new FlexboxLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Each chip gets 5 dp of left and top margin.
				params.setMargins(leftMargin, rightMargin, 0, 0);
				selectedColorFlex.addView(v, params);

				// Each pick is averaged with the whole previous mix, so the newest color weighs
				// 1/2, the one before 1/4, and so on.
				if (blendedColor != null) {
					blendedColor = blendColors(blendedColor, item.color, 0.5f);
				} else {
					blendedColor = item.color;
				}
				animateBackgroundColor(blendedColorView, blendedColor);

				String colorName = "";
				if (colorPicker == null) {
					colorPicker = new ColorMatcher(blendedColor);
				} else {
					colorPicker.setColor(blendedColor);
				}
				// A negative index or one beyond the name array leaves colorName empty, so only
				// the hex code is shown.
				int idx = colorPicker.getIndex();
				if (idx >= 0) {
					try {
						if (idx < colorNames.length) {
							colorName = colorNames[idx];
						}
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}

				// Only the low 24 bits are printed, so alpha is dropped; 0xFF7F007F gives
				// "#7F007F".
				StringBuilder sb = new StringBuilder(String.format("#%06X", 0xFFFFFF & blendedColor));
				if (StringUtils.isNotEmpty(colorName)) {
					sb.append(" (" + colorName + ")");
				}
				blendedColorText.setText(sb.toString());
				if (selectedLayout.getVisibility() != View.VISIBLE) {
					selectedLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		colorList.addItemDecoration(new ColorItemDecoration(itemHLeftMargin, itemHSpacing, cnt));
	}

	/**
	 * Fades the view's background over 500 ms from its current solid color to the target. On
	 * platforms before Honeycomb it sets the color directly.
	 */
	private void animateBackgroundColor(final View view, int color) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Starts from transparent when the background is not a ColorDrawable, as on the
				// first pick.
				int oldColor = 0;
				Drawable bg = view.getBackground();
				if (bg instanceof ColorDrawable) {
					ColorDrawable cd = (ColorDrawable) bg;
					oldColor = cd.getColor();
				}

				// Cancelling the previous fade first keeps two animators from writing the same
				// background; the new fade starts from whatever color is showing now.
				if (backgroundAnim != null) {
					backgroundAnim.cancel();
				}
				ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, color);
				colorAnim.setDuration(500);
				colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// Skips updates once the activity is finishing, since the animator may
						// still tick after that.
						if (isFinishing()) {
							return;
						}
						view.setBackgroundColor((Integer) animation.getAnimatedValue());
					}
				});
				colorAnim.start();
				backgroundAnim = colorAnim;
			} else {
				view.setBackgroundColor(color);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Mixes two ARGB colors channel by channel, with ratio as the weight of color2, clamped to
	 * 0..1. Red 0xFFFF0000 and blue 0xFF0000FF at 0.5 give a = 255, r = 127.5, g = 0, b = 127.5.
	 */
	private int blendColors(int color1, int color2, float ratio) {
		if (ratio > 1f) {
			ratio = 1f;
		} else if (ratio < 0f) {
			ratio = 0f;
		}
		final float inverseRatio = 1f - ratio;

		float a = (((color1 >> 24) & 0xff) * inverseRatio) + (((color2 >> 24) & 0xff) * ratio);
		float r = (((color1 & 0xff0000) >> 16) * inverseRatio) + (((color2 & 0xff0000) >> 16) * ratio);
		float g = (((color1 & 0xff00) >> 8) * inverseRatio) + (((color2 & 0xff00) >> 8) * ratio);
		float b = (((color1 & 0xff)) * inverseRatio) + (((color2 & 0xff)) * ratio);

		// Channels are truncated, not rounded, before packing, so the example above becomes
		// 0xFF7F007F.
		int colorA = ((int) a) << 24;
		int colorR = ((int) r) << 16;
		int colorG = ((int) g) << 8;
		int colorB = ((int) b);

		int rgba = colorA | colorR | colorG | colorB;
		return rgba;
	}

}
