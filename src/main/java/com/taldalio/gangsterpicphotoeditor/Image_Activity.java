/*
 * Displays one image file in a bare ImageView that is the whole content view, with no layout
 * resource.
 */
package com.taldalio.gangsterpicphotoeditor;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * This screen shows the saved picture at the file path in the "path" extra.
 */
public class Image_Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        // A path that cannot be decoded gives a null bitmap, which leaves the view empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
        setContentView(imageView);
    }
}
