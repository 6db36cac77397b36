/*
 * Screen that starts a pairing check: tapping tvStartCheck posts a PAIRING event over EventBus and
 * shows a modal checking dialog whose Cancel posts STOP_PAIR. When a PAIR_SUCCESS event reaches
 * onEventMainThread, the checking dialog is closed and a one-button prompt is shown; dismissing
 * that prompt finishes the hosting activity. The two dialog fields are shared between the click
 * path and the event path.
 */
package com.app.elralio.copter.activitys.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.dialog.PromptDialog;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

public class CheckFrequencyFragment extends BaseFragment {
    /**
     * Checking dialog from the most recent tap; it stays null until the first tap, which the
     * PAIR_SUCCESS branch checks before dismissing.
     */
    AlertDialog ad = null;
    /**
     * Success prompt, kept so a repeated PAIR_SUCCESS can see that one is already showing.
     */
    PromptDialog promptDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_check_frequency, container, false);
        // Binds the @OnClick annotation below to views in this layout, so taps on tvStartCheck
        // reach OnClickEvent.
        ViewUtils.inject(this, view);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @OnClick(R.id.tvStartCheck)
    @Override
    public void OnClickEvent(View view) {
        super.OnClickEvent(view);
        switch (view.getId()) {
            case R.id.tvStartCheck:
                // The request goes out before the dialog appears; the outcome is handled in
                // onEventMainThread.
                EventBus.getDefault().post(new MessageEvent(EventType.PAIRING));
                this.showStartCheckDialog();
                break;
        }
    }

    private void showStartCheckDialog() {
        // Each tap builds a new dialog and replaces ad.
        ad = new AlertDialog.Builder(getActivity()).create();
        ad.show();
        // Neither touching outside nor the back key can close the dialog, so Cancel is the only
        // way to post STOP_PAIR.
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(false);
        Window window = ad.getWindow();
        // The custom layout is set after show(), because AlertDialog installs its own content when
        // first shown and would replace a layout set earlier.
        window.setContentView(R.layout.dialog_checking);
        //取消
        TextView tvCancel = (TextView) window.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent(EventType.STOP_PAIR));
                ad.dismiss();
            }
        });
    }

    /**
     * 接收Event
     *
     * @param event
     */
    @Override
    public void onEventMainThread(final MessageEvent event) {
        switch (event.getEventType()) {
            case PAIR_SUCCESS:
                if (ad != null && ad.isShowing()) {
                    ad.dismiss();
                }
                String str = getString(R.string.pair_success_text);
                // A second PAIR_SUCCESS while the prompt is up builds nothing; break skips the
                // rest of the case, but super still receives the event.
                if (promptDialog != null && promptDialog.isShowing()) {
                    break;
                }
                DialogMessage message = new DialogMessage();
                message.setTitle(str);
                message.setBtnRightTile(getString(R.string.dialog_confirm));
                message.setBtnRightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promptDialog.dismiss();
                    }
                });
                promptDialog = new PromptDialog(getActivity(), message);
                // Any dismissal, including the confirm button above, finishes the hosting
                // activity.
                promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
                promptDialog.show();
                break;
        }
        super.onEventMainThread(event);
    }
}
