/*
 * Read-only response wrapper made of errorCode, errorMsg and a nested Result carrying deliver_info
 * plus the version fields deliver_android_version (an int) and vdes, vcode and url (strings).
 */
package com.torsaren.yima.pszx.model;

/**
 * 首页接口的返回，含配送员信息与安卓最新版本
 */
public class ShouYeContentModel {
    private int errorCode;
    private String errorMsg;
    private Result result;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Result getResult() {
        return result;
    }

    /**
     * With default Gson naming, the JSON keys must match these snake_case field names exactly.
     * deliver_info is typed Object, so Gson fills it with generic maps or lists rather than a
     * model class.
     */
    public static class Result {
        private Object deliver_info;
        private int deliver_android_version;
        private String deliver_android_vdes;
        private String deliver_android_vcode;
        private String deliver_android_url;

        public Object getDeliver_info() {
            return deliver_info;
        }

        public int getDeliver_android_version() {
            return deliver_android_version;
        }

        public String getDeliver_android_vdes() {
            return deliver_android_vdes;
        }

        public String getDeliver_android_vcode() {
            return deliver_android_vcode;
        }

        public String getDeliver_android_url() {
            return deliver_android_url;
        }
    }
}
