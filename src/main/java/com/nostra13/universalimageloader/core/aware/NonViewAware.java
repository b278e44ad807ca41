package com.nostra13.universalimageloader.core.aware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Wrapper for image URI. Implementation of {@link ImageAware} which doesn't wrap any View.
 * 非绑定视图
 * 这种情况就是不需要图片加载到控件（View）上，只是用url加载图片。
 * NonViewAware本质上为ImageAware接口的一个实现类。
 */
public class NonViewAware implements ImageAware
{
	protected final String uri;
	protected final ImageSize imageSize;
	protected final ImageScaleType scaleType;

	/**
	 * Constructor.<br />
	 * <b>Note:</b> View reference will NOT be stored. {@link View View} collection listener will be
	 * ignored.
	 * 其中uri为图片的地址，imageSize为需要缩放为指定的大小，scaleType为图片显示的类别。
	 */
	public NonViewAware(String uri, ImageSize imageSize, ImageScaleType scaleType)
	{
		// imageSize and scaleType are required. uri may be null or empty.
		if (imageSize == null)
			throw new IllegalArgumentException("imageSize must not be null");
		if (scaleType == null)
			throw new IllegalArgumentException("scaleType must not be null");

		this.uri = uri;
		this.imageSize = imageSize;
		this.scaleType = scaleType;
	}

	@Override
	public int getWidth()
	{
		return imageSize.getWidth();
	}

	@Override
	public int getHeight()
	{
		return imageSize.getHeight();
	}

	@Override
	public ImageScaleType getScaleType()
	{
		return scaleType;
	}

	@Override
	public View getWrappedView()
	{
		return null;
	}

	/**
	 * There is no view to collect, so this never reports collected.
	 */
	@Override
	public boolean isCollected()
	{
		return false;
	}


    //获取图片id，如果url为空，则为超类的hashcode
	@Override
	public int getId()
	{
		// With a null or empty uri, the id is this wrapper's own hash, so such wrappers never
		// share an id. Equal uris give equal ids.
		return TextUtils.isEmpty(uri) ? super.hashCode() : uri.hashCode();
	}

	/**
	 * Returns true so the display counts as done, even though nothing is drawn.
	 */
	@Override
	public boolean setImageDrawable(Drawable drawable)
	{
		// Do nothing
		return true;
	}

	@Override
	public boolean setImageBitmap(Bitmap bitmap)
	{
		// Do nothing
		return true;
	}
}
