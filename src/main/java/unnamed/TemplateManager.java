package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates the filter screen lays photos into: one full-frame region at each common photo
 * ratio. A template's id is its index.
 */
public class TemplateManager {

    /** Width / height of templates 0, 1, 2, ...: 1:1, 3:4, 4:3, 9:16, 16:9, 2:3, 3:2. */
    private static final float[] RATIOS = {1f, 3f / 4f, 4f / 3f, 9f / 16f, 16f / 9f, 2f / 3f, 3f / 2f};

    private static TemplateManager instance;

    private final List<Template> templates = new ArrayList<>();

    public static synchronized TemplateManager getInstance() {
        if (instance == null) {
            instance = new TemplateManager();
        }
        return instance;
    }

    private TemplateManager() {
        for (float ratio : RATIOS) {
            Template template = new Template(ratio);
            // The whole frame, corners clockwise from top left, each moving inwards for spacing.
            template.regions.add(new TemplateRegion(
                    new float[]{0, 0, 1, 0, 1, 1, 0, 1},
                    new float[]{1, 1, -1, 1, -1, -1, 1, -1}));
            templates.add(template);
        }
    }

    /** Null for an unknown id. */
    public Template getTemplateById(int id) {
        return id >= 0 && id < templates.size() ? templates.get(id) : null;
    }

    /** The template whose ratio is nearest to ratio (width / height). */
    public Template getTemplateByRatio(float ratio) {
        Template best = null;
        for (Template template : templates) {
            if (best == null || Math.abs(template.ratio - ratio) < Math.abs(best.ratio - ratio)) {
                best = template;
            }
        }
        return best;
    }
}
