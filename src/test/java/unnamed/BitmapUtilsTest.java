/*
 * Checks BitmapUtils on solid bitmaps under native graphics, so the pixels that are set and read
 * are real.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.taldalio.gangsterpicphotoeditor.OpenScreen.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void resizeFitsTheBoundKeepingTheAspect() {
        // xxhdpi is density 3, so 2 dp gives 6 px and 107 dp gives 321.
        assertEquals(6, BitmapUtils.dpToPx(RuntimeEnvironment.getApplication(), 2));
        assertEquals(321, BitmapUtils.dpToPx(RuntimeEnvironment.getApplication(), 107));
        // Width binds here: 2000 becomes 1074, and 1000 becomes 537.
        assertSize(1074, 537, BitmapUtils.resizeBitmap(solid(2000, 1000, Color.RED), 1074, 1599));
        // Height binds here: 1000*1599/1999 = 799.9, which must round to 800 rather than truncate
        // to 799.
        assertSize(800, 1599, BitmapUtils.resizeBitmap(solid(1000, 1999, Color.RED), 1074, 1599));
        // Small inputs are enlarged, and the square stops at the smaller bound, 1074.
        assertSize(1074, 1074, BitmapUtils.resizeBitmap(solid(10, 10, Color.RED), 1074, 1599));
    }

    @Test
    public void cropTrimsOnlyTransparentEdges() {
        Bitmap framed = solid(10, 8, Color.TRANSPARENT);
        framed.setPixel(2, 3, Color.RED);
        framed.setPixel(6, 5, Color.GREEN);
        Bitmap cropped = BitmapUtils.cropBitmap(framed);
        // The box runs from x 2 to 6 and y 3 to 5 inclusive, which puts red at its first corner
        // and green at its last.
        assertSize(5, 3, cropped);
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        assertEquals(Color.GREEN, cropped.getPixel(4, 2));

        Bitmap corners = solid(10, 8, Color.TRANSPARENT);
        corners.setPixel(0, 7, Color.RED);
        corners.setPixel(9, 0, Color.RED);
        // When there is nothing to trim, the very same object comes back; a fully transparent
        // bitmap also comes back as is.
        assertSame(corners, BitmapUtils.cropBitmap(corners));
        Bitmap empty = solid(10, 8, Color.TRANSPARENT);
        assertSame(empty, BitmapUtils.cropBitmap(empty));
    }
}
