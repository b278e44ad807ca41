/*
 * Radio button that hides its standard indicator and draws a state list of on and off drawables
 * over its content, picking the image from the current drawable state each time it draws. The
 * setState and setIcons methods build that pair from BadgeDrawable instances or drawable resources
 * and hand it to setStateDrawables. A tap checks the button only after setEnableCheck(true), since
 * toggle ignores calls until then. When the selected image is a bitmap whose size differs from the
 * view, it is scaled before drawing.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.ErrorLogger;

public class TabBarButton extends RadioButton {
    private Paint paint;
    private StateListDrawable stateDrawable;
    Context context;
    private final boolean checkable = true;
    /**
     * False by default, so taps leave the checked state unchanged until setEnableCheck(true).
     */
    boolean checkEnabled = false;

	public TabBarButton(final Context context)
	{
		super(context);
		this.context = context;
		
		this.initPaint();
	}
	
	public TabBarButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		
		this.initPaint();
	}

	/**
	 * initiate paint
	 */
	private void initPaint() {
        this.paint = new Paint();
        this.paint.setDither(true);
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
    }
	
	public void setState(final String sign, int textcolor)
	{
		// The off drawable gets 0 and the on drawable 3 as the last argument; the four-argument
		// variant lets the caller pass both values.
		final Drawable off = new BadgeDrawable(this.context, textcolor, sign, false, 0);
	    final Drawable on  = new BadgeDrawable(this.context, textcolor, sign, true, 3);	
	    this.setStateDrawables(on, off);	 
	}
	
	public void setState(final String sign, int textcolor, final int size, final int mode)
	{
		final Drawable off = new BadgeDrawable(this.context, textcolor, sign, false, size);
		final Drawable on  = new BadgeDrawable(this.context, textcolor, sign, true, mode);	
	    this.setStateDrawables(on, off);	 
	}
	
	public void setState(final String sign, final int on, final int off)
	{
		// Both resource ids are loaded and wrapped the same way as in setIcons.
		final Resources resource = this.getResources();
		
		final Drawable iconOff = resource.getDrawable(off);
	    final Drawable iconOn  = resource.getDrawable(on);	
	    this.setStateDrawables(iconOn, iconOff);	 
	}
	
	public void setIcons(final int on, final int off)
	{
		final Resources resource = this.getResources();
		
		final Drawable iconOff = resource.getDrawable(off);
	    final Drawable iconOn  = resource.getDrawable(on);	
	    this.setStateDrawables(iconOn, iconOff);	 
	}
	
	@Override
	public void toggle()
	{
		// CompoundButton's performClick calls toggle, so this flag decides whether a tap checks
		// the button.
		if (checkEnabled == true) {
			super.toggle();
		}
	}
	
	private void setStateDrawables(final Drawable on, final Drawable off)
	{
        // Replaces any previous state list; the next onDraw uses the new one.
        this.stateDrawable = new StateListDrawable();
        
        final Resources resource = this.getResources();
        
        if(checkable)
        {
	        final Drawable highlight = resource.getDrawable(R.drawable.tab_bottom_bar_highlight);
	        // A StateListDrawable uses the first entry whose states all match, so order decides
	        // the image: an unchecked button shows off while its window lacks focus, and otherwise
	        // shows on while pressed. A checked button shows on.
	        this.stateDrawable.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_window_focused}, off);	        
	        this.stateDrawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed}, on);
	        this.stateDrawable.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_pressed}, on);
	        this.stateDrawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_focused}, on);
	        this.stateDrawable.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_focused}, off);
	        this.stateDrawable.addState(new int[] {android.R.attr.state_checked}, on);
	        this.stateDrawable.addState(new int[] {-android.R.attr.state_checked}, off);
	        this.stateDrawable.addState(new int[] {}, highlight);
        }
        else
        {
        	this.stateDrawable.addState(new int[] {}, off);
        }
        
        // Hides the RadioButton's own indicator and makes the view at least as tall as the state
        // image's intrinsic height.
        this.setButtonDrawable(android.R.color.transparent);
        this.setMinHeight(this.stateDrawable.getIntrinsicHeight());
    }

	@Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        
        if (this.stateDrawable != null)
        {
	    	// Syncs the state list with the view's current pressed, checked and focus states
	    	// before an image is chosen.
	    	this.stateDrawable.setState(this.getDrawableState());
	
	        final int verticalGravity = this.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
	        
	        final int height = this.stateDrawable.getIntrinsicHeight();
	
	        // Top offset of the image by vertical gravity: for a 60px view and a 40px image,
	        // BOTTOM gives 20, CENTER_VERTICAL gives 10 and any other gravity 0.
	        int y = 0;
	
	        switch (verticalGravity)
	        {
	            case Gravity.BOTTOM:
	                y = this.getHeight() - height;
	                break;
	
	            case Gravity.CENTER_VERTICAL:
	                y = (this.getHeight() - height) / 2;
	                break;
	        }
	        
	        final Drawable current = this.stateDrawable.getCurrent();
	        if (current != null && current instanceof BitmapDrawable) {
	        	try {
		        	Bitmap bitmap = ((BitmapDrawable)current).getBitmap();
		        	if (bitmap != null && bitmap.isRecycled() == false) {
				        final int bitmapWidth = bitmap.getWidth();
				        final int bitmapHeight = bitmap.getHeight();
					
					    final int width = getWidth();
					    final int height2 = getHeight();
					
					    // A bitmap exactly the view's size skips scaling and falls through to the
					    // drawable path below; otherwise it is scaled against the smaller view
					    // side, e.g. 48 for a 96 by 48 view, and drawn at the top-left corner.
					    if ((width != bitmapWidth) || (height2 != bitmapHeight))
					    {				
					        bitmap = BitmapUtils.scaleToFit(bitmap, Math.min(width, height2));
					        if (bitmap != null)
					        {		
					            canvas.drawBitmap(bitmap, 0, 0, this.paint);			
					            return;
					        }
					    }
		        	}
	        	} catch (Exception er) {
	        		// Errors, including running out of memory while scaling, are logged and
	        		// drawing falls back to the state drawable.
	        		ErrorLogger.error(er);
	        	} catch (OutOfMemoryError er) {
	        		ErrorLogger.error(er);
	        	}
	        }
	        
        	// Fallback path: draws at intrinsic size from the left edge at offset y, over whatever
        	// super.onDraw drew.
        	this.stateDrawable.setBounds(0, y, this.stateDrawable.getIntrinsicWidth(), y + height);
            this.stateDrawable.draw(canvas);
        }
    }

	public void setEnableCheck(boolean check) {
		checkEnabled = check;
	}
}
