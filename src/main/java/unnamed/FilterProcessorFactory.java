package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.miridor.analogretro.camera.model.FilterInfo;

import java.io.IOException;
import java.io.InputStream;

/** Builds FilterEffects from the filter and texture lists, decoding their asset images. */
public class FilterProcessorFactory {

    private static FilterProcessorFactory instance;

    private Context context;

    /** The caller's context is kept for reading the assets (the latest caller's wins). */
    public static synchronized FilterProcessorFactory getInstance(Context context) {
        if (instance == null) {
            instance = new FilterProcessorFactory();
        }
        Context app = context.getApplicationContext();
        instance.context = app != null ? app : context;
        return instance;
    }

    /** The filter's LUT; "OR" (or a filter without a LUT) is original and skips processing. */
    public FilterEffect createFilterEffect(FilterInfo info) {
        FilterEffect effect = new FilterEffect();
        if (info == null || "OR".equalsIgnoreCase(info.name) || info.lutPath == null) {
            effect.isOriginal = true;
            effect.skipProcessing = true;
            return effect;
        }
        effect.lutBitmap = decodeAsset(info.lutPath);
        return effect;
    }

    /** The texture's blend image for a photo of this width / height ratio; "OR" is original. */
    public FilterEffect createTextureEffect(TextureInfo info, float ratio) {
        FilterEffect effect = new FilterEffect();
        String path = info == null || "OR".equalsIgnoreCase(info.getName()) ? null : info.getTexturePath(ratio);
        if (path == null) {
            effect.isOriginal = true;
            effect.skipProcessing = true;
            return effect;
        }
        effect.blendBitmap = decodeAsset(path);
        return effect;
    }

    private Bitmap decodeAsset(String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // LUT values must come back exactly as stored.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e("FilterProcessorFactory", "cannot read asset " + path, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
