/*
 * Response wrapper holding an error code, a message and a LocateChangeResultModel. It has no
 * setters, so values arrive only through field reflection such as the Gson instance in SMApp.
 */
package com.torsaren.yima.pszx.model;

/**
 * 坐标转换接口的返回
 */
public class LocateChangeContentModel {
    private int errorCode;
    private String errorMsg;
    private LocateChangeResultModel result;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public LocateChangeResultModel getResult() {
        return result;
    }
}
