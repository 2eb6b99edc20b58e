package unnamed;

import com.miridor.analogretro.camera.model.FilterInfo;
import com.miridor.analogretro.camera.model.FilterInfoManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE;

/**
 * Strip items for the camera and the template screen, taken from FilterInfoManager's list, and the
 * camera engine's live-preview filter type for a filter id.
 */
public class FilterFactory {

    public static List<FilterItem> getFilterItems() {
        List<FilterItem> items = new ArrayList<>();
        for (FilterInfo info : FilterInfoManager.getInstance().getFilterInfos()) {
            items.add(new FilterItem(info.id, info.name));
        }
        return items;
    }

    /** Null for the original and for unknown ids: the preview then runs unfiltered. */
    public static BEAUTYCAM_FILTER_TYPE getFilterType(int id) {
        switch (id) {
            case 10001:
                return BEAUTYCAM_FILTER_TYPE.GREY;
            case 10002:
                return BEAUTYCAM_FILTER_TYPE.SEPIA;
            case 10003:
                return BEAUTYCAM_FILTER_TYPE.WARM;
            case 10004:
                return BEAUTYCAM_FILTER_TYPE.COOL;
            case 10005:
                return BEAUTYCAM_FILTER_TYPE.FADE;
            default:
                return null;
        }
    }
}
