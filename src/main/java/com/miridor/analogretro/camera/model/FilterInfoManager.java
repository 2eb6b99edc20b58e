package com.miridor.analogretro.camera.model;

import java.util.ArrayList;

/**
 * The app's single filter list. The original, "OR" with id 10000, comes first; the LUT filters
 * follow. The camera strip, the template screen and the editor all read this list, so a filter id
 * handed from one screen to another finds the same filter.
 */
public class FilterInfoManager {

    public static final int ORIGINAL_ID = 10000;

    private static FilterInfoManager instance;

    private final ArrayList<FilterInfo> filterInfos = new ArrayList<>();

    private FilterInfoManager() {
        filterInfos.add(new FilterInfo(ORIGINAL_ID, "OR", "原图", "原圖", null));
        filterInfos.add(new FilterInfo(10001, "Grey", "黑白", "黑白", "luts/grey.png"));
        filterInfos.add(new FilterInfo(10002, "Sepia", "怀旧", "懷舊", "luts/sepia.png"));
        filterInfos.add(new FilterInfo(10003, "Warm", "暖色", "暖色", "luts/warm.png"));
        filterInfos.add(new FilterInfo(10004, "Cool", "冷色", "冷色", "luts/cool.png"));
        filterInfos.add(new FilterInfo(10005, "Fade", "褪色", "褪色", "luts/fade.png"));
    }

    public static synchronized FilterInfoManager getInstance() {
        if (instance == null) {
            instance = new FilterInfoManager();
        }
        return instance;
    }

    public ArrayList<FilterInfo> getFilterInfos() {
        return filterInfos;
    }

    /** Null when no filter has this id. */
    public FilterInfo getFilterInfoById(int id) {
        for (FilterInfo info : filterInfos) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }
}
