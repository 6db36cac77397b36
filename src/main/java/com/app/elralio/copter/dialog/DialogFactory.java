/*
 * Builds a progress dialog in the myDialog style, shows it at once and puts the given text into
 * its tvInfo view, then returns it for the caller to dismiss.
 */
package com.app.elralio.copter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.app.elralio.copter.R;

public class DialogFactory {
    public static Dialog createProgressDialog(Activity activity, String info){
        Dialog dialog = new Dialog(activity, R.style.myDialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_progress);
        TextView tvInfo = (TextView) window.findViewById(R.id.tvInfo);
        tvInfo.setText(info);
        return dialog;
    }
}
