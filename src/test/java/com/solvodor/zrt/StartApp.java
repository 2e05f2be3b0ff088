/*
 * Boots MainActivity under Robolectric with native graphics, lets the main looper run, draws the
 * window's decor view into a bitmap and writes it as a PNG under target, printing the absolute
 * path. Nothing is asserted: the test passes unless the launch, the drawing or the file write
 * throws.
 */
package com.solvodor.zrt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solvodor.zrt.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app here: Robolectric, the Android host, launches the manifest's launcher activity
 * with its application and saves the first screen as target/first-screen.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() only runs create, start and resume. Idling the main looper runs the posted work,
        // including the layout pass, so the decor view has a measured size before its width and
        // height are read.
        ShadowLooper.idleMainLooper();
        View root = controller.get().getWindow().getDecorView();
        // An unlaid view reports zero width or height, and createBitmap throws on either.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
