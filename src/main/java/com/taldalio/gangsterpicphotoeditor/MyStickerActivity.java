/*
 * Shows the shared static sticker bitmap in a bare ImageView, reading it once at creation.
 */
package com.taldalio.gangsterpicphotoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * This screen shows the sticker that the eraser made. The background screen places the same
 * bitmap on its canvas.
 */
public class MyStickerActivity extends Activity {
    /**
     * Static, so it is set before this screen starts and outlives it; a null value shows nothing.
     */
    public static Bitmap erasedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(erasedBitmap);
        setContentView(imageView);
    }
}
