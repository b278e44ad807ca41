package com.nostra13.universalimageloader.core.aware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.ImageLoaderLog;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Wrapper for Android {@link android.view.View View}. Keeps weak reference of View to prevent memory leaks.
 */
public abstract class ViewAware implements ImageAware
{
    protected Reference<View> viewRef;  // 使用弱引用保存View
    protected boolean checkActualViewSize;  // 是否基于视图的实际大小


    public ViewAware(View view)
    {
        this(view, true);
    }

    /**
     * @param checkActualViewSize
     *            <b>true</b> - means that {@link #getWidth() getWidth()} and {@link #getHeight() getHeight()} methods
     *            will return actual View's size when the layout size is not WRAP_CONTENT.
     *            <p>
     *            <b>false</b> - means that {@link #getWidth() getWidth()} and {@link #getHeight() getHeight()} methods
     *            will <b>NOT</b> return actual View's size. View's <b>layout</b> parameters will be used for size
     *            determination.
     */
    public ViewAware(View view, boolean checkActualViewSize)
    {

        // Null is rejected only here. Afterwards the weak reference can clear at any time, so
        // every method re-reads viewRef.get().
        if (view == null) {
            throw new IllegalArgumentException("view must not be null");
        }

        //弱引用不会阻止View被GC回收
        viewRef = new WeakReference<View>(view);

        this.checkActualViewSize = checkActualViewSize;

    }


    //获取控件的宽度。
    @Override
    public int getWidth() {
        //通过弱引用，获取view视图。
        View view = viewRef.get();
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int width = 0;

            //根据 checkActualViewSize属性，决定是否使用实际宽度
            if (checkActualViewSize && params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Get actual image width
                width = view.getWidth();
            }

            // This falls back to the layout parameter when the measured width is 0 (not laid out
            // yet) or the width is WRAP_CONTENT. That value can be MATCH_PARENT (-1) or
            // WRAP_CONTENT (-2), so callers may see negatives. It stays 0 without layout params.
            if (width <= 0 && params != null) {
                width = params.width; // Get layout width parameter
            }
            return width;
        } else {
            return 0;
        }
    }


    //获取控件的高度。
    @Override
    public int getHeight()
    {

        View view = viewRef.get();
        if (view != null)
        {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int height = 0;
            if (checkActualViewSize && params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT)
            {
                // Get actual image height
                height = view.getHeight();
            }
            // Same fallback as getWidth, so this may return a negative layout value.
            if (height <= 0 && params != null)
            {
                height = params.height; // Get layout height parameter
            }
            return height;
        }
        else
        {
            return 0;
        }
    }


    //获取图片的显示类型
    @Override
    public ImageScaleType getScaleType()
    {
        return ImageScaleType.FIT_INSIDE;
    }


    //获取View
    @Override
    public View getWrappedView()
    {
        return viewRef.get();
    }


    //判读是否已被GC回收
    @Override
    public boolean isCollected()
    {
        return viewRef.get() == null;
    }



    //获取图片的id，如果View为null，则为父类的hashcode
    @Override
    public int getId()
    {
        View view = viewRef.get();
        // Two wrappers of the same view share an id. After collection, the id falls back to this
        // wrapper's hash, so it can change.
        return view == null ? super.hashCode() : view.hashCode();
    }


    /**
     * Only works on the main thread. Elsewhere it logs a warning and returns false. It also
     * returns false once the view has been collected.
     */
    @Override
    public boolean setImageDrawable(Drawable drawable)
    {

        //在Looper为主线程的时候可进行
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            View view = viewRef.get();
            if (view != null)
            {
                setDrawableInView(drawable, view);
                return true;
            }
        }
        else
        {
            ImageLoaderLog.logWarning("Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
        }
        return false;
    }


    //设置图片资源，只有当View还存在时才设置
    @Override
    public boolean setImageBitmap(Bitmap bitmap)
    {

        //在Looper为主线程的时候可进行
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            //每次都通过弱引用，获取View。只有当View不为null的时候，才显示图片。
            View view = viewRef.get();
            if (view != null)
            {
                // true only means the view was still alive. The subclass may still skip the
                // bitmap.
                setBitmapInView(bitmap, view);
                return true;
            }
        }
        else
        {
            ImageLoaderLog.logWarning("Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
        }
        return false;
    }


    //两个抽象方法(setDrawableInView / setBitmapInView)，由子类实现
    protected abstract void setDrawableInView(Drawable drawable, View view);

    /**
     * Called only on the main thread with a non-null view.
     */
    protected abstract void setBitmapInView(Bitmap bitmap, View view);
}
