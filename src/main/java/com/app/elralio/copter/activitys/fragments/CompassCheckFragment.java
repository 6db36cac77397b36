/*
 * Runs a two-pose magnetometer calibration screen. Each compass sample event is plotted on a ring,
 * and its quantized heading sets one of eight bits in buff: four bits per orientation, with the
 * orientation chosen from the normalized accelerometer. When the first four bits are set, the
 * screen switches to the second pose. When all eight are set, or more than 400 samples have
 * gathered, writeValue fits a sphere to the stored samples by least squares and derives
 * COMPASS_OFS_* values from the first GET_SENSOR_OFFSET payload. A worker thread writes those over
 * Bluetooth one axis at a time, treating a nonzero GET_PARAMETER read-back as confirmation, then
 * posts SHOW_COMPASS_DIALOG. A second compass gets the same fit from compassList2 once its three
 * COMPASS_OFS2_* values have been read back.
 */
package com.app.elralio.copter.activitys.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.CompassBean;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.bean.Parameter;
import com.app.elralio.copter.bean.SensorOffsetBean;
import com.app.elralio.copter.dialog.CompassDoneDialog;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.ParameterThread;
import com.app.elralio.copter.utils.DensityUtil;
import com.app.elralio.copter.utils.MatrixUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.VoiceUtil;
import com.app.elralio.copter.widget.DrawView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompassCheckFragment extends BaseFragment {
    @ViewInject(R.id.ivPerson)
    private ImageView ivPerson;
    @ViewInject(R.id.tvInfo)
    private TextView tvInfo;
    /**
     * Ring on which each sample is drawn; ViewUtils.inject in onCreateView assigns it, so it is
     * null before that call.
     */
    @ViewInject(R.id.circle)
    private DrawView circle;
    /**
     * Pixel size of circle, set by the layout listener; both stay 0 until the first layout pass,
     * so points drawn earlier are centred at (0, 0) rather than the ring centre.
     */
    int drawViewW, drawViewH;
    /**
     * Bitmask of headings reached: bits 0x01-0x08 for the first pose, 0x10-0x80 for the second,
     * 0xFF once all eight are seen. Static, so every instance shares it; it is reset in onResume
     * and at the start of writeValue.
     */
    private static short buff = 0x0;
    private boolean alreadySetStartEngle = false;//标记是否已经绘制过第一个点
    private boolean goFlag = false;
    /**
     * Set true in init and false when the result dialog opens or the fragment is destroyed.
     */
    public static boolean isGetCompassData = false;
    /**
     * Reset to true in onResume and lowered only when the 400-sample limit forces an early fit.
     */
    public static boolean isCompassFinish = true;
    private boolean isFirstAdjust = true;
    /**
     * Set by nextView; once true, drawCompassData stops switching to the second pose on every
     * later sample.
     */
    private boolean isSecondView = false;
    /**
     * Read-back values of COMPASS_OFS_X/Y/Z from GET_PARAMETER events; WriteValueThread keeps
     * writing an axis while its value here is still 0.
     */
    float rx = 0;
    float ry = 0;
    float rz = 0;
    /**
     * First GET_SENSOR_OFFSET payload; writeValue subtracts the fitted centre from it, so it must
     * arrive before the first fit.
     */
    private SensorOffsetBean firstData;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_compass_check, container, false);
        // Fills the @ViewInject fields; it must run before the listener below touches circle.
        ViewUtils.inject(this, view);

        // Width and height are 0 until layout, so they are read in a global layout listener, which
        // stays registered and refreshes them on each layout pass.
        circle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawViewW = circle.getWidth();
                drawViewH = circle.getHeight();
            }
        });
        // Each new view starts both sample lists empty, so a fit never mixes in samples from an
        // earlier session.
        GhostBaseActivity.compassList.clear();
        GhostBaseActivity.compassList2.clear();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        closeOtherDataStream();
        init();
        return view;
    }

    private void init() {
        // -1000 marks a second-compass offset as not yet read; drawCompassData queues reads while
        // any axis still holds it, and calls writeValue2 only once all three are replaced.
        COMPASS_OFS2_X = -1000;
        COMPASS_OFS2_Y = -1000;
        COMPASS_OFS2_Z = -1000;
        isGetCompassData = true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the WriteValueThread loop at its next check, within about 100 ms.
        writeValueFlag = false;
        isGetCompassData = false;
        LogUtils.d("onDestroy");
        // Restores the regular data stream that closeOtherDataStream stopped.
        openStream();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the writer loop; nothing restarts it on resume, so writing resumes only when a
        // later writeValue starts a new thread.
        writeValueFlag = false;

    }

    /**
     * Asks the copter to stop its regular data and send sensor data instead, each request sent
     * three times in a row; without a Bluetooth link only a toast is shown.
     */
    private void closeOtherDataStream() {
        if (BaseActivity.isConnectBluetooth()) {
            BaseActivity.copterClient.stopCopterData();
            BaseActivity.copterClient.stopCopterData();
            BaseActivity.copterClient.stopCopterData();
            BaseActivity.copterClient.getCopterSENSORSData();
            BaseActivity.copterClient.getCopterSENSORSData();
            BaseActivity.copterClient.getCopterSENSORSData();
        } else {
            ToastUtil.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.bluetoothIsNotConnected));
        }
    }

    private void openStream() {
        if (BaseActivity.isConnectBluetooth()) {
            BaseActivity.copterClient.reGetStreamData();
        } else {
            ToastUtil.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.bluetoothIsNotConnected));
        }
    }


    @OnClick(value = {R.id.tvNext})
    @Override
    public void OnClickEvent(View view) {
        super.OnClickEvent(view);
        switch (view.getId()) {
            case R.id.tvNext:
                nextView();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts heading coverage from zero; the collected sample lists are left as
        // they are.
        alreadySetStartEngle = false;
        buff = 0x0;
        goFlag = false;
        isCompassFinish = true;
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        super.onEventMainThread(event);
        switch (event.getEventType()) {
            case GET_COMPASS_DATA://接收x,y,z数据
                drawCompassData((CompassBean) event.getArgs());
                break;
            case GET_SENSOR_OFFSET://磁罗盘数据(第一次)
                if (firstData == null)
                    firstData = (SensorOffsetBean) event.getArgs();
                break;
            case GET_PARAMETER://第二次的校罗盘数据
                Parameter parameter = (Parameter) event.getArgs();
                if (parameter != null) {
                    switch (parameter.getType()) {
                        case PARAMETER:
                            if (StringUtil.equals("COMPASS_OFS_X", parameter.getKey())) {
                                // A nonzero value here is what lets WriteValueThread move on to
                                // the next axis.
                                rx = parameter.getValue();
                            } else if (StringUtil.equals("COMPASS_OFS_Y", parameter.getKey())) {
                                ry = parameter.getValue();
                            } else if (StringUtil.equals("COMPASS_OFS_Z", parameter.getKey())) {
                                rz = parameter.getValue();
                            } else if (StringUtil.equals("COMPASS_OFS2_X", parameter.getKey())) {
                                // Replacing -1000 stops further read requests for this axis.
                                // Storing null marks the key as confirmed: WriteValue2Thread
                                // writes only keys with non-null values, so a read-back after a
                                // write moves it to the next axis.
                                COMPASS_OFS2_X = parameter.getValue();
                                OFS2_map.put("COMPASS_OFS2_X", null);
                            } else if (StringUtil.equals("COMPASS_OFS2_Y", parameter.getKey())) {
                                COMPASS_OFS2_Y = parameter.getValue();
                                OFS2_map.put("COMPASS_OFS2_Y", null);
                            } else if (StringUtil.equals("COMPASS_OFS2_Z", parameter.getKey())) {
                                COMPASS_OFS2_Z = parameter.getValue();
                                OFS2_map.put("COMPASS_OFS2_Z", null);
                            }
                            break;
                    }
                }
                break;
            case SHOW_COMPASS_DIALOG:
                // pre1 and pre2 were set by WriteValueThread just before it posted this event.
                compassDoneDialog = new CompassDoneDialog(getActivity(), new DialogMessage(), pre1, pre2);
                compassDoneDialog.show();
                isGetCompassData = false;
                VoiceUtil.getInstance().speak(getString(R.string.adjust_success));
                break;
        }
        super.onEventMainThread(event);
    }

    private void drawCompassData(CompassBean mcompassBean) {
        // First pose: gravity along -z, with the heading taken from the x and y field components.
        if (isHorizontal(mcompassBean)) {//竖直
            // Quantizes the heading to 5.625-degree steps. atan2/PI*45 is a quarter of the
            // degrees; it is truncated, multiplied by 4, then truncated to whole steps. Example:
            // atan2 = -PI/2, negated, gives 22.5, then 22, 88, 15 steps, 84.375 degrees.
            double angle = (int) ((int) (-Math.atan2(mcompassBean.xmag, mcompassBean.ymag) / Math.PI * 45) * 4 / 5.625) * 5.625;
            double x = Math.sin(Math.PI * angle / 180);
            double y = Math.cos(Math.PI * angle / 180);
            // Draws the point in green on a ring of radius 94.333 dp around the view centre.
            circle.toDraw((int) (DensityUtil.dip2px(getActivity(), 94.333f) * x) + drawViewW / 2, (int) (DensityUtil.dip2px(getActivity(), 94.333f) * y) + drawViewH / 2, 0xFF00FF00);

            // Only the quantized steps next to each axis pass 0.995: cos(5.625°) ≈ 0.9952 passes,
            // but cos(11.25°) ≈ 0.981 does not. That gives three steps per direction, such as
            // 84.375, 90 and 95.625 degrees for +x.
            if (x > 0.995) {
                buff |= 0x01;
            }
            if (y > 0.995) {
                buff |= 0x02;
            }
            if (x < -0.995) {
                buff |= 0x04;
            }
            if (y < -0.995) {
                buff |= 0x08;
            }

        } else if (isVertical(mcompassBean)) {//水平
            // Second pose: gravity along -x. The heading comes from y and z without negation, is
            // drawn in red with sine and cosine swapped, and its four extremes set the high
            // nibble.
            double angle = (int) ((int) (Math.atan2(mcompassBean.ymag, mcompassBean.zmag) / Math.PI * 45) * 4 / 5.625) * 5.625;
            double x = Math.sin(Math.PI * angle / 180);
            double y = Math.cos(Math.PI * angle / 180);
            circle.toDraw((int) (DensityUtil.dip2px(getActivity(), 94.333f) * y) + drawViewW / 2, (int) (DensityUtil.dip2px(getActivity(), 94.333f) * x) + drawViewH / 2, Color.RED);
            if (x > 0.995) {
                buff |= 0x10;
            }
            if (y > 0.995) {
                buff |= 0x20;
            }
            if (x < -0.995) {
                buff |= 0x40;
            }
            if (y < -0.995) {
                buff |= 0x80;
            }

        }

        //取第二次校罗盘的校准值
        try {
            // Re-queued on every sample until the read-back arrives, so duplicate reads can pile
            // up; the queue's put can throw InterruptedException.
            if (COMPASS_OFS2_X == -1000) {
                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "COMPASS_OFS2_X"));
            }
            if (COMPASS_OFS2_Y == -1000) {
                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "COMPASS_OFS2_Y"));
            }
            if (COMPASS_OFS2_Z == -1000) {
                ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "COMPASS_OFS2_Z"));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Fallback: past 400 first-compass samples the fit runs even if some headings were never
        // reached; the list is then cleared and isCompassFinish lowered.
        if (GhostBaseActivity.compassList.size() > 400) {//强制退出第一次罗盘校准
            writeValue();
            GhostBaseActivity.compassList.clear();
            isCompassFinish = false;
        }

        // All eight headings reached. writeValue resets buff to 0, so this branch runs once per
        // completed set; the second compass is fitted only if its three current offsets have
        // already been read back.
        if (buff == 0xFF) {//两个画面的转动组合
            writeValue();//写入第一个罗盘计算值
            if (COMPASS_OFS2_X != -1000 && COMPASS_OFS2_Y != -1000 && COMPASS_OFS2_Z != -1000) {//如果第二次的罗盘校准值已经取到
                writeValue2();//写入第二个罗盘计算值
            }
        } else {
            // A complete low nibble means the first pose is done.
            if ((buff & 0x0F) == 0x0F && !isSecondView) {//要求竖着转完
                nextView();
            }
        }

    }

    /**
     * True when z acceleration divided by the vector length lies strictly between -1.1 and -0.9.
     * An all-zero acceleration gives 0/0 = NaN, and both comparisons with NaN are false.
     */
    private boolean isHorizontal(CompassBean mcompassBean) {
        return mcompassBean.zacc / Math.sqrt(mcompassBean.zacc * mcompassBean.zacc + mcompassBean.xacc * mcompassBean.xacc + mcompassBean.yacc * mcompassBean.yacc) > -1.1d
                && mcompassBean.zacc / Math.sqrt(mcompassBean.zacc * mcompassBean.zacc + mcompassBean.xacc * mcompassBean.xacc + mcompassBean.yacc * mcompassBean.yacc) < -0.9d;
    }

    /**
     * Same test as isHorizontal applied to x acceleration: true when gravity lies along -x.
     */
    private boolean isVertical(CompassBean mcompassBean) {
        return mcompassBean.xacc / Math.sqrt(mcompassBean.zacc * mcompassBean.zacc + mcompassBean.xacc * mcompassBean.xacc + mcompassBean.yacc * mcompassBean.yacc) > -1.1d
                && mcompassBean.xacc / Math.sqrt(mcompassBean.zacc * mcompassBean.zacc + mcompassBean.xacc * mcompassBean.xacc + mcompassBean.yacc * mcompassBean.yacc) < -0.9d;
    }

    /**
     * Shows the second-pose text and picture and announces it; drawCompassData or the Next button
     * calls it.
     */
    private void nextView() {
        isFirstAdjust = false;
        isSecondView = true;
        tvInfo.setText(getResources().getString(R.string.adjust_copter_compass_info2));
        ivPerson.setImageResource(R.mipmap.compass2);
        VoiceUtil.getInstance().speak(getString(R.string.next));
    }

    /**
     * Least-squares sphere fit. The model |p|² = 2·x0·x + 2·y0·y + 2·z0·z − k is linear in (2x0,
     * 2y0, 2z0, k), and its normal equations are data · unknowns = (A, B, C, D1). It needs at
     * least one sample, because of get(0), and firstData already set.
     */
    private void writeValue() {//校准完成，计算结果
        Log.d("test", "writeValue");
        buff = 0x0;
        // These sums are longs, so each += of a double truncates the running total toward zero
        // through the compound-assignment cast.
        long xi2 = 0;
        long yi2 = 0;
        long zi2 = 0;
        long xy = 0;
        long xz = 0;
        long yz = 0;
        long xis = 0;
        long yis = 0;
        long zis = 0;
        // A, B and C collect Σx·|p|², Σy·|p|² and Σz·|p|², and D1 collects −Σ|p|²: the right-hand
        // side of the normal equations.
        double A = 0, B = 0, C = 0, D1 = 0;
        double magmax1 = 0, magmax2 = 0, magmin1 = 0, magmin2 = 0;
        List<CompassBean> compassList = GhostBaseActivity.compassList;
        // magmin1 and magmax1 track the smallest and largest raw field magnitude, both seeded from
        // the first sample.
        magmax1 = Math.sqrt(Math.pow(compassList.get(0).xmag, 2) + Math.pow(compassList.get(0).ymag, 2) + Math.pow(compassList.get(0).zmag, 2));
        magmin1 = Math.sqrt(Math.pow(compassList.get(0).xmag, 2) + Math.pow(compassList.get(0).ymag, 2) + Math.pow(compassList.get(0).zmag, 2));
        for (CompassBean mcompassBean : compassList) {
            if (Math.sqrt(Math.pow(mcompassBean.xmag, 2) + Math.pow(mcompassBean.ymag, 2) + Math.pow(mcompassBean.zmag, 2)) < magmin1) {
                magmin1 = Math.sqrt(Math.pow(mcompassBean.xmag, 2) + Math.pow(mcompassBean.ymag, 2) + Math.pow(mcompassBean.zmag, 2));
            }
            if (Math.sqrt(Math.pow(mcompassBean.xmag, 2) + Math.pow(mcompassBean.ymag, 2) + Math.pow(mcompassBean.zmag, 2)) > magmax1) {
                magmax1 = Math.sqrt(Math.pow(mcompassBean.xmag, 2) + Math.pow(mcompassBean.ymag, 2) + Math.pow(mcompassBean.zmag, 2));
            }
            xi2 += Math.pow(mcompassBean.xmag, 2);
            yi2 += Math.pow(mcompassBean.ymag, 2);
            zi2 += Math.pow(mcompassBean.zmag, 2);
            xy += mcompassBean.xmag * mcompassBean.ymag;
            xz += mcompassBean.xmag * mcompassBean.zmag;
            yz += mcompassBean.ymag * mcompassBean.zmag;
            xis += mcompassBean.xmag;
            yis += mcompassBean.ymag;
            zis += mcompassBean.zmag;
            double temp = mcompassBean.xmag * mcompassBean.xmag + mcompassBean.ymag * mcompassBean.ymag + mcompassBean.zmag * mcompassBean.zmag;
            A += mcompassBean.xmag * temp;
            B += mcompassBean.ymag * temp;
            C += mcompassBean.zmag * temp;
            D1 -= temp;
        }
        int CompassDataSize = compassList.size();//数据量
        double[][] data = new double[][]{{xi2, xy, xz, -xis},
                {xy, yi2, yz, -yis},
                {xz, yz, zi2, -zis},
                {-xis, -yis, -zis, CompassDataSize},
        };
        // If every sample lies in one plane the columns are linearly dependent and the matrix is
        // singular, so the fit relies on samples spread across both poses.
        double[][] data_inv = MatrixUtil.inv(data);
        // The unknowns are twice the centre coordinates, hence the /2; the fourth unknown, k, is
        // not used.
        double x0 = (data_inv[0][0] * A + data_inv[0][1] * B + data_inv[0][2] * C + data_inv[0][3] * D1) / 2;
        double y0 = (data_inv[1][0] * A + data_inv[1][1] * B + data_inv[1][2] * C + data_inv[1][3] * D1) / 2;
        double z0 = (data_inv[2][0] * A + data_inv[2][1] * B + data_inv[2][2] * C + data_inv[2][3] * D1) / 2;

        // magmin2 and magmax2 are the smallest and largest distances from the fitted centre; the
        // closer they are, the better the samples match a sphere.
        magmax2 = Math.sqrt(Math.pow(compassList.get(0).xmag - x0, 2) + Math.pow(compassList.get(0).ymag - y0, 2) + Math.pow(compassList.get(0).zmag - z0, 2));
        magmin2 = Math.sqrt(Math.pow(compassList.get(0).xmag - x0, 2) + Math.pow(compassList.get(0).ymag - y0, 2) + Math.pow(compassList.get(0).zmag - z0, 2));
        for (CompassBean mcompassBean : compassList) {
            if (Math.sqrt(Math.pow(mcompassBean.xmag - x0, 2) + Math.pow(mcompassBean.ymag - y0, 2) + Math.pow(mcompassBean.zmag - z0, 2)) < magmin2) {
                magmin2 = Math.sqrt(Math.pow(mcompassBean.xmag - x0, 2) + Math.pow(mcompassBean.ymag - y0, 2) + Math.pow(mcompassBean.zmag - z0, 2));
            }
            if (Math.sqrt(Math.pow((mcompassBean.xmag - x0), 2) + Math.pow((mcompassBean.ymag - y0), 2) + Math.pow((mcompassBean.zmag - z0), 2)) > magmax2) {
                magmax2 = Math.sqrt(Math.pow((mcompassBean.xmag - x0), 2) + Math.pow((mcompassBean.ymag - y0), 2) + Math.pow((mcompassBean.zmag - z0), 2));
            }
        }

        // Subtracts the fitted centre from the offsets in firstData; once all three keys are
        // present, WriteValueThread begins writing.
        map.put("COMPASS_OFS_X", (float) (firstData.mag_ofs_x - x0));
        map.put("COMPASS_OFS_Y", (float) (firstData.mag_ofs_y - y0));
        map.put("COMPASS_OFS_Z", (float) (firstData.mag_ofs_z - z0));


        // Copied to fields so WriteValueThread can compute the spread ratios after this method
        // returns.
        tempmagmax1 = magmax1;
        tempmagmax2 = magmax2;
        tempmagmin1 = magmin1;
        tempmagmin2 = magmin2;

        // Each call starts a new writer; writeValueFlag is set true first so the loop runs.
        WriteValueThread writeValueThread = new WriteValueThread();
        writeValueFlag = true;
        writeValueThread.start();
        LogUtils.d("COMPASS_OFS2_X=" + COMPASS_OFS2_X + " COMPASS_OFS2_Y=" + COMPASS_OFS2_Y + " COMPASS_OFS2_Z=" + COMPASS_OFS2_Z);

    }

    /**
     * Same sphere fit as writeValue, run on compassList2, without the magnitude limits and without
     * resetting buff; the base is the COMPASS_OFS2 values read back through GET_PARAMETER instead
     * of firstData.
     */
    private void writeValue2() {//校准完成，计算结果
        Log.d("test", "writeValue2");
        long xi2 = 0;
        long yi2 = 0;
        long zi2 = 0;
        long xy = 0;
        long xz = 0;
        long yz = 0;
        long xis = 0;
        long yis = 0;
        long zis = 0;
        double A = 0, B = 0, C = 0, D1 = 0;
        double magmax1 = 0, magmin1 = 0;
        List<CompassBean> compassList = GhostBaseActivity.compassList2;
        magmax1 = Math.sqrt(Math.pow(compassList.get(0).xmag, 2) + Math.pow(compassList.get(0).ymag, 2) + Math.pow(compassList.get(0).zmag, 2));
        magmin1 = Math.sqrt(Math.pow(compassList.get(0).xmag, 2) + Math.pow(compassList.get(0).ymag, 2) + Math.pow(compassList.get(0).zmag, 2));
        for (CompassBean mcompassBean : compassList) {
            if (Math.sqrt(Math.pow(mcompassBean.xmag, 2) + Math.pow(mcompassBean.ymag, 2) + Math.pow(mcompassBean.zmag, 2)) < magmin1) {
                magmin1 = Math.sqrt(Math.pow(mcompassBean.xmag, 2) + Math.pow(mcompassBean.ymag, 2) + Math.pow(mcompassBean.zmag, 2));
            }
            if (Math.sqrt(Math.pow(mcompassBean.xmag, 2) + Math.pow(mcompassBean.ymag, 2) + Math.pow(mcompassBean.zmag, 2)) > magmax1) {
                magmax1 = Math.sqrt(Math.pow(mcompassBean.xmag, 2) + Math.pow(mcompassBean.ymag, 2) + Math.pow(mcompassBean.zmag, 2));
            }
            xi2 += Math.pow(mcompassBean.xmag, 2);
            yi2 += Math.pow(mcompassBean.ymag, 2);
            zi2 += Math.pow(mcompassBean.zmag, 2);
            xy += mcompassBean.xmag * mcompassBean.ymag;
            xz += mcompassBean.xmag * mcompassBean.zmag;
            yz += mcompassBean.ymag * mcompassBean.zmag;
            xis += mcompassBean.xmag;
            yis += mcompassBean.ymag;
            zis += mcompassBean.zmag;
            double temp = mcompassBean.xmag * mcompassBean.xmag + mcompassBean.ymag * mcompassBean.ymag + mcompassBean.zmag * mcompassBean.zmag;
            A += mcompassBean.xmag * temp;
            B += mcompassBean.ymag * temp;
            C += mcompassBean.zmag * temp;
            D1 -= temp;
        }
        int CompassDataSize = compassList.size();//数据量
        double[][] data = new double[][]{{xi2, xy, xz, -xis},
                {xy, yi2, yz, -yis},
                {xz, yz, zi2, -zis},
                {-xis, -yis, -zis, CompassDataSize},
        };
        double[][] data_inv = MatrixUtil.inv(data);
        double x0 = (data_inv[0][0] * A + data_inv[0][1] * B + data_inv[0][2] * C + data_inv[0][3] * D1) / 2;
        double y0 = (data_inv[1][0] * A + data_inv[1][1] * B + data_inv[1][2] * C + data_inv[1][3] * D1) / 2;
        double z0 = (data_inv[2][0] * A + data_inv[2][1] * B + data_inv[2][2] * C + data_inv[2][3] * D1) / 2;

        // Non-null values mark each axis as pending for WriteValue2Thread.
        OFS2_map.put("COMPASS_OFS2_X", (float) (COMPASS_OFS2_X - x0));
        OFS2_map.put("COMPASS_OFS2_Y", (float) (COMPASS_OFS2_Y - y0));
        OFS2_map.put("COMPASS_OFS2_Z", (float) (COMPASS_OFS2_Z - z0));


        WriteValue2Thread writeValue2Thread = new WriteValue2Thread();
        writeValue2Thread.start();
    }

    /**
     * Magnitude limits from the last writeValue, read by WriteValueThread.
     */
    double tempmagmax1, tempmagmax2, tempmagmin1, tempmagmin2;
    /**
     * Spread ratios (max−min)/(max+min) for raw and centred magnitudes, handed to
     * CompassDoneDialog.
     */
    double pre1, pre2;
    /**
     * Loop flag for WriteValueThread, cleared when it finishes and on pause or destroy.
     */
    boolean writeValueFlag = true;
    CompassDoneDialog compassDoneDialog = null;

    /**
     * Static, so entries outlive a fragment instance. map holds computed COMPASS_OFS_* values;
     * OFS2_map holds COMPASS_OFS2_* values, where null means confirmed.
     */
    static Map<String, Float> map = new HashMap<>();
    static Map<String, Float> OFS2_map = new HashMap<>();

    /**
     * Polls every 100 ms and writes one axis per pass, X first. It repeats an axis until its
     * read-back in rx, ry or rz is nonzero; when all three are nonzero it computes pre1 and pre2
     * and posts SHOW_COMPASS_DIALOG.
     */
    class WriteValueThread extends Thread {
        @Override
        public void run() {
            while (writeValueFlag) {
                try {
                    if (map.size() == 3 && BaseActivity.isConnectBluetooth()) {
                        if (rx == 0) {
                            GhostBaseActivity.copterClient.setParamA("COMPASS_OFS_X", map.get("COMPASS_OFS_X"));
                        } else if (ry == 0) {
                            GhostBaseActivity.copterClient.setParamA("COMPASS_OFS_Y", map.get("COMPASS_OFS_Y"));
                        } else if (rz == 0) {
                            GhostBaseActivity.copterClient.setParamA("COMPASS_OFS_Z", map.get("COMPASS_OFS_Z"));
                        } else {
                            String info = "magmax1=%s,magmax2=%s,magmin1=%s,magmin2=%S,x0=%s,y0=%s,z0=%s";
                            info = String.format(info, tempmagmax1 + "", tempmagmax2 + "", tempmagmin1 + "", tempmagmin2 + "", rx + "", ry + "", rz
                                    + "");
                            Log.e("info", info);
                            // Example: max 500 and min 450 give 50/950 ≈ 0.053; the ratio is 0
                            // when every magnitude is equal.
                            pre1 = (tempmagmax1 - tempmagmin1) / (tempmagmax1 + tempmagmin1);
                            pre2 = (tempmagmax2 - tempmagmin2) / (tempmagmax2 + tempmagmin2);
                            Log.d("pre1", pre1 + "," + pre2);

                            // Posted from this worker thread; the handler runs on the main thread
                            // through onEventMainThread.
                            EventBus.getDefault().post(new MessageEvent(EventType.SHOW_COMPASS_DIALOG));
                            writeValueFlag = false;
                        }
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Second compass's current offsets; each holds -1000 until a GET_PARAMETER read-back replaces
     * it.
     */
    float COMPASS_OFS2_X, COMPASS_OFS2_Y, COMPASS_OFS2_Z;

    /**
     * Loop flag for WriteValue2Thread, cleared once every OFS2_map value is null.
     */
    boolean writeValueFlag2 = true;

    /**
     * Polls every 100 ms once OFS2_map holds three keys, writing the first key whose value is
     * non-null. The read-back for that key stores null, so the next pass moves on to the next
     * axis. The loop stops when all three are null.
     */
    class WriteValue2Thread extends Thread {
        @Override
        public void run() {
            while (writeValueFlag2) {
                try {//写入第二个罗盘的计算值值
                    if (OFS2_map.size() == 3 && BaseActivity.isConnectBluetooth()) {
                        if (OFS2_map.get("COMPASS_OFS2_X") != null) {
                            GhostBaseActivity.copterClient.setParamA("COMPASS_OFS2_X", OFS2_map.get("COMPASS_OFS2_X"));
                            LogUtils.d("写入COMPASS_OFS2_X=" + String.valueOf(OFS2_map.get("COMPASS_OFS2_X")));
                        } else if (OFS2_map.get("COMPASS_OFS2_Y") != null) {
                            GhostBaseActivity.copterClient.setParamA("COMPASS_OFS2_Y", OFS2_map.get("COMPASS_OFS2_Y"));
                            LogUtils.d("写入COMPASS_OFS2_Y=" + String.valueOf(OFS2_map.get("COMPASS_OFS2_Y")));
                        } else if (OFS2_map.get("COMPASS_OFS2_Z") != null) {
                            GhostBaseActivity.copterClient.setParamA("COMPASS_OFS2_Z", OFS2_map.get("COMPASS_OFS2_Z"));
                            LogUtils.d("写入COMPASS_OFS2_Z=" + String.valueOf(OFS2_map.get("COMPASS_OFS2_Z")));
                        } else {
                            writeValueFlag2 = false;
                            LogUtils.d("第二个磁罗盘的值写入完成");
                        }
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
