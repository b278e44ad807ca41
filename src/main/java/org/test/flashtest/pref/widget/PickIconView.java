/*
 * A two-state switch drawn from a track bitmap and a thumb bitmap that has a normal and a pressed
 * look. initView decodes the bitmaps, wires a click handler that flips `checked`, and places the
 * thumb from the current `checked` value, so setState sets `checked` first and then reruns it.
 * Touch events drag the thumb: a down press on the thumb records where the drag starts, each move
 * shifts the thumb inside the track, and an up or cancel snaps it to the nearer end. The listener
 * hears of every click, but of a drag only when the state actually changed.
 */
package org.test.flashtest.pref.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

public class PickIconView extends View implements View.OnTouchListener
{
	private Paint paint;
	private Bitmap bottomBitmap;
	private Bitmap backgroundBitmap;
	private Bitmap normalBitmap;
	/**
	 * Read by initView to place the thumb, so it must be set before initView runs.
	 */
	public boolean checked;
	private Bitmap pressedBitmap;
	private Bitmap iconBitmap;
	private boolean iconPressed;
	private int viewWidth = 0;
	private int viewHeight = 0;


	/** icon x position */
	private int iconX;

	/** icon y position */
	private int iconY;

	private int dragStartX; // position of icon before drag start
	private int iconWidth;
	private int iconHeight;

	private int minX; // minimum x position
	private int trackWidth;
	private int touchDownX; // x position when touch is down state

	/**
	 * Subtracted from half the track width to get the checked position: a 100-pixel track puts a
	 * checked thumb at x = 47.
	 */
	private int thumbMargin = 3;

	private OnStateChangeListener stateListener;

	public PickIconView(Context context)
	{
		super(context);
		initView(context);
	}

	public PickIconView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public PickIconView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	public void initView(Context context)
	{
		iconPressed = false;

		paint = new Paint();
		paint.setColor(Color.rgb(0, 0, 0));
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = true;

		final Resources res = context.getResources();
		try
		{
			InputStream is = res.openRawResource(R.drawable.pref_switch_bottom);
			bottomBitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();

			is = res.openRawResource(R.drawable.pref_switch_btn_normal);
			normalBitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();

			is = res.openRawResource(R.drawable.pref_switch_btn_over);
			pressedBitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();

		}
		catch (IOException e)
		{
			ErrorLogger.logError(e);
		}

		setClickable(true);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				checked = !checked;
				if (checked)
					iconX = (trackWidth / 2 - thumbMargin);
				else
					iconX = 0;
				stateListener.onStateChanged(PickIconView.this, checked);

				invalidate();

			}
		});

		// The thumb's size comes from the normal bitmap only, and the pressed bitmap is drawn at
		// the same spot.
		iconWidth = normalBitmap.getWidth();
		iconHeight = normalBitmap.getHeight();
		iconBitmap = normalBitmap;
		backgroundBitmap = bottomBitmap;
		trackWidth = bottomBitmap.getWidth();
		minX = 0;
		if (checked)
			iconX = (trackWidth / 2 - thumbMargin);
		else
			iconX = 0;
		// Sets the thumb's bottom edge level with the track's bottom edge.
		iconY = (bottomBitmap.getHeight() - normalBitmap.getHeight());
		dragStartX = 0;
		touchDownX = iconX;
	}

	public void setState(boolean initstate)
	{
		checked = initstate;
		// Because initView is rerun, the bitmaps are decoded again and the click listener is set
		// again, and the listener is not told of the change.
		initView(getContext());
	}

	public void setOnStateChangeListener(OnStateChangeListener l)
	{
		stateListener = l;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		viewWidth = getWidth();
		viewHeight = getHeight();
		Rect src1 = new Rect();
		// The source and destination rectangles are the same size, so the track is drawn unscaled
		// at the view's top-left corner.
		src1.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		Rect dst1 = new Rect();
		dst1.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		canvas.drawBitmap(backgroundBitmap, src1, dst1, null);

		canvas.drawBitmap(iconBitmap, iconX, iconY, null);
	}

	/**
	 * Only swaps the bitmap and does not redraw, so each caller invalidates afterwards.
	 */
	public void setIconPressed(boolean pressed)
	{
		iconPressed = pressed;
		if (pressed)
			iconBitmap = pressedBitmap;
		else
			iconBitmap = normalBitmap;
	}

	public boolean isIconPressed()
	{
		return iconPressed;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean result = false;
		try
		{
			int action = event.getAction();
			int lastX = (int)event.getX();
			int lastY = (int)event.getY();
			// Masking removes the pointer-index bits, so a second finger lifting still matches
			// ACTION_POINTER_UP.
			switch (action & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
					Rect touchRect = new Rect();
					v.getDrawingRect(touchRect);
					// The hit test includes the edges. A touch that misses the thumb clears the
					// pressed flag, so the moves and the release that follow it do nothing.
					if (lastX < iconX || lastX > iconX + iconWidth || lastY < iconY || lastY > iconY + iconHeight)
					{
						setIconPressed(false);
					}
					else
					{
						setIconPressed(true);
						touchDownX = lastX;
						dragStartX = iconX;
					}
					invalidate();
					break;

				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					result = snapToNearestState();
					break;

				case MotionEvent.ACTION_CANCEL:
					result = snapToNearestState();
					break;

				case MotionEvent.ACTION_MOVE:
					if (this.isIconPressed())
					{
						// The thumb moves by however far the finger has travelled since the press:
						// with dragStartX 0, touchDownX 10 and lastX 30, iconX becomes 20. It is
						// then clamped to the range from minX to trackWidth - iconWidth.
						iconX = dragStartX + (lastX - touchDownX);
						ErrorLogger.logDebug("PickIconView", "mOldX=" + dragStartX + ",mX=" + iconX);
						if (iconX < minX)
						{
							iconX = minX;
						}
						else if (iconX >= trackWidth - iconWidth)
						{
							iconX = trackWidth - iconWidth;
						}
						invalidate();
					}
					break;
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}

		// True only when a release or cancel changed the checked state. Down and move events
		// return false.
		return result;
	}

	private boolean snapToNearestState()
	{
		boolean result = false;
		if (this.isIconPressed())
		{
			boolean newCheckedState = false;
			// The state is decided by the thumb's centre against the track's centre. With
			// trackWidth 100 and iconWidth 50, iconX 20 gives 45 < 50, so the thumb snaps to minX
			// and the switch is unchecked.
			if (iconX + iconWidth / 2 >= trackWidth / 2)
			{
				iconX = trackWidth / 2 - thumbMargin;
				newCheckedState = true;
			}
			else
			{
				iconX = minX;
				newCheckedState = false;
			}

			setIconPressed(false);
			invalidate();

			// Dropping the thumb back on the side it started from leaves `checked` alone and does
			// not call the listener.
			if (checked != newCheckedState)
			{
				checked = newCheckedState;
				stateListener.onStateChanged(this, checked);
				result = true;
			}
		}
		return result;
	}

}
