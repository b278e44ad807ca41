/*
 * Shows a color chooser in a rounded alert dialog with two tabs held in a ViewSwitcher: an HSV
 * picker made of a hue bar and a saturation/brightness square, and a palette view. Touches on the
 * bar and the square write into the shared hsv array, then move the cursor images and repaint the
 * new-color swatch from it, while the old swatch keeps the starting color. Cursor placement needs
 * measured sizes, so it first runs after layout. OK, Cancel, Back and the optional transparent
 * button all report through the same listener.
 */
package org.test.flashtest.fingerpainter.dialog.color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

public class ColorPickerDialog implements View.OnClickListener {
	/**
	 * Tab backgrounds are black with different alpha: the shown tab gets 0x20 alpha and the hidden
	 * tab 0x80, so the hidden tab looks darker.
	 */
	final int selectedTabColor = 0x20000000;
	final int unselectedTabColor = 0x80000000;

	public interface ColorDialogListener {
		void onColorPicked(ColorPickerDialog dialog, int color);

		void onCancelled(ColorPickerDialog dialog);
	}

	/**
	 * Hue in degrees [0,360), saturation and brightness in [0,1]. This array is the single source
	 * of the current color, read by currentColor and by both cursor updates.
	 */
	final float[] hsv = new float[3];

	final ColorDialogListener listener;

	ViewSwitcher pickerSwitcher;
	ImageView firstTypeButton;
	ImageView secondTypeButton;
	ColorPaletteView palette;

	final View hueBar;
	final ColorPickerView satBriPicker;
	final ImageView hueCursor;
	final View oldColorView;
	final View newColorView;
	final ImageView satBriTarget;
	final ViewGroup pickerContainer;
	final AlertDialog dialog;

	public ColorPickerDialog(Context context, int color, ColorDialogListener listener) {
		this(context, color, false, listener);
	}

	public ColorPickerDialog(Context context, int color, boolean transparentInclude,
	    ColorDialogListener listener) {
		this.listener = listener;
		Color.colorToHSV(color, hsv);

		final LayoutInflater inflater = LayoutInflater.from(context);
		final View pickerView = inflater.inflate(R.layout.paint_picker_dialog, null);

		pickerSwitcher = (ViewSwitcher) pickerView.findViewById(R.id.pickerSwitcher);
		firstTypeButton = (ImageView) pickerView.findViewById(R.id.pickerType1);
		secondTypeButton = (ImageView) pickerView.findViewById(R.id.pickerType2);
		palette = (ColorPaletteView) pickerView.findViewById(R.id.colorPaletteView);

		hueBar = pickerView.findViewById(R.id.paint_picker_viewHue);
		satBriPicker = (ColorPickerView) pickerView.findViewById(R.id.paint_picker_viewSatBri);
		hueCursor = (ImageView) pickerView.findViewById(R.id.paint_picker_cursor);
		oldColorView = pickerView.findViewById(R.id.paint_picker_warnaLama);
		newColorView = pickerView.findViewById(R.id.paint_picker_warnaBaru);
		satBriTarget = (ImageView) pickerView.findViewById(R.id.paint_picker_target);
		pickerContainer = (ViewGroup) pickerView.findViewById(R.id.paint_picker_viewContainer);

		// The square is drawn for one hue, so it must be told whenever hsv[0] changes, as the hue
		// bar listener does below.
		satBriPicker.setHue(getHue());

		oldColorView.setBackgroundColor(color);
		newColorView.setBackgroundColor(color);
		hueBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res = false;
				if (event.getAction() == MotionEvent.ACTION_MOVE
				    || event.getAction() == MotionEvent.ACTION_DOWN
				    || event.getAction() == MotionEvent.ACTION_UP) {
					// Maps y to a hue with the top at 360 and the bottom at 0, clamping drags
					// outside the bar. On a 360 px bar, y 90 gives 360 - 90 = 270. A y past the
					// bottom is pulled just inside so the hue stays above 0, and a result of
					// exactly 360 (y at 0) is folded to 0 so the hue stays below 360.
					float y = event.getY();
					if (y < 0)
						y = 0;
					if (y > hueBar.getMeasuredHeight())
						y = hueBar.getMeasuredHeight() - 0.001f;
					float hue = 360.0f - y * (360.f / hueBar.getMeasuredHeight());
					if (hue == 360.f)
						hue = 0;
					setHue(hue);
					satBriPicker.setHue(getHue());
					updateHueCursor();
					newColorView.setBackgroundColor(currentColor());
					res = true;
				}
				return res;
			}
		});

		satBriPicker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res = false;
				if (event.getAction() == MotionEvent.ACTION_MOVE
				    || event.getAction() == MotionEvent.ACTION_DOWN
				    || event.getAction() == MotionEvent.ACTION_UP) {
					// Clamps to the square, then maps x to saturation and y inversely to
					// brightness, so the top edge is full brightness. On a 200 x 100 square, x 50
					// and y 25 give saturation 0.25 and brightness 0.75.
					float x = event.getX();
					float y = event.getY();
					if (x < 0)
						x = 0;
					if (x > satBriPicker.getMeasuredWidth())
						x = satBriPicker.getMeasuredWidth();
					if (y < 0)
						y = 0;
					if (y > satBriPicker.getMeasuredHeight())
						y = satBriPicker.getMeasuredHeight();

					setSaturation(1.f / (satBriPicker.getMeasuredWidth()) * x);
					setBrightness(1 - (1.f / satBriPicker.getMeasuredHeight()) * y);
					updateSatBriTarget();
					newColorView.setBackgroundColor(currentColor());

					res = true;
				}
				return res;
			}
		});

		final AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    // The listener is optional; with none set, OK only closes the dialog.
				    if (listener != null) {
					    int hsvColor = currentColor();
					    int pickedColor = hsvColor;
					    // Child 1 is the palette tab. When it is shown but nothing has been picked
					    // there (getColor is null), the HSV color is reported instead.
					    if (pickerSwitcher.getDisplayedChild() == 1
					        && palette.getColor() != null) {
						    pickedColor = palette.getColor();
					    }
					    listener.onColorPicked(ColorPickerDialog.this, pickedColor);
				    }
				    dialog.dismiss();
			    }
		    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    if (listener != null)
					    listener.onCancelled(ColorPickerDialog.this);
				    dialog.dismiss();
			    }
		    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				    if (listener != null)
					    listener.onCancelled(ColorPickerDialog.this);
				    ColorPickerDialog.this.dialog.dismiss();
			    }
		    });
		// The transparent button reports color 0, which as ARGB is fully transparent.
		if (transparentInclude) {
			builder.setNeutralButton(R.string.cc_transparent_color,
			    new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					    if (listener != null)
						    listener.onColorPicked(ColorPickerDialog.this, 0);
					    dialog.dismiss();
				    }
			    });
		}
		dialog = builder.create();
		dialog.setView(pickerView, 0, 0, 0, 0);

		// Measured sizes are zero until the first layout, so the cursors are placed then. The
		// listener removes itself so later layouts do not move them again.
		pickerView.getViewTreeObserver().addOnGlobalLayoutListener(
		    new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					updateHueCursor();
					updateSatBriTarget();
					pickerView.getViewTreeObserver()
					    .removeGlobalOnLayoutListener(this);
				}
			});

		firstTypeButton.setBackgroundColor(selectedTabColor);
		secondTypeButton.setBackgroundColor(unselectedTabColor);
		firstTypeButton.setOnClickListener(this);
		secondTypeButton.setOnClickListener(this);
		palette.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN selects a palette cell, but every event is consumed so the rest
				// of the gesture stays with the palette.
				final int action = event.getAction();
				final float x = event.getX();
				final float y = event.getY();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					palette.setSelection((int) x, (int) y);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Inverse of the hue bar's touch mapping: on a 360 px bar, hue 270 gives 360 - 270 = 90. Hue 0
	 * gives the full height, which is snapped to 0 so the cursor sits at the top, where a touch
	 * sets hue 0.
	 */
	protected void updateHueCursor() {
		final float scaleY = hueBar.getMeasuredHeight() - (getHue() * hueBar.getMeasuredHeight() / 360.f);
		final float y = (scaleY == hueBar.getMeasuredHeight() ? 0 : scaleY);

		// position the view
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hueCursor
		    .getLayoutParams();
		// Margins are relative to the container's content area, so its padding is subtracted. Half
		// the cursor size is also subtracted, which centers the cursor on the point.
		layoutParams.leftMargin = (int) (hueBar.getLeft()
		    - Math.floor(hueCursor.getMeasuredWidth() / 2) - pickerContainer.getPaddingLeft());
		layoutParams.topMargin = (int) (y + hueBar.getTop()
		    - Math.floor(hueCursor.getMeasuredHeight() / 2) - pickerContainer.getPaddingTop());
		hueCursor.setLayoutParams(layoutParams);
	}

	protected void updateSatBriTarget() {

		// Inverse of the square's touch mapping: saturation scales across the width, and
		// brightness 1 sits at the top.
		final float x = getSaturation() * satBriPicker.getMeasuredWidth();
		final float y = (1 - getBrightness()) * satBriPicker.getMeasuredHeight();

		// position the view

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) satBriTarget
		    .getLayoutParams();
		layoutParams.leftMargin = (int) (x + satBriPicker.getLeft()
		    - Math.floor(satBriTarget.getMeasuredWidth() / 2) - pickerContainer.getPaddingLeft());
		layoutParams.topMargin = (int) (satBriPicker.getTop() + y
		    - Math.floor(satBriTarget.getMeasuredHeight() / 2) - pickerContainer.getPaddingTop());
		satBriTarget.setLayoutParams(layoutParams);
	}

	private int currentColor() {
		return Color.HSVToColor(hsv);
	}

	private float getHue() {
		return hsv[0];
	}

	private float getSaturation() {
		return hsv[1];
	}

	private float getBrightness() {
		return hsv[2];
	}

	private void setHue(float hue) {
		hsv[0] = hue;
	}

	private void setSaturation(float saturation) {
		hsv[1] = saturation;
	}

	private void setBrightness(float brightness) {
		hsv[2] = brightness;
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Shows the clicked tab in the ViewSwitcher and swaps the tab backgrounds; clicking the tab
	 * that is already shown does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (firstTypeButton == v) {
			if (pickerSwitcher.getDisplayedChild() != 0) {
				pickerSwitcher.setDisplayedChild(0);
				firstTypeButton.setBackgroundColor(selectedTabColor);
				secondTypeButton.setBackgroundColor(unselectedTabColor);
			}
		} else if (secondTypeButton == v) {
			if (pickerSwitcher.getDisplayedChild() != 1) {
				pickerSwitcher.setDisplayedChild(1);
				firstTypeButton.setBackgroundColor(unselectedTabColor);
				secondTypeButton.setBackgroundColor(selectedTabColor);
			}
		}
	}
}
