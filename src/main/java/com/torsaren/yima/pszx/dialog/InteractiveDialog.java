/*
 * Confirm dialog with title and summary text. Each button dismisses the dialog and then, if a
 * listener is set, reports ok or cancel through OnDialogClickListener.
 */
package com.torsaren.yima.pszx.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torsaren.yima.pszx.R;

/**
 * 询问对话框：标题、内容，确定 / 取消
 */
public class InteractiveDialog extends Dialog implements View.OnClickListener {
    private final TextView title;
    private final TextView summary;
    private OnDialogClickListener onDialogClickListener;

    public InteractiveDialog(Context context) {
        super(context, R.style.FullDialog);
        setContentView(R.layout.dialog_interactive);
        title = (TextView) findViewById(R.id.dialog_title);
        summary = (TextView) findViewById(R.id.dialog_summary);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    /**
     * A String argument picks this overload over Dialog.setTitle(CharSequence), so the text goes
     * into the layout's title view rather than the window title.
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSummary(String text) {
        summary.setText(text);
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.onDialogClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismisses before any callback runs, and also when no listener is set.
        dismiss();
        if (onDialogClickListener == null) {
            return;
        }
        // Any view other than dialog_ok, meaning dialog_cancel here, counts as cancel.
        if (v.getId() == R.id.dialog_ok) {
            onDialogClickListener.onOk();
        } else {
            onDialogClickListener.onCancel();
        }
    }
}
