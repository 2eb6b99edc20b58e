package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Chinese in Hans script, or in mainland China or Singapore.
     */
    public static boolean isSimplifiedChinese() {
        return isChinese("Hans", "CN", "SG");
    }

    /**
     * Chinese in Hant script, or in Taiwan, Hong Kong or Macau.
     */
    public static boolean isTraditionalChinese() {
        return isChinese("Hant", "TW", "HK", "MO");
    }

    /**
     * The default locale is Chinese in this script or, when it names no script, one of these
     * countries.
     */
    private static boolean isChinese(String script, String... countries) {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        if (locale.getScript().length() > 0) {
            return script.equals(locale.getScript());
        }
        return Arrays.asList(countries).contains(locale.getCountry());
    }
}
