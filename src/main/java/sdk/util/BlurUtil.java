/*
 * Shrinks the image by SCALE, replaces each small pixel with the per-channel mean of the
 * (2·RADIUS+1)×(2·RADIUS+1) square around it, and scales the result back to the source size with
 * filtering.
 */
package sdk.util;

import android.content.Context;
import android.graphics.Bitmap;

/** A box blur over a small copy of the image, scaled back up. */
public class BlurUtil {

    public static final int SCALE = 8;
    public static final int RADIUS = 3;

    public static Bitmap blur(Context ctx, Bitmap source) {
        // E.g. 100×50 becomes 12×6; the max keeps a side under 8 pixels at 1 rather than 0.
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        int xx = x + dx, yy = y + dy;
                        // Neighbours outside the image are skipped and n counts the rest, so a
                        // corner of a large enough image averages only 16 pixels.
                        if (xx >= 0 && xx < w && yy >= 0 && yy < h) {
                            int c = px[yy * w + xx];
                            // >>> keeps alpha unsigned; >> would make alpha above 127 negative.
                            a += c >>> 24;
                            r += (c >> 16) & 0xff;
                            g += (c >> 8) & 0xff;
                            b += c & 0xff;
                            n++;
                        }
                    }
                }
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        Bitmap blurred = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
    }
}
