package com.sytetix.fotoproedit.activity.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import unnamed.OperateDelegate;

/**
 * Holds the editor's image and shows it with the adjust tools' values applied. The adjustments are
 * computed on the CPU, in one pass over the pixels: colour gains (white balance, colour
 * temperature), gamma, contrast, shadows and highlights per channel, then saturation, then
 * sharpness. Every value starts neutral, so the image shows unchanged until a tool moves.
 * The shown image is rendered from a copy no larger than PREVIEW_MAX_SIDE; saveImage renders the
 * full image.
 */
public class AdjustGLSurfaceView extends ImageView {

    private static final int PREVIEW_MAX_SIDE = 1280;
    private static final float NEUTRAL_TEMPERATURE = 6600f;

    private Bitmap sourceImage;
    private Bitmap previewImage;
    private OperateDelegate operateDelegate;

    private float gamma = 1f;
    private float whiteBalance = 1f;
    private float saturation = 1f;
    private float sharpness = 0f;
    private float contrast = 1f;
    private float shadow = 0f;
    private float highlight = 1f;
    private float colorTemperature = NEUTRAL_TEMPERATURE;

    public AdjustGLSurfaceView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Replaces the image; the adjustments set so far stay and are applied to it. */
    public void updateOriImage(Bitmap bitmap) {
        sourceImage = bitmap;
        previewImage = bitmap;
        if (bitmap != null) {
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side > PREVIEW_MAX_SIDE) {
                float scale = (float) PREVIEW_MAX_SIDE / side;
                previewImage = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        }
        refresh();
    }

    public void setOperateDelegate(OperateDelegate delegate) {
        this.operateDelegate = delegate;
    }

    /** Rendering happens when a value changes, on the caller's thread; there is nothing to pause. */
    public void onPause() {
    }

    public void onResume() {
    }

    /** Power curve on each channel: below 1 brightens, above 1 darkens. Neutral 1. */
    public void setGamma(float gamma) {
        this.gamma = gamma;
        refresh();
    }

    /** Red gain times the value, blue gain divided by it: above 1 warmer, below 1 cooler. Neutral 1. */
    public void setWhiteblance(float whiteBalance) {
        this.whiteBalance = whiteBalance;
        refresh();
    }

    /** Distance from the pixel's luminance, scaled: 0 grey, above 1 stronger colours. Neutral 1. */
    public void setSaturation(float saturation) {
        this.saturation = saturation;
        refresh();
    }

    /** Unsharp mask of this amount (-1..1): above 0 sharper, below 0 softer. Neutral 0. */
    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
        refresh();
    }

    /** Scales the distance from mid grey: above 1 more contrast. Neutral 1. */
    public void setContrast(float contrast) {
        this.contrast = contrast;
        refresh();
    }

    /** Lifts the dark tones (0..1), black stays black. Neutral 0. */
    public void setShadow(float shadow) {
        this.shadow = shadow;
        refresh();
    }

    /** Compresses the bright tones as it falls from 1 to 0, white stays white. Neutral 1. */
    public void setHighlight(float highlight) {
        this.highlight = highlight;
        refresh();
    }

    /**
     * Tints the image with the colour of light at this temperature in kelvin, relative to 6600 K:
     * lower is warmer (less blue), higher is cooler (less red). Neutral 6600.
     */
    public void setColortemprature(float kelvin) {
        this.colorTemperature = kelvin;
        refresh();
    }

    /** Renders the full image with the current values and hands it to the delegate. */
    public void saveImage() {
        if (sourceImage != null && operateDelegate != null) {
            operateDelegate.onImageReady(render(sourceImage));
        }
    }

    private void refresh() {
        setImageBitmap(previewImage == null ? null : render(previewImage));
    }

    /** A new bitmap: source with all current values applied. */
    private Bitmap render(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        int[][] curves = buildCurves();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = curves[0][(p >> 16) & 0xff];
            int g = curves[1][(p >> 8) & 0xff];
            int b = curves[2][p & 0xff];
            if (saturation != 1f) {
                float lum = 0.299f * r + 0.587f * g + 0.114f * b;
                r = clamp(Math.round(lum + (r - lum) * saturation));
                g = clamp(Math.round(lum + (g - lum) * saturation));
                b = clamp(Math.round(lum + (b - lum) * saturation));
            }
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        if (sharpness != 0f) {
            pixels = sharpen(pixels, w, h, sharpness);
        }

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** One 256-entry curve per channel (red, green, blue) holding the per-channel steps. */
    private int[][] buildCurves() {
        float[] gains = temperatureColor(colorTemperature);
        float[] neutral = temperatureColor(NEUTRAL_TEMPERATURE);
        gains[0] = gains[0] / neutral[0] * whiteBalance;
        gains[1] = gains[1] / neutral[1];
        gains[2] = gains[2] / neutral[2] / whiteBalance;

        float darken = 1f - highlight;
        int[][] curves = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int v = 0; v < 256; v++) {
                float x = Math.min(1f, v / 255f * gains[c]);
                x = (float) Math.pow(x, gamma);
                x = Math.max(0f, Math.min(1f, (x - 0.5f) * contrast + 0.5f));
                x += shadow * 1.5f * x * (1 - x) * (1 - x);
                x -= darken * 1.5f * x * x * (1 - x);
                curves[c][v] = clamp(Math.round(x * 255f));
            }
        }
        return curves;
    }

    /**
     * The colour (0..255 per channel) of a black body at this temperature, fitted curves on the
     * temperature in hundreds of kelvin; 6600 K and above has full blue, 6600 K and below full red.
     */
    private static float[] temperatureColor(float kelvin) {
        float t = Math.max(1000f, Math.min(40000f, kelvin)) / 100f;
        float r;
        float g;
        float b;
        if (t <= 66f) {
            r = 255f;
            g = (float) (99.4708 * Math.log(t) - 161.1196);
            b = t <= 19f ? 0f : (float) (138.5177 * Math.log(t - 10) - 305.0448);
        } else {
            r = (float) (329.6987 * Math.pow(t - 60, -0.1332));
            g = (float) (288.1222 * Math.pow(t - 60, -0.0755));
            b = 255f;
        }
        return new float[]{limit(r), limit(g), limit(b)};
    }

    /** c + amount * (c - mean of its 4 neighbours) per channel; edges repeat their border pixel. */
    private static int[] sharpen(int[] src, int w, int h, float amount) {
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            int up = Math.max(0, y - 1) * w;
            int down = Math.min(h - 1, y + 1) * w;
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int left = Math.max(0, x - 1);
                int right = Math.min(w - 1, x + 1);
                int p = src[row + x];
                int result = p & 0xff000000;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int c = (p >> shift) & 0xff;
                    float mean = (((src[up + x] >> shift) & 0xff) + ((src[down + x] >> shift) & 0xff)
                            + ((src[row + left] >> shift) & 0xff) + ((src[row + right] >> shift) & 0xff)) / 4f;
                    result |= clamp(Math.round(c + amount * (c - mean))) << shift;
                }
                out[row + x] = result;
            }
        }
        return out;
    }

    private static float limit(float v) {
        return Math.max(0f, Math.min(255f, v));
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
