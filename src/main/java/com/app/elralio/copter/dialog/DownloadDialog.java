/*
 * Download progress dialog: the constructor inflates dialog_downloading and keeps its progress
 * bar, file-size text and title text, which the three setters update.
 */
package com.app.elralio.copter.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.dialog.base.BaseDialog;

public class DownloadDialog extends BaseDialog {
    ProgressBar pbDownload;
    TextView tvFileSize;
    TextView tv_title;
    View view;
    /**
     * Uses the BaseDialog constructor that takes no message, so init never runs and no dismiss
     * listener is set; the context must be an Activity.
     */
    public DownloadDialog(Context context) {
        super(context, R.style.myDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_downloading,null);
        this.setContentView(view);
        tvFileSize = (TextView) view.findViewById(R.id.tvFileSize);
        pbDownload = (ProgressBar) view.findViewById(R.id.pbDownload);
        tv_title = (TextView) view.findViewById(R.id.tvTitle);
    }



    public void setProgress(int progress){
        pbDownload.setProgress(progress);
    }

    public void setFileSize(String FileSize){
        tvFileSize.setText(FileSize);
    }

    /**
     * Overloads Dialog.setTitle for String arguments only; a CharSequence argument reaches
     * Dialog's own window title instead.
     */
    public void setTitle(String title){
        tv_title.setText(title);
    }

}
