package org.test.flashtest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The program's start (README: mvn -Pstart test): launches StartPageActivity under Robolectric,
 * with the application that the manifest declares, on the device that Device prepares (storage
 * access granted, the app's service bound), lets its start-up tasks finish, and writes what the
 * screen shows, its visible texts and a picture of the window, to target/start/screen.txt and
 * target/start/screen.png.
 */
@RunWith(ProgramStart.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    static final String APPLICATION = "org.test.flashtest.ImageViewerApp";
    static final String LAUNCHER = "org.test.flashtest.StartPageActivity";

    /** Says so, instead of starting, while the application or the launcher is not in the build. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        public void run(RunNotifier notifier) {
            try {
                Class.forName(APPLICATION);
                Class.forName(LAUNCHER);
            } catch (ClassNotFoundException e) {
                System.out.println("Not started: " + e.getMessage() + " is not in the build yet.");
                return;
            }
            super.run(notifier);
        }
    }

    @Test
    public void start() throws Exception {
        Device.prepare();
        Activity activity = Robolectric.buildActivity(Class.forName(LAUNCHER).asSubclass(Activity.class))
                .setup().visible().get();
        Device.settle();
        View root = activity.getWindow().getDecorView();

        File dir = new File(System.getProperty("start.dir", "target/start"));
        dir.mkdirs();
        File text = new File(dir, "screen.txt");
        try (PrintWriter out = new PrintWriter(text, "UTF-8")) {
            out.println(activity.getClass().getName() + ": " + activity.getTitle());
            writeTexts(root, out);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File picture = new File(dir, "screen.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; the screen is in "
                + text.getAbsolutePath() + " and " + picture.getAbsolutePath());
    }

    private static void writeTexts(View view, PrintWriter out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                writeTexts(group.getChildAt(i), out);
            }
        }
    }
}
