/*
 * Checks, under Robolectric with native graphics, that each adjustment setter of
 * AdjustGLSurfaceView repaints the view's drawable with colours moved the expected way. A one-row
 * bitmap is loaded with updateOriImage, and shown() reads that row back from the view's
 * BitmapDrawable after every setter. Each value goes back to its neutral setting before the next
 * check, so each check measures one adjustment against the original colours. The second test
 * checks sharpness on a grey–white–grey edge, then checks that a 1300-wide image is shown at 1280
 * wide while saveImage hands the delegate the full-width result.
 */
package com.sytetix.fotoproedit.activity.adjust;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.filter.bpmg.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The adjust view's values: which way each moves a colour, what stays put, and that neutral changes nothing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustGLSurfaceViewTest extends AppTestBase {

    /**
     * Channels 0x80, 0x60 and 0x40 all differ, so saturation, white balance and shadow changes
     * show on this pixel.
     */
    private static final int BROWN = 0xFF806040;
    private static final int LIGHT = 0xFFC0C0C0;
    /**
     * The black and white ends check that endpoints stay fixed while midtones move.
     */
    private static final int[] ROW = {Color.BLACK, BROWN, LIGHT, Color.WHITE};

    private final AdjustGLSurfaceView view = new AdjustGLSurfaceView(RuntimeEnvironment.getApplication());

    private static Bitmap row(int... colors) {
        Bitmap b = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
        b.setPixels(colors, 0, colors.length, 0, 0, colors.length, 1);
        return b;
    }

    /**
     * Reads only the first row and needs the drawable to be a BitmapDrawable, or the cast throws.
     */
    private int[] shown() {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), 1);
        return pixels;
    }

    @Test
    public void eachValueMovesColoursItsWayAndNeutralKeepsThem() {
        view.updateOriImage(row(ROW));
        // With no setter called yet, the row comes back unchanged.
        assertArrayEquals(ROW, shown());

        // Gamma 0.5 lifts the brown above its 0x80 red and 0x40 blue, but leaves black and white
        // as they are.
        view.setGamma(0.5f);
        int[] p = shown();
        assertTrue(Color.red(p[1]) > 0x80 && Color.blue(p[1]) > 0x40);
        assertEquals(Color.BLACK, p[0]);
        assertEquals(Color.WHITE, p[3]);
        view.setGamma(1f);

        // Contrast 1.5 pushes away from the middle: the brown's low blue drops and the light
        // grey's 0xC0 red rises.
        view.setContrast(1.5f);
        assertTrue(Color.blue(shown()[1]) < 0x40 && Color.red(shown()[2]) > 0xC0);
        view.setContrast(1f);

        // Saturation 0 greys the brown (red equals blue), and 2 widens its red–blue gap beyond the
        // original 0x40.
        view.setSaturation(0f);
        assertEquals(Color.red(shown()[1]), Color.blue(shown()[1]));
        view.setSaturation(2f);
        assertTrue(Color.red(shown()[1]) - Color.blue(shown()[1]) > 0x40);
        view.setSaturation(1f);

        view.setWhiteblance(1.3f);
        assertTrue(Color.red(shown()[1]) > 0x80 && Color.blue(shown()[1]) < 0x40);
        view.setWhiteblance(1f);

        // Light grey keeps red at exactly 0xC0 at 3000 and blue at 0xC0 or more at 20000, while
        // the other channel falls below 0xA0.
        view.setColortemprature(3000f); // warm light: less blue
        assertTrue(Color.blue(shown()[2]) < 0xA0 && Color.red(shown()[2]) == 0xC0);
        view.setColortemprature(20000f); // cold light: less red
        assertTrue(Color.red(shown()[2]) < 0xA0 && Color.blue(shown()[2]) >= 0xC0);
        view.setColortemprature(6600f);

        // Shadow 1 lifts the brown's green from 0x60 above 0x70, while black stays black.
        view.setShadow(1f);
        assertTrue(Color.green(shown()[1]) > 0x70);
        assertEquals(Color.BLACK, shown()[0]);
        view.setShadow(0f);

        // Highlight 0 pulls the light grey's green below 0xA0, while white stays white.
        view.setHighlight(0f);
        assertTrue(Color.green(shown()[2]) < 0xA0);
        assertEquals(Color.WHITE, shown()[3]);
        view.setHighlight(1f);
        // With gamma 1, contrast 1, saturation 1, white balance 1, temperature 6600, shadow 0 and
        // highlight 1, the output equals the input, so these values together change nothing.
        assertArrayEquals(ROW, shown());
    }

    @Test
    public void sharpnessWidensEdgesAndSoftensBelowZeroSaveGivesTheFullImage() {
        view.updateOriImage(row(0xFF808080, Color.WHITE, 0xFF808080));
        // The grey next to the white moves by 0x20 either way: to 0x60 at sharpness 1 and to 0xA0
        // at sharpness -1.
        view.setSharpness(1f);
        assertEquals(0x60, Color.green(shown()[0]));
        view.setSharpness(-1f);
        assertEquals(0xA0, Color.green(shown()[0]));

        Bitmap big = Bitmap.createBitmap(1300, 2, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xFF808080);
        view.updateOriImage(big);
        // The displayed bitmap is scaled down to 1280 wide.
        assertEquals(1280, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        final Bitmap[] saved = new Bitmap[1];
        view.setOperateDelegate(bitmap -> saved[0] = bitmap);
        view.setGamma(0.5f);
        view.saveImage();
        // The saved bitmap keeps all 1300 columns, and its last pixel is adjusted too: 0x80 at
        // gamma 0.5 gives 0xB5, which matches 255·(128/255)^0.5 ≈ 180.7.
        assertEquals(1300, saved[0].getWidth());
        assertEquals(0xB5, Color.green(saved[0].getPixel(1299, 1)));
    }
}
