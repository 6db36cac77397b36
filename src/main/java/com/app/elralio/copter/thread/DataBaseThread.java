/*
 * Runs storage requests one at a time on a worker thread, draining the request queue and looping
 * while the flag is set. Each request's index picks an action: saving a chat message, loading one
 * page of a conversation, saving or reading the copter settings, or loading friend icons. Results
 * go back to listeners as EventBus MessageEvents. Settings are kept as JSON under the preference
 * key "CopterSetting" and mirrored into GhostBaseActivity.copterSetting. The paging state is a
 * static field, so it carries over from one request to the next.
 */
package com.app.elralio.copter.thread;

import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.bean.CopterSetting;
import com.app.elralio.copter.bean.PageBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class DataBaseThread extends BaseThread {


    @Override
    public void run() {
        // flag and DB_queue are not declared here, so they come from the base class. take blocks
        // until a request is queued.
        while (flag) {
            try {
                Type type = DB_queue.take();
                CopterUtil cu = CopterUtil.newInstance();
                // type.arg must hold the class each case casts it to; a mismatch raises
                // ClassCastException, which the catch below logs before the loop moves on to the
                // next request.
                switch (type.index) {
                    case 1000:
                        ChatDetailBean cdb = (ChatDetailBean) type.arg;
                        LogUtils.d(cdb.getUserId() +" 聊天记录存入数据库..");
                        LogUtils.d(cdb.toString());
                        CopterUtil.newInstance().getDbUtils().save(cdb);
                        LogUtils.d(cdb.getUserId() + " 聊天记录存入数据库,done");
                        break;
                    case 1001:
                        ChatDetailBean cdb2 = (ChatDetailBean) type.arg;
                        LogUtils.d(cdb2.getUserId() + "获取聊天记录列表");
                        // Matches only messages whose myId and userId both equal those of the
                        // request bean.
                        Selector whereCondition=Selector.from(ChatDetailBean.class).where("myId", "=", cdb2.getMyId()).and("userId","=", cdb2.getUserId());
                        long totalRows = CopterUtil.newInstance().getDbUtils().count(whereCondition);
                        // The page is built only while page is null, so later requests reuse the
                        // first one's totals and position unless it is reset somewhere else.
                        if(null==page) {
                            page= new PageBean(pageSize, pageNum,(int)totalRows);
                        }
                        LogUtils.d("总页数=" + page.getTotalPages());
                        LogUtils.d("当前页=" + page.getCurrentPage());
                        LogUtils.d("getPageSize=" + page.getPageSize());
                        LogUtils.d("getTotalRows=" + page.getTotalRows());
                        // orderBy with true sorts by id in descending order, so the newest rows
                        // come first; offset and limit then cut out one page of at most pageSize
                        // rows.
                        List<ChatDetailBean> data = CopterUtil.newInstance().getDbUtils().findAll(whereCondition.orderBy("id", true).offset(page.getStartNum()).limit(page.getPageSize()));
                        // An empty page sends no event, so listeners get nothing rather than an
                        // empty list.
                        if(null==data|| data.size()==0){
                            break;
                        }
                        // Flips the page so the posted list runs oldest to newest within that
                        // page.
                        Collections.reverse(data);
                        EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_CHAT_RECORD,data));
                        break;
                    case 1002:
                        CopterSetting copterSetting = (CopterSetting) type.arg;
                        CopterSetting dbCopterSetting = cu.getCopterSetting();
                        if (copterSetting != null) {
                            // With no stored settings, the incoming object is saved as is, and
                            // GhostBaseActivity.copterSetting is left unchanged on this path.
                            if (dbCopterSetting == null) {
                                PreferenceUtil.putString("CopterSetting", GsonUtil.getGson().toJson(copterSetting));
                                LogUtils.d("插入 CopterSetting");
                            } else {
                                LogUtils.d("更新 CopterSetting");
                                // Copies the eight editable fields into the stored object, so any
                                // other stored fields keep their values.
                                copyCopterSetting(copterSetting, dbCopterSetting);
                                PreferenceUtil.putString("CopterSetting", GsonUtil.getGson().toJson(dbCopterSetting));
                                GhostBaseActivity.copterSetting=dbCopterSetting;
                            }
                        }
                        // Posted even when the argument was null and nothing was written.
                        EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
                        break;
                    case 1003:
                        LogUtils.d("---READ_COPTER_SETTING");
                        CopterSetting copterSetting2 = cu.getCopterSetting();
                        EventBus.getDefault().post(new MessageEvent(EventType.READ_COPTER_SETTING_SUCCESS, copterSetting2));
                        // The static copy is set after the event is posted, so a listener that
                        // reads GhostBaseActivity.copterSetting while handling the event may still
                        // see the previous value.
                        GhostBaseActivity.copterSetting=copterSetting2;
                        break;
                    case 1004:
                        LogUtils.d("---READ_COPTER_SETTING");
                        CopterUtil.newInstance().getFriendsIcon();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing if either side is null; every field not listed here keeps its value in dst.
     */
    private void copyCopterSetting(CopterSetting src, CopterSetting dst) {
        if (src == null || dst == null) {
            return;
        }
        dst.setGimbalPitch(src.getGimbalPitch());
        dst.setGimbalType(src.getGimbalType());
        dst.setHorizonType(src.getHorizonType());
        dst.setManualMode(src.getManualMode());
        dst.setMapType(src.getMapType());
        dst.setPointingMode(src.getPointingMode());
        dst.setUnit(src.getUnit());
        dst.setPilotLampType(src.getPilotLampType());
    }

    /**
     * Shared by every instance and set only while null; pageSize 100 and pageNum 1 are the values
     * used to build it.
     */
    public static PageBean page=null;
    private int pageSize=100;
    private int pageNum=1;
    private int offset=0;
}
