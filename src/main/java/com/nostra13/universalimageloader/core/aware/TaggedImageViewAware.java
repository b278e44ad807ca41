/*
 * Wraps an ImageView so the image loader can size its decode and write the loaded image into the
 * view. When it is built with a non-negative tag, the constructor stores that tag on the view
 * under a fixed key. setImageBitmapInto and isReused then compare it with the view's current tag,
 * so a bitmap meant for an earlier use of a recycled view is dropped. Width and height fall back
 * in steps: first the superclass value, then the current drawable's intrinsic size, then the
 * ImageView's max size read by reflection.
 */
package com.nostra13.universalimageloader.core.aware;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Field;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

/**
 * Wrapper for {@link ImageView ImageView}. If a view tag is given, it is stored on the view and the bitmap is only
 * set while the view still carries that tag, so reused views don't show wrong images.
 *
 * 本类继承类 ViewAware
 *
 */
public class TaggedImageViewAware extends ViewAware
{

    /**
     * -1 means untagged: setImageBitmapInto always sets the bitmap and isReused always returns
     * false.
     */
    public int viewTag = -1;

    @Override
    public View getWrappedView()
    {
        return getImageView();
    }

    public TaggedImageViewAware(ImageView imageView)
    {
        super(imageView);
    }

    public TaggedImageViewAware(ImageView imageView, int viewTag)
    {
        super(imageView);
        // A later aware built on the same view with another tag overwrites this value on the view,
        // which marks this aware as stale.
        this.viewTag = viewTag;
        //使用TAG的原因是，我们在适配器里复用View对象，而ImageLoader是异步加载图片的，在显示之前并没有及时取消，也就是说，我们在设置图片之前判断一下，这个View是否复用的
        imageView.setTag(R.id.thumbImageUniversalLoader, viewTag);
    }


    //重写getWidth()方法，获取 view 的宽度。
    @Override
    public int getWidth()
    {

        int width = super.getWidth();
        // Example: the superclass gives 0 and the drawable's intrinsic width is -1, so mMaxWidth
        // is read; if that read fails or is out of range, the result is 0.
        if (width <= 0)
        {
            ImageView imageView = (ImageView) viewRef.get();
            if (imageView != null)
            {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null)
                {
                    width = drawable.getIntrinsicWidth();
                }

                if (width <= 0)
                {
                    width = getFieldValue(imageView, "mMaxWidth");
                }
            }
        }

        return width;
    }




    //重写getHeight()方法，获取view的高度。
    @Override
    public int getHeight()
    {

        int height = super.getHeight();
        if (height <= 0)
        {
            ImageView imageView = (ImageView) viewRef.get();
            if (imageView != null)
            {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null)
                {
                    height = drawable.getIntrinsicHeight();
                }
                if (height <= 0)
                {
                    height = getFieldValue(imageView, "mMaxHeight");
                }
            }
        }

        return height;
    }



    //重写getScaleType()方法，获取View的类型。
    @Override
    public ViewScaleType getScaleType() {

        // Fixed for every view, whatever scale type the ImageView itself has.
        return ViewScaleType.FIT_INSIDE;
    }






    //返回被包装的ImageView（以弱引用保存）
    public ImageView getImageView() {

        return (ImageView) super.getWrappedView();
    }




    @Override
    protected void setImageDrawableInto(Drawable drawable, View view)
    {
        ((ImageView) view).setImageDrawable(drawable);
        // An animated drawable is started so its frames play once it is in the view.
        if (drawable instanceof AnimationDrawable)
        {
            ((AnimationDrawable) drawable).start();
        }
    }


    //主要目的是为了防止缓存错乱的问题，防止图片显示到不该显示的控件上
    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view)
    {

        // On a tag mismatch the bitmap is skipped without notice; setImageDrawableInto makes no
        // such check.
        if (viewTag >= 0)
        {
            Object object = view.getTag(R.id.thumbImageUniversalLoader);
            if (object != null && object instanceof Integer && viewTag == (Integer) object)
            {
                ((ImageView) view).setImageBitmap(bitmap);
            }
        }
        else
        {
            ((ImageView) view).setImageBitmap(bitmap);
        }

    }


    //判断是否为一个可重用的View
    public static boolean isReused(TaggedImageViewAware imageViewAware)
    {
        boolean result = false;
        try
        {
            if (imageViewAware.getImageView() != null && imageViewAware.viewTag >= 0)
            {
                Object object = imageViewAware.getImageView().getTag(R.id.thumbImageUniversalLoader);
                // Example: viewTag 3 while the view now carries 5 gives true; a missing or
                // non-Integer tag gives false.
                if (object != null && object instanceof Integer && imageViewAware.viewTag != (Integer) object) {
                    return true;
                }
            }
        }
        catch (NullPointerException e)
        {
            ErrorLogger.log(e);
        }
        return result;
    }




    // Reads a private int field of ImageView by reflection, 0 if unset or unavailable
    private static int getFieldValue(Object object, String fName)
    {
        int value = 0;
        try
        {
            Field field = ImageView.class.getDeclaredField(fName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            // Only values in 1..Integer.MAX_VALUE-1 count; 0, negatives and Integer.MAX_VALUE
            // leave the result at 0.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE)
            {
                value = fieldValue;
            }
        }
        catch (Exception e)
        {
            L.e(e);
        }
        return value;
    }

}
