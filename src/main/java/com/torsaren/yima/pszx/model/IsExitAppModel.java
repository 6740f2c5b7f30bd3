/*
 * Mutable bean holding a package name and a callBack string; both fields are null until set.
 */
package com.torsaren.yima.pszx.model;

/**
 * 判断应用是否安装：包名与回调
 */
public class IsExitAppModel {
    private String name;
    private String callBack;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallBack() {
        return callBack;
    }

    public void setCallBack(String callBack) {
        this.callBack = callBack;
    }
}
