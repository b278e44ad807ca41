package org.test.flashtest.fingerpainter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.test.flashtest.fingerpainter.brush.Brush;
import org.test.flashtest.util.ErrorLogger;

/** Draws a preview line with the currently selected brush.
 */
public class SelectBrushView extends ImageView {

	private Brush brush;							// brush info of the brush for now
	private float strokeWidth;							// stroke width of the brush for now
	private int backgroundColor;
	@SuppressWarnings("unused")
	private Context context;
	
	private Canvas bitmapCanvas;
	private Paint bitmapPaint;
	private Bitmap bitmap;
	
	public SelectBrushView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;

		this.initFields();
	}
	
	/**
	 * Initialize data
	 */
	private void initFields(){
		this.brush = null;
		this.strokeWidth = 12;
		this.backgroundColor = Color.WHITE;
		
		this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (this.bitmap != null)
			canvas.drawBitmap(this.bitmap, 0, 0, this.bitmapPaint);
	}
	
	/** Creates a bitmap of the view size and initialize canvas with it, then redraws the preview
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (w > 0 && h > 0){
			this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			this.bitmapCanvas = new Canvas(this.bitmap);
			
			// Redrawing here keeps the preview visible after a resize, because the new bitmap
			// starts empty.
			this.drawBrushPreview();
		}
	}
	
	/** Set brush up to be used
	 */
	public void setBrush(Brush brush){
		this.brush = brush;
		
		this.drawBrushPreview();
	}
	
	private void drawBrushPreview(){
		try {
			// erase
			if (this.bitmapCanvas != null) {
				Paint erasePaint = new Paint();
				// CLEAR makes every pixel transparent, so the white background is painted again
				// before the stroke.
				erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				this.bitmapCanvas.drawPaint(erasePaint);
				this.bitmapCanvas.drawColor(this.backgroundColor);
				
				if (this.brush != null) {
					if (this.brush.paint != null)
						this.bitmapCanvas.drawLine(50, this.getHeight()/2, this.getWidth()-50, this.getHeight()/2, this.brush.paint);
					// The blur paint is drawn over the base stroke along the same line, so both
					// layers show together.
					if (this.brush.blurPaint != null)
						this.bitmapCanvas.drawLine(50, this.getHeight()/2, this.getWidth()-50, this.getHeight()/2, this.brush.blurPaint);
				}
				
				this.invalidate();
			}
		}
		catch (OutOfMemoryError e){
			ErrorLogger.log(e);
		}
	}
}
