package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of the given width / height ratio split into regions, one photo each.
 */
public class Template {

    public float ratio;
    public List<TemplateRegion> regions = new ArrayList<>();

    public Template(float ratio) {
        this.ratio = ratio;
    }
}
