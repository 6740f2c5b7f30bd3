/*
 * Holds shared string constants; the service and broadcast names are built on packageName, so
 * changing it renames both.
 */
package com.torsaren.yima.pszx.utils;

public class Constant {
    public static final String WEBVIEW_MONITOR="appbackmonitor";
    public static String packageName="com.torsaren.yima.pszx";
    public static String mainServiceName=packageName+".service.DownLoadIntentService";
    public static String broadCast_CloseMp3=packageName+".closemp3lpp";//关闭mp3的广播
}
