/*
 * Brings the app up as a device would, for a run by hand. The test starts the stub server and
 * points the app's settings at it. It then resolves the manifest's launcher intent to an activity
 * class, drives that activity through its lifecycle under Robolectric and passes it to capture,
 * which draws the decor view into a PNG. capture is public and static so other tests can reuse it.
 * It must be called after the activity is set up, because it draws whatever the window holds once
 * the main looper is idle.
 */
package com.brinerex.hedaplatform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The program's start (README): starts the stub server (stubs/server, the back-end replacement), then
 * brings up the application and the manifest's LAUNCHER activity under Robolectric and writes
 * target/screenshots/launch.png. Not matched by surefire's includes:
 * run it with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        StubServer server = StubServer.start();
        TestSupport.settings(); // AppSettings server_address on the stub server
        System.out.println("Stub server: https 127.0.0.1:443, http 127.0.0.1:9015, MAIN/SCADA http " + server.address());
        Context ctx = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + ctx.getClass().getName());
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER entry; with no such
        // entry it returns null and the next statement throws a NullPointerException.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the window has a decor
        // view to draw.
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        // The screenshot system property overrides the output path; without it the file goes under
        // target/screenshots.
        File png = capture(a, new File(System.getProperty("screenshot", "target/screenshots/launch.png")));
        System.out.println("Launched " + cls.getName() + ", screenshot: " + png.getAbsolutePath());
    }

    /** Draws the activity's window into a PNG file. */
    public static File capture(Activity activity, File out) throws Exception {
        // Idling first runs layout and other work the activity posted, so content set by handlers
        // is in the picture.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        // A decor view that was never laid out reports 0 by 0, and createBitmap rejects a zero
        // size. It is then measured and laid out at the display size, which is 720 pixels wide for
        // the configured 360dp at xhdpi's factor of 2.
        if (w == 0 || h == 0) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // Creates any missing parent folders; an existing file of the same name is overwritten by
        // the stream below.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
