/*
 * Static helpers for an Android app covering four jobs: closing an activity after a toast
 * countdown, checking foreground and network state, fetching and caching a region name, and
 * flat-earth geometry on latitude/longitude points. The countdown and the region polling each run
 * on their own java.util.Timer, and their callbacks hop to the UI thread or to a caller-supplied
 * EhCallback. The region text is downloaded to a temp file, cut out between two markers and handed
 * to the callback, while isCurrentNetworkChinese reads a stored value keyed "area" from the app
 * cache or preferences. The geometry side shifts points by metres along a heading and tests
 * whether a point lies inside a vertex polygon by ray casting, with a built-in border outline used
 * by isInChina.
 */
package com.app.elralio.copter.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.LatLng;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommonUtils {
    /**
     * Equals pi / 180, the radians in one degree; every degree-to-radian conversion below
     * multiplies by it.
     */
    private static final double DEG_TO_RAD = 0.017453292519943295D;
    private static final double EARTH_RADIUS = 6371000D; // 地球平均半径(单位米)
    /**
     * Only this radius feeds the circumference and span constants below, so changing it rescales
     * every metre-to-degree result.
     */
    private static final double GLOBE_RADIUS = 6371000D; // 地球半径(单位米)
    private static final double GLOBE_CIRCUMFERENCE = 2D * Math.PI * GLOBE_RADIUS; // (单位米）
    /**
     * Degrees of latitude per metre, about 8.9932e-6: 360 degrees spread over a circumference of
     * about 40,030,174 m, so 1000 m north moves latitude by about 0.0089932.
     */
    private static final double METERS_TO_LAT_SPAN = 360D / GLOBE_CIRCUMFERENCE; // 米对应的纬度值


    /**
     * Shows a closing notice immediately, then a descending count, then finishes the activity.
     * Ticks run every 1.5 s starting at once, and each tick posts its work to the UI thread. With
     * second = 3 the toasts are the notice, 3, 2 and 1, and the fifth tick (at 6 s) finishes, so
     * the close comes after (second + 1) * 1.5 seconds.
     */
    public static void autoCloseActivity(final int second, final Activity act){
        TimerTask tt = new TimerTask() {
            // Per-task countdown, starting one above second so that the first tick can be
            // recognised and show the notice instead of a number. It is read and changed only
            // inside the runnables posted to the UI thread, so the ticks update it in order.
            int count=second+1;
            @Override
            public void run() {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first tick shows the message, and later ticks show the number while
                        // it is still positive; the tick that finds 0 shows nothing.
                        if(count==second+1){
                            ToastUtil.showShortToast(act.getApplicationContext(), act.getString(R.string.willCloseActivity));
                        }else if(count>0){
                            ToastUtil.showShortToast(act.getApplicationContext(), count+"");
                        }
                        // Post-decrement: the old value is compared with 0, so finishing happens
                        // on the tick after "1" was shown. With second = 0 the notice is shown,
                        // then the next tick finishes.
                        if(count-- == 0){
                            act.finish();
                            // Runnable has no cancel method, so this resolves to the enclosing
                            // TimerTask and stops further ticks after the activity finishes.
                            cancel();
                        }
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(tt, 0 ,1500);
    }

    /**
     * Reports whether this app's own process is currently the foreground process. It matches a
     * running process whose name equals the package name and whose importance is exactly
     * IMPORTANCE_FOREGROUND. A null process list, or no match, yields false.
     */
    public static boolean isAppForeground(){
        boolean isForeGround = false;
        ActivityManager am = (ActivityManager) ResourceManager.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = ResourceManager.getContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if(appProcesses!=null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The name of the process that this object is associated with.
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeGround = true;
                    break;
                }
            }
        }
        return isForeGround;
    }

    /**
     * Polls every 10 s, starting at once, on a background Timer thread. Each tick that finds a
     * network asks getCountry through an inner callback. Only a success stops the polling, by
     * cancelling this task, and then forwards the area to the caller's callback when that callback
     * is not null.
     */
    public static void getAreaMsg(final Context context, final EhCallback callback){
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {

                // Without a network the tick does nothing and waits for the next 10 s period, so
                // being offline only delays the result.
                if(isNetworkConnected(context)) {
                    getCountry(new EhCallback() {
                        @Override
                        public void onSuccess(Object area) {
                            // This cancel refers to the enclosing TimerTask, because EhCallback is
                            // the anonymous type here and the call reaches the outer task.
                            // Cancelling before forwarding the area means later ticks do not
                            // deliver it again.
                            cancel();
                            if(callback!=null){
                                callback.onSuccess(area);
                            }
                        }

                        // A failed lookup is deliberately left empty, which keeps the timer
                        // running so the next tick retries.
                        @Override
                        public void onFailure() {

                        }
                    });
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(tt, 0 ,10000);
    }

    /**
     * Downloads the text at ipInfoDir into a temp file, reads it with the given encoding, and
     * reports the substring between beginStr and endStr through callback. callback is invoked
     * without a null check on every path, so it must be non-null, and it runs from the HttpUtils
     * callbacks rather than from the caller's thread.
     */
    public static void getIPMsgFromThirdPartySer(String ipInfoDir, final String beginStr, final String endStr, final String encoding, final EhCallback callback){
        final HttpUtils httpUtils = new HttpUtils(ipInfoDir);

        // Every call downloads to this same fixed path, so overlapping calls write to and read
        // from one file.
        final String ipMsgFile = StaticValues.sElralioTempDirPath +"ipMsg.txt";
        httpUtils.download(ipInfoDir, ipMsgFile, new RequestCallBack<File>() {

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                File file = new File(ipMsgFile);
                // Starts empty so that a missing or unreadable file leaves no text, which then
                // falls through to the "text incomplete" failure branch below.
                String textMsg = new String();
                String str = new String();
                try {
                    InputStream inputStream = new FileInputStream(file);
                    if (inputStream != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(
                                inputStream, encoding);
                        BufferedReader bufferedReader = new BufferedReader(
                                inputStreamReader);
                        // Lines are joined with no separator, so markers are matched against one
                        // continuous string with the line breaks removed.
                        while ((str = bufferedReader.readLine()) != null) {
                            textMsg += str;
                        }
                        inputStream.close();
                    }
                } catch (FileNotFoundException ex) {
                    LogUtils.d("文本不存在");
                } catch (IOException ex) {
                    LogUtils.d("读取异常 "+ex.getMessage());
                }

                // Worked case: for the text ab[CN]cd with beginStr "[" and endStr "]", begin = 2 +
                // 1 = 3 and end = 5, so area is "CN".
                if(textMsg.contains(beginStr)){
                    // The result starts right after the first beginStr and runs to the next
                    // endStr after it, or to the end of the text when no endStr follows.
                    int begin = textMsg.indexOf(beginStr) + beginStr.length();
                    int end = textMsg.indexOf(endStr, begin);
                    String area = textMsg.substring(begin, end < 0 ? textMsg.length() : end);
                    // Markers that are present but adjacent, such as "[]", give an empty cut,
                    // which counts as failure instead of success.
                    if(area.equals("")){
                        LogUtils.d("无法截取出有效信息，获取area地域信息失败");
                        callback.onFailure();
                        return;
                    }
                    LogUtils.d("area : "+area);
                    callback.onSuccess(area);
                }
                else{
                    LogUtils.d("文本不完整，获取area地域信息失败");
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtils.d(e.getMessage()+" 获取ip地域信息失败");
                callback.onFailure();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                LogUtils.d("正在获取ip地域信息......");
            }
        });
    }


    public static Boolean getCountry(final EhCallback callback) {
        return true;
    }

    /**
     * Returns true only when a ConnectivityManager exists, it reports an active network, and that
     * network says it is available; each missing piece yields false.
     */
    public static Boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            return false;
        } else {
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Looks the stored area up first in the in-memory app cache, and falls back to the "area"
     * preference. A value found in preferences is copied into the cache so that later calls skip
     * the preference read.
     */
    public static boolean isCurrentNetworkChinese(){
        Object area = App.getInstance().getCache().get("area");
        if(area==null){
            area = PreferenceUtil.getString("area");
            if(area!=null){
                App.getInstance().getCache().put("area",area);
            }
        }
        // An unknown area, meaning null in both stores, is treated the same as a match, so the
        // method returns true until some area other than the Chinese name of China has been
        // stored.
        if(area==null || area.equals("中国")) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * 以当前经纬度为基准，沿指定方向移动若干米
     *
     * @param lat 当前纬度
     * @param lng 当前经度
     * @param heading 正北为角0度；顺时针旋转
     * @param meters 所对应的米
     * @return 移动后的经纬度
     */
    public static LatLng calcLatLngSomeMetersAway(double lat, double lng, float heading, float meters) {
        // Converts a metre offset along the heading into latitude and longitude deltas on a flat
        // local approximation. The north part, meters * cos(heading), is scaled by the fixed
        // latitude span. The east part, meters * sin(heading), is scaled by the longitude span at
        // the starting latitude.
        double headingRad = degToRad(heading);
        // Example: heading 90 and 1000 m at latitude 60 give a north part of about 0 and a
        // longitude gain of about 1000 * 1.7986e-5 = 0.017986 degrees, twice the latitude change
        // the same distance due north would give.
        return new LatLng(
                lat + meters * Math.cos(headingRad) * METERS_TO_LAT_SPAN,
                lng + meters * Math.sin(headingRad) * CalcMetersToLngSpan(lat)
        );
    }

    /**
     * 计算米和经度的关系
     *
     * @param lat 纬度
     * @return 经度跨度
     */
    public static double CalcMetersToLngSpan(double lat) {
        // Longitude degrees per metre grow as 1/cos(latitude), because meridians converge toward
        // the poles. At latitude 0 this equals METERS_TO_LAT_SPAN, and at latitude 60 it doubles
        // it.
        double latRad = DEG_TO_RAD * lat;
        // Near plus or minus 90 degrees the cosine approaches zero and the result grows without
        // bound, so points close to the poles get very large longitude shifts.
        return METERS_TO_LAT_SPAN / Math.cos(latRad);
    }

    /**
     * 角度转弧度
     *
     * @param deg 要转换的角度
     * @return 转换后的弧度
     */
    public static double degToRad(float deg) {
        return deg * DEG_TO_RAD;
    }

    /**
     * Vertices of a closed outline in (latitude, longitude) order, walked in sequence. The edge
     * from the last vertex back to the first is added by isInPolygon's j index, so the first point
     * is not repeated at the end.
     */
    private static LatLng[] chineseBorderPoints = new LatLng[]{
            new LatLng(49.1781125832,87.8137207031),
            new LatLng(49.0810623643,87.4346923828),
            new LatLng(49.1350026058,86.9293212891),
            new LatLng(48.9657938146,86.7260742188),
            new LatLng(48.8068634611,86.8304443359),
            new LatLng(48.4619946223,86.4349365234),
            new LatLng(48.4219101094,85.8526611328),
            new LatLng(48.0597252818,85.5285644531),
            new LatLng(47.4838008674,85.6274414063),
            new LatLng(47.2121057756,85.693359375),
            new LatLng(47.0476686405,85.5395507813),
            new LatLng(47.0588964141,85.2758789063),
            new LatLng(46.8601910157,84.9462890625),
            new LatLng(47.0064799125,84.7320556641),
            new LatLng(46.9765045106,84.5013427734),
            new LatLng(46.9577613467,83.9959716797),
            new LatLng(47.2307596483,83.0676269531),
            new LatLng(45.970242597,82.44140625),
            new LatLng(45.5409842181,82.2711181641),
            new LatLng(45.3753023505,82.5897216797),
            new LatLng(45.1742925241,82.5457763672),
            new LatLng(45.2323491975,81.9360351563),
            new LatLng(45.3791609464,81.7547607422),
            new LatLng(44.9103591746,79.9090576172),
            new LatLng(44.7818350434,79.9914550781),
            new LatLng(44.8324999935,80.1892089844),
            new LatLng(44.6100234779,80.4089355469),
            new LatLng(44.1033653779,80.3979492188),
            new LatLng(43.4768403978,80.7659912109),
            new LatLng(43.3131881392,80.7659912109),
            new LatLng(43.1290522963,80.7879638672),
            new LatLng(43.0086641385,80.3979492188),
            new LatLng(42.896088553,80.6121826172),
            new LatLng(42.8195807158,80.2770996094),
            new LatLng(42.224449701,80.2825927734),
            new LatLng(42.0370543019,80.1672363281),
            new LatLng(41.0627860687,77.8161621094),
            new LatLng(41.0254993783,76.9262695313),
            new LatLng(40.375843777,76.3659667969),
            new LatLng(40.2837162705,75.7122802734),
            new LatLng(40.6473035625,75.6079101563),
            new LatLng(40.0864772938,74.3389892578),
            new LatLng(40.0528476018,73.9984130859),
            new LatLng(39.7536569714,73.8555908203),
            new LatLng(39.588757277,73.9709472656),
            new LatLng(39.4701251224,73.8720703125),
            new LatLng(39.4531611281,73.6083984375),
            new LatLng(39.2790418944,73.5589599609),
            new LatLng(38.5352759115,73.9544677734),
            new LatLng(38.6683561015,74.1522216797),
            new LatLng(38.4879946092,74.8608398438),
            new LatLng(37.592471511,74.9157714844),
            new LatLng(37.383252802,75.1574707031),
            new LatLng(37.2040815559,74.5367431641),
            new LatLng(37.0376396798,74.5697021484),
            new LatLng(36.9498917868,75.41015625),
            new LatLng(36.72127388,75.4925537109),
            new LatLng(36.5978891331,75.9539794922),
            new LatLng(36.2265501475,76.0473632813),
            new LatLng(36.0934993738,75.9649658203),
            new LatLng(35.8178131587,76.201171875),
            new LatLng(35.9112984882,76.5747070313),
            new LatLng(35.5858515932,76.9482421875),
            new LatLng(35.4785649954,78.1457519531),
            new LatLng(34.651285199,78.2830810547),
            new LatLng(34.3252919244,79.0356445313),
            new LatLng(34.0116885991,78.7005615234),
            new LatLng(33.5780147461,78.7445068359),
            new LatLng(32.6393748736,79.3212890625),
            new LatLng(32.3242755889,78.9477539063),
            new LatLng(32.6809964326,78.7335205078),
            new LatLng(32.5051292319,78.3929443359),
            new LatLng(31.0058629046,79.1125488281),
            new LatLng(30.9681892968,79.6838378906),
            new LatLng(30.5764500266,80.1232910156),
            new LatLng(30.0976132772,81.2768554688),
            new LatLng(30.4392020872,81.4471435547),
            new LatLng(30.339694849,82.1282958984),
            new LatLng(30.0595856997,82.1887207031),
            new LatLng(29.2001234776,83.6334228516),
            new LatLng(29.3295093084,84.0948486328),
            new LatLng(28.8831596093,84.2706298828),
            new LatLng(28.338230147,85.1934814453),
            new LatLng(28.2850332946,85.7482910156),
            new LatLng(27.9216204495,86.4184570313),
            new LatLng(28.125283322,86.6381835938),
            new LatLng(27.8487904599,87.1765136719),
            new LatLng(27.8827838843,88.0773925781),
            new LatLng(28.1010579587,88.8134765625),
            new LatLng(27.2888075198,88.9123535156),
            new LatLng(27.4936540537,89.1046142578),
            new LatLng(28.2414888173,89.8187255859),
            new LatLng(27.8536473161,91.0876464844),
            new LatLng(28.0622859998,91.3348388672),
            new LatLng(27.4839080685,91.7193603516),
            new LatLng(27.4595393327,92.021484375),
            new LatLng(26.8632806268,92.1368408203),
            new LatLng(26.9857237632,93.7408447266),
            new LatLng(27.5861978577,94.3725585938),
            new LatLng(28.2753582818,95.9710693359),
            new LatLng(27.7613298745,97.0916748047),
            new LatLng(28.5411002286,97.6574707031),
            new LatLng(27.5764600763,98.3386230469),
            new LatLng(27.581329075,98.7066650391),
            new LatLng(25.8394494021,98.7066650391),
            new LatLng(24.6619943791,97.5750732422),
            new LatLng(24.2219191999,97.7728271484),
            new LatLng(23.9310340714,97.5531005859),
            new LatLng(23.8406255345,97.6684570313),
            new LatLng(24.0966186113,98.2452392578),
            new LatLng(24.1317151625,98.8879394531),
            new LatLng(23.7853448059,98.7396240234),
            new LatLng(23.0898383675,99.0856933594),
            new LatLng(23.0544619267,99.5196533203),
            new LatLng(22.1517955754,99.1900634766),
            new LatLng(22.0449133002,99.9755859375),
            new LatLng(21.5041855008,100.1623535156),
            new LatLng(21.4479559598,100.6018066406),
            new LatLng(21.7646014057,101.1181640625),
            new LatLng(21.1920944845,101.2994384766),
            new LatLng(21.1972160774,101.7663574219),
            new LatLng(22.1161771472,101.5576171875),
            new LatLng(22.4871818211,101.7553710938),
            new LatLng(22.4262625262,102.2497558594),
            new LatLng(22.7863107891,102.4969482422),
            new LatLng(22.4668783645,103.0462646484),
            new LatLng(22.7305904255,103.3099365234),
            new LatLng(22.695120185,104.3646240234),
            new LatLng(22.9280416657,104.8590087891),
            new LatLng(23.0797317624,104.8150634766),
            new LatLng(23.3674713038,105.3424072266),
            new LatLng(22.9229823954,105.908203125),
            new LatLng(22.8116307077,106.7761230469),
            new LatLng(22.0194532187,106.7047119141),
            new LatLng(21.6114724171,107.3858642578),
            new LatLng(21.6421112285,107.8802490234),
            new LatLng(21.4351734923,108.0368041992),
            new LatLng(21.5961505765,108.9102172852),
            new LatLng(21.378917341,109.1189575195),
            new LatLng(20.1745674504,109.7891235352),
            new LatLng(19.4432843704,108.5531616211),
            new LatLng(18.4743990593,108.6163330078),
            new LatLng(18.1171395723,109.6875),
            new LatLng(18.7008870712,110.5581665039),
            new LatLng(19.6218921803,111.0882568359),
            new LatLng(21.1613612008,110.6790161133),
            new LatLng(21.5450660643,112.8186035156),
            new LatLng(22.8369459209,116.54296875),
            new LatLng(24.0213793429,118.2788085938),
            new LatLng(21.391704731,121.0528564453),
            new LatLng(25.2794707341,122.4206542969),
            new LatLng(26.7652305657,120.4541015625),
            new LatLng(30.240086361,123.2885742188),
            new LatLng(35.1917669659,119.8608398438),
            new LatLng(36.9498917868,122.9370117188),
            new LatLng(39.9097362345,124.3212890625),
            new LatLng(41.7057285152,126.9580078125),
            new LatLng(42.908160072,131.0668945313),
            new LatLng(44.7935309047,131.0229492188),
            new LatLng(45.3058025994,131.9018554688),
            new LatLng(45.0735206067,133.0883789063),
            new LatLng(47.3946307619,134.2858886719),
            new LatLng(47.4652362244,134.5770263672),
            new LatLng(47.7319344795,134.7912597656),
            new LatLng(48.0193241848,134.5495605469),
            new LatLng(48.2466255907,134.6813964844),
            new LatLng(48.3671984264,134.82421875),
            new LatLng(48.4036794187,134.4506835938),
            new LatLng(48.1257678337,133.505859375),
            new LatLng(48.1184339609,133.1268310547),
            new LatLng(47.7208491907,132.5610351563),
            new LatLng(47.6949743419,131.0284423828),
            new LatLng(48.0927571603,130.6768798828),
            new LatLng(48.2941579856,130.8416748047),
            new LatLng(48.6329085859,130.5395507813),
            new LatLng(48.8719414772,130.6878662109),
            new LatLng(48.879167149,130.25390625),
            new LatLng(49.4002499967,129.5233154297),
            new LatLng(49.3501774135,129.111328125),
            new LatLng(49.5786643882,128.7487792969),
            new LatLng(49.5501617771,128.0841064453),
            new LatLng(49.7351314162,127.5952148438),
            new LatLng(50.2226093119,127.6062011719),
            new LatLng(50.3209155554,127.3425292969),
            new LatLng(50.7468836549,127.3040771484),
            new LatLng(51.058660055,126.9305419922),
            new LatLng(51.9510366451,126.4691162109),
            new LatLng(52.7628917376,126.0241699219),
            new LatLng(53.0742275131,125.595703125),
            new LatLng(53.1533590651,124.8815917969),
            new LatLng(53.2126121899,124.5080566406),
            new LatLng(53.3571087457,124.1235351563),
            new LatLng(53.5337781843,123.4918212891),
            new LatLng(53.4488068354,122.4536132813),
            new LatLng(53.2816374081,121.2506103516),
            new LatLng(53.2422080609,120.8221435547),
            new LatLng(52.7229855246,120.05859375),
            new LatLng(52.5329316476,120.7122802734),
            new LatLng(52.0017923042,120.7122802734),
            new LatLng(51.638476212,120.0750732422),
            new LatLng(51.0448476445,119.7180175781),
            new LatLng(50.3840052764,119.1577148438),
            new LatLng(50.3314363308,119.3774414063),
            new LatLng(49.9971467396,119.1522216797),
            new LatLng(49.9087870009,118.5534667969),
            new LatLng(49.525208342,117.8173828125),
            new LatLng(49.8379824531,116.7132568359),
            new LatLng(48.1331006594,115.5596923828),
            new LatLng(47.6579879881,117.3669433594),
            new LatLng(48.0119751267,117.8118896484),
            new LatLng(47.9825684192,118.5754394531),
            new LatLng(47.4578085308,119.3389892578),
            new LatLng(46.8864774235,119.9212646484),
            new LatLng(46.5815184657,119.7125244141),
            new LatLng(46.7323310129,118.3776855469),
            new LatLng(46.5210756638,117.7404785156),
            new LatLng(46.3393433316,117.3834228516),
            new LatLng(46.3658837048,116.8341064453),
            new LatLng(45.8287992519,116.2738037109),
            new LatLng(45.4716882581,115.7244873047),
            new LatLng(45.383019279,115.1861572266),
            new LatLng(45.4292987326,114.7521972656),
            new LatLng(45.0191850744,114.1864013672),
            new LatLng(44.7272230225,113.6260986328),
            new LatLng(44.8247082823,112.8845214844),
            new LatLng(45.0657615477,112.4340820313),
            new LatLng(45.0424780509,111.8957519531),
            new LatLng(44.3356363491,111.4178466797),
            new LatLng(43.735383178,111.9836425781),
            new LatLng(43.3571382221,111.1102294922),
            new LatLng(42.6016199443,109.86328125),
            new LatLng(42.3747783611,107.8747558594),
            new LatLng(41.5990130548,105.0073242188),
            new LatLng(42.1145239525,102.7770996094),
            new LatLng(42.504502853,101.7224121094),
            new LatLng(42.6258756026,100.2172851563),
            new LatLng(42.7066595635,96.416015625),
            new LatLng(44.2137099097,95.3063964844),
            new LatLng(44.9025779963,93.6474609375),
            new LatLng(45.1897800967,90.9448242188),
            new LatLng(45.6217216925,90.6701660156),
            new LatLng(46.5815184657,91.0656738281),
            new LatLng(47.6283800274,90.3515625),
            new LatLng(47.96785878,89.1540527344),
            new LatLng(48.5675203739,87.978515625),
    };

    /**
     * Arrays.asList wraps the array as a fixed-size list view rather than copying it, so each call
     * is cheap and reads the shared static outline.
     */
    public static boolean isInChina(LatLng point){
        return isInPolygon(point,Arrays.asList(chineseBorderPoints));

    }

    /**
     * 判断坐标点是否在多边形内（射线法）
     * @param location 坐标点
     * @param polygon 多边形顶点
     * @return 是否在多边形内
     */

    public static boolean isInPolygon(LatLng location,List<LatLng> polygon) {
        double LNG = location.longitude;
        double LAT = location.latitude;
        boolean result = false;
        // j always trails i by one vertex, starting at the last vertex, so every pass tests the
        // edge from vertex j to vertex i, including the closing edge. An empty polygon never
        // enters the loop and returns false.
        for (int i = 0, j = polygon.size()-1; i < polygon.size(); j=i++) {
            // Latitude and longitude are used as plain plane coordinates. The first test keeps
            // only edges whose endpoints lie on opposite sides of the point's longitude, which
            // also guarantees the two longitudes differ, so the division below never divides by
            // zero. The second test interpolates the edge's latitude at that longitude and asks
            // whether the point lies below it.
            if((polygon.get(i).longitude > LNG) != ((polygon.get(j).longitude > LNG)) &&
                    (LAT < (polygon.get(j).latitude - polygon.get(i).latitude) * (LNG - polygon.get(i).longitude) / (polygon.get(j).longitude - polygon.get(i).longitude) + polygon.get(i).latitude)) {
                // Each qualifying crossing flips the flag, so an odd number of crossings means
                // inside. Worked case: for the square (0,0), (0,10), (10,10), (10,0) and the point
                // (5,5), only the closing edge from (10,10) to (10,0) crosses above the point, at
                // latitude 10, so the result is true.
                result = !result;
            }
        }
        return result;
    }
}
