/*
 * Draws one bitmap onto a single A4 page of an Android PdfDocument and writes it to a file. The
 * print mode picks the page orientation and the margins shrink the drawing area. placeOf then
 * sizes and centres the bitmap in that area according to the scale type. The setters only affect
 * later printBitmap calls.
 */
package org.test.flashtest.util.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;

import org.test.flashtest.util.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a picture as a one-page PDF file (A4), inside the given margins.
 */
public class PdfPrinter {
    /** Scale types: the picture's own size (shrunk where it would not fit), filling the page (cropped), or fitted whole. */
    public static final int SCALE_ORIGINAL = 0;
    public static final int SCALE_FILL = 1;
    public static final int SCALE_FIT = 2;

    /** Print modes: the page turned as the picture is, upright, or sideways. */
    public static final int MODE_AUTO = 0;
    public static final int MODE_PORTRAIT = 1;
    public static final int MODE_LANDSCAPE = 2;

    /**
     * A4 in PDF points at 72 per inch is 595 by 842; the two values swap for landscape.
     */
    private static final int A4_SHORT = 595;
    private static final int A4_LONG = 842;

    private final Context context;
    private int scaleType = SCALE_FIT;
    private int printMode = MODE_AUTO;

    public PdfPrinter(Context context) {
        this.context = context;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public void setPrintMode(int printMode) {
        this.printMode = printMode;
    }

    /**
     * Writes the PDF file, margins in page points; then runs onDone (when given) with the file
     * written or not.
     */
    public boolean printBitmap(String pdfPath, Bitmap bitmap, PrintAttributes.Margins margins, Runnable onDone) {
        boolean landscape;
        if (printMode == MODE_LANDSCAPE) {
            landscape = true;
        } else if (printMode == MODE_PORTRAIT) {
            landscape = false;
        } else {
            // MODE_AUTO follows the bitmap's shape: a 1000 by 500 picture gets an 842 by 595 page,
            // and a square one stays portrait.
            landscape = bitmap.getWidth() > bitmap.getHeight();
        }
        int pageWidth = landscape ? A4_LONG : A4_SHORT;
        int pageHeight = landscape ? A4_SHORT : A4_LONG;

        PdfDocument document = new PdfDocument();
        boolean written = false;
        FileOutputStream out = null;
        try {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            RectF area = new RectF(0, 0, pageWidth, pageHeight);
            if (margins != null) {
                // The margin values are subtracted straight from the page size, so margins of 10
                // on an 842 by 595 page leave an area from (10,10) to (832,585).
                area.set(margins.getLeftMils(), margins.getTopMils(),
                        pageWidth - margins.getRightMils(), pageHeight - margins.getBottomMils());
            }
            canvas.save();
            // The clip keeps a SCALE_FILL picture, which can spill past the area, inside the
            // margins.
            canvas.clipRect(area);
            canvas.drawBitmap(bitmap, null, placeOf(bitmap, area), new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
            document.finishPage(page);

            out = new FileOutputStream(new File(pdfPath));
            document.writeTo(out);
            written = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            document.close();
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
        // onDone runs after the streams are closed, on success and on failure alike, on the
        // calling thread.
        if (onDone != null) {
            onDone.run();
        }
        return written;
    }

    /**
     * Returns the bitmap's destination rectangle, centred in area. For a 1000 by 500 bitmap in an
     * 822 by 575 area, SCALE_FIT takes min(0.822, 1.15) and yields 822 by 411 with top = 10 + (575
     * - 411) / 2 = 92. SCALE_FILL takes 1.15 and yields 1150 by 575 with left = 10 - 164 = -154,
     * which the clip crops. SCALE_ORIGINAL caps the scale at 1, so a 200 by 100 bitmap keeps that
     * size.
     */
    private RectF placeOf(Bitmap bitmap, RectF area) {
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float scale;
        // Any scale type other than FILL or ORIGINAL is treated as SCALE_FIT.
        if (scaleType == SCALE_FILL) {
            scale = Math.max(area.width() / bw, area.height() / bh);
        } else if (scaleType == SCALE_ORIGINAL) {
            scale = Math.min(1f, Math.min(area.width() / bw, area.height() / bh));
        } else {
            scale = Math.min(area.width() / bw, area.height() / bh);
        }
        float w = bw * scale;
        float h = bh * scale;
        float left = area.left + (area.width() - w) / 2;
        float top = area.top + (area.height() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }
}
