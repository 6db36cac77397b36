/*
 * Keeps flight totals of distance, time and height in one lazily created shared instance, and
 * keeps the latest server totals as a JSON string map in preferences. getCopterDataByNet and the
 * public post ask the server for the totals of a user id, publish the result as an EventBus
 * MessageEvent and then store it through setCopterData; on failure the cached map from
 * getLocalCopterData is published instead. A second preference key holds a JSON list of total
 * triples; the static helpers read the whole list, add or drop one entry matched by equals, and
 * write the list back.
 */
package com.app.elralio.copter.bean;

import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 飞行总信息（包括总路程、总飞行时间、 总飞行高度）
 */
public class CopterData implements Serializable {

    /**
     * Shared instance handed out by getCopterData; null until the first call.
     */
    private static CopterData data = null;
    /**
     * Key under which setCopterData stores the totals map as JSON and getLocalCopterData reads it
     * back.
     */
    private static final String COPTER_DATA_KEY = "copter_data_key";
    /**
     * Key holding the JSON list of CopterData entries added by writeUpdateFailedData and pruned by
     * removeUpdateFailedData.
     */
    private static final String UPDATE_COPTER_DATA_FAILED_KEY = "update_copter_data_failed_key";
    /**
     * 总飞行路程
     */
    private int fly_distance;
    /**
     * 总飞行时间
     */
    private int fly_time;
    /**
     * 总飞行高度
     */
    private int fly_height;

    /**
     * Private: outside code reaches the shared instance through getCopterData, while the static
     * helpers below create throwaway instances only to compare by value.
     */
    private CopterData() {
    }

    public int getFly_distance() {
        return fly_distance;
    }

    public void setFly_distance(int fly_distance) {
        this.fly_distance = fly_distance;
    }

    public int getFly_time() {
        return fly_time;
    }

    public void setFly_time(int fly_time) {
        this.fly_time = fly_time;
    }

    public int getFly_height() {
        return fly_height;
    }

    public void setFly_height(int fly_height) {
        this.fly_height = fly_height;
    }

    /**
     * Zeroes the three totals on this instance only; the cached JSON in preferences is left
     * untouched.
     */
    public void cleanData() {
        fly_distance = 0;
        fly_time = 0;
        fly_height = 0;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CopterData getCopterData() {
        if (data == null) {
            data = new CopterData();
        }
        return data;
    }

    /**
     * 获取已缓存的CopterData
     *
     * @return null or Map
     */
    public static Map<String, String> getLocalCopterData() {
        Map<String, String> map = null;
        String json = PreferenceUtil.getString(COPTER_DATA_KEY);
        // A blank stored string skips parsing, and a JsonSyntaxException is swallowed, so both
        // cases return the null set above; callers must expect null.
        if (!StringUtil.isBlank(json)) {
            try {
                map = GsonUtil.getGson().fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
            }
        }
        return map;
    }

    /**
     * 链接网络更新数据
     */
    public void getCopterDataByNet() {
        // With a user present, the request goes out only when the simple id is non-blank; a blank
        // id sends nothing and publishes no event, while a missing user publishes the cached map,
        // possibly null, at once.
        UserBean bean = UserBean.getUser();
        if (bean != null) {
            if (!StringUtil.isBlank(bean.getSimpleId()))
                post(bean.getSimpleId());
        }else {
            EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, getLocalCopterData()));
        }
    }

    /**
     * Reports totals under GET_COPTER_DATA: a reply that parses is posted and then cached, a
     * network failure posts the cached map, and a reply that fails to parse is only logged, so in
     * that case no event is published.
     */
    private void post(String simpleId) {
        EhHttpUtils.post(PropertiesUtils.GET_FLIGHT_TOTAL_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                LogUtils.d(result);
                try {
                    // A JSON null reply parses to a null map without throwing, and that null is
                    // both posted and passed to setCopterData.
                    Map<String, String> map = GsonUtil.getGson().fromJson(result, new TypeToken<Map<String, String>>() {
                    }.getType());
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, map));
                    CopterData.this.setCopterData(map);
                } catch (JsonSyntaxException e) {
                    LogUtils.d(e.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {
                LogUtils.d(msg);
                // Falls back to whatever getLocalCopterData returns, which is null when nothing
                // usable is cached.
                EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, getLocalCopterData()));
            }
        }, simpleId);
    }

    /**
     * 请求服务器上的总飞行数据，结果以 GET_USER_DATA 事件发出
     *
     * @param id 用户ID
     */
    public void post(String id, boolean b) {
        // Unlike the private post, every outcome here publishes a GET_USER_DATA event: the parsed
        // reply on success, or the cached map on parse error or network failure.
        EhHttpUtils.post(PropertiesUtils.GET_FLIGHT_TOTAL_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                LogUtils.d(result);
                // A malformed reply is answered with the cached totals, as on network failure.
                try {
                    Map<String, String> map = GsonUtil.getGson().fromJson(result, new TypeToken<Map<String, String>>() {
                    }.getType());
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_DATA, map));
                    // Cached only after the event is posted, and only when parsing succeeded, so a
                    // malformed reply never overwrites the stored totals.
                    CopterData.this.setCopterData(map);
                } catch (JsonSyntaxException e) {
                    LogUtils.d(e.getMessage());
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_DATA, getLocalCopterData()));
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {
                LogUtils.d(msg);
                EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_DATA, getLocalCopterData()));
            }
        }, id);
    }

    /**
     * 更新CopterData缓存文件
     *
     * @param map 总数据
     */
    public void setCopterData(Map<String, String> map) {
        // Gson turns a null map into the text null, which is not blank and so is stored; reading
        // it back through getLocalCopterData yields null again. An empty map is stored as {}.
        String json = GsonUtil.getGson().toJson(map);
        LogUtils.d("copterData Json=" + json);
        if (!StringUtil.isBlank(json)) {
            PreferenceUtil.putString(COPTER_DATA_KEY, json);
        }
    }

    /**
     * 获取失败的数据
     *
     * @return `List<CopterData>`
     */
    public static List<CopterData> getUpdateFailedData() {
        // Blank storage or text that fails to parse gives a new empty list rather than null, so
        // the helpers below can call contains, add and remove on the result directly.
        List<CopterData> datas = null;
        String res = PreferenceUtil.getString(UPDATE_COPTER_DATA_FAILED_KEY);
        if (!StringUtil.isBlank(res)) {
            try {
                datas = GsonUtil.getGson().fromJson(res, new TypeToken<List<CopterData>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                datas = new ArrayList<>();
            }
        } else {
            datas = new ArrayList<>();
        }
        return datas;
    }

    /**
     * 从之前的失败中异常移出当前这个对象
     *
     * @param flightLength 飞行距离
     * @param flightTime   飞行时间
     * @param maxHeight    最大飞行高度
     */
    public static void removeUpdateFailedData(int flightLength, int flightTime, int maxHeight) {
        List<CopterData> datas = getUpdateFailedData();
        // Builds a value-equal probe; since equals compares only the three ints, any stored entry
        // with the same distance, time and height matches. For example, after
        // writeUpdateFailedData(100, 60, 30), calling this with (100, 60, 30) drops that entry and
        // rewrites the list, while any other triple leaves storage untouched.
        CopterData c = new CopterData();
        c.setFly_height(maxHeight);
        c.setFly_distance(flightLength);
        c.setFly_time(flightTime);
        if (datas.contains(c)) {
            datas.remove(c);
            PreferenceUtil.putString(UPDATE_COPTER_DATA_FAILED_KEY, GsonUtil.getGson().toJson(datas));
        }
    }

    /**
     * 存入失败的CopterData对象
     *
     * @param flightLength 飞行距离
     * @param flightTime   飞行时间
     * @param flightHeight 飞行高度
     */
    public static void writeUpdateFailedData(int flightLength, int flightTime, int flightHeight) {
        List<CopterData> datas = getUpdateFailedData();
        CopterData data = new CopterData();
        data.setFly_height(flightHeight);
        data.setFly_distance(flightLength);
        data.setFly_time(flightTime);
        // The same triple written twice is kept once; writing (100, 60, 30) a second time finds it
        // already present and skips the write.
        if (!datas.contains(data)) {
            datas.add(data);
            PreferenceUtil.putString(UPDATE_COPTER_DATA_FAILED_KEY, GsonUtil.getGson().toJson(datas));
        }
    }

    @Override
    public String toString() {
        return "CopterData{" +
                "fly_distance=" + fly_distance +
                ", fly_time=" + fly_time +
                ", fly_height=" + fly_height +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CopterData that = (CopterData) o;

        // Equality rests on the three totals alone, which the contains and remove calls in the
        // failed-data helpers depend on.
        return fly_distance == that.fly_distance &&
                fly_time == that.fly_time &&
                fly_height == that.fly_height;

    }

    @Override
    public int hashCode() {
        // Mixes the same three fields with multiplier 31 so equal objects hash alike; for totals
        // (1, 2, 3) the steps give 1, then 31*1+2 = 33, then 31*33+3 = 1026.
        int result = fly_distance;
        result = 31 * result + fly_time;
        result = 31 * result + fly_height;
        return result;
    }
}
