package org.test.flashtest.todo.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.todo.ToDoWidget1x1;
import org.test.flashtest.todo.ToDoWidget1x2;
import org.test.flashtest.todo.ToDoWidget1x3;
import org.test.flashtest.todo.ToDoWidget1x4;
import org.test.flashtest.todo.ToDoWidget2x1;
import org.test.flashtest.todo.ToDoWidget2x2;
import org.test.flashtest.todo.ToDoWidget2x3;
import org.test.flashtest.todo.ToDoWidget2x4;
import org.test.flashtest.todo.ToDoWidget3x1;
import org.test.flashtest.todo.ToDoWidget3x2;
import org.test.flashtest.todo.ToDoWidget3x3;
import org.test.flashtest.todo.ToDoWidget3x4;
import org.test.flashtest.todo.ToDoWidget4x1;
import org.test.flashtest.todo.ToDoWidget4x2;
import org.test.flashtest.todo.ToDoWidget4x3;
import org.test.flashtest.todo.ToDoWidget4x4;
import org.test.flashtest.todo.db.NoteStore;
import org.test.flashtest.todo.data.TodoSettings;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.widgetmemo.control.SelectedColorRectView;

@SuppressWarnings("deprecation")
public class PreferencesActivity2 extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private final String logTag = "TestAct";
	private final String notePrefix = "note_";
	private final String noteImagePrefix = "noteimage_";

	/**
	 * Static, so it outlives the activity instance, but init replaces it on each onCreate.
	 */
	private static TodoSettings settings;

	private TextView textSizeValue;
	private ImageView textSizeLeft;
	private SeekBar textSizeSeekBar;
	private ImageView textSizeRight;
	private Gallery iconGallery;
	private SelectedColorRectView activeColorView;
	private SelectedColorRectView finishedColorView;
	private SelectedColorRectView backColorView;
	private CheckBox cancelLineCheck;
	private CheckBox useBorderCheck;
	public int[] iconIds;
	private NoteStore database;
	private RadioGroup bgTypeGroup;
	private ViewGroup rectBgGroup;
	private ViewGroup imgBgGroup;
	private RadioButton useBgImageRadio;
	private RadioButton useBgRectRadio;
	private ImageView previewImage;
	private TextView noteTitle;
	private ArrayList<TextView> noteTextViews;
	private ArrayList<ImageView> noteImageViews;
	private Button okButton;
	private Button cancelButton;
	private TextView padding1Text;
	private TextView padding2Text;
	private float scaledDensity;
	private Gallery backgroundGallery;
	public int[] backgroundIds;
	private boolean useBgImage;
	private CheckBox usePageUpDnCheck;
	private ImageView activeColorIcon;
	private ImageView finishedColorIcon;
	private ImageView noteCancelIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todo_preferences2);
		init();
		bindViews();
	}

	private void init(){
		database = new NoteStore(this);
		settings = new TodoSettings(this, database);
		database.close();
		database = null;

		loadSettings();

		DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.scaledDensity = metrics.scaledDensity;
	}

	/**
	 * Besides reading the icon and background id arrays, this writes the just-loaded settings back
	 * through a fresh NoteStore before the user has changed anything.
	 */
	protected void loadSettings(){
		backgroundIds = settings.getBackgroundIds();
		iconIds = settings.getIconIds();
		database = new NoteStore(this);
		settings.save(database);
		database.close();
		database = null;
	}

	private void bindViews(){
		activeColorView = (SelectedColorRectView) findViewById(R.id.activeTextColorValueView);
		finishedColorView = (SelectedColorRectView) findViewById(R.id.finishedColorValueView);
		cancelLineCheck = (CheckBox) findViewById(R.id.cancelLineChk);
		textSizeValue = (TextView) findViewById(R.id.textSizeValueTv);
		iconGallery = (Gallery) findViewById(R.id.icon_selector);
		backgroundGallery = (Gallery) findViewById(R.id.background_selector);
		textSizeLeft = (ImageView) findViewById(R.id.textSizeLeft);
		textSizeSeekBar = (SeekBar) findViewById(R.id.textSizeSeekBar);
		textSizeRight = (ImageView) findViewById(R.id.textSizeRight);
		backColorView = (SelectedColorRectView) findViewById(R.id.backColoralueView);
		bgTypeGroup = (RadioGroup) findViewById(R.id.bgTypeRb);
		useBgImageRadio = (RadioButton) findViewById(R.id.useBgImgRadio);
		useBgRectRadio = (RadioButton) findViewById(R.id.useBgRectRadio);
		usePageUpDnCheck = (CheckBox) findViewById(R.id.usePageUpDnChk);
		useBorderCheck = (CheckBox) findViewById(R.id.useBorderChk);
		rectBgGroup = (ViewGroup) findViewById(R.id.selbackGroundType_Rect);
		imgBgGroup = (ViewGroup) findViewById(R.id.selbackGroundType_Img);
		previewImage = (ImageView) findViewById(R.id.preview);
		noteTitle = (TextView) findViewById(R.id.notetitle);
		padding1Text = (TextView) findViewById(R.id.padding1);
		padding2Text = (TextView) findViewById(R.id.padding2);
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		noteTextViews = new ArrayList<TextView>();
		noteImageViews = new ArrayList<ImageView>();
		activeColorIcon = (ImageView) findViewById(R.id.active_color_icon);
		finishedColorIcon = (ImageView) findViewById(R.id.finished_color_icon);
		noteCancelIcon = (ImageView) findViewById(R.id.note_cancel_2);

		// The preview has two rows, resolved by reflection as note_1/note_2 and
		// noteimage_1/noteimage_2. The first row shows the active color and icon, the second the
		// finished ones.
		for (int i = 0; i < 2; i++) {
			noteTextViews.add((TextView) findViewById(noteTextId(i)));
			noteImageViews.add((ImageView) findViewById(noteImageId(i)));
		}

		int width = (int) DisplayUtil.dpToPx(this, 70);
		int height = (int) DisplayUtil.dpToPx(this, 100);
		// Icon gallery items are square, with width passed for both sides; the 100dp height
		// computed above is not used by this adapter.
		iconGallery.setAdapter(new ImageAdapter(this, width, width, iconIds, "todo_icon_active_", ImageView.ScaleType.CENTER));
		iconGallery.setOnItemClickListener(this);

		width = (int) DisplayUtil.dpToPx(this, 150);
		height = (int) DisplayUtil.dpToPx(this, 100);
		// Background items are 150dp wide and 100dp tall, scaled to fit.
		backgroundGallery.setAdapter(new ImageAdapter(this, width, height, backgroundIds, "todo_background_", ImageView.ScaleType.FIT_CENTER));
		backgroundGallery.setOnItemClickListener(this);

		// The bar runs from 0 to 30 and every display adds 10, so the shown text size runs from 10
		// to 40.
		int max = 30;
		textSizeSeekBar.setMax(max);

		activeColorView.setOnClickListener(this);
		finishedColorView.setOnClickListener(this);
		cancelLineCheck.setOnClickListener(this);
		textSizeLeft.setOnClickListener(this);
		textSizeRight.setOnClickListener(this);
		backColorView.setOnClickListener(this);
		usePageUpDnCheck.setOnClickListener(this);
		useBorderCheck.setOnClickListener(this);
		useBgImageRadio.setOnClickListener(this);
		useBgRectRadio.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// The raw progress is stored, not the displayed size; progress 5 shows "(15)" and sets
			// both preview rows to size 15. The title size comes from getTitleTextSize, which this
			// listener never changes.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				textSizeValue.setText("(" + (progress + 10) + ")");
				settings.setNoteTextSize(progress);
				noteTitle.setTextSize(settings.getTitleTextSize() + 10);
				noteTextViews.get(0).setTextSize(settings.getNoteTextSize() + 10);
				noteTextViews.get(1).setTextSize(settings.getNoteTextSize() + 10);
			}
		});


		// Set margin now
		// iconGallery
		width = (int) DisplayUtil.dpToPx(this, 70);
		setGalleryMargin(iconGallery, width);

		// backgroundGallery
		width = (int) DisplayUtil.dpToPx(this, 40);
		setGalleryMargin(backgroundGallery, width);

		// Set data to fields
		usePageUpDnCheck.setChecked(settings.isPageUpDnEnabled());

		// The stored offset gets 10 added for the label and 10 taken away for the bar, so the bar
		// shows the stored value; a stored 6 reads "(16)" at progress 6. The listener is already
		// attached, so a progress change here also runs it.
		int textSize = settings.getNoteTextSize() + 10;
		textSizeValue.setText("(" + textSize + ")");
		textSizeSeekBar.setProgress(textSize - 10);

		activeColorView.setFillColor(settings.getActiveColor());
		finishedColorView.setFillColor(settings.getFinishedColor());
		backColorView.setFillColor(settings.getBackColor());

		cancelLineCheck.setChecked(settings.isCancelLineEnabled());

		// useBgImage is a field copy of the setting that onClick keeps in step with settings.
		// updateBgType reads it to pick the visible group, and it draws the first preview.
		useBgImage = settings.isUseBgImage();
		useBorderCheck.setChecked(settings.isBorderEnabled());
		updateBgType();
	}

	/**
	 * Checking the radio, swapping which of the rectangle-color and image-gallery groups is
	 * visible, and redrawing the preview happen together, so the radio, the visible controls and
	 * the preview match.
	 */
	private void updateBgType(){
		if (useBgImage){
			bgTypeGroup.check(useBgImageRadio.getId());
			rectBgGroup.setVisibility(View.GONE);
			imgBgGroup.setVisibility(View.VISIBLE);
			refreshPreview();
		} else {
			bgTypeGroup.check(useBgRectRadio.getId());
			rectBgGroup.setVisibility(View.VISIBLE);
			imgBgGroup.setVisibility(View.GONE);
			refreshPreview();
		}
	}

	/**
	 * Adapter to hold Icons in a Icon/Background Gallery
	 */
	public class ImageAdapter extends BaseAdapter {
		/**
		 * These are defaults only; the constructor overwrites both.
		 */
		int itemWidth = 100;
		int itemHeight = 150;
		int galleryBackground;
		private Context context;
		int[] ids;
		String resourcePrefix;
		ImageView.ScaleType scaleType;

		public ImageAdapter(Context context, int itemWidth, int itemHeight, int[] galleryItems, String resId, ImageView.ScaleType scaleType) {
			super();
			this.itemWidth = itemWidth;
			this.itemHeight = itemHeight;
			this.context = context;
			this.ids = galleryItems;
			this.resourcePrefix = resId;
			this.scaleType = scaleType;

			// obtainStyledAttributes is the enclosing activity's method, and the TypedArray must
			// be recycled after its one value is read.
			TypedArray arr = obtainStyledAttributes(R.styleable.default_gallery);
			this.galleryBackground = arr.getResourceId(0, 0);
			arr.recycle();
		}

		public int getCount() {
			return ids.length;
		}

		/**
		 * Items are identified by position alone. onItemClick maps a position back into the same
		 * ids array the adapter was built with.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is ignored, so each call builds a new frame and a new image view. The image
		 * resource comes from settings using this adapter's name prefix, and it gets a 2dp margin
		 * inside the fixed-size frame.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout l = new LinearLayout(context);
			l.setOrientation(LinearLayout.VERTICAL);
			l.setGravity(Gravity.CENTER);
			l.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
			l.setBackgroundResource(R.drawable.todo_gallery_item_background2);

			UnExceptionImageView iv = new UnExceptionImageView(context);
			iv.setImageResource(settings.getIconResId(this.ids[position], resourcePrefix));
			iv.setScaleType(scaleType);
			int pad = (int) DisplayUtil.dpToPx(PreferencesActivity2.this, 2);

			LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ViewGroup.MarginLayoutParams mLay = new ViewGroup.MarginLayoutParams(lay);
			mLay.setMargins(pad, pad, pad, pad);
			l.addView(iv, new LinearLayout.LayoutParams(mLay));
			return l;
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the background gallery is checked by id. Every other caller, which here is the icon
		// gallery, is treated as an icon pick.
		if (parent.getId() == R.id.background_selector){
			settings.setBackgroundId(backgroundIds[position]);
		} else { // note icon
			settings.setIconId(iconIds[position]);
		}
		refreshPreview();
	}

	/**
	 * Redraws the preview from settings, except the back color, which is taken from backColorView
	 * rather than from settings. Any exception is logged and the remaining steps are skipped.
	 */
	public void refreshPreview(){
		try{
			// getText().toString() drops the earlier spans, so re-wrapping on each refresh does
			// not stack tags; the title stays bold and underlined.
			noteTitle.setText(Html.fromHtml("<b><u>" + noteTitle.getText().toString() + "</u></b>"));
			// Image mode clears the background and shows the chosen background resource. Color
			// mode clears the bitmap and fills with the back color, so the two never show
			// together.
			if (useBgImage){
				settings.setBackgroundId(settings.getBackgroundId());
				previewImage.setBackgroundDrawable(null);
				previewImage.setImageResource(settings.getBackgroundResId());
			} else {
				previewImage.setImageBitmap(null);
				previewImage.setBackgroundColor(backColorView.getFillColor());
			}

			padding1Text.setVisibility(View.GONE);
			padding2Text.setVisibility(View.GONE);
			// A count of 1 shows the first padding line, 2 shows both, and any other value leaves
			// both hidden.
			int paddingCnt = settings.getPaddingCount();
			if (paddingCnt == 1) padding1Text.setVisibility(View.VISIBLE);
			if (paddingCnt == 2) {
				padding1Text.setVisibility(View.VISIBLE);
				padding2Text.setVisibility(View.VISIBLE);
			}

			noteTitle.setTextColor(settings.getActiveColor());
			noteTitle.setTextSize(settings.getTitleTextSize() + 10);

			noteTextViews.get(0).setTextColor(settings.getActiveColor());
			noteTextViews.get(0).setTextSize(settings.getNoteTextSize() + 10);

			noteTextViews.get(1).setTextColor(settings.getFinishedColor());
			noteTextViews.get(1).setTextSize(settings.getNoteTextSize() + 10);

			noteImageViews.get(0).setImageResource(settings.getActiveIconId());
			noteImageViews.get(1).setImageResource(settings.getFinishedIconId());

			activeColorIcon.setImageResource(settings.getActiveIconId());
			finishedColorIcon.setImageResource(settings.getFinishedIconId());
		} catch (Exception e){
			ErrorLogger.log(e);
		}
	}

	public void onClick(View v) {
		// Each color pick goes through updateBgType rather than refreshPreview alone, so the
		// background radio is also re-checked. A null result leaves everything unchanged.
		if (this.activeColorView == v) { // active color
			showColorPicker(activeColorView.getFillColor(), new TaskWithExtras<Integer>() {

				public void run(Integer result) {
					if (result != null) {
						activeColorView.setFillColor(result);
						settings.setActiveColor(result);
						updateBgType();
					}
				}

			});
		} else if (this.finishedColorView == v) { // finished color
			showColorPicker(finishedColorView.getFillColor(), new TaskWithExtras<Integer>() {

				public void run(Integer result) {
					if (result != null) {
						finishedColorView.setFillColor(result);
						settings.setFinishedColor(result);
						updateBgType();
					}
				}

			});
		} else if (this.backColorView == v) { // back color
			showColorPicker(backColorView.getFillColor(), new TaskWithExtras<Integer>() {

				public void run(Integer result) {
					if (result != null) {
						backColorView.setFillColor(result);
						settings.setBackColor(result);
						updateBgType();
					}
				}

			});
		} else if (this.cancelLineCheck == v) {
			// These toggles flip the stored value instead of reading the checkbox, so they rely on
			// the box having been set from settings in bindViews. Hiding the strike icon with
			// INVISIBLE keeps its space in the preview layout.
			boolean isEnabled = !settings.isCancelLineEnabled();
			settings.setCancelLineEnabled(isEnabled); // cancel line
			if (isEnabled) {
				noteCancelIcon.setVisibility(View.VISIBLE);
			} else {
				noteCancelIcon.setVisibility(View.INVISIBLE);
			}
		} else if (this.usePageUpDnCheck == v) { // page up/down
			boolean isEnabled = !(settings.isPageUpDnEnabled());
			settings.setPageUpDnEnabled(isEnabled);
		} else if (this.useBorderCheck == v) { // border
			boolean isEnabled = !(settings.isBorderEnabled());
			settings.setBorderEnabled(isEnabled);
		} else if (this.textSizeLeft == v) { // text size left
			// The arrows move the bar by one step, and SeekBar keeps progress within 0 to 30. The
			// change listener then updates the label, the settings and the preview text.
			this.textSizeSeekBar.setProgress(textSizeSeekBar.getProgress() - 1);
		} else if (this.textSizeRight == v) { // text size right
			this.textSizeSeekBar.setProgress(textSizeSeekBar.getProgress() + 1);
		} else if (this.useBgImageRadio == v) { // use bg image
			this.useBgImage = true;
			settings.setUseBgImage(true);
			updateBgType();
		} else if (this.useBgRectRadio == v) { // use bg rect
			this.useBgImage = false;
			settings.setUseBgImage(false);
			updateBgType();
		} else if (this.okButton == v) { // ok button
			saveSettings();
		} else if (this.cancelButton == v) { // cancel button
			finish();
		}
	}

	// Shifts the gallery left by half the screen width plus half the given width
	private void setGalleryMargin(Gallery gallery, int width) {
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        // Only the left margin changes. For a 1080px-wide screen and a width of 210px, the left
        // margin becomes -(540 + 105) = -645.
        mlp.setMargins(-(dm.widthPixels / 2 + width / 2), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
	}

	/**
	 * Show a colorpicker
	 *
	 * @param initialValue The color to show as selected from the get go
	 * @param onDone receives the chosen color
	 */
	private void showColorPicker(int initialValue, final TaskWithExtras<Integer> onDone) {
		ColorPickerDialog colorPicker = new ColorPickerDialog();

		// The change listener is attached after show. Every reported color is passed to onDone,
		// which applies it at once.
		colorPicker.show(this, initialValue);
		colorPicker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

			public void onColorChanged(int colour) {
				onDone.run(colour);
			}
		});
		colorPicker.setHexValueEnabled(true);
		colorPicker.setAlphaSliderVisible(true);
	}

	/**
	 * Index 0 resolves the R.id field note_1 and index 1 resolves note_2; a missing field gives
	 * -1.
	 */
	public int noteTextId(int index) {
		DrawableIdResolver helper = new DrawableIdResolver(notePrefix);
		return helper.getDrawableId(index);
	}

	public int noteImageId(int index) {
		DrawableIdResolver helper = new DrawableIdResolver(noteImagePrefix);
		return helper.getDrawableId(index);
	}

	public class DrawableIdResolver {
		String prefix;

		public DrawableIdResolver(String prefix) {
			this.prefix = prefix;
		}

		public int getDrawableId(int index) {
			index += 1; // Resource names are numbered from 1

			int resId;
			try {
				// The id comes from R.id by reflection. If the field is missing,
				// the error is logged and -1 is returned.
				Field field = R.id.class.getField(this.prefix + index);
				resId = field.getInt(null);
			} catch (Exception e) {
				ErrorLogger.log(logTag, "Error obtaining drawable", e);
				resId = -1;
			}
			return resId;
		}
	}

	/**
	 * The steps run in order: write the settings, set the result, redraw the widgets, then finish.
	 * Any exception stops the rest, keeps the screen open and shows its message in a toast when
	 * there is one; settings written before the failure stay written.
	 */
	private void saveSettings(){
		try{
			database = new NoteStore(this);
			settings.save(database);
			database.close();
			database = null;

			setResult(Activity.RESULT_CANCELED, null);

			// Each of the sixteen size classes is passed in turn, so every placed instance is
			// redrawn with the new look.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			updateWidgets(appWidgetManager, ToDoWidget2x2.class);
			updateWidgets(appWidgetManager, ToDoWidget2x4.class);
			updateWidgets(appWidgetManager, ToDoWidget2x3.class);
			updateWidgets(appWidgetManager, ToDoWidget2x1.class);

			updateWidgets(appWidgetManager, ToDoWidget1x1.class);
			updateWidgets(appWidgetManager, ToDoWidget1x2.class);
			updateWidgets(appWidgetManager, ToDoWidget1x3.class);
			updateWidgets(appWidgetManager, ToDoWidget1x4.class);

			updateWidgets(appWidgetManager, ToDoWidget3x1.class);
			updateWidgets(appWidgetManager, ToDoWidget3x2.class);
			updateWidgets(appWidgetManager, ToDoWidget3x3.class);
			updateWidgets(appWidgetManager, ToDoWidget3x4.class);

			updateWidgets(appWidgetManager, ToDoWidget4x1.class);
			updateWidgets(appWidgetManager, ToDoWidget4x2.class);
			updateWidgets(appWidgetManager, ToDoWidget4x3.class);
			updateWidgets(appWidgetManager, ToDoWidget4x4.class);


			finish();
		} catch (Exception e){
			if (e.getMessage() != null){
				ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}

	private void updateWidgets(AppWidgetManager appWidgetManager, Class<? extends ToDoWidget2x2> cls){
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), cls));
		for(int appWidgetId : appWidgetIds){
			ToDoWidget2x2.updateWidget(getApplicationContext(), appWidgetManager, appWidgetId, ToDoWidget2x2.ScrollDirection.NONE);
		}
	}
}
