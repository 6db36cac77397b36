/*
 * Confirmation dialog that finishes with SURE_TO_DELETE_FILE from the confirm button or
 * CANCEL_DELETE_FILE from the cancel button. It deletes nothing itself and leaves that to the
 * caller that reads the result.
 */
package com.app.elralio.copter.activitys.share.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.share.value.StaticValues;

public class SureToDeleteFileActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sure_to_delete_file);
        ((TextView)findViewById(R.id.btnSureToDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(StaticValues.SURE_TO_DELETE_FILE);
                finish();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(StaticValues.CANCEL_DELETE_FILE);
                finish();
            }
        });
    }

    /**
     * Back returns the same cancel code instead of the default RESULT_CANCELED, so the caller gets
     * one code for both ways of leaving.
     */
    @Override
    public void onBackPressed() {
        setResult(StaticValues.CANCEL_DELETE_FILE);
        finish();
    }

}
