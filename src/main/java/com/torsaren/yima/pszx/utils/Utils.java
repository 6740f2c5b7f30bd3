/*
 * Static helper that divides two doubles and returns the quotient narrowed to float.
 */
package com.torsaren.yima.pszx.utils;

public class Utils {
    //  除法，用于计算图片缩放比例
    public static float divide(double v1, double v2) {
        // The division is done in double and only then cast, so dividing by zero gives Infinity or
        // NaN rather than throwing; for example, 3 divided by 2 gives 1.5f.
        return (float) (v1 / v2);
    }
}
