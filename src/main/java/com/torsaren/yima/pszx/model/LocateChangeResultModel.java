/*
 * Coordinate pair kept as strings, so callers must parse lat and lng before doing any arithmetic.
 */
package com.torsaren.yima.pszx.model;

/**
 * 转换后的坐标（高德 / 腾讯使用的国测局坐标）
 */
public class LocateChangeResultModel {
    private String lat;
    private String lng;

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
