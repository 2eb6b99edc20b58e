package com.miridor.analogretro.camera.model;

/**
 * One filter: its id, display names (default, simplified and traditional Chinese) and the asset
 * path of its 512x512 lookup image. The original ("OR") has no LUT (lutPath null).
 */
public class FilterInfo {

    public int id;
    public String name;
    public String name_cn;
    public String name_tw;
    public String lutPath;

    public FilterInfo(int id, String name, String nameCn, String nameTw, String lutPath) {
        this.id = id;
        this.name = name;
        this.name_cn = nameCn;
        this.name_tw = nameTw;
        this.lutPath = lutPath;
    }
}
