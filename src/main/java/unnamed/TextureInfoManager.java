/*
 * Keeps one shared, lazily built list of textures, with ids counting up from 10000 in list order.
 */
package unnamed;

import java.util.ArrayList;

/** The editor's textures: the original, "OR" with id 10000, first, then the blend textures. */
public class TextureInfoManager {

    private static TextureInfoManager instance;

    private final ArrayList<TextureInfo> textureInfos = new ArrayList<>();

    private TextureInfoManager() {
        // Listed first with no base name, so its getTexturePath gives null.
        textureInfos.add(new TextureInfo(10000, "OR", null));
        textureInfos.add(new TextureInfo(10001, "Glow", "glow"));
        textureInfos.add(new TextureInfo(10002, "Mist", "mist"));
        textureInfos.add(new TextureInfo(10003, "Rose", "rose"));
    }

    public static synchronized TextureInfoManager getInstance() {
        if (instance == null) {
            instance = new TextureInfoManager();
        }
        return instance;
    }

    /**
     * The held list itself: a change made by any caller is seen by all.
     */
    public ArrayList<TextureInfo> getTextureInfos() {
        return textureInfos;
    }
}
