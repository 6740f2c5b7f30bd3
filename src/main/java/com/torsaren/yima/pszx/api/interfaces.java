/*
 * Holder class for callback interfaces; OnAlterListener reports the confirm or cancel choice from
 * UpDateDialog.
 */
package com.torsaren.yima.pszx.api;

public class interfaces {
    //  对话框确定 / 取消
    public interface OnAlterListener {
        void positive();

        void negative();
    }
}
