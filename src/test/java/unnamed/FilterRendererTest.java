/*
 * Checks FilterRenderer against colours worked out in the test itself. renderFilter is checked
 * with a look-up-table effect at strengths 0, 0.5 and 1 on a two-pixel bitmap. renderBlend is
 * checked screening a flat texture over that bitmap, first without and then with a look-up table.
 * Effects are built by FilterProcessorFactory from FilterInfoManager ids. The assertions require
 * id 10001 to turn each pixel into its grey value and id 10000 to leave pixels untouched. Each
 * channel must land within 1.5 of the expected value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.filter.bpmg.AppTestBase;
import com.miridor.analogretro.camera.model.FilterInfoManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.cyberagent.android.gpuimage.data.BlendFilterInfo;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterRendererTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both colours have channels far from their grey value, so a greyed or blended result can't
     * match the source by chance.
     */
    private static final int[] SRC = {Color.rgb(200, 100, 50), Color.rgb(10, 240, 130)};

    private FilterEffect effect(int id) {
        return FilterProcessorFactory.getInstance(context)
                .createFilterEffect(FilterInfoManager.getInstance().getFilterInfoById(id));
    }

    private static Bitmap source() {
        // Each render call gets a new mutable copy of the two pixels.
        return Bitmap.createBitmap(SRC, 2, 1, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static float grey(int c) {
        // Weights 0.299, 0.587 and 0.114 give, for rgb(200, 100, 50), 59.8 + 58.7 + 5.7 = 124.2.
        return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
    }

    private static void assertRgb(float r, float g, float b, int actual) {
        assertEquals(r, Color.red(actual), 1.5f);
        assertEquals(g, Color.green(actual), 1.5f);
        assertEquals(b, Color.blue(actual), 1.5f);
    }

    @Test
    public void lutAppliedAtStrengthMixesWithSource() {
        FilterEffect grey = effect(10001);
        for (int i = 0; i < 2; i++) {
            int c = SRC[i];
            float y = grey(c);
            assertEquals(c, FilterRenderer.renderFilter(context, source(), grey, 0f).getPixel(i, 0));
            assertRgb(y, y, y, FilterRenderer.renderFilter(context, source(), grey, 1f).getPixel(i, 0));
            // At strength 0.5 each channel sits halfway between source and grey; for pixel 0 that
            // is (162.1, 112.1, 87.1).
            assertRgb((Color.red(c) + y) / 2, (Color.green(c) + y) / 2, (Color.blue(c) + y) / 2,
                    FilterRenderer.renderFilter(context, source(), grey, 0.5f).getPixel(i, 0));
            // The original skips processing.
            assertEquals(c, FilterRenderer.renderFilter(context, source(), effect(10000), 1f).getPixel(i, 0));
        }
    }

    private static float screen(float a, float t, float s) {
        // Screens a with t, then moves from a towards that result by s. With a = 200, t = 200 and
        // s = 0.5: 255 − 55·55/255 ≈ 243.1, then 200 + 43.1·0.5 ≈ 221.6.
        return a + (255 - (255 - a) * (255 - t) / 255 - a) * s;
    }

    @Test
    public void renderBlendScreensTextureOverOptionalLut() {
        Bitmap texture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // A flat colour makes stretching the 4 x 3 texture over the 2 x 1 photo irrelevant to the
        // expected values.
        texture.eraseColor(Color.rgb(200, 100, 60));

        // No LUT: the texture, stretched over the photo, is screened at c.
        BlendFilterInfo info = new BlendFilterInfo();
        info.a = BlendFilterInfo.EnumBlendType.BLEND_TYPE_SCREEN;
        info.b = texture;
        info.c = 0.5f;
        info.e = 1f;
        Bitmap out = FilterRenderer.renderBlend(context, source(), info, 0);
        for (int i = 0; i < 2; i++) {
            int c = SRC[i];
            assertRgb(screen(Color.red(c), 200, 0.5f), screen(Color.green(c), 100, 0.5f),
                    screen(Color.blue(c), 60, 0.5f), out.getPixel(i, 0));
        }

        // With a LUT at e, the texture is screened over the looked-up colour.
        info.d = effect(10001).lutBitmap;
        // The expected values now screen the texture over each pixel's grey value. For pixel 0's
        // red: 255 − (255 − 124.2)(255 − 200)/255 ≈ 226.8.
        info.c = 1f;
        out = FilterRenderer.renderBlend(context, source(), info, 0);
        for (int i = 0; i < 2; i++) {
            float y = grey(SRC[i]);
            assertRgb(screen(y, 200, 1f), screen(y, 100, 1f), screen(y, 60, 1f), out.getPixel(i, 0));
        }
    }
}
