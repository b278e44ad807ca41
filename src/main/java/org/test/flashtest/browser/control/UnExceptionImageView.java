/*
 * ImageView that tolerates drawing failures and tracks whether it is attached. onDraw skips a
 * recycled bitmap and logs anything super.onDraw throws. The public detached flag lets background
 * loaders check, from posted Runnables, whether the view has left its window.
 */
package org.test.flashtest.browser.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.ErrorLogger;

public class UnExceptionImageView extends ImageView
{
    public AtomicBoolean detached = new AtomicBoolean(false);
    
    public UnExceptionImageView(Context context)
    {
        super(context);
    }

    public UnExceptionImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UnExceptionImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable)
        {
          // Drawing a recycled bitmap fails, so the view draws nothing for that frame instead.
          if (((BitmapDrawable)drawable).getBitmap() != null && ((BitmapDrawable)drawable).getBitmap().isRecycled()) return;
        }
        try
        {
            super.onDraw(canvas);
        }
        catch (Throwable e)
        {
            ErrorLogger.log(e);
        }
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Reset here, so a view that is attached again accepts thumbnails again.
        detached.set(false);
    }

    @Override
    protected void onDetachedFromWindow() {
    	// The guard clears the image only on the first detach after an attach;
    	// setImageBitmap(null) drops the view's hold on the bitmap.
    	if(!detached.get()){
    		detached.set(true);
    		setImageBitmap(null);
		}
    	super.onDetachedFromWindow();
    }
}
