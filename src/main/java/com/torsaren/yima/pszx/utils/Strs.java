/*
 * Names derived from packageName: two process names, two action strings, and a Volley cache path
 * under the app's private data directory.
 */
package com.torsaren.yima.pszx.utils;

public class Strs {
    public static String packageName="com.torsaren.yima.pszx";
    public static String process1Name = packageName+":process1";
    public static String process2Name = packageName+":process2";
    public static String updateStrs = packageName+".huidiao.update";
    public static String getOut = packageName+".getout.finish";
    public static String volley="/data/data/"+packageName+"/cache/volley";
}
