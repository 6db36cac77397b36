/*
 * The constructor inflates the layout and looks up both buttons, so either setter can be called
 * any time after construction. Each setter replaces that button's label and click handler; a
 * button click runs only the given listener, which must call dismiss itself if the dialog should
 * close.
 */
package com.app.elralio.copter.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.app.elralio.copter.R;

/**
 * A dialog with two buttons (layout widget_dialog); each button's text and action are set by
 * the caller.
 */
public class DialogWidget extends Dialog {

    private Button button1;
    private Button button2;

    public DialogWidget(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.widget_dialog);
        // findViewById finds these buttons only after setContentView has inflated the layout, so
        // this order must stay.
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
    }

    public void setButton1Listener(String text, View.OnClickListener listener) {
        button1.setText(text);
        button1.setOnClickListener(listener);
    }

    public void setButton2Listener(String text, View.OnClickListener listener) {
        button2.setText(text);
        button2.setOnClickListener(listener);
    }
}
