/*
 * Feeds MultiTouchListener synthetic events from touch (an action, then an x,y pair per finger)
 * and reads the resulting scale, rotation and translation off a bare View.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.taldalio.gangsterpicphotoeditor.AddBackgroundActivityTest.touch;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchListenerTest {
    /**
     * ACTION_POINTER_DOWN (5) with pointer index 1 shifted left by 8 gives 0x105.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void scaleStopsAtTheFloorAndRotationObeysTheSwitch() {
        View view = new View(RuntimeEnvironment.getApplication());
        MultiTouchListener listener = new MultiTouchListener().setRotateEnabled(false).setMinimumScale(0.1f);
        listener.onTouch(view, touch(MotionEvent.ACTION_DOWN, 0, 0));
        listener.onTouch(view, touch(SECOND_DOWN, 0, 0, 100, 0));
        // The finger spacing drops from 100 to 1, a factor of 0.01 that the 0.1 floor clamps; the
        // pair also turns 90 degrees, which is ignored while rotation is off.
        listener.onTouch(view, touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 1));
        assertEquals(0.1, view.getScaleX(), 0.0001);
        assertEquals(0, view.getRotation(), 0.01);

        // Lifting a finger re-anchors the drag: the remaining one does not jump the view.
        listener.onTouch(view, touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 0, 1));
        // This first move only sets the new anchor; going from 50,50 to 55,45 then moves the view
        // by +5 and −5.
        listener.onTouch(view, touch(MotionEvent.ACTION_MOVE, 50, 50));
        listener.onTouch(view, touch(MotionEvent.ACTION_MOVE, 55, 45));
        assertEquals(5, view.getTranslationX(), 0.01);
        assertEquals(-5, view.getTranslationY(), 0.01);

        listener.setRotateEnabled(true);
        listener.onTouch(view, touch(SECOND_DOWN, 0, 0, 10, 0));
        listener.onTouch(view, touch(MotionEvent.ACTION_MOVE, 0, 0, 0, -10));
        // The second finger goes from 10,0 to 0,−10, so the angle moves from 0 to −90 degrees.
        assertEquals(-90, view.getRotation(), 0.01);
    }
}
