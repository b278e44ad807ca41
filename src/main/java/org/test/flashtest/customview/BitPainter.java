/*
 * Draws an animated pixel-art clock on a grid of square cells: the current hour and minute as 3x5
 * digits with a two-dot colon, a fixed 5x5 ornament near the right edge, and a 9x3 shape that
 * slides left one cell per redraw. The first non-empty onDraw sizes the grid from the view height,
 * allocates an off-screen bitmap and starts a RefreshThread. That thread bumps the shared frame
 * counter and requests a redraw every 100 ms, for at most 50 ticks. Each redraw clears the bitmap,
 * paints everything into it and copies it to the screen. Digit cells appear at random, with odds
 * that rise with frame, and drawing stops the thread once the sliding shape has finished and frame
 * exceeds 10.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ThemeUtils;

public class BitPainter extends View {
	private final String TAG = "BitPainter";
	/**
	 * Background ticker for the view; its view and running fields must be set before start(), as
	 * onDraw does.
	 */
	class RefreshThread extends Thread {
		BitPainter view;
		boolean running;

		/**
		 * Does nothing unless still running, so the invalidate it triggers cannot start an endless
		 * chain: that redraw reaches stopIfFinished and cancel again, but running is already
		 * false.
		 */
		public void cancel() {
			if (running) {
				running = false;
				interrupt();
				view.invalidate();
			}
		}

		@Override
		public void run() {
			int h = view.getHeight();
			int w = view.getWidth();
			// With a zero dimension the thread ends without producing a single tick.
			if (w == 0 || h == 0) {
				return;
			}

			view.animating = true;
			// frame restarts at zero, so a thread made after re-attachment replays the fade-in
			// from the sparse 3-in-10 odds.
			view.frame = 0;

			// At most 50 ticks of 100 ms, about five seconds; cancel can end it sooner.
			while (view.frame < 50 && running) {
				if (isInterrupted()) {
					break;
				}
				view.frame++;
				// postInvalidate rather than invalidate, because this loop runs off the UI thread.
				view.postInvalidate();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt from cancel lands here; the loop then exits on its next check
					// because running is already false.
					Logger.logException(e);
				}
			}
		}
	}

	/**
	 * Cell counts used in layout: digitWidth sizes the 5x5 ornament, digitHeight and
	 * separatorHeight place the sliding shape's row, separatorHeight also sets that shape's height
	 * and the colon rows, and separatorWidth spaces the colon.
	 */
	private final int digitHeight = 3;
	private final int digitWidth = 5;
	private final int separatorWidth = 2;
	private final int separatorHeight = 2;

	/**
	 * Off-screen bitmap created once, at the first non-empty draw, with the view size at that
	 * moment; it is not rebuilt later.
	 */
	private Bitmap buffer;
	private int rows;
	private int columns;
	private Canvas bufferCanvas;
	private Paint paint;
	private BlinkingSeparator separator;
	private int cellHeight;
	/**
	 * Side of one square cell in pixels, equal to cellHeight; columns is how many cells fit
	 * across.
	 */
	private int cellSize;
	/**
	 * Tick count written by RefreshThread and read while drawing, to pick the digit odds and the
	 * earliest point at which drawing may stop.
	 */
	private int frame = 0;
	private Random r = new Random();

	private boolean animating = false;
	private RefreshThread refreshThread;

	private boolean nightMode = false;
	private int foregroundColor = 0xff888888;
	private int dimColor = 0xffbdbdbd;
	private int backgroundColor = Color.TRANSPARENT;

	public BitPainter(Context context) {
		super(context);
		init(context);
	}

	public BitPainter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BitPainter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// When ThemeUtils.isLightTheme returns true, both colours become the same grey and the
		// background becomes opaque instead of transparent.
		nightMode = ThemeUtils.isLightTheme(context);
		if (nightMode) {
			foregroundColor = 0xff9E9E9E;
			dimColor = foregroundColor;
			backgroundColor = 0xffEEEEEE;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling and clearing the thread lets the next draw after re-attachment start a fresh
		// thread and a fresh sliding shape.
		if (refreshThread != null) {
			refreshThread.cancel();
			refreshThread = null;
		}
	}

	/**
	 * Keeps the thread reference, unlike onDetachedFromWindow, so onDraw does not restart the
	 * animation once it has stopped.
	 */
	public void stopAnimation() {
		if (refreshThread != null) {
			refreshThread.cancel();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}

		if (buffer == null) {
			// Draw the back buffer first
			Logger.log(TAG, "Height: " + getHeight() + "Width: " + getWidth());

			// Fixed 11 rows, so the cell size comes from the height alone; a 1080x220 view gives
			// cellSize 20 and 54 columns.
			rows = 11;

			// Set up initial stuff
			cellHeight = getHeight() / rows;
			cellSize = cellHeight;
			columns = getWidth() / cellSize;

			buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);

			// Set up stuff
			paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);

			setupSeparator();
		}

		// setupSeparator runs again here so the sliding shape starts from step 0 whenever a new
		// thread begins, including after re-attachment when the buffer already exists.
		if (refreshThread == null) {
			setupSeparator();
			refreshThread = new RefreshThread();
			refreshThread.view = this;
			refreshThread.running = true;
			refreshThread.start();
		}

		// The buffer is cleared before each full repaint because the random cells differ between
		// frames and would otherwise pile up.
		buffer.eraseColor(backgroundColor);
		drawAll(bufferCanvas);
		canvas.drawBitmap(buffer, 0, 0, paint);
	}

	private void setupSeparator() {
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setColor(foregroundColor);
		// Row 11 - 3 - 2 = 6 and starting column columns - 10; with 54 columns the shape moves to
		// column 43 on its first draw and rests at column 24 after 20 steps.
		separator = new BlinkingSeparator(rows - digitHeight - separatorHeight, columns - 5 * 2, 20, paint, cellSize);
	}

	private void drawAll(Canvas c) {
		Paint p = new Paint();
		p.setDither(true);
		p.setAntiAlias(true);
		p.setColor(foregroundColor);

		// The foreground colour set just before is overwritten, so the clock and ornament both use
		// dimColor; only the sliding shape, with its own paint, uses foregroundColor.
		p.setColor(dimColor);
		// Clock at row (11 - 6 + 1) / 2 = 3 and column 10; ornament at row 1, 20 columns in from
		// the right, which is column 34 with 54 columns.
		drawClock(c, p, (rows - 3 * 2 + 1) / 2, 5 * 2, cellSize);
		drawFrame(c, p, 1, columns - (1 * 2 + 3 * 6), cellSize);

		if (separator != null) {
			separator.draw(c);
		}

		stopIfFinished();
	}

	private void stopIfFinished() {
		// frame > 10 keeps the animation going for at least about a second of ticks, even if extra
		// redraws finish the shape's 20 steps sooner.
		if (frame > 10 && separator != null) {
			if (separator.isFinished()) {
				stopAnimation();
			}
		}
	}

	private void drawRandomDot(Canvas canvas, Paint paint, int row, int col, int size) {
		// prob is 0..9, so a cell shows with odds 3/10 before frame 6, 6/10 before 12, 9/10 before
		// 18, and always from frame 18 on.
		int prob = r.nextInt(10);

		if (frame < 6) {
			if (prob > 2) {
				return;
			}
		} else if (frame < 12) {
			if (prob > 5) {
				return;
			}
		} else if (frame < 18) {
			if (prob > 8) {
				return;
			}
		}

		canvas.drawRect(col * size, row * size, col * size + size, row * size + size, paint);
	}

	private void drawCell(Canvas canvas, Paint paint, int row, int col, int size) {
		canvas.drawRect(col * size, row * size, col * size + size, row * size + size, paint);
	}

	/**
	 * Draw the current time (hours and minutes) starting at row and col.
	 */
	private void drawClock(Canvas canvas, Paint paint, final int row, int col, int size) {
		Date date = new Date();
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);

		// Calendar.HOUR is 0..11, so the clock shows 12-hour time with 0 drawn as 12.
		int hour = cal.get(Calendar.HOUR);
		if (hour == 0) {
			hour = 12;
		}
		int minutes = cal.get(Calendar.MINUTE);

		drawNumber(hour, canvas, paint, row, col, size);

		// Hour digits fill columns col..col+7 (see drawNumber); skipping 8 + 2 puts the colon at
		// column 20 and, after two more, the minutes at 22 when col is 10.
		col += 8 + separatorWidth;

		int separatorStep = 2;
		// Colon dots at row + 1 and row + 3, rows 4 and 6 for row 3; they fade in at random like
		// the digits.
		drawRandomDot(canvas, paint, row + separatorHeight - 1, col, size);
		drawRandomDot(canvas, paint, row + separatorHeight - 1 + separatorStep, col, size);

		col += separatorWidth;
		drawNumber(minutes, canvas, paint, row, col, size);
	}

	/**
	 * Draw a 5x5 ornament pattern with its top left cell at row and col.
	 */
	private void drawFrame(Canvas canvas, Paint paint, final int row, int col, int size) {
		/*
		 * X.X.X
		 * .XXX.
		 * XXXXX
		 * .XXX.
		 * X.X.X
		 */
		for (int r = 0; r < digitWidth; r++) {
			for (int c = 0; c < digitWidth; c++) {
				if (r == 0 || r == 4) {
					// Top and bottom
					if (c != 1 && c != 3) {
						// Ornament cells use drawCell, so unlike the digits they are always drawn
						// in full.
						drawCell(canvas, paint, r + row, c + col, size);
					}
				} else if (r == 1 || r == 3) {
					if (c != 0 && c != 4) {
						drawCell(canvas, paint, r + row, c + col, size);
					}
				} else {
					drawCell(canvas, paint, r + row, c + col, size);
				}
			}
		}
	}

	/**
	 * Given a paint, row, and col, draw the separator pattern.
	 */
	private void drawSeparatorPattern(Canvas canvas, Paint paint, final int row, int col, int size) {
		/*
		 * ..XX.....
		 * .XXXX.XX.
		 * XXXXXXXXX
		 */
		for (int r = 0; r < separatorHeight + 1; r++) {
			// Three rows (separatorHeight + 1) by nine columns, each drawn with drawCell, so the
			// shape is never thinned at random.
			for (int c = 0; c < 9; c++) {
				if (r == 0) {
					if (c == 2 || c == 3) {
						drawCell(canvas, paint, r + row, c + col, size);
					}
				} else if (r == 1) {
					if ((c != 0) && (c != 5) && (c != 8)) {
						drawCell(canvas, paint, r + row, c + col, size);
					}
				} else {
					drawCell(canvas, paint, r + row, c + col, size);
				}
			}
		}
	}

	private void drawNumber(int number, Canvas canvas, Paint paint, int row, int col, int size) {
		String numberStr = String.valueOf(number);

		if (numberStr.length() == 0) {
			return;
		}

		if (numberStr.length() == 1) {
			// Pads to two digits, so 7 minutes reads as 07.
			numberStr = "0" + numberStr;
		}

		int accumulator = col;
		for (int i = 0; i < numberStr.length(); i++) {
			int c = 0;

			if (i > 0) {
				// later digits are shifted right past the previous one
				c = (i) * 3 + accumulator + 2;
			} else {
				c = accumulator;
			}

			// getNumericValue returns -1 for a non-digit character, which is skipped.
			int digit = Character.getNumericValue(numberStr.charAt(i));
			if (digit < 0 || digit > 9) {
				continue;
			}
			drawDigit(Character.getNumericValue(numberStr.charAt(i)), canvas, paint, row, c, size);
		}
	}

	/**
	 * Draw a digit (0-9) three cells wide and five rows high, with its top
	 * left cell at row and col.
	 */
	private void drawDigit(int digit, Canvas canvas, Paint digitPaint, final int row, int col, int size) {
		// Digits are built from strokes on a 3x5 block: top row, middle row (row + 2), bottom row
		// (row + 4), left column col and right column col + 2, each full or half height. Cells
		// where strokes cross are drawn twice, so they are likelier to show during the sparse
		// early frames.
		if (digit == 0) {
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row, c + col, size);
			}
			for (int r = 0; r < 5; r += 1) {
				drawRandomDot(canvas, digitPaint, r + row, col, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row - 1 + 5, c + col, size);
			}
			for (int r = 0; r < 5; r += 1) {
				drawRandomDot(canvas, digitPaint, r + row, col - 1 + 3, size);
			}
		} else if (digit == 1) {
			for (int r = 0; r < 5; r += 1) {
				drawRandomDot(canvas, digitPaint, r + row, col - 1 + 3, size);
			}
		} else if (digit == 2) {
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row, c + col, size);
			}
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col - 1 + 3, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row + 2, c + col, size);
			}
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + 2 + r, col, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row - 1 + 5, c + col, size);
			}
		} else if (digit == 3) {
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row, c + col, size);
			}
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col - 1 + 3, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row + 2, c + col, size);
			}
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + 2 + r, col - 1 + 3, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row - 1 + 5, c + col, size);
			}
		} else if (digit == 4) {
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row + 2, c + col, size);
			}
			for (int r = 0; r < 5 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col - 1 + 3, size);
			}
		} else if (digit == 5) {
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row, c + col, size);
			}
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row + 2, c + col, size);
			}
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + 2 + r, col - 1 + 3, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row - 1 + 5, c + col, size);
			}
		} else if (digit == 6) {
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row, c + col, size);
			}
			for (int r = 0; r < 5 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row + 2, c + col, size);
			}
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + 2 + r, col - 1 + 3, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row - 1 + 5, c + col, size);
			}
		} else if (digit == 7) {
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row, c + col, size);
			}
			for (int r = 0; r < 5 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col - 1 + 3, size);
			}
		} else if (digit == 8) {
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row, c + col, size);
			}
			for (int r = 0; r < 5 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col - 1 + 3, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row + 2, c + col, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row - 1 + 5, c + col, size);
			}
			for (int r = 0; r < 5 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col, size);
			}
		} else if (digit == 9) {
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row, c + col, size);
			}
			for (int r = 0; r <= 2 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row + 2, c + col, size);
			}
			for (int r = 0; r < 5 ; r += 1) {
				drawRandomDot(canvas, digitPaint, row + r, col - 1 + 3, size);
			}
			for (int c = 0; c < 3 ; c += 1) {
				drawRandomDot(canvas, digitPaint, row - 1 + 5, c + col, size);
			}
		}
	}

	/**
	 * x is passed on as the row and y as the starting column of the sliding 9x3 shape.
	 */
	class BlinkingSeparator {
		private int x;
		private int y;
		private int maxSteps;
		private Paint paint;
		private final int size;
		private int step;

		public BlinkingSeparator(int x, int y, int maxSteps, Paint paint, int size) {
			this.x = x;
			this.y = y;
			this.maxSteps = maxSteps;
			this.paint = paint;
			this.size = size;
			step = 0;
		}

		public void draw(Canvas canvas) {
			// step advances on every call, so the shape moves one cell left per redraw, not per
			// tick, and stays put once step reaches maxSteps.
			if (step < maxSteps) {
				step++;
			}
			drawSeparatorPattern(canvas, paint, x, y - step, size);
		}

		public boolean isFinished() {
			return step >= maxSteps;
		}
	}
}
