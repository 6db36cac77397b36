/*
 * Shows a message dialog built from a DialogMessage. The BaseDialog constructor stores the message
 * and applies its outside-touch and dismiss settings. This constructor then inflates
 * widget_global_dialog, and initView fills in the title, the message and up to two buttons. Each
 * button gets the message's own click listener, or is hidden when that listener is null. As a
 * BaseDialog it receives MessageEvents on the main thread while registered with EventBus.
 */
package com.app.elralio.copter.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.dialog.base.BaseDialog;
import com.app.elralio.copter.event.MessageEvent;

public class GlobalDialog extends BaseDialog {
    View view = null;

    TextView tv_title,tv_message,
            btn_yellow,btn_blue;

    public GlobalDialog(Context context, DialogMessage message) {
        super(context,R.style.myDialog, message);
        view = LayoutInflater.from(context).inflate(R.layout.widget_global_dialog,null);
        this.setContentView(view);
        initView();
    }

    /**
     * Runs from the BaseDialog constructor, before this class's field initializers and before view
     * is inflated, so it must not touch view or the TextView fields.
     */
    @Override
    protected void init() {
        super.init();
    }

    /**
     * Every lookup is null-checked, so the layout may leave out any of the four views; with a null
     * message nothing is filled in and the views keep what the layout sets.
     */
    private void initView(){
        if (view != null && message != null){
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            if (tv_title != null){
                tv_title.setText(message.getTitle());
            }

            tv_message = (TextView) view.findViewById(R.id.tv_message);
            if (tv_message != null){
                tv_message.setText(message.getMessage());
            }

            btn_blue = (TextView) view.findViewById(R.id.btn_blue);
            if (btn_blue != null){
                // GONE removes the button from layout space, so a message with only one listener
                // shows a single button.
                if (message.getBtnLeftListener() == null){
                    btn_blue.setVisibility(View.GONE);
                } else {
                    btn_blue.setText(message.getBtnLeftTitle());
                    btn_blue.setOnClickListener(message.getBtnLeftListener());
                }
            }

            btn_yellow = (TextView) view.findViewById(R.id.btn_yellow);
            if (btn_yellow != null){
                if (message.getBtnRightListener() == null){
                    btn_yellow.setVisibility(View.GONE);
                } else {
                    btn_yellow.setText(message.getBtnRightTile());
                    btn_yellow.setOnClickListener(message.getBtnRightListener());
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                switch (v.getId()){

                }
                break;
        }
        return super.onTouch(v, event);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()){

        }
    }
}
