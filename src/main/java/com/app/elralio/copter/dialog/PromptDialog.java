/*
 * Builds the same two-button message dialog as GlobalDialog but from the widget_prompt_dialog
 * layout. The BaseDialog constructor takes the DialogMessage and applies its
 * cancel-on-outside-touch flag and dismiss listener. initView then copies the title, the message
 * and the button captions into the inflated views. The left listener drives btn_blue and the right
 * one drives btn_yellow; nothing here dismisses the dialog on a click, so those listeners must do
 * it if needed.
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

public class PromptDialog extends BaseDialog {
    View view = null;

    TextView tv_title,tv_message,
            btn_yellow,btn_blue;

    public PromptDialog(Context context, DialogMessage message) {
        super(context,R.style.myDialog, message);
        view = LayoutInflater.from(context).inflate(R.layout.widget_prompt_dialog,null);
        this.setContentView(view);
        initView();
    }

    /**
     * Called inside the BaseDialog constructor while view is still null; any field set here would
     * be reset by the field initializer view = null, which runs afterwards.
     */
    @Override
    protected void init() {
        super.init();
    }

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
                // A null listener hides the button with GONE, so it takes no space; otherwise the
                // caption comes from the matching left or right title.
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
        // Returns BaseDialog's false, so the touch is never consumed here.
        return super.onTouch(v, event);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()){

        }
    }
}
