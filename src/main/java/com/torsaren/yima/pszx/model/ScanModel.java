/*
 * Serializable request passed to OpenErWeiMaActivity under "model". It is returned in the result
 * intent, so the caller gets its callBack back together with the scanned text. type has a setter
 * but no getter.
 */
package com.torsaren.yima.pszx.model;

import java.io.Serializable;

/**
 * 扫一扫：扫描页的标题、说明及结果回调
 */
public class ScanModel implements Serializable {
    private String type;
    private String title;
    private String desc;
    private String callBack;

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCallBack() {
        return callBack;
    }

    public void setCallBack(String callBack) {
        this.callBack = callBack;
    }
}
