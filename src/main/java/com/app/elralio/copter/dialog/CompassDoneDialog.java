/*
 * Shows the result of a compass check and lets the user finish or run it again. The two readings
 * passed in are fractions shown as whole percentages. The second one also rotates the pointer
 * image and decides whether a retry is offered. Either button clears the static compassList and
 * compassList2 on GhostBaseActivity and posts an EventBus message, COMPASS_AGAIN or
 * COMPASS_FINISH. Construction inflates the layout and binds the views, then asks the client to
 * resend stream data when Bluetooth is connected.
 */
package com.app.elralio.copter.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.CompassCheckFragment;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.dialog.base.BaseDialog;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

public class CompassDoneDialog extends BaseDialog {

    TextView tvPreValue, tvDeviation,tvDoneCheck,tvContinueCheck,tvCurrentValue,compass_msg;
    ImageView pointer;
    View view=null;
    private double pre1;
    private double pre2;

    public CompassDoneDialog(Context context,DialogMessage dialogMessage,double pre1,double pre2) {
        super(context, R.style.myDialog,dialogMessage);
        // The view is inflated before setContentView and initView, which both need it.
        view=LayoutInflater.from(context).inflate(R.layout.dialog_check_done,null);
        this.pre1=pre1;
        this.pre2=pre2;
        setContentView(view);
        initView();
        openStream();
    }

    private void openStream() {
        if (BaseActivity.isConnectBluetooth()) {

            BaseActivity.copterClient.reGetStreamData();
        } else {
            ToastUtil.showLongToast(context, context.getResources().getString(R.string.bluetoothIsNotConnected));
        }
    }

    @Override
    protected void init() {
        super.init();

    }

    private void initView() {
        if(view!=null){
            tvPreValue=(TextView)view.findViewById(R.id.tvPreValue);
            tvDeviation=(TextView)view.findViewById(R.id.tvDeviation);
            tvCurrentValue=(TextView)view.findViewById(R.id.tvCurrentValue);
            tvDoneCheck=(TextView)view.findViewById(R.id.tvDoneCheck);
            tvContinueCheck=(TextView)view.findViewById(R.id.tvContinueCheck);
            tvContinueCheck.setOnClickListener(this);
            pointer=(ImageView)view.findViewById(R.id.pointer);
            compass_msg=(TextView)view.findViewById(R.id.compass_msg);
            if(null!=tvPreValue){
               // E.g. pre1 = 0.42 gives 42.0 and shows "42%". The int cast truncates, so 0.429
               // also shows "42%".
               double  tempPre1=pre1*100;
                LogUtils.d("tempPre1="+tempPre1);
                tvPreValue.setText((int)tempPre1+"%");
            }
            if(null!=tvCurrentValue){
                double tempPre2=pre2*100;
                LogUtils.d("tempPre2="+tempPre2);
                tvCurrentValue.setText((int)tempPre2+"%");
                // The pointer turns from 0 to tempPre2 degrees around its centre and stays there;
                // pre2 = 0.15 rotates it 15 degrees.
                RotateAnimation rotateAnimation = new RotateAnimation(0, (float) tempPre2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setFillAfter(true);
                pointer.startAnimation(rotateAnimation);
                // The retry button shows only when the truncated value exceeds 10: 0.15 gives 15
                // and shows it, while 0.109 gives 10 and hides it.
                if(compass_msg!=null&&(int)tempPre2>10){
                    compass_msg.setText(context.getString(R.string.calibrate_the_compass_text));
                    tvContinueCheck.setVisibility(View.VISIBLE);
                }else{
                    tvContinueCheck.setVisibility(View.GONE);
                }
                // The deviation label repeats the same value as the current-value label.
                tvDeviation.setText((int)tempPre2+"%");
            }
            if(null!=tvDoneCheck){
                tvDoneCheck.setOnClickListener(this);
            }

            // Runs last so an unfinished check overrides the choice above: retry is forced on,
            // done is hidden and the message says the check did not finish.
            if(!CompassCheckFragment.isCompassFinish){
                tvContinueCheck.setVisibility(View.VISIBLE);
                tvDoneCheck.setVisibility(View.GONE);
                compass_msg.setText(context.getString(R.string.compass_not_finsh_text));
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
            case R.id.tvContinueCheck:
                dismiss();
                // Clearing both static lists before posting lets the next run start from empty
                // lists.
                GhostBaseActivity.compassList.clear();
                GhostBaseActivity.compassList2.clear();
                // Here the dialog is dismissed before the lists are cleared, while the done branch
                // clears them first. In both branches both steps happen before the event is
                // posted.
                EventBus.getDefault().post(new MessageEvent(EventType.COMPASS_AGAIN));

                break;
            case R.id.tvDoneCheck:
                GhostBaseActivity.compassList.clear();
                GhostBaseActivity.compassList2.clear();
                dismiss();
                EventBus.getDefault().post(new MessageEvent(EventType.COMPASS_FINISH));
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                switch (v.getId()) {
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return super.onTouch(v, event);
    }


    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            default:
                break;
        }
    }
}
