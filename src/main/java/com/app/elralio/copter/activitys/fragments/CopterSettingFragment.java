/*
 * Lets the user pick one of three copter presets from a carousel and write its tuning values to
 * the copter. infoList holds the presets in on-screen order; the arrows or a fling on the middle
 * view rotate it, animate the three TextViews toward each other's slots, then setValue repaints
 * them from the list. Done loads the middle preset's table into pidMap and starts
 * SetCopterSettingThread, which resends the first non-null value every 100 ms; GET_PARAMETER
 * events null out acknowledged keys, and once all seven are null SET_COPTER_SETTING_DONE is posted
 * and the list order is saved to preferences.
 */
package com.app.elralio.copter.activitys.fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.Parameter;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.CollectionUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CopterSettingFragment extends BaseFragment {
    @ViewInject(R.id.ivLeft)
    ImageView ivLeft;
    @ViewInject(R.id.ivRight)
    ImageView ivRight;
    @ViewInject(R.id.btn_done)
    TextView btn_done;
    @ViewInject(R.id.tvCopter1)
    TextView tvCopter1;
    @ViewInject(R.id.tvCopter2)
    TextView tvCopter2;
    @ViewInject(R.id.tvCopter3)
    TextView tvCopter3;
    /**
     * Slots in list order; after setValue, views[i] shows infoList.get(i).
     */
    TextView[] views;
    /**
     * Presets in on-screen order; index 1, the slot of tvCopter2, is the one Done writes.
     */
    List<CopterInfo> infoList;
    /**
     * Animations still running after a move; left and right reset it to 3, each onAnimationEnd
     * lowers it, and the repaint happens at zero.
     */
    int count = 3;
    GestureDetector gestureDetector;
    String pid = null;
    /**
     * Loop condition for the writer thread; the thread clears it after the last key, and onDestroy
     * clears it to stop the loop.
     */
    boolean setCopterSettingFlag = true;

    /**
     * Static, so the main thread's event handler and the writer thread see the same map; a key
     * whose value is null has been acknowledged and is not sent again.
     */
    public static Map<String, Float> pidMap = new HashMap<String, Float>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_page_copter_setting, container, false);
        ViewUtils.inject(this, view);
        initView();
        // Defaults when nothing is saved: pids 222, 122, 212 with names read from the layout text.
        // Arrays.asList gives a fixed-size list, which Collections.rotate can still reorder
        // because it only sets elements in place.
        infoList = Arrays.asList(
                new CopterInfo(R.mipmap.icon_copter_nomal_1, tvCopter1.getText().toString(), 222),
                new CopterInfo(R.mipmap.icon_copter_standard_1, tvCopter2.getText().toString(), 122),
                new CopterInfo(R.mipmap.icon_copter_camera_1, tvCopter3.getText().toString(), 212));
        // The saved JSON holds the order from the last successful write; the pid read back picks
        // the icon and name below, so they follow the current resources instead of the stored
        // values.
        String json = PreferenceUtil.getString(CopterInfo.COPTERINFO_KEY);
        if (!StringUtil.isBlank(json)) {
            try {
                // If parsing throws JsonSyntaxException, the assignment never happens and the
                // defaults above stay in place.
                infoList = GsonUtil.getGson().fromJson(json, new TypeToken<List<CopterInfo>>() {
                }.getType());
                if (infoList != null) {
                    for (CopterInfo info : infoList) {
                        // A pid other than 122, 212 or 222 keeps whatever id and name were stored.
                        switch (info.pid) {
                            case 122:
                                info.id = R.mipmap.icon_copter_standard_1;
                                info.name = getString(R.string.standard_1);
                                break;
                            case 212:
                                info.id = R.mipmap.icon_copter_camera_1;
                                info.name = getString(R.string.camera_1);
                                break;
                            case 222:
                                info.id = R.mipmap.icon_copter_nomal_1;
                                info.name = getString(R.string.normal_1);
                                break;
                        }
                    }
                }
            } catch (JsonSyntaxException e) {

            }
        }
        // Paints the initial state; true selects the z-order with tvCopter3 and then tvCopter2
        // brought forward.
        setValue(true);
        return view;

    }

    private void initView() {
        views = new TextView[]{tvCopter1, tvCopter2, tvCopter3};
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only the sign of the horizontal travel counts; velocity is ignored, and zero
                // travel counts as left.
                if ((e2.getX() - e1.getX()) > 0) {
                    right();
                } else {
                    left();
                }
                return true;
            }
        });

        // Only the middle view listens for flings.
        tvCopter2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }


    /**
     * Animates view1 from its slot to view2's, scaling by scaleRate, over a fixed 1000 ms; the
     * duration argument is used only as a start delay. The views never change position, so the
     * move is visual and the content swap happens in setValue.
     */
    private void moveAndScale(final TextView view1, final TextView view2, long duration, float scaleRate, final boolean isMoveLeft) {
        final AnimationSet animationSet = new AnimationSet(true);
        final ScaleAnimation scale = new ScaleAnimation(1.0f, scaleRate, 1.0f, scaleRate);
        scale.setDuration(1000);

        // Offsets are the distance between the two views' current positions, read before any
        // animation runs.
        final TranslateAnimation translateAnimation = new TranslateAnimation(0, view2.getX() - view1.getX(), 0, view2.getY() - view1.getY());
        translateAnimation.setDuration(1000);

        animationSet.addAnimation(scale);
        animationSet.addAnimation(translateAnimation);
        animationSet.setStartOffset(duration);
        // INVISIBLE hides the view once its animation is cleared and until setValue repaints it;
        // while the animation runs the parent still draws it.
        view1.setVisibility(View.INVISIBLE);
        view1.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Example: after left() sets count to 3, the third onAnimationEnd brings it to 0,
                // and only then does setValue repaint all three views.
                view1.clearAnimation();
                // 三个动画都结束后刷新显示
                if (--count == 0) {
                    if (isMoveLeft) {
                        setValue(true);
                    } else {
                        setValue(false);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }


    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SET_COPTER_SETTING_DONE:
                ToastUtil.showLongToast(getActivity(), getString(R.string.write_Setting_done_text));
                btn_done.setEnabled(true);
                btn_done.setText(getString(R.string.write_Setting_finish_text));
                // Saving the order lets the written preset reappear in the middle slot the next
                // time the screen opens.
                PreferenceUtil.putString(CopterInfo.COPTERINFO_KEY, GsonUtil.getGson().toJson(infoList));
                break;
            case GET_PARAMETER:
                // The read-back value is not compared with what was sent; a report for any of the
                // seven keys counts as acknowledgement.
                Parameter parameter = (Parameter) event.getArgs();
                if (parameter != null) {
                    switch (parameter.getType()) {
                        case PARAMETER:
                            if (StringUtil.equals(CopterInfo.RATE_PIT_P, parameter.getKey())) {
                                // The key is kept with a null value so the map's size stays 7,
                                // which the writer thread's guard needs.
                                pidMap.put(CopterInfo.RATE_PIT_P, null);
                            } else if (StringUtil.equals(CopterInfo.RATE_PIT_I, parameter.getKey())) {
                                pidMap.put(CopterInfo.RATE_PIT_I, null);
                            } else if (StringUtil.equals(CopterInfo.RATE_PIT_D, parameter.getKey())) {
                                pidMap.put(CopterInfo.RATE_PIT_D, null);
                            } else if (StringUtil.equals(CopterInfo.RATE_RLL_P, parameter.getKey())) {
                                pidMap.put(CopterInfo.RATE_RLL_P, null);
                            } else if (StringUtil.equals(CopterInfo.RATE_RLL_I, parameter.getKey())) {
                                pidMap.put(CopterInfo.RATE_RLL_I, null);
                            } else if (StringUtil.equals(CopterInfo.RATE_RLL_D, parameter.getKey())) {
                                pidMap.put(CopterInfo.RATE_RLL_D, null);
                            } else if (StringUtil.equals(CopterInfo.STB_PIT_P, parameter.getKey())) {
                                pidMap.put(CopterInfo.STB_PIT_P, null);
                            }
                            break;
                    }
                }
                break;
        }
        super.onEventMainThread(event);
    }

    /**
     * A preset is an icon resource id, a display name and a pid code; the static members hold the
     * seven parameter names and the value table for each code.
     */
    public static class CopterInfo {
        //键
        public static final String STB_PIT_P = "STB_PIT_P";
        public static final String RATE_PIT_P = "RATE_PIT_P";
        public static final String RATE_PIT_I = "RATE_PIT_I";
        public static final String RATE_PIT_D = "RATE_PIT_D";

        public static final String RATE_RLL_P = "RATE_RLL_P";
        public static final String RATE_RLL_I = "RATE_RLL_I";
        public static final String RATE_RLL_D = "RATE_RLL_D";


        public static final String COPTERINFO_KEY = "copterinfo_key";


        int pid;
        int id;
        String name;

        /**
         * Order in which getPID tries the codes: 212, 222, then 122.
         */
        public static List<String> pids = new ArrayList<String>();

        static {
            pids.add("212");
            pids.add("222");
            pids.add("122");
        }

        public CopterInfo(int id, String name, int pid) {
            this.id = id;
            this.name = name;
            this.pid = pid;
        }

        /**
         * Returns all seven parameter names, each mapped to null.
         */
        public static Map<String, Float> getReadMap() {
            Map<String, Float> map = new HashMap<String, Float>();
            map.put(STB_PIT_P, null);
            map.put(RATE_PIT_P, null);
            map.put(RATE_PIT_I, null);
            map.put(RATE_PIT_D, null);
            map.put(RATE_RLL_P, null);
            map.put(RATE_RLL_I, null);
            map.put(RATE_RLL_D, null);

            return map;
        }

        /**
         * 找到PID
         *
         * @param map
         * @return
         */
        public static String getPID(Map<String, Float> map) {
            // Returns the first code in pids whose table CollectionUtil.compareMapByEntrySet
            // reports as equal to map, or null if none matches; e.g. a map holding the seven
            // values of 222 yields "222".
            String pid = null;
            for (String str : pids) {
                boolean flag = CollectionUtil.compareMapByEntrySet(map, getRequestMap(str));
                LogUtils.d("flag-" + flag);
                if (flag) {
                    LogUtils.d("pid=" + str);
                    pid = str;
                    break;
                }
            }
            return pid;
        }


        /**
         * 得到请求的map
         *
         * @param type
         * @return
         */
        public static Map getRequestMap(String type) {
            // Raw Map of the seven values for a code; an unknown code gives an empty map, which
            // the writer thread's size-7 guard never passes. All three codes share STB_PIT_P 4.5,
            // and each uses the same values for pitch and roll.
            Map<String, Float> map = new HashMap<String, Float>();
            if (StringUtil.equals("212", type)) {
                map.put(STB_PIT_P, 4.5f);
                map.put(RATE_PIT_P, 0.14f);
                map.put(RATE_PIT_I, 0.2f);
                map.put(RATE_PIT_D, 0.0025f);
                map.put(RATE_RLL_P, 0.14f);
                map.put(RATE_RLL_I, 0.2f);
                map.put(RATE_RLL_D, 0.0025f);

            } else if (StringUtil.equals("222", type)) {
                map.put(STB_PIT_P, 4.5f);
                map.put(RATE_PIT_P, 0.14f);
                map.put(RATE_PIT_I, 0.1f);
                map.put(RATE_PIT_D, 0.006f);
                map.put(RATE_RLL_P, 0.14f);
                map.put(RATE_RLL_I, 0.1f);
                map.put(RATE_RLL_D, 0.006f);

            } else if (StringUtil.equals("122", type)) {
                map.put(STB_PIT_P, 4.5f);
                map.put(RATE_PIT_P, 0.22f);
                map.put(RATE_PIT_I, 0.14f);
                map.put(RATE_PIT_D, 0.007f);
                map.put(RATE_RLL_P, 0.22f);
                map.put(RATE_RLL_I, 0.14f);
                map.put(RATE_RLL_D, 0.007f);

            }
            return map;
        }


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the writer loop; the thread exits after its current sleep of up to 100 ms.
        setCopterSettingFlag = false;
    }

    private void left() {
        // rotate by -1 turns [A, B, C] into [B, C, A], so C moves into the middle slot.
        Collections.rotate(infoList, -1);
        count = 3;
        // tvCopter3 grows into the middle slot and is drawn above the others while it moves.
        tvCopter3.bringToFront();
        moveAndScale(tvCopter1, tvCopter3, 0, 1.0f, true);
        moveAndScale(tvCopter2, tvCopter1, 0, 0.5f, true);
        moveAndScale(tvCopter3, tvCopter2, 0, 2f, true);
    }

    private void right() {
        // rotate by 1 turns [A, B, C] into [C, A, B], so A moves into the middle slot.
        Collections.rotate(infoList, 1);
        count = 3;
        // tvCopter1 grows into the middle slot and is drawn above the others while it moves.
        tvCopter1.bringToFront();
        moveAndScale(tvCopter3, tvCopter1, 0, 1.0f, false);
        moveAndScale(tvCopter2, tvCopter3, 0, 0.5f, false);
        moveAndScale(tvCopter1, tvCopter2, 0, 2.0f, false);
    }


    private void setValue(boolean isMoveLeft) {
        // tvCopter2 always ends frontmost; the direction only picks which side view sits just
        // behind it.
        if (!isMoveLeft) {
            tvCopter1.bringToFront();
            tvCopter2.bringToFront();
        } else {
            tvCopter3.bringToFront();
            tvCopter2.bringToFront();
        }

        for (int i = 0; i < views.length; i++) {
            views[i].setBackgroundResource(infoList.get(i).id);
            views[i].setText(infoList.get(i).name);
            views[i].setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.ivLeft, R.id.ivRight, R.id.btn_done})
    @Override
    public void OnClickEvent(View view) {
        switch (view.getId()) {
            case R.id.ivLeft:
                left();
                break;
            case R.id.ivRight:
                right();
                break;
            case R.id.btn_done:
                if (BaseActivity.isConnectBluetooth()) {
                    // Index 1 is the middle slot; the code is turned into a string to pick its
                    // table.
                    pid = infoList.get(1).pid + "";
                    LogUtils.d("pid=" + pid);
                    btn_done.setText(getString(R.string.write_Setting_text));
                    btn_done.setEnabled(false);
                    // pidMap is replaced by a fresh table of seven non-null values, so every key
                    // is sent again.
                    pidMap = CopterInfo.getRequestMap(pid);
                    SetCopterSettingThread setCopterSettingThread = new SetCopterSettingThread();
                    // The flag is reset here because a previous run or onDestroy may have cleared
                    // it; the button stays disabled until SET_COPTER_SETTING_DONE re-enables it.
                    setCopterSettingFlag = true;
                    setCopterSettingThread.start();
                } else {
                    ToastUtil.showLongToast(getActivity(), getString(R.string.bluetoothIsNotConnected));
                }
                break;
        }
    }

    class SetCopterSettingThread extends Thread {
        @Override
        public void run() {
            // Polls every 100 ms; nothing is sent while Bluetooth is down or the map lacks all
            // seven keys.
            while (setCopterSettingFlag) {
                //map已经初始化好
                if (BaseActivity.isConnectBluetooth() && pidMap.size() == 7) {
                    // One key per pass, in this order with STB_PIT_P last; the same key is resent
                    // every 100 ms until a GET_PARAMETER event nulls it. Example: once RATE_PIT_P
                    // is acknowledged, the next pass sends RATE_PIT_I.
                    if (pidMap.get(CopterInfo.RATE_PIT_P) != null) {
                        GhostBaseActivity.copterClient.setParamA(CopterInfo.RATE_PIT_P, pidMap.get(CopterInfo.RATE_PIT_P));
                    } else if (pidMap.get(CopterInfo.RATE_PIT_I) != null) {
                        GhostBaseActivity.copterClient.setParamA(CopterInfo.RATE_PIT_I, pidMap.get(CopterInfo.RATE_PIT_I));
                    } else if (pidMap.get(CopterInfo.RATE_PIT_D) != null) {
                        GhostBaseActivity.copterClient.setParamA(CopterInfo.RATE_PIT_D, pidMap.get(CopterInfo.RATE_PIT_D));
                    } else if (pidMap.get(CopterInfo.RATE_RLL_P) != null) {
                        GhostBaseActivity.copterClient.setParamA(CopterInfo.RATE_RLL_P, pidMap.get(CopterInfo.RATE_RLL_P));
                    } else if (pidMap.get(CopterInfo.RATE_RLL_I) != null) {
                        GhostBaseActivity.copterClient.setParamA(CopterInfo.RATE_RLL_I, pidMap.get(CopterInfo.RATE_RLL_I));
                    } else if (pidMap.get(CopterInfo.RATE_RLL_D) != null) {
                        GhostBaseActivity.copterClient.setParamA(CopterInfo.RATE_RLL_D, pidMap.get(CopterInfo.RATE_RLL_D));
                    } else if (pidMap.get(CopterInfo.STB_PIT_P) != null) {
                        GhostBaseActivity.copterClient.setParamA(CopterInfo.STB_PIT_P, pidMap.get(CopterInfo.STB_PIT_P));
                    } else {
                        //设置成功
                        setCopterSettingFlag = false;
                        // All seven are acknowledged: the loop ends after this pass's sleep, and
                        // the pid travels as the event's args.
                        EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE, pid));
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
