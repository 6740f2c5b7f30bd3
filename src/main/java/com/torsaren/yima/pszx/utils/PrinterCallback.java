/*
 * A callback contract that pairs delivering a returned string with reading back a result.
 */
package com.torsaren.yima.pszx.utils;

public interface PrinterCallback {
    void onReturnString(String value);
    String getResult();
}
