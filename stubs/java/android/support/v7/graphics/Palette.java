// Stand-in for the support library's android.support.v7.graphics.Palette (palette-v7 is not among
// the packages used here). Only what the app calls: Palette.from(bitmap).generate(listener) and
// getDominantColor(default). The dominant colour is the most common colour of the bitmap's
// visible pixels, counted on a sampling grid with the lowest 3 bits of each channel ignored.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

public final class Palette {

    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    private final boolean hasColor;
    private final int dominantColor;

    private Palette(boolean hasColor, int dominantColor) {
        this.hasColor = hasColor;
        this.dominantColor = dominantColor;
    }

    /** The most common colour, or defaultColor when the bitmap has no visible pixel. */
    public int getDominantColor(int defaultColor) {
        return hasColor ? dominantColor : defaultColor;
    }

    public static final class Builder {
        private final Bitmap bitmap;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** Computes the palette on a background thread and reports it on the main thread. */
        public void generate(final PaletteAsyncListener listener) {
            new AsyncTask<Bitmap, Void, Palette>() {
                @Override
                protected Palette doInBackground(Bitmap... params) {
                    return compute(params[0]);
                }

                @Override
                protected void onPostExecute(Palette palette) {
                    listener.onGenerated(palette);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        }
    }

    /**
     * No filter drops near-black or near-white colours here, unlike the support library's default
     * filter.
     */
    private static Palette compute(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Roughly 10000 samples at most, whatever the bitmap size.
        int step = Math.max(1, (int) Math.sqrt((double) width * height / 10000));
        // Buckets keyed by the top 5 bits of red, green and blue; sums give each bucket's mean.
        int[] counts = new int[1 << 15];
        int[] sumR = new int[1 << 15];
        int[] sumG = new int[1 << 15];
        int[] sumB = new int[1 << 15];
        int best = -1;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) == 0) {
                    continue;
                }
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
                counts[key]++;
                sumR[key] += r;
                sumG[key] += g;
                sumB[key] += b;
                if (best < 0 || counts[key] > counts[best]) {
                    best = key;
                }
            }
        }
        if (best < 0) {
            return new Palette(false, 0);
        }
        int n = counts[best];
        return new Palette(true, Color.rgb(sumR[best] / n, sumG[best] / n, sumB[best] / n));
    }
}
