/*
 * Exercises the finger-paint editor under Robolectric with native graphics, so strokes fill real
 * pixels that the tests read back from the view's drawing bitmap. Each test gets its editor from
 * newDrawing, which opens the drawing list from the start page, presses its add button and builds
 * FingerPaint from the intent that the button started. Input goes through stroke, which sends a
 * touch down, moves and an up with a frame drawn after each. The dialog helpers tap entries by tag
 * or press AlertDialog buttons. runTasks and the looper idles let queued work finish before each
 * assertion. The tests cover pen, palette, shapes, text, eraser, undo and redo, sharing, a
 * background picture, saving and reopening, SVG pictures and the tutorial.
 */
package org.test.flashtest.fingerpainter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finger paint, from its list that the start page opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintTest {

    /** A finger's stroke through these points, the screen showing a frame after each move. */
    static void stroke(View view, float... xy) {
        // xy holds x,y pairs: the first pair is the down point and the last pair is also the up
        // point, so a single pair makes a tap. Event times step 10 ms per array index; for six
        // values the moves fall at now+20 and now+40 and the up at now+60.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Drawing a frame after every event runs the view's draw pass between events, as a screen
        // would.
        frame(view);
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
            frame(view);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        frame(view);
        // Runs any messages the touch handling posted, before the caller reads pixels.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the view once into a throwaway bitmap of its own size; only the draw pass matters. The
     * view must already be laid out, because createBitmap throws on a zero width or height.
     */
    static void frame(View view) {
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    static ActivityController<FingerPaint> newDrawing() {
        FingerPaintListActivity list = FromStartPage.open(24, FingerPaintListActivity.class).get();
        // The list's floating button starts the editor, and the intent it recorded is replayed
        // into a new, visible FingerPaint.
        list.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<FingerPaint> paint = Robolectric.buildActivity(FingerPaint.class, intent).setup().visible();
        // Twenty waits and then half a second of looper time give the editor's startup work time
        // to finish; the controller is returned, not only the activity.
        for (int i = 0; i < 20; i++) {
            FromStartPage.waitABit();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return paint;
    }

    private static int pixel(MyView view, int x, int y) {
        // Reads the view's own drawingBitmap rather than a rendered screen, so 0 means a fully
        // transparent pixel that nothing has drawn on.
        return view.drawingBitmap.getPixel(x, y);
    }

    private static View findTagged(View root, Object tag) {
        // Tags are compared with equals, so an int argument boxed to Integer matches an Integer
        // tag; a null result makes the caller's performClick throw.
        if (tag.equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the entry with this id in the brush and shape dialog. */
    private static void choose(int id) {
        // Works on the most recent dialog, so it must run right after the dialog opens; the idle
        // then runs the tap's handler.
        Dialog dialog = ShadowDialog.getLatestDialog();
        findTagged(dialog.getWindow().getDecorView(), id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawsWithPenColoursShapesTextAndEraserAndUndoes() {
        FingerPaint paint = newDrawing().get();
        MyView view = paint.findViewById(R.id.paintView);

        // the black pen
        stroke(view, 20, 30, 60, 30, 100, 30);
        // The default pen is black; the check reads the stroke's middle point.
        assertEquals(Color.BLACK, pixel(view, 60, 30));

        // red from the palette
        findTagged(paint.findViewById(R.id.colorScrollViewContent), 3).performClick();
        stroke(view, 20, 60, 60, 60, 100, 60);
        assertEquals(Color.RED, pixel(view, 60, 60));

        // a rectangle: it stays movable until a touch outside places it
        paint.findViewById(R.id.shapeBtn).performClick();
        choose(18);
        stroke(view, 150, 100, 200, 150, 250, 200);
        // While the shape is still movable, (150,150) on its left edge is empty. A tap at (20,300)
        // outside it places it, and then that edge is red while (200,150) inside stays empty, so
        // only the outline is drawn.
        assertEquals(0, pixel(view, 150, 150));
        stroke(view, 20, 300);
        assertEquals(Color.RED, pixel(view, 150, 150));
        assertEquals(0, pixel(view, 200, 150));

        // text along a drawn line
        paint.findViewById(R.id.textBtn).performClick();
        // The line drawn with the text tool is where the text goes; the text dialog comes up after
        // the waits.
        stroke(view, 20, 250, 80, 250, 140, 250);
        for (int i = 0; i < 10; i++) {
            FromStartPage.waitABit();
        }
        android.app.AlertDialog textDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) textDialog.findViewById(R.id.inputEdit)).setText("Hi");
        textDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap away from the text places it. The check then counts red pixels in the band x
        // 0–159, y 200–259 around the line at y 250, rather than testing one fixed pixel.
        stroke(view, 300, 20);
        int red = 0;
        for (int x = 0; x < 160; x++) {
            for (int y = 200; y < 260; y++) {
                red += pixel(view, x, y) == Color.RED ? 1 : 0;
            }
        }
        assertTrue("the text is drawn", red > 0);

        // the eraser takes the black line away; undo brings it back, redo erases again
        paint.findViewById(R.id.eraserBtn).performClick();
        // The eraser stroke spans x 10 to 110, covering the black line drawn from 20 to 100 at y
        // 30; erased pixels read as 0.
        stroke(view, 10, 30, 60, 30, 110, 30);
        assertEquals(0, pixel(view, 60, 30));
        // Undo must bring back only the erased line, while the red line at y 60 stays; a frame is
        // drawn before each read so the bitmap is checked after a draw pass.
        paint.findViewById(R.id.undoBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frame(view);
        assertEquals(Color.BLACK, pixel(view, 60, 30));
        assertEquals(Color.RED, pixel(view, 60, 60));
        paint.findViewById(R.id.redoBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frame(view);
        assertEquals(0, pixel(view, 60, 30));
    }

    private static void runTasks() {
        // Thirty waits give background work, such as writing the picture for sharing, time to
        // finish.
        for (int i = 0; i < 30; i++) {
            FromStartPage.waitABit();
        }
    }

    private static void clickDialogButton(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesSharesInsertsAPictureAndOpensTheDrawingAgain() throws Exception {
        ActivityController<FingerPaint> controller = newDrawing();
        FingerPaint paint = controller.get();
        MyView view = paint.findViewById(R.id.paintView);
        stroke(view, 20, 30, 60, 30, 100, 30);

        // share: the picture is written out, then sent
        paint.findViewById(R.id.sendBtn).performClick();
        runTasks();
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(paint).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri sent = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(sent.toString(), sent.toString().endsWith(".png"));

        // a picture from the album as the background: the crop app is left, the picture is taken whole
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "blue.png");
        android.graphics.Bitmap blue = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            blue.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        paint.findViewById(R.id.addBgBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.albumLayout).performClick();
        Intent pick = shadowOf(paint).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick and crop results are delivered by hand: the file URI for the pick, then a
        // cancelled crop. After that the picture must still be set, with backgroundMode equal to 2
        // and a file at backgroundImagePath.
        shadowOf(paint).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        Intent crop = shadowOf(paint).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(paint).receiveResult(crop, android.app.Activity.RESULT_CANCELED, null);
        runTasks();
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        runTasks();
        BackView back = paint.findViewById(R.id.paintBackView);
        assertEquals(2, back.backgroundMode);
        assertTrue(new java.io.File(back.backgroundImagePath).isFile());

        // back: saved, and the list shows it
        paint.onBackPressed();
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        runTasks();
        assertTrue(paint.isFinishing());
        String name = paint.getIntent().getStringExtra("work_filename");
        assertTrue(new java.io.File(FingerPaintListActivity.getWorkImageDir(), name).isFile());

        // A fresh list must hold exactly this one drawing. Clicking it must pass the same
        // work_filename, and the reopened editor must show the black line and keep backgroundMode
        // 2.
        FingerPaintListActivity list = FromStartPage.open(24, FingerPaintListActivity.class).get();
        android.widget.ListView drawings = list.findViewById(R.id.list);
        assertEquals(1, drawings.getAdapter().getCount());
        drawings.performItemClick(null, 0, 0);
        Intent again = shadowOf(list).getNextStartedActivity();
        assertEquals(name, again.getStringExtra("work_filename"));
        FingerPaint reopened = Robolectric.buildActivity(FingerPaint.class, again).setup().visible().get();
        runTasks();
        MyView reopenedView = reopened.findViewById(R.id.paintView);
        frame(reopenedView);
        assertEquals(Color.BLACK, pixel(reopenedView, 60, 30));
        assertEquals(2, ((BackView) reopened.findViewById(R.id.paintBackView)).backgroundMode);
    }

    @Test
    public void anSvgPictureIsPlacedOnTheDrawing() throws Exception {
        // the icon set, unpacked on the card as the app keeps it
        java.io.File icons = new java.io.File(org.test.flashtest.pref.StoragePaths.svgDrawableDir);
        icons.mkdirs();
        for (int i = 0; i < 500; i++) {
            try (java.io.FileWriter out = new java.io.FileWriter(new java.io.File(icons, String.format("icon%03d.svg", i)))) {
                out.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\" viewBox=\"0 0 20 20\">"
                        + "<rect width=\"20\" height=\"20\" fill=\"#00ff00\"/></svg>");
            }
        }
        FingerPaint paint = newDrawing().get();
        MyView view = paint.findViewById(R.id.paintView);

        paint.findViewById(R.id.shapeBtn).performClick();
        // Entry 25 of the brush and shape dialog leads to the SVG picker; its grid is read after
        // the tasks run.
        choose(25);
        runTasks();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.GridView grid = picker.findViewById(R.id.svgGridView);
        assertEquals(500, grid.getAdapter().getCount());
        runTasks();
        // The first cell is selected and confirmed, and the picture is then drawn as the next
        // shape.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Dragging from (100,100) to (160,160) sizes a 60 pixel square, and the tap at (300,20)
        // places it.
        stroke(view, 100, 100, 160, 160);
        stroke(view, 300, 20);
        // the picture's shape, in the pen's colour, fills the dragged square
        assertEquals(Color.BLACK, pixel(view, 130, 130));
        assertEquals(Color.BLACK, pixel(view, 155, 155));
        assertEquals(0, pixel(view, 165, 130));
    }

    /**
     * In the archive tests' sandbox (legacy graphics): the 7z stand-in, lib7za, loads into one class
     * loader of the JVM, so the picker's task unpacks the app's svg_drawable.7z only there.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void theSvgPickerShowsTheAppsPictures() throws Exception {
        FingerPaint paint = newDrawing().get();

        paint.findViewById(R.id.shapeBtn).performClick();
        choose(25);
        // The grid appears only once the picker's task is done, so the test waits for it; at least
        // 500 pictures are then required, and the first cell must have a height and an image.
        org.test.flashtest.Device.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.svgGridView) != null);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.GridView grid = picker.findViewById(R.id.svgGridView);
        assertTrue(grid.getAdapter().getCount() >= 500);
        runTasks();
        android.widget.ImageView cell = grid.getChildAt(0).findViewById(R.id.cellIv);
        assertTrue(cell.getHeight() > 0 && cell.getDrawable() != null);
    }

    @Test
    public void theTutorialShowsAndATouchClosesIt() {
        FingerPaint paint = newDrawing().get();
        // The help button starts the tutorial, which is built from that intent and must show some
        // content.
        paint.findViewById(R.id.helpBtn).performClick();
        Intent intent = shadowOf(paint).getNextStartedActivity();
        FingerPaintTutorialAct tutorial = Robolectric.buildActivity(FingerPaintTutorialAct.class, intent).setup().visible().get();
        assertTrue(((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildCount() > 0);
        long now = SystemClock.uptimeMillis();
        // A single touch down, with no up event, must finish the tutorial.
        tutorial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(tutorial.isFinishing());
    }
}
