package com.app.elralio.copter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.app.elralio.copter.R;

/**
 * A progress dialog with one line of text, built from layout dialog_progress like
 * DialogFactory.createProgressDialog. It is not shown until show() is called.
 */
public class MyProgressDialog extends Dialog {

    private TextView tvInfo;

    public MyProgressDialog(Context context, String msg) {
        super(context, R.style.myDialog);
        setContentView(R.layout.dialog_progress);
        // Looked up after setContentView; the same view is updated by setMessage.
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvInfo.setText(msg);
    }

    /**
     * Can be called while the dialog is showing to change the text in place.
     */
    public void setMessage(String msg) {
        tvInfo.setText(msg);
    }
}
