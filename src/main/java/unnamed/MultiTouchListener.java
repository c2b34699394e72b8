/*
 * Compares each touch event with the measurement kept from the one before and applies the
 * difference to the view's translation, scale and rotation. Down events only record, a lifted
 * finger drops the anchor, and only moves change the view.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * This moves the view it is set on: one finger drags it, two fingers rotate it by the change in
 * the angle between them and scale it by the change in their distance, never below the minimum
 * scale. The two fingers are measured in the parent's frame, so the view's own rotation and scale
 * do not feed back into the gesture.
 */
public class MultiTouchListener implements View.OnTouchListener {
    private boolean rotateEnabled = true;
    private float minimumScale;
    /**
     * True once last holds a measurement taken with the current set of fingers.
     */
    private boolean anchored;
    /**
     * The last event's raw x and y of the first finger, distance and angle in degrees.
     */
    private float[] last;

    public MultiTouchListener setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
        return this;
    }

    public MultiTouchListener setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_UP) {
            // The fingers left are measured afresh at the next move.
            anchored = false;
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_MOVE) {
            float[] gesture = measure(view, event);
            // Down events only record; a move right after a finger lifts also only records, since
            // anchored is false.
            if (anchored && action == MotionEvent.ACTION_MOVE) {
                if (event.getPointerCount() == 1) {
                    // Raw coordinates do not move with the view, so dragging does not feed back:
                    // raw x going from 10 to 40 moves the view 30.
                    view.setTranslationX(view.getTranslationX() + gesture[0] - last[0]);
                    view.setTranslationY(view.getTranslationY() + gesture[1] - last[1]);
                } else {
                    // Skipped when the fingers coincided last time, which would divide by zero.
                    if (last[2] > 0) {
                        // Scales by the distance ratio: fingers going from 40px apart to 20px at
                        // scale 1 give 0.5.
                        float scale = Math.max(minimumScale, view.getScaleX() * gesture[2] / last[2]);
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    if (rotateEnabled) {
                        view.setRotation(view.getRotation() + gesture[3] - last[3]);
                    }
                }
            }
            last = gesture;
            anchored = true;
        }
        // Consuming every event keeps the later events of the gesture coming to this view.
        return true;
    }

    private static float[] measure(View view, MotionEvent event) {
        float[] gesture = {event.getRawX(), event.getRawY(), 0, 0};
        if (event.getPointerCount() > 1) {
            // The vector between the fingers, turned and scaled from the view's frame to its
            // parent's.
            float dx = event.getX(1) - event.getX(0);
            float dy = event.getY(1) - event.getY(0);
            double radians = Math.toRadians(view.getRotation());
            // Both vectors are in the parent's frame, so a view scaled in between still compares
            // fairly: (20, 0) at scale 1 and (0, 40) at scale 0.5 both measure 20, so the scale
            // holds.
            double x = view.getScaleX() * (dx * Math.cos(radians) - dy * Math.sin(radians));
            double y = view.getScaleX() * (dx * Math.sin(radians) + dy * Math.cos(radians));
            gesture[2] = (float) Math.hypot(x, y);
            gesture[3] = (float) Math.toDegrees(Math.atan2(y, x));
        }
        return gesture;
    }
}
