/*
 * Robolectric tests that drive the background screen by clicks, delivered results and synthetic
 * touches, each starting from the opened screen with the blue 40x30 sticker. Backgrounds from the
 * bundle, the gallery and the camera must scale into the bound with the canvas matching them. The
 * sticker follows one- and two-finger gestures, and the color picker fills the canvas. Back
 * reaches the sticker screen, going through an ad dialog once a second of looper time has passed,
 * and the banner follows the screen's lifecycle.
 */
package com.taldalio.gangsterpicphotoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.ColorPickerDialog;
import unnamed.EditorState;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give bitmaps real pixels, so decoding, scaling and getPixel compare actual
 * colors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddBackgroundActivityTest extends OpenScreen {
    void assertCanvas(int width, int height) {
        View canvas = activity.findViewById(R.id.rel);
        assertEquals(width, canvas.getWidth());
        assertEquals(height, canvas.getHeight());
    }

    /**
     * Checks the picture's size and center color, a canvas of the same size, and that the canvas
     * fill is transparent.
     */
    void assertBackground(int width, int height, int color) {
        Bitmap background = shown(activity, R.id.image);
        assertEquals(width, background.getWidth());
        assertEquals(height, background.getHeight());
        assertEquals(color, background.getPixel(width / 2, height / 2));
        assertCanvas(width, height);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.findViewById(R.id.rel).getBackground()).getColor());
    }

    @Test
    public void opensWithTheStickerOnlyInMode0() {
        // assertSame: the very bitmap object, not a copy.
        assertSame(MyStickerActivity.erasedBitmap, shown(activity, R.id.erased_image));
        assertNotSame(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.headertext)).getTypeface());
        assertTrue(((AdView) activity.findViewById(R.id.adView)).loaded);

        // Mode is static, so a screen built after this change opens without the sticker.
        EditorState.mode = 1;
        assertNull(shown(Robolectric.buildActivity(AddBackgroundActivity.class).setup().get(), R.id.erased_image));
    }

    @Test
    public void backStartsTheStickerScreenAfterTheAd() {
        ShadowActivity shadow = shadowOf(activity);
        // Before any ad is ready, back starts the sticker screen at once.
        click(R.id.btn_back);
        assertEquals(MyStickerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        Intent sticker = shadow.getNextStartedActivity();
        assertEquals(MyStickerActivity.class.getName(), sticker.getComponent().getClassName());
        // This screen stays open beneath the sticker screen.
        assertFalse(activity.isFinishing());
        // The intent started by back yields a sticker screen showing the same bitmap.
        assertSame(MyStickerActivity.erasedBitmap,
                shown(Robolectric.buildActivity(MyStickerActivity.class, sticker).setup().get(), android.R.id.content));

        // After one second of looper time an ad dialog is ready; back then shows it and starts
        // nothing until OK closes it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.btn_back);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNull(shadow.getNextStartedActivity());
        ((AlertDialog) ad).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the close take effect before the check.
        shadowOf(getMainLooper()).idle();
        assertEquals(MyStickerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerFollowsTheScreen() {
        AdView banner = activity.findViewById(R.id.adView);
        // The controller drives the lifecycle; the banner must pause, resume and be destroyed
        // along with the screen.
        controller.pause();
        assertTrue(banner.paused);
        controller.resume();
        assertFalse(banner.paused);
        controller.pause().stop().destroy();
        assertTrue(banner.destroyed);
    }

    @Test
    public void bundledBackgroundsFitTheBound() throws Exception {
        // The twenty drawables ab1..ab20 and buttons b1..b20 are found by reflection on the R
        // classes.
        for (int n = 1; n <= 20; n++) {
            // A red fill each round shows that picking a picture clears it.
            activity.findViewById(R.id.rel).setBackgroundColor(Color.RED);
            int drawable = R.drawable.class.getField("ab" + n).getInt(null);
            int id = R.id.class.getField("b" + n).getInt(null);
            // The drawable's corner color; the scaled picture's center must match it.
            int color = BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
            click(id);
            // Odd pictures are 30x40 and fill the height, even ones are 40x30 and fill the width.
            if (n % 2 == 1) {
                // 30x40 scales by min(318/30, 363/40) = 9.075 to 272x363.
                assertBackground(272, BOUND_HEIGHT, color);
            } else {
                // 40x30 scales by min(7.95, 12.1) = 7.95; 30 x 7.95 = 238.5, which rounds to 239.
                assertBackground(BOUND_WIDTH, 239, color);
            }
        }
    }

    @Test
    public void transparentBackgroundSizesTheCanvasOnly() {
        // b2 first sets a 318x239 canvas; the transparent choice then drops the picture and
        // resizes the canvas.
        click(R.id.b2);
        click(R.id.bg);
        assertNull(shown(activity, R.id.image));
        assertCanvas(290, BOUND_HEIGHT);
    }

    @Test
    public void galleryPickShowsThePicture() throws Exception {
        click(R.id.gal1);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // 9072 marks the gallery request; the chooser wraps an intent for any image type.
        assertEquals(9072, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        File picture = write(new File(activity.getCacheDir(), "pick.png"), solid(100, 50, Color.GREEN));
        // A canceled result is ignored even when it carries a picture.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(getMainLooper()).idle();
        assertNull(shown(activity, R.id.image));

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(getMainLooper()).idle();
        // 100x50 scales by min(3.18, 7.26) = 3.18 to 318x159.
        assertBackground(BOUND_WIDTH, 159, Color.GREEN);
    }

    /**
     * The platform's media provider, which Robolectric lacks: Android hands a camera intent's file
     * URI to it for apps that target SDK 22. It scans nothing and answers with the file URI.
     */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return answer;
        }
        /**
         * Only call is used, so the rest answer nothing.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void cameraPhotoShowsThePicture() throws Exception {
        // Registered under MediaStore.AUTHORITY, where the platform looks for it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        click(R.id.b1);
        // The b1 picture, which failed camera results must leave in place.
        Bitmap before = shown(activity, R.id.image);
        click(R.id.cam1);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9062, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        // The photo goes to temp.jpg in external storage, so the result carries no data and the
        // file itself is read.
        assertEquals(Uri.fromFile(photo), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // Android made an empty file for the camera; then no file at all: the background stays.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The first result found an empty file; deleting it leaves none for the second.
        assertTrue(photo.delete());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertSame(before, shown(activity, R.id.image));

        // The screen may be made anew while the camera app is open.
        controller.recreate();
        activity = controller.get();
        write(photo, solid(50, 100, Color.YELLOW));
        // The result reaches the new instance by request code, with no intent.
        shadowOf(activity).callOnActivityResult(9062, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        // 50x100 scales by min(6.36, 3.63) = 3.63; 50 x 3.63 = 181.5, which rounds to 182.
        assertBackground(182, BOUND_HEIGHT, Color.YELLOW);
    }

    /**
     * Builds an event from x, y pairs with pointer ids 0, 1 and so on; no offset is set, so raw
     * and local coordinates agree.
     */
    public static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, buttons, device, edges, source and flags are zero; precision is 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void stickerDragsRotatesAndScales() {
        View sticker = activity.findViewById(R.id.erased_image);
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30));
        // Raw x going from 10 to 40 and y from 10 to 30 move the sticker by 30 and 20.
        assertEquals(30, sticker.getTranslationX(), 0.01);
        assertEquals(20, sticker.getTranslationY(), 0.01);

        // A second finger 40px to the right; then a pinch to 20px and a quarter turn.
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 40, 0));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 20, 0));
        // Fingers going from 40px apart to 20px at scale 1 halve the scale.
        assertEquals(0.5, sticker.getScaleX(), 0.001);
        assertEquals(0.5, sticker.getScaleY(), 0.001);
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 40));
        // The vector turns from (20, 0) to (0, 40), from 0 to 90 degrees; at scale 0.5 it still
        // measures 20, as the last did at scale 1, so the scale holds.
        assertEquals(90, sticker.getRotation(), 0.01);
        assertEquals(0.5, sticker.getScaleX(), 0.001);
        // Two-finger moves leave the translation alone.
        assertEquals(30, sticker.getTranslationX(), 0.01);
    }

    /**
     * Depth-first in child order, which keeps the dialog's red, green, blue order.
     */
    static List<SeekBar> sliders(View view) {
        List<SeekBar> found = new ArrayList<>();
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(sliders(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Opens the picker and checks that its sliders start at the given red, green and blue.
     */
    ColorPickerDialog openPicker(int... rgb) {
        click(R.id.colorback);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> sliders = sliders(picker.getWindow().getDecorView());
        assertEquals(3, sliders.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(rgb[i], sliders.get(i).getProgress());
        }
        return picker;
    }

    @Test
    public void pickedColourFillsTheCanvas() {
        click(R.id.b1);
        // The first picker starts at white.
        ColorPickerDialog picker = openPicker(255, 255, 255);
        List<SeekBar> sliders = sliders(picker.getWindow().getDecorView());
        sliders.get(1).setProgress(128);
        sliders.get(2).setProgress(0);
        // OK hands over the color built from the slider moves.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        View canvas = activity.findViewById(R.id.rel);
        assertEquals(Color.rgb(255, 128, 0), ((ColorDrawable) canvas.getBackground()).getColor());
        // A color fill spreads the canvas over the whole of main_rel and drops the picture.
        assertEquals(activity.findViewById(R.id.main_rel).getHeight(), canvas.getHeight());
        assertEquals(activity.findViewById(R.id.main_rel).getWidth(), canvas.getWidth());
        assertNull(shown(activity, R.id.image));

        // The picker reopens at the last picked color.
        picker = openPicker(255, 128, 0);
        sliders(picker.getWindow().getDecorView()).get(0).setProgress(0);
        // Cancel after moving red leaves the canvas fill unchanged.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals(Color.rgb(255, 128, 0), ((ColorDrawable) canvas.getBackground()).getColor());
        // Reopening still shows 255, 128, 0, so the canceled slider move was not kept.
        openPicker(255, 128, 0);
    }
}
