/*
 * Builds a vertical layout of a preview strip and three 0-255 sliders, and keeps one color field
 * in step with them. Slider changes rebuild the color and repaint the preview. The OK handler
 * hands over whatever the field holds at click time, and both the Cancel button and the back key
 * reach the listener through one cancel listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * This picks a solid color with red, green and blue sliders over a preview. OK answers
 * onColorPicked with the color; Cancel, or the back key, answers onCancel.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorPickListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorPicked(ColorPickerDialog dialog, int color);
    }

    private final View preview;
    /**
     * Red, green and blue, in that order, which is also the order they are added to the layout.
     */
    private final SeekBar[] sliders = new SeekBar[3];
    /**
     * Starts as the initial color, alpha included; after any slider change it is opaque.
     */
    private int color;

    public ColorPickerDialog(Context context, int initialColor, final OnColorPickListener listener) {
        super(context);
        color = initialColor;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        preview.setBackgroundColor(color);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(context, 48));
        int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < sliders.length; i++) {
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            // Progress is set before the listener is attached, so building fires no
            // onProgressChanged while later sliders are still null.
            sliders[i].setProgress(channels[i]);
            sliders[i].setOnSeekBarChangeListener(this);
            layout.addView(sliders[i]);
        }
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorPicked(ColorPickerDialog.this, color);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() runs the cancel listener set below, so the button and the back key
                // share one path to onCancel.
                cancel();
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel(ColorPickerDialog.this);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Rebuilt from all three sliders on any change, whether from the user or from code: 255,
        // 128, 0 gives opaque orange 0xFFFF8000.
        color = Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
        preview.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
