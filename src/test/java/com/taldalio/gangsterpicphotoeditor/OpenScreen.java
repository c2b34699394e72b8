/*
 * Base for the screen's tests: before each test it resets shared static state, opens the screen
 * through its full lifecycle and drains the main looper, so every test starts from a laid-out
 * screen. The static helpers build, write and read bitmaps. click also drains the looper, so the
 * screen's posted work has run before any assert.
 */
package com.taldalio.gangsterpicphotoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.EditorState;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The screen opened as the launcher opens it, with a blue 40x30 sticker, and helpers to use it. */
public abstract class OpenScreen {
    /** The canvas bound on the default 320x470 mdpi screen: 2dp less wide, 107dp less high. */
    static final int BOUND_WIDTH = 318, BOUND_HEIGHT = 363;

    ActivityController<AddBackgroundActivity> controller;
    AddBackgroundActivity activity;

    @Before
    public void open() {
        // Static state outlives a test, so it is reset here.
        EditorState.mode = 0;
        MyStickerActivity.erasedBitmap = solid(40, 30, Color.BLUE);
        controller = Robolectric.buildActivity(AddBackgroundActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * For a container, its first child is taken, as with android.R.id.content; no drawable gives
     * null.
     */
    public static Bitmap shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view instanceof ViewGroup) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    public static File write(File file, Bitmap bitmap) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so a decoded pixel equals the written one.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
