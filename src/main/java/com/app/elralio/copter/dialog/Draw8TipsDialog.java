package com.app.elralio.copter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.app.elralio.copter.R;
import com.app.elralio.copter.widget.GifView;

/**
 * The figure-8 compass calibration prompt: the content of Draw8TipsActivity in a dialog. The
 * caller decides when it is shown and closed; the skip button only closes it.
 */
public class Draw8TipsDialog extends Dialog {

    public Draw8TipsDialog(Context context) {
        super(context, R.style.myDialog);
        // The layout has to be set before findViewById, or the lookups below return null.
        setContentView(R.layout.dialog_draw_8);
        GifView config_step_gif = (GifView) findViewById(R.id.config_step_gif);
        config_step_gif.setMovieResource(R.raw.draw_8);
        // Skip only closes the dialog; nothing else is notified.
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
