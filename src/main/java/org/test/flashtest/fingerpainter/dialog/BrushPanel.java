/*
 * Binds a brush editor's size bar, blur radius bar, blur style spinner and four preset buttons to
 * its own BrushSettings and redraws a CustomBrushView preview after each change. The constructor
 * copies the given settings, pushes their values into the widgets and only then attaches
 * listeners. The spinner and the blur bar keep each other consistent: choosing a style raises a
 * zero radius to 1, and a zero radius sets the spinner back to position 0. Preset buttons replace
 * the settings with a new object that keeps only the colour.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.graphics.BlurMaskFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.dalvero.zippertools.R;
import org.test.flashtest.fingerpainter.brush.BrushSettings;

public class BrushPanel implements View.OnClickListener {
	/**
	 * The public object is replaced by preset clicks, so readers should fetch this field again
	 * rather than keep an earlier reference.
	 */
	public BrushSettings settings;
	
	private CustomBrushView preview;
	private SeekBar sizeSeekBar;
	private SeekBar blurSeekBar;
	private Spinner blurStyleSpinner;
	private ImageButton pencilButton;
	private ImageButton brushButton;
	private ImageButton markerButton;
	private ImageButton penButton;
	private BrushSelectDialog owner;
	
	public BrushPanel(BrushSelectDialog owner, ViewGroup root, BrushSettings brushSettings) {
		super();
		this.owner = owner;
		// Edits go to a new BrushSettings built from the argument, never to the passed-in object
		// itself.
		this.settings = new BrushSettings(brushSettings);
		
		this.preview = (CustomBrushView) root.findViewById(R.id.canvas);
		
		this.sizeSeekBar = (SeekBar) root.findViewById(R.id.brush_size);
		this.blurSeekBar = (SeekBar) root.findViewById(R.id.brush_blur_radius);
		this.blurStyleSpinner = (Spinner) root.findViewById(R.id.brush_blur_style);
		this.pencilButton = (ImageButton) root.findViewById(R.id.preset_pencil);
		this.brushButton = (ImageButton) root.findViewById(R.id.preset_brush);
		this.markerButton = (ImageButton) root.findViewById(R.id.preset_marker);
		this.penButton = (ImageButton) root.findViewById(R.id.preset_pen);
		
		// The width is cast to int for the bar, so for example 12.7 shows as 12.
		this.sizeSeekBar.setProgress((int) brushSettings.strokeWidth);
		this.blurSeekBar.setProgress(brushSettings.blurRadius);
		// Spinner positions are 0 for no blur, then 1 NORMAL, 2 SOLID, 3 OUTER and 4 INNER. A null
		// style leaves the spinner at its current selection.
		if (brushSettings.blurStyle == BlurMaskFilter.Blur.NORMAL)
			this.blurStyleSpinner.setSelection(1);
		else if (brushSettings.blurStyle == BlurMaskFilter.Blur.SOLID)
			this.blurStyleSpinner.setSelection(2);
		else if (brushSettings.blurStyle == BlurMaskFilter.Blur.OUTER)
			this.blurStyleSpinner.setSelection(3);
		else if (brushSettings.blurStyle == BlurMaskFilter.Blur.INNER)
			this.blurStyleSpinner.setSelection(4);
		
		this.blurStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any position above 0 is a style. ensureBlurRadius checks the row id rather than
				// the position. Position 0 zeroes the radius bar and clears the blur.
				if(position > 0) {
					ensureBlurRadius(id);
					refreshBlur();
				} else {
					blurSeekBar.setProgress(0);
					setBlur(null, 0);
				}
				updatePreview();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			          
		});
		
		this.sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getProgress() > 0)
					setBrushSize(seekBar.getProgress());
				updatePreview();
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Width 0 is never kept. A drag to 0 is reset to 1; that reset arrives here
					// with fromUser false, so it is onStopTrackingTouch that stores width 1.
					if(progress > 0){
						if (fromUser){
							setBrushSize(seekBar.getProgress());
						}
					} else {
						sizeSeekBar.setProgress(1);
					}
					updatePreview();
			}
			
		});
		
		this.blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The spinner is synced on release too, so the final radius and style always
				// agree.
				ensureBlurStyle(seekBar.getProgress());
					if(seekBar.getProgress() > 0){
						refreshBlur();
					} else {
						setBlur(null, 0);
					}
					updatePreview();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags change the settings here. For example, dragging from 0 to 5 with
				// no style chosen selects NORMAL and stores style 1 with radius 5. Dragging back
				// to 0 selects position 0 and clears the blur.
				if (fromUser){
					ensureBlurStyle(progress);
					if(progress > 0){
						refreshBlur();
					} else {
						setBlur(null, 0);
					}
					updatePreview();
				}
				
			}
		});
		
		
		this.pencilButton.setOnClickListener(this);
		this.brushButton.setOnClickListener(this);
		this.markerButton.setOnClickListener(this);
		this.penButton.setOnClickListener(this);
	}
	
//Ensure blurRadius is at least 1 when a blur style is selected
	private void ensureBlurRadius(long id){
		// For example, picking SOLID while the radius bar is at 0 moves the bar to 1, so the
		// chosen style has a visible effect.
		if (id > 0 && this.blurSeekBar.getProgress() < 1){
			this.blurSeekBar.setProgress(1);
		}
	}
	
//Ensure a blur style is selected when blurRadius is bigger than zero, and none otherwise
	private void ensureBlurStyle(int progress) {
		if(progress > 0) {
			// An existing style is kept; NORMAL is chosen only when the spinner is at position 0.
			if(this.blurStyleSpinner.getSelectedItemPosition() < 1)
				this.blurStyleSpinner.setSelection(1);
		} else {
			this.blurStyleSpinner.setSelection(0);
		}
	}
	
	private void refreshBlur() {
		// The spinner position is passed as the style index, which matches the 1 to 4 mapping that
		// setBrushBlur documents.
		setBrushBlur(this.blurStyleSpinner.getSelectedItemPosition(), this.blurSeekBar.getProgress());
	}
	
	/** Set blur to current brush settings
	 * @param blurStyle
	 * @param blurRadius
	 */
	public void setBlur(BlurMaskFilter.Blur blurStyle, int blurRadius){
		this.settings.setBlur(blurStyle, blurRadius);
	}
	
	/** Set blur to current brush settings<br>
	 * blurStyle: 1 = NORMAL, 2 = SOLID, 3 = OUTER, 4 = INNER <br>
	 * @param blurStyle The style index of stroke blur
	 * @param blurRadius The range of blur effect
	 */
	public void setBrushBlur(int blurStyle, int blurRadius){
		this.settings.setBlurValues(blurStyle, blurRadius);
	}
		
	/** Set the width of the brush
	 * @param strokeWidth
	 */
	public void setBrushSize(float strokeWidth){
		this.settings.setStrokeWidth(strokeWidth);
	}
	
	private void updatePreview(){
			this.preview.applyBrush(this.settings);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.preset_pencil:
				// Each preset is built from an index from 1 to 4 plus the current colour. The size
				// and blur widgets keep their current positions.
				this.settings = new BrushSettings(1, this.settings.color);
				break;
			case R.id.preset_brush:
				this.settings = new BrushSettings(2, this.settings.color);
				break;
			case R.id.preset_marker:
				this.settings = new BrushSettings(3, this.settings.color);
				break;
			case R.id.preset_pen:
				this.settings = new BrushSettings(4, this.settings.color);
				break;
		} 
		// The preview is redrawn after every click, even when the id matches no preset.
		this.updatePreview();
	}
}
