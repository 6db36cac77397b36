/*
 * Confirmation screen for deleting a file that answers only through its activity result. The
 * confirm button finishes with SURE_TO_DELETE_FILE. The Cancel button and the Back key both finish
 * with CANCEL_DELETE_FILE, so every way out except confirm reports a cancel.
 */
package com.app.elralio.copter.activitys.camera.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.value.StaticValues;

public class SureToDeleteFileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sure_to_delete_file);
        ((TextView) this.findViewById(R.id.btnSureToDelete))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SureToDeleteFileActivity.this
                                .setResult(StaticValues.SURE_TO_DELETE_FILE);
                        SureToDeleteFileActivity.this.finish();
                    }
                });

        this.findViewById(R.id.btnCancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SureToDeleteFileActivity.this
                                .setResult(StaticValues.CANCEL_DELETE_FILE);
                        SureToDeleteFileActivity.this.finish();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back is given CANCEL_DELETE_FILE instead of the default result, so the caller sees the
        // same code as from the Cancel button.
        this.setResult(StaticValues.CANCEL_DELETE_FILE);
        this.finish();
    }
}
