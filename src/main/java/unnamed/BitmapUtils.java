/*
 * Static helpers with no shared state: dp-to-pixel conversion for layout sizes, aspect-kept
 * scaling into a bound, decoding a picture from a URI, trimming transparent margins, and stamping
 * a logo into the bottom-right corner of a copy. Each returns a new bitmap or the input unchanged,
 * and none alters its argument.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * This holds the bitmap steps of the background screen: sizing, decoding, cropping and merging.
 */
public class BitmapUtils {

    /**
     * This returns the pixels for dp at the display's density, rounded: 2dp is 6px and 107dp is
     * 321px at density 3.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * This scales the bitmap, aspect ratio kept, to the largest size that fits the bound. A bitmap
     * smaller than the bound grows to it.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio wins so both sides fit: 30x40 into 318x363 gives min(10.6, 9.075) =
        // 9.075 and so 272x363.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * This decodes the picture behind a content:// or file:// URI. A missing file, or one that is
     * no picture (such as the empty file that Android makes for the camera's output), throws.
     */
    public static Bitmap getBitmapFromUri(Uri uri, Context context) throws IOException {
        // A missing file makes openInputStream throw FileNotFoundException, an IOException, before
        // the try is reached.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("No picture at " + uri);
            }
            return bitmap;
        } finally {
            // Closing in finally releases the stream when decoding fails too.
            in.close();
        }
    }

    /**
     * This trims the fully transparent rows and columns at the edges. A bitmap with nothing
     * transparent at its edges, or with nothing but transparent pixels, comes back whole.
     */
    public static Bitmap cropBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The start values lie outside the picture, so right stays -1 when no pixel has any alpha.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The unsigned shift leaves the alpha byte; any alpha above zero counts as
                // content.
                if (pixels[y * width + x] >>> 24 != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0 || (left == 0 && top == 0 && right == width - 1 && bottom == height - 1)) {
            return bitmap;
        }
        // The bounds are inclusive, hence the +1: content in columns 5 to 9 and rows 2 to 3 gives
        // a 5x2 bitmap taken at (5, 2).
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * This returns a new bitmap of the picture's size: the picture with the logo strip drawn over
     * its bottom-right corner.
     */
    public static Bitmap mergeBitmaps(Bitmap picture, Bitmap logo) {
        Bitmap merged = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(picture, 0, 0, null);
        // Drawn after the picture so it lies on top; a logo larger than the picture gets a
        // negative offset and the canvas clips it.
        canvas.drawBitmap(logo, picture.getWidth() - logo.getWidth(), picture.getHeight() - logo.getHeight(), null);
        return merged;
    }
}
