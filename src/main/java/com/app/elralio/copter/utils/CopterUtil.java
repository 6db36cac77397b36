/*
 * Provides one shared helper that connects the app's screens to the chat network client, the
 * background thread queues, stored preferences and the HTTP user services. The constructor builds
 * the single UserClass client and attaches one listener object for all of its callbacks. Login,
 * password lookup and profile or icon requests report back by posting EventBus events or by
 * filling static fields on ChatActivity2. Chat saves and reads go through BaseThread.DB_queue. The
 * battery methods keep a sample buffer between calls, which resetBatteryBuff clears. The geometry
 * helpers turn two coordinates into a flat-plane distance or an east-of-north bearing.
 */
package com.app.elralio.copter.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.bean.CopterSetting;
import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.bean.ProfileBean;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.bean.UserIcoBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.listener.UserListenerImpl;
import com.app.elralio.copter.thread.AvatarThread;
import com.app.elralio.copter.thread.DataBaseThread;
import com.app.elralio.copter.thread.FollowMeThread;
import com.app.elralio.copter.thread.ParameterThread;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.Global;
import com.elralio.net.UserClass;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CopterUtil
{
	/**
	 * Created eagerly when the class loads, so every caller of newInstance shares one network
	 * client, one BitmapUtils and one battery buffer.
	 */
	private static CopterUtil util = new CopterUtil();
	/**
	 * Static and handed out as is by getCache, so every caller reads and writes the same map.
	 */
	private static Map<String, Object> cache = new HashMap<String, Object>();
	static long Rc = 6378137;// 赤道半径
	static long Rj = 6356725;// 极半径
	private UserClass elralioNet = null;
	BitmapUtils bitmapUtils=null;
	/**
	 * Ring of the last 20 per-reading percentages. bPerTimes counts filled slots up to 20, v_num
	 * is the next slot to overwrite once the ring is full, and uiBatteryPer is the value last
	 * shown, which starts at 100.
	 */
	private int tPerTimes[] = new int[20];
	private int bPerTimes = 0;
	private int v_num = 0;
	private int uiBatteryPer = 100;
	private CopterUtil()
	{
		elralioNet = new UserClass();
		// Must run after the client is created, because it registers the listeners on that
		// instance.
		setElralioNet();
	}

	public static CopterUtil newInstance()
	{
		return util;
	}

	/**
	 * Each half is independent: the dialog is dismissed only when it is showing, and a toast
	 * appears only for a non-null, non-empty message.
	 */
	public void dimiss(String msg, Dialog dialog, Context context)
	{
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		if(msg != null && !"".equals(msg))
		{
			ToastUtil.showLongToast(context, msg);
		}
	}

	public UserClass getElralioNet()
	{
		return elralioNet;
	}
	
	public void clearElralioNet()
	{
		elralioNet.logout();
	}
	
	public String getSendFileUserId(int index)
	{
		// The index must be valid for SendFileList, or List.get throws.
		return getElralioNet().SendFileList.get(index).SendUserID;
	}
	public String getRevFileUserId(int index)
	{
		return getElralioNet().SendFileList.get(index).RevUserID;
	}

	public void login(UserBean user)
	{
		LogUtils.d(user.toString());
		// The server address comes from the login_ip string resource, and the third argument is
		// always empty here.
		elralioNet.start(App.getInstance().getString(R.string.login_ip), user.getId(), "", user.getPassword());
	}

	/**
	 * Status strings "0", "-1", "-2", "-3" and "-6" each show their own toast. Anything else is
	 * parsed as a UserBean JSON. Whenever user is still null afterwards, which includes every
	 * status branch, the error event is posted.
	 */
	private void checkResult(String result, String userName, String pw)
	{
		UserBean user = null;
		if(StringUtil.equals("0", result))
		{
			ToastUtil.showLongToast(App.getInstance(), App.getInstance().getString(R.string.find_pw_page_status_0));
		}
		else if(StringUtil.equals("-1", result))
		{
			ToastUtil.showLongToast(App.getInstance(), App.getInstance().getString(R.string.worng_email_or_phone_type));
		}
		else if(StringUtil.equals("-2", result))
		{
			ToastUtil.showLongToast(App.getInstance(), App.getInstance().getString(R.string.login_userlogin_error_nouser));
		}
		else if(StringUtil.equals("-3", result))
		{
			ToastUtil.showLongToast(App.getInstance(), App.getInstance().getString(R.string.login_userlogin_error_wrongpw));
		}
		else if(StringUtil.equals("-6", result))
		{
			ToastUtil.showLongToast(App.getInstance(), App.getInstance().getString(R.string.status_minus_6));
		}
		else
		{
			try
			{
				user = GsonUtil.getGson().fromJson(result, UserBean.class);
			}
			catch(Exception e)
			{
				EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR));
				LogUtils.e(e.getMessage());
			}
		}
		if(user == null)
		{
			EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR));
		}
		else
		{
			EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_SUCCESS, user));
			UserBean saveUser = new UserBean();
			// The stored id joins the server-side id and the typed name with one space, for
			// example id "17" and name "bob" give "17 bob".
			saveUser.setId(user.getId() + " " + userName);
			saveUser.setPassword(user.getPassword());
			UserBean.save(saveUser);
			PreferenceUtil.putBoolean("AUTO_LOGIN_KEY", true);
			// The typed password is not kept in plain text: auto-login uses the id and the token
			// saved above. An old copy is cleared.
			PreferenceUtil.putString("USER_LOGIN_PW_KEY", "");
		}
	}

	/**
	 * Sends the name and password to the password-lookup URL. A success body goes to checkResult,
	 * and a transport failure posts the error event with the failure message.
	 */
	public void getLoginPW(final String userName, final String pw)
	{
		EhHttpUtils.post(PropertiesUtils.GET_USER_PW_URL.value(), new HttpCallback(){

			@Override
			public void onSuccess(String result)
			{
				checkResult(result, userName, pw);
			}
			
			@Override
			public void onFailure(HttpException exception, String message)
			{
				EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR,message));
			}
		}, userName, pw);
	}

	private void setElralioNet()
	{
		// One listener instance receives login, user-state, message, file-transfer and friend
		// callbacks.
		UserListenerImpl userListener = new UserListenerImpl();
		elralioNet.SetLoginListener(userListener);
		elralioNet.SetUserStateListener(userListener);
		elralioNet.SetMessageListener(userListener);
		elralioNet.SetFileTranslateListener(userListener);
		elralioNet.SetFriendsListener(userListener);
	}

	public DbUtils getDbUtils()
	{
		// Calls DbUtils.create with the database name from resources on each call.
		return DbUtils.create(App.getInstance(), App.getInstance().getString(R.string.database_name));
	}
	
	public Map<String, Object> getCache()
	{
		return cache;
	}
	
	public String getDraggableFlagViewKey(String id)
	{
		return String.format(App.getInstance().getString(R.string.draggableflagview_index), id);
	}
	
	public boolean compareUser(UserClass.UserProperty user1, UserClass.UserProperty user2)
	{
		// Either side null gives false. Otherwise two users match when their user ids are equal by
		// StringUtil.equals.
		return user1 == null || user2 == null? false : StringUtil.equals(user1.getUserID(), user2.getUserID());
	}

	/**
	 * Returns true only when the text was handed to SendTextMsg without an exception. Blank text
	 * or a null friend shows a toast and returns false without queuing anything.
	 */
	public boolean sendMessage(String content, UserClass.UserProperty friend)
	{
		boolean result = false;
		if(StringUtil.isBlank(content))
		{
			ToastUtil.showLongToast(App.getInstance(), App.getInstance().getString(R.string.content_can_not_be_null_text));
		}
		else if(friend == null)
		{
			ToastUtil.showLongToast(App.getInstance(), App.getInstance().getString(R.string.send_content_failed_text));
		}
		else
		{
			ChatDetailBean chatDetailBean = new ChatDetailBean();
			chatDetailBean.setContent(content);
			chatDetailBean.setDate(new Date());
			chatDetailBean.setType(4);
			chatDetailBean.setDetailType(2);
			chatDetailBean.setUserId(friend.getUserID());
			chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
            try
			{
				// 1000: 保存聊天记录
				BaseThread.DB_queue.put(new Type(1000, chatDetailBean));
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			try
			{
				getElralioNet().SendTextMsg(friend.getUserID(), content);
				result = true;
			}
			catch(Exception e)
			{
				LogUtils.e(e.getMessage());
			}
		}
		return result;
	}
	
	public void initThread(){
		// Each thread class is only constructed here and the references are dropped.
		new DataBaseThread();
		new AvatarThread();
		new ParameterThread();
		new FollowMeThread();
	}
	
	public String getSendFileChatKey(String userId)
	{
		// The user id is placed into the SEND_FILE_USER_KEY format string, and the key is logged
		// before it is returned.
		String str = String.format(BaseActivity.SEND_FILE_USER_KEY, userId);
		LogUtils.d(str);
		return str;
	}
	public String getSendImageChatKey(String userId){
		String str = String.format(BaseActivity.SEND_IMAGE_USER_KEY, userId);
		LogUtils.d(str);
		return str;
	}
	

	public String getRevFileChatKey(String userId)
	{
		String str = String.format(BaseActivity.REV_FILE_USER_KEY, userId);
		LogUtils.d(str);
		return str;
	}
	
	/**
	 * RGB_565 stores two bytes per pixel instead of four for ARGB_8888. The purgeable and
	 * shareable flags let the decoder drop and share pixel memory.
	 */
	private Bitmap readBitMap(Context context, int resId){  
        BitmapFactory.Options opt = new BitmapFactory.Options();  
        opt.inPreferredConfig = Bitmap.Config.RGB_565;   
        opt.inPurgeable = true;  
        opt.inInputShareable = true;  
        //获取资源图片  
        InputStream is = context.getResources().openRawResource(resId);  
        return BitmapFactory.decodeStream(is,null,opt);    
    }
	
	public String getUriPath(Uri uri){
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = App.getInstance().getContentResolver().query(uri, filePathColumn, null, null, null);
		// Reads only the first row's DATA column, which holds the file path for this content URI.
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();
		return picturePath;
	}
	
	public String getRevFileDir(){
		return Environment.getExternalStorageDirectory() + "/elralio/";
	}
	
	public String getRevFilePreviewKey(String key)
	{
		// Takes the sender of the first entry in RevFileList, so that list must hold at least one
		// entry. The key becomes the given key with that sender id appended, formatted into
		// REV_FILE_PREVIEW_KEY.
		String sendFileUserId = CopterUtil.newInstance().getElralioNet().RevFileList.get(0).SendUserID;
		return String.format(BaseActivity.REV_FILE_PREVIEW_KEY, key+sendFileUserId);
	}
	
	/**
	 * Synchronized so that concurrent first calls still create just one BitmapUtils.
	 */
	public synchronized BitmapUtils initBitmapUtils(){
		if(bitmapUtils==null){
			bitmapUtils=new BitmapUtils(App.getInstance());
		}
		return bitmapUtils;
	}
	
	/**
	 * 重置电池百分比缓存
	 */

	public void resetBatteryBuff()
	{
		tPerTimes = new int[20];
		bPerTimes = 0;
		v_num = 0;
		uiBatteryPer = 100;
	}
	
	/**
	 * 获取电池电量百分比
     * @param voltage_battery  电压
     * @return 百分比
     */
    public int getBatteryPercent(float voltage_battery)
    {
        float volmin = 0;   //电池最小电压 
        float volmax = 0;   //电池最大电压
    	int batteryPer = 0;
    	
    	// Readings below 1.0 V return the last shown value and leave the buffer untouched.
    	if(voltage_battery < 1.0)
    	{
    		return uiBatteryPer;
    	}
    	else
    	{
    		// 9.0 to under 13.1 V uses the 3S table and 13.1 to under 18.0 V uses the 4S table.
    		// 5.0 to 9.0 V and 18.0 to 26.2 V use a linear range. Anything else leaves both limits
    		// at 0.
    		if(voltage_battery >= 9.0 && voltage_battery < 13.1)
		    {
		       // 3S电池
    			batteryPer = getBattery3S(voltage_battery);
		    }
		    else if(voltage_battery >= 13.1 && voltage_battery < 18.0)
		    {
		    	// 4S电池
		    	batteryPer = getBattery4S(voltage_battery);
		    }
		    else
		    {
		    	if(voltage_battery > 5.0 && voltage_battery < 9.0)
		    	{
					// 2S
					volmax = (float) 8.2;
					volmin = (float) 7.0;
		    	}
		    	else if(voltage_battery >= 18.0 && voltage_battery < 26.2)
		    	{
		    		// 6S
		    		volmax = (float) 24.8;
					volmin = (float) 21.2;
		    	}
		    	batteryPer = (int) Global.valueToPer(voltage_battery - volmin, volmax - volmin);
		    	// A zero limit means the voltage fell outside every band, for example 30 V or
		    	// exactly 5.0 V. The method then returns 0 without storing a sample.
		    	if(batteryPer == -1 || volmax == 0 || volmin == 0)
		    	{
		    		// 无法识别的电压范围
		    		return 0;
		    	}
		    }
    		 
    		// The first 20 readings fill slots 0 to 19. Later readings overwrite the oldest slot
    		// in turn, starting again from slot 0.
    		if(bPerTimes < 20)
    		{
    			tPerTimes[bPerTimes] = batteryPer;
    			bPerTimes++;
    		}
    		else
    		{
    			tPerTimes[v_num] = batteryPer;
        		v_num++;
        		if(v_num == 20)
        			v_num = 0;
    		}
    		int outbatteryPer = 0;
    		for(int i = 0; i < bPerTimes; i++)
    		{
    			outbatteryPer += tPerTimes[i];
    		}
    		// bPerTimes is already at least 1 here, so the division is safe. The average covers
    		// only the filled slots.
    		outbatteryPer = (short)(outbatteryPer/bPerTimes);
    		// The shown value can only fall, and only after more than 10 samples. For example, 11
    		// readings of 80 show 100 for the first ten calls and 80 on the eleventh. A later rise
    		// stays hidden until resetBatteryBuff.
    		if(outbatteryPer < uiBatteryPer && bPerTimes > 10)
    		{
    			uiBatteryPer = outbatteryPer;
    		}
    		if(uiBatteryPer > 100)
    		uiBatteryPer = 100;
    	}
    	return uiBatteryPer;
    }

	/**
	 * 获取 3s 电池百分比
     * @param voltage_battery 电压
     * @return 百分比
     */
	private int getBattery3S(float voltage_battery)
	{
		int bp = 0;
		// Piecewise linear between voltage breakpoints, with 0.5 added before truncation to round.
		// For example, 11.5 V gives 75 + 0.15 / 0.36 × 25 + 0.5 ≈ 85.9, so 85.
		if(voltage_battery >= 11.71)
    	{
    		bp = 100;
    	}
    	else if(voltage_battery >= 11.35 && voltage_battery < 11.71)
	    {
    		bp = (int) (75 + (voltage_battery - 11.35) / 0.3600000000000012 * 25 + 0.5);
	    }
    	else if(voltage_battery >= 10.93 && voltage_battery < 11.35)
	    {
    		bp = (int) (50 + (voltage_battery - 10.93) / 0.41999999999999993 * 25 + 0.5);
	    }
    	else if(voltage_battery >= 10.6 && voltage_battery < 10.93)
	    {
    		bp = (int) (25 + (voltage_battery - 10.6) / 0.33000000000000007 * 25 + 0.5);
	    }
    	else if(voltage_battery >= 10.42 && voltage_battery < 10.6)
	    {
    		bp = (int) (0 + (voltage_battery - 10.42) / 0.17999999999999972 * 25 + 0.5);
	    }
	    else
	    {
	    	bp = 0;
	    }
		return bp;
	}
	
	/**
	 * 获取 4s 电池百分比
     * @param voltage_battery 电压
     * @return 百分比
     */
	private int getBattery4S(float voltage_battery)
	{
		int bp = 0;
	   // Same rounding scheme over finer breakpoints. For example, 15.0 V gives 50 + 0.03 / 0.18 ×
	   // 10 + 0.5 ≈ 52.2, so 52.
	   if(voltage_battery >= 16.8)
	    {
	        bp = 100;
	    }
	    else if(voltage_battery >= 16.53 && voltage_battery < 16.8)
	    {
	        bp = (int)(97 + (voltage_battery - 16.53) / 0.2699999999999996 * 3 + 0.5);
	    }
	    else if(voltage_battery >= 16.02 && voltage_battery < 16.53)
	    {
	        bp = (int)(90 + (voltage_battery - 16.02) / 0.5100000000000016 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 15.64 && voltage_battery < 16.02)
	    {
	        bp = (int)(80 + (voltage_battery - 15.64) / 0.379999999999999 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 15.37 && voltage_battery < 15.64)
	    {
	        bp = (int)(70 + (voltage_battery - 15.37) / 0.27000000000000135 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 15.15 && voltage_battery < 15.37)
	    {
	        bp = (int)(60 + (voltage_battery - 15.15) / 0.21999999999999886 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 14.97 && voltage_battery < 15.15)
	    {
	        bp = (int)(50 + (voltage_battery - 14.97) / 0.17999999999999972 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 14.84 && voltage_battery < 14.97)
	    {
	        bp = (int)(40 + (voltage_battery - 14.84) / 0.13000000000000078 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 14.75 && voltage_battery < 14.84)
	    {
	        bp = (int)(30 + (voltage_battery - 14.75) / 0.08999999999999986 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 14.62 && voltage_battery < 14.75)
	    {
	        bp = (int)(20 + (voltage_battery - 14.62) / 0.13000000000000078 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 14.44 && voltage_battery < 14.62)
	    {
	        bp = (int)(10 + (voltage_battery - 14.44) / 0.17999999999999972 * 10 + 0.5);
	    }
	    else if(voltage_battery >= 14.15 && voltage_battery < 14.44)
	    {
	        bp = (int)(5 + (voltage_battery - 14.15) / 0.28999999999999915 * 5 + 0.5);
	    }
	    else if(voltage_battery >= 13.1 && voltage_battery < 14.15)
	    {
	        bp = (int)(0 + (voltage_battery - 13.1) / 1.0500000000000007 * 5 + 0.5);
	    }
	    else
	    {
	        bp = 0;
	    }
	    return bp;
	}
    
    /**
     * 获取当前飞行高度
     */
    public int getCopterFlyingHeight(float height)
    {
    	// Rounds half up for non-negative heights, for example 12.5 gives 13. A negative height
    	// truncates toward zero after adding 0.5, so -1.7 gives -1.
    	return (int)( height + 0.5 );
    }
    
    /**
     * 获取当前飞行速度
     */
    public int getCopterSpeed(float speed)
    {
    	// Scales by 3.6 and truncates toward zero, for example 5.5 gives 19.
    	return (int) (3.6f * speed); 
    }
    
    /**
	 * 计算两个GPS点位之间的距离
	 * @param latlng1
	 * @param latlng2
	 * @return  距离值
	 */
	public double CalcDistance(LatLng latlng1, LatLng latlng2)
	{
	 
	    double Out;
	    double Angle;
	    double Ec;
	    // The radius is interpolated linearly from Rc at latitude 0 to Rj at latitude 90, using
	    // the first point's latitude. Ed is the radius of that latitude circle.
	    Ec = Rj + (Rc - Rj) * (90 - latlng1.latitude) / 90;
	    double A_RadLo = latlng1.longitude * Math.PI / 180;
	    double A_RadLa = latlng1.latitude * Math.PI / 180;
	    double Ed = Ec * Math.cos(A_RadLa);
	   
	    double B_RadLo = latlng2.longitude * Math.PI / 180;
	    double B_RadLa = latlng2.latitude * Math.PI / 180;
	 
	    //计算在地球上的投影值
	    double dx = (B_RadLo - A_RadLo) * Ed;
	    // dx is the east offset and dy the north offset in metres on a flat plane. For example,
	    // two equator points 0.001° of longitude apart give dx ≈ 6378137 × 0.00001745 ≈ 111.3 m.
	    double dy = (B_RadLa - A_RadLa) * Ec;
	 
	    //返回距离值
	    Out = Math.sqrt(dx * dx + dy * dy);
	    double Dis = (Math.atan(Math.abs(dx / dy)) * 180 / Math.PI);
	 
	 
	    double dLo = latlng2.longitude - latlng1.longitude;
	    double dLa = latlng2.latitude - latlng1.latitude;
	 
	    if (dLo>0 && dLa<=0) {
	        Angle = (90 - Dis) + 90;
	    }
	    else if (dLo<=0 && dLa<0) {
	        Angle = Dis + 180 ;
	    }
	    else if (dLo<0 && dLa>=0) {
	        Angle = 90 - Dis + 270;
	    }
	 
	    // Only the straight-line length of the two offsets is returned, so the result is never
	    // negative.
	    return Out;
	}
	
	/**
	 * 计算两个GPS点位之间的角度,角度为北偏东的值
	 * @param latlng1
	 * @param latlng2
	 * @return  北偏东角度值(弧度)
	 */
	public static double CalcAngle(LatLng latlng1, LatLng latlng2)
	{
	 
	    double Angle;
	    double Ec;
	    Ec = Rj + (Rc - Rj) * (90 - latlng1.latitude) / 90;
	    double A_RadLo = latlng1.longitude * Math.PI / 180;
	    double A_RadLa = latlng1.latitude * Math.PI / 180;
	    double Ed = Ec * Math.cos(A_RadLa);
	   
	    double B_RadLo = latlng2.longitude * Math.PI / 180;
	    double B_RadLa = latlng2.latitude * Math.PI / 180;
	 
	    //计算在地球上的投影值
	    double dx = (B_RadLo - A_RadLo) * Ed;
	    double dy = (B_RadLa - A_RadLa) * Ec;
	 
	    // Gives the angle from the north-south axis, between 0 and π/2. When dy is 0 and dx is
	    // not, dx / dy is infinite and atan yields π/2. Identical points give 0 / 0, so the method
	    // returns NaN.
	    Angle = Math.atan(Math.abs(dx / dy));
	 
	    double dLo = latlng2.longitude - latlng1.longitude;
	    double dLa = latlng2.latitude - latlng1.latitude;
	 
	    // The coordinate deltas pick the quadrant. Due east takes the first branch and gives π −
	    // π/2 = π/2. North-east, and due north, keep the raw angle.
	    if (dLo>0 && dLa<=0) {
	        Angle = Math.PI - Angle;
	    }
	    else if (dLo<=0 && dLa<0) {
	        Angle = Angle + Math.PI;
	    }
	    else if (dLo<0 && dLa>=0) {
	        Angle = 2 * Math.PI - Angle;
	    }
	 
	    //计算北偏东的角度值
	    return Angle;
	}
	
	public CopterSetting getCopterSetting()
	{
		// A blank string, or JSON that Gson rejects, gives null.
		String csJson = PreferenceUtil.getString("CopterSetting");
		CopterSetting dbCopterSetting = null;
		if(!StringUtil.isBlank(csJson))
		{
			try
			{
				dbCopterSetting = GsonUtil.getGson().fromJson(csJson, CopterSetting.class);
			}catch(JsonSyntaxException e)
			{
				
			}
		}
		return dbCopterSetting;
		 
	}
	
	public int getTakeOffAlt()
	{
		int takeoff = PreferenceUtil.getInt("TAKE_OFF_ARL");
		// Any stored value of 9 or less, negatives included, is raised to 10.
		if(takeoff <= 9)
		{
			takeoff  = 10;
		}
		return takeoff;
	}
	
	public void getChatRecord(String id)
	{
		try
		{
			ChatDetailBean chatDetailBean = new ChatDetailBean();
			chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
			chatDetailBean.setUserId(id);
			// 1001: 读取聊天记录
			BaseThread.DB_queue.put(new Type(1001, chatDetailBean));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	  /**
     * 是否是竖屏
     */
    public boolean isScreenOriatationPortrait() {
        return App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    } 

	public void openHomePage(Activity activity)
	{
		if(activity != null)
		{
			Intent intent = new Intent();
			// This action string is the same value as Intent.ACTION_VIEW.
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(App.getInstance().getString(R.string.elralio_website_url_text));
			intent.setData(content_url);
			activity.startActivity(intent);
		}
	}
	
	
	/**转换固件版本
	 */
	public String getFirmwareVersion(float code)
	{
		// Takes the first hex digit, then the second, then the remaining digits read back as
		// decimal. For example, 4660 is hex 1234 and gives "1.2.52". Codes below 256 have fewer
		// than three hex digits, and substring then throws.
		int intCode = (int) code;
	    String version = Integer.toHexString(intCode);
	    return version.substring(0, 1) + "." + version.substring(1, 2) + "." + Integer.parseInt(version.substring(2), 16);
	}
	
	  /**
	   * 打开网页
	   */
	public void openBrowser(Activity activity ,String url)
	{
		// A null activity throws here, unlike openHomePage, which checks for null.
		Uri uri = Uri.parse(url);   
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}

	 /**
     * 判断当前app是否是调试版本
     */
    public boolean isApkDebugable() {
        try {
            ApplicationInfo info= App.getInstance().getApplicationInfo();
            // Reads the FLAG_DEBUGGABLE bit from the running app's ApplicationInfo. Any exception
            // gives false.
            return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
        } catch (Exception e) {
        }
        return false;
    }
    
    public void getFriendsIcon(){
		// Empties xUtils' shared HTTP cache before the requests below are made.
		HttpUtils.sHttpCache.clear();
		
		UserBean user = UserBean.getUser();
		if (user != null) {
			String id=user.getSimpleId();
            if(!StringUtil.isBlank(id)){
            	EhHttpUtils.post(PropertiesUtils.GET_USER_ICO_URL.value(), new HttpCallback() {

       				@Override
       				public void onSuccess(String result) {
       					
       					LogUtils.d("result="+result);
       					if (!StringUtil.isBlank(result)) {
       						try {
       							// On success the whole static friend-icon list is replaced. A
       							// blank or malformed body leaves the previous list in place.
       							ChatActivity2.userIcos = GsonUtil.getGson().<List<UserIcoBean>>fromJson(result,
       									new TypeToken<List<UserIcoBean>>() {}.getType());
       						} catch (JsonSyntaxException e) {
       							LogUtils.d(e.getMessage());
       						}
       					}

       				}

       				@Override
       				public void onFailure(HttpException exception, String message) {
       					LogUtils.e(message);
       				}
       			}, id);
            	
            	// The own-profile request is started right after the friend-icon request, without
            	// waiting for its result.
            	getMyIcon(id);
            }
           
		}
    }
    
    /**
     * 获取登陆者的信息
     * */
    public void getMyIcon(String userId) {
		if (StringUtil.isBlank(userId)) {
			return;
		}
		EhHttpUtils.post(PropertiesUtils.GET_PROFILE.value(), new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				// "-2" means no such user. Any other body is parsed as a ProfileBean, and a body
				// that does not parse is ignored.
				if(result.equals("-2")){
					ToastUtil.showLongToast(App.getInstance(), App.getInstance().getResources().getString(R.string.haveNotThisUser));
				}else{
				ProfileBean profile = null;
				try {
					profile = new Gson().fromJson(result, ProfileBean.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (profile == null) {
					return;
				}
				try {
					// The icon URL is the icon base URL joined with the profile's ico value. The
					// profile is then stored locally.
					ChatActivity2.myIcon = PropertiesUtils.USER_ICO_URL.value() + profile.ico;
					
					ProfileBean.saveProfile(profile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}

			@Override
			public void onFailure(HttpException exception, String message) {
			}
		}, userId);
	}
	
	public UserIcoBean getFriendIcon(UserIcoBean icoBean,
			 ImageView user_icon) {
		String url;
		// Matching relies on UserIcoBean.equals. When a match is found, the stored bean replaces
		// the argument, and the image loads only if its ico is not blank. With no match the
		// argument is returned as given and the view is not touched.
		if(ChatActivity2.userIcos!=null&&ChatActivity2.userIcos.contains(icoBean)){
			int index=ChatActivity2.userIcos.indexOf(icoBean);
			icoBean = ChatActivity2.userIcos.get(index);
				if (icoBean != null && !StringUtil.isBlank(icoBean.getIco())) {
					url = PropertiesUtils.USER_ICO_URL.value() + icoBean.getIco();
					ImageLoader.getInstance().displayImage(url, user_icon, getImageConfig(R.mipmap.default_icon, R.mipmap.default_icon));
				} 
		}
		return icoBean;
	}
	
	public void topUser(UserClass.UserProperty topUser)
	{
		List<UserClass.UserProperty> friends = getElralioNet().FriendList;
		if(friends != null && friends.size() > 0 && topUser != null)
		{
			// indexOf and remove both rely on UserProperty.equals. remove deletes the first equal
			// entry, and the saved element is then put at the front. The list event is posted even
			// when the user was already first.
			int index = friends.indexOf(topUser);
			if(index != -1)
			{
				UserClass.UserProperty user = friends.get(index);
				friends.remove(topUser);
				friends.add(0, user);
				EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_FRIEND_LIST));
			}
		}
	}
	
	public void getFriendIcon(String ico,
					 ImageView user_icon) {
		String url;
		// The ico value is appended to the base URL as given, with no blank check.
		url = PropertiesUtils.USER_ICO_URL.value() + ico;
		ImageLoader.getInstance().displayImage(url, user_icon, getImageConfig(R.mipmap.default_icon, R.mipmap.default_icon));

	}
	 
	private DisplayImageOptions getImageConfig(int emptyImage, int failedImage) {
		// The default icon is shown both for an empty URI and when loading fails. RGB_565 halves
		// the pixel memory, and images are cached both in memory and on disk.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(emptyImage)
				.showImageOnFail(failedImage).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).build();
		return displayOptions;
	}

}
