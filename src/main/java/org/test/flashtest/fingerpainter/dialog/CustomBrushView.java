/*
 * An ImageView that draws a straight sample stroke into an offscreen bitmap and paints that bitmap
 * over a white background. onSizeChanged allocates the bitmap at the view's size. applyBrush
 * copies a brush's colour, width and blur into the shared brushPaint and redraws the line, and
 * onDraw copies the bitmap to the screen. If applyBrush is called before the first size change, it
 * updates the paint but draws nothing, because there is no bitmap canvas yet.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.test.flashtest.fingerpainter.brush.BrushSettings;

/** Renders preview of a selected brush
 * 
 *
 */
public class CustomBrushView extends ImageView {
	private Paint brushPaint;
	private float strokeWidth;
	private int backgroundColor;
	
	private Canvas bitmapCanvas;
	private Paint bitmapPaint;
	private Bitmap bitmap;
	
	public CustomBrushView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.initPaints();
	}
	
	private void initPaints(){
		// Black at width 2 with round caps is used until the first applyBrush call.
		this.strokeWidth = 2;
		
		this.brushPaint = new Paint();
		this.brushPaint.setAntiAlias(true);
		this.brushPaint.setColor(Color.rgb(0x00, 0x00, 0x00));
		this.brushPaint.setStrokeWidth(this.strokeWidth);
		this.brushPaint.setStrokeCap(Paint.Cap.ROUND);
				
		this.backgroundColor = Color.WHITE;
		this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawColor(this.backgroundColor);
		if (this.bitmap != null)
			canvas.drawBitmap(this.bitmap, 0, 0, this.bitmapPaint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (w > 0 && h > 0){
			// A new blank bitmap is made on every size change, so the old line is lost until
			// applyBrush draws again.
			this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			this.bitmapCanvas = new Canvas(this.bitmap);
		}
	}
	
	/** Apply brush settings to this view and draw preview line with selected brush
	 * @param brushSettings 
	 */
	public void applyBrush(BrushSettings brushSettings){
		// set color
		this.brushPaint.setColor(brushSettings.color);
		
		// set stroke width
		this.strokeWidth = brushSettings.strokeWidth;
		this.brushPaint.setStrokeWidth(brushSettings.strokeWidth);
		
		// set blur
		if (brushSettings.blurStyle != null && brushSettings.blurRadius > 0)
			this.brushPaint.setMaskFilter(new BlurMaskFilter(brushSettings.blurRadius, brushSettings.blurStyle));
		else
			this.brushPaint.setMaskFilter(null);
		
		this.drawPreviewLine();
	}
	
	/** Draw a preview line on the imageView
	 */
	private void drawPreviewLine(){
		if (this.bitmapCanvas != null) {
			// Filling with the background first erases the previous preview line.
			this.bitmapCanvas.drawColor(this.backgroundColor);
			
			// The line is inset 50 px from each side at the vertical middle; a 400 by 100 view,
			// for example, gets a line from (50,50) to (350,50).
			this.bitmapCanvas.drawLine(50, this.getHeight()/2, this.getWidth()-50, this.getHeight()/2, this.brushPaint);
			
			this.invalidate();
		}
	}
}
