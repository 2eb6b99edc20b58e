package unnamed;

/**
 * One texture of the editor: its id, name and blend images. The original ("OR") has no image.
 * A texture has one image per photo shape (square, landscape 4:3, portrait 3:4) under
 * textures/&lt;base&gt;_&lt;shape&gt;.png in the assets.
 */
public class TextureInfo {

    private final int id;
    private final String name;
    private final String baseName;

    public TextureInfo(int id, String name, String baseName) {
        this.id = id;
        this.name = name;
        this.baseName = baseName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The asset path of the image whose shape is nearest to ratio (width / height); null for the
     * original.
     */
    public String getTexturePath(float ratio) {
        if (baseName == null) {
            return null;
        }
        String shape;
        if (ratio >= 7f / 6f) {
            shape = "4x3";
        } else if (ratio <= 7f / 8f) {
            shape = "3x4";
        } else {
            shape = "1x1";
        }
        return "textures/" + baseName + "_" + shape + ".png";
    }
}
