/*
 * Serializable so it can travel as an intent extra, as WebOpenMapActivity reads it under "model".
 * lat and lng default to 0.0 when unset, and type has a setter but no getter.
 */
package com.torsaren.yima.pszx.model;

import java.io.Serializable;

/**
 * 地图上的点（百度坐标）及其标题
 */
public class PointModel implements Serializable {
    private double lat;
    private double lng;
    private String type;
    private String title;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
