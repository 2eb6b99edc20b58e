package unnamed;

import android.content.Context;

import java.util.Locale;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Chinese in Hans script, or in mainland China or Singapore.
     */
    public static boolean isSimplifiedChinese() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        if (locale.getScript().length() > 0) {
            return "Hans".equals(locale.getScript());
        }
        return "CN".equals(locale.getCountry()) || "SG".equals(locale.getCountry());
    }

    /**
     * Chinese in Hant script, or in Taiwan, Hong Kong or Macau.
     */
    public static boolean isTraditionalChinese() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        if (locale.getScript().length() > 0) {
            return "Hant".equals(locale.getScript());
        }
        String country = locale.getCountry();
        return "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
    }
}
