/*
 * Puts the decoded -Dsticker picture in MyStickerActivity's static erasedBitmap, resolves the
 * launcher activity and sets it up, idles the main looper, then draws the decor view into an
 * ARGB_8888 bitmap for OpenScreen.write; each step needs the one before it.
 */
package com.taldalio.gangsterpicphotoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands for the host. It hands on the sticker that the previous screen
 * would (the picture file named by -Dsticker, when given), launches the manifest's launcher
 * activity and writes the screen to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String sticker = System.getProperty("sticker");
        if (sticker != null) {
            // Assigned before the activity is built, so it is already in place while the lifecycle
            // runs; a file that cannot be decoded leaves null here.
            MyStickerActivity.erasedBitmap = BitmapFactory.decodeFile(sticker);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and the next statement then
        // throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs only main-looper work that is already due, so a delayed post, such as the stub
        // interstitial's one-second fill, stays queued.
        shadowOf(getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        OpenScreen.write(new File("target/screen.png"), bitmap);
    }
}
