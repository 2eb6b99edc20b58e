package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.data.BlendFilterInfo;

/**
 * Renders filters and textures on the CPU. A LUT is the usual lookup image of 8x8 tiles: blue picks
 * the tile (row-major), red the column and green the row inside it; colours between the grid
 * points are interpolated. Strength mixes the result with the source: 0 keeps the source, 1 gives
 * the lookup's colour. Alpha is kept.
 */
public class FilterRenderer {

    /** The source unchanged for the original (or no LUT), else its pixels looked up at strength. */
    public static Bitmap renderFilter(Context context, Bitmap source, FilterEffect effect, float strength) {
        if (source == null || effect == null || effect.skipProcessing || effect.lutBitmap == null) {
            return source;
        }
        Bitmap out = writable(source);
        int[] pixels = readPixels(out);
        applyLut(pixels, effect.lutBitmap, strength);
        out.setPixels(pixels, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        return out;
    }

    /**
     * Applies info.d (the LUT) at info.e when present, then screen-blends info.b (the texture,
     * stretched to the photo) at info.c. The screen blend is the only blend mode there is.
     */
    public static Bitmap renderBlend(Context context, Bitmap source, BlendFilterInfo info, int unused) {
        if (source == null || info == null) {
            return source;
        }
        Bitmap out = writable(source);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pixels = readPixels(out);
        if (info.d != null) {
            applyLut(pixels, info.d, info.e);
        }
        if (info.b != null) {
            Bitmap texture = Bitmap.createScaledBitmap(info.b, w, h, true);
            screen(pixels, readPixels(texture), info.c);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static Bitmap writable(Bitmap source) {
        if (source.isMutable() && source.getConfig() == Bitmap.Config.ARGB_8888) {
            return source;
        }
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }

    private static int[] readPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** The one LUT lookup: trilinear over the n^3 grid of an (8n)x(8n) lookup image. */
    static void applyLut(int[] pixels, Bitmap lutBitmap, float strength) {
        float s = Math.max(0f, Math.min(1f, strength));
        if (s == 0f) {
            return;
        }
        int lutWidth = lutBitmap.getWidth();
        int n = lutWidth / 8;
        int[] lut = readPixels(lutBitmap);

        // Grid index below each 8-bit value and the fraction towards the next one.
        int[] lo = new int[256];
        float[] frac = new float[256];
        for (int v = 0; v < 256; v++) {
            float pos = v * (n - 1) / 255f;
            lo[v] = Math.min((int) pos, n - 2);
            frac[v] = pos - lo[v];
        }

        float[] c = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            int r0 = lo[r], g0 = lo[g], b0 = lo[b];
            float fr = frac[r], fg = frac[g], fb = frac[b];
            c[0] = c[1] = c[2] = 0f;
            for (int db = 0; db < 2; db++) {
                int tile = b0 + db;
                int tileX = (tile % 8) * n;
                int tileY = (tile / 8) * n;
                float wb = db == 0 ? 1 - fb : fb;
                for (int dg = 0; dg < 2; dg++) {
                    int row = (tileY + g0 + dg) * lutWidth + tileX + r0;
                    float wg = wb * (dg == 0 ? 1 - fg : fg);
                    addWeighted(c, lut[row], wg * (1 - fr));
                    addWeighted(c, lut[row + 1], wg * fr);
                }
            }
            int nr = Math.round(r + (c[0] - r) * s);
            int ng = Math.round(g + (c[1] - g) * s);
            int nb = Math.round(b + (c[2] - b) * s);
            pixels[i] = (p & 0xff000000) | (clamp(nr) << 16) | (clamp(ng) << 8) | clamp(nb);
        }
    }

    private static void addWeighted(float[] c, int color, float weight) {
        c[0] += ((color >> 16) & 0xff) * weight;
        c[1] += ((color >> 8) & 0xff) * weight;
        c[2] += (color & 0xff) * weight;
    }

    /** Screen: 255 - (255 - a) * (255 - t) / 255 per channel, mixed with the photo at strength. */
    private static void screen(int[] pixels, int[] texture, float strength) {
        float s = Math.max(0f, Math.min(1f, strength));
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int t = texture[i];
            int out = p & 0xff000000;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = (p >> shift) & 0xff;
                int screened = 255 - (255 - a) * (255 - ((t >> shift) & 0xff)) / 255;
                out |= clamp(Math.round(a + (screened - a) * s)) << shift;
            }
            pixels[i] = out;
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
