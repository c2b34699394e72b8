/*
 * Robolectric tests of saving. The canvas with the sticker and logo is written as a PNG on a
 * worker thread while a progress dialog shows; then the viewer starts with the file's path, a
 * toast and a media scan follow, and the mode resets. Helpers poll the main looper so the worker's
 * posted results run. The tests cover the folder before and after an ad is ready, two folder
 * failures, and the viewer itself.
 */
package com.taldalio.gangsterpicphotoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.EditorState;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest extends OpenScreen {
    /**
     * The color expected at the saved picture's bottom-right pixel, where the logo lies.
     */
    static final int LOGO = Color.rgb(0xFF, 0xC1, 0x07);

    /** This idles the main looper while the worker thread runs, until done or five seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms; idling each round runs what the worker posted to the main
        // thread.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** This waits for the worker thread and the dismiss, and returns the viewer's intent. */
    Intent awaitViewer() throws InterruptedException {
        // Peek leaves the intent queued so the next line can take it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Image_Activity.class.getName(), viewer.getComponent().getClassName());
        return viewer;
    }

    File assertSaved(Intent viewer, File folder) {
        File photo = new File(viewer.getStringExtra("path"));
        assertEquals(folder, photo.getParentFile());
        assertTrue(photo.getName().matches("Photo_\\d+\\.png"));
        assertEquals(activity.getString(R.string.saved) + " " + photo.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(0, EditorState.mode);
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast must be the scan request for this file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
        return photo;
    }

    @Test
    public void saveWithoutAdWritesTheCanvasWithTheLogo() throws Exception {
        click(R.id.b2);
        int background = shown(activity, R.id.image).getPixel(0, 0);
        // Save comes before a second of looper time has passed, so no ad shows and the progress
        // dialog opens at once.
        EditorState.mode = 1;
        click(R.id.btn_save);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Without an ad the picture goes to DCIM/Superimpose; after an ad it goes to a folder
        // named after the app.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Superimpose");
        File photo = assertSaved(awaitViewer(), folder);
        assertFalse(progress.isShowing());
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // The canvas size set by b2's 40x30 picture: 318x239.
        assertEquals(BOUND_WIDTH, saved.getWidth());
        assertEquals(239, saved.getHeight());
        assertEquals(background, saved.getPixel(0, 0));
        // The sticker sits at the center of the canvas.
        assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertEquals(LOGO, saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1));

        // With the transparent background only the sticker is left, the logo over its foot.
        click(R.id.bg);
        click(R.id.btn_save);
        saved = BitmapFactory.decodeFile(assertSaved(awaitViewer(), folder).getPath());
        // The transparent edges are trimmed, leaving just the 40x30 sticker.
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
        assertEquals(Color.BLUE, saved.getPixel(0, 0));
        assertEquals(LOGO, saved.getPixel(39, 29));
    }

    /** This saves, waits for the warning and checks that the dialog closed and no viewer opened. */
    void assertSaveFails(int warning) throws InterruptedException {
        click(R.id.btn_save);
        Dialog progress = ShadowDialog.getLatestDialog();
        String text = activity.getString(warning);
        // The warning toast is the signal that the worker has finished.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void saveWarnsWhenTheFolderCannotBeMadeOrWritten() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File plain = new File(dcim, "plain");
        // The non-short-circuit | runs both calls; either may find its target already there.
        assertTrue(dcim.mkdirs() | plain.createNewFile());
        File folder = new File(dcim, "Superimpose");
        // The link points inside a plain file, so the folder can never be made.
        Files.createSymbolicLink(folder.toPath(), new File(plain, "inside").toPath());
        assertSaveFails(R.string.create_dir_warn);

        // A plain file in the folder's place: the folder is found, but no picture can go in it.
        assertTrue(folder.delete() && folder.createNewFile());
        // The folder check passes here, so the warning is the general save failure.
        assertSaveFails(R.string.save_failed);
    }

    @Test
    public void saveAfterTheAdWritesIntoTheAppFolder() throws Exception {
        // One second of looper time lets the ad get ready, so save shows it first.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        click(R.id.btn_save);
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Time passes with the ad open, yet no folder appears and no viewer starts.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertFalse(folder.exists());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Closing the ad is what starts the save.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertSaved(awaitViewer(), folder);

        // The closed ad was replaced by a new request, which fills in turn.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.btn_back);
        // Back now shows an ad dialog again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void viewerShowsTheSavedPicture() throws Exception {
        File photo = write(new File(activity.getCacheDir(), "Photo_1.png"), solid(20, 10, Color.MAGENTA));
        Activity viewer = Robolectric.buildActivity(Image_Activity.class,
                new Intent(activity, Image_Activity.class).putExtra("path", photo.getPath())).setup().get();
        // The viewer's content frame holds the decoded file at full size.
        Bitmap shown = shown(viewer, android.R.id.content);
        assertEquals(20, shown.getWidth());
        assertEquals(Color.MAGENTA, shown.getPixel(19, 9));
    }
}
