/*
 * Callback for InteractiveDialog: onOk for the confirm button, onCancel for the other button, each
 * called after the dialog has been dismissed.
 */
package com.torsaren.yima.pszx.dialog;

public interface OnDialogClickListener {
    void onOk();

    void onCancel();
}
