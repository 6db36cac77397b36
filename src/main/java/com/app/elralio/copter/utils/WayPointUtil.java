/*
 * Builds the command lists sent to the flight controller from map waypoints, and offers small unit
 * helpers. getPoints emits a home entry and a takeoff entry, then a waypoint plus a photo command
 * for each map point, and ends with return-to-launch. It stores the list size in static pointsSize
 * and writes the converted coordinates to a timestamped file on a background thread. Photo
 * commands draw a sequence number from static photoNum, shared across all calls. compareLoc
 * matches two entries by altitude, command id and coordinates rounded to three decimals.
 */
package com.app.elralio.copter.utils;

import android.annotation.SuppressLint;
import android.support.v4.app.ActivityCompat;

import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.bean.WayPoint;
import com.elralio.gcs_amap.comms.GhostCmd;
import com.elralio.gcs_amap.comms.GhostFrame;
import com.elralio.gcs_amap.comms.Locationwp;
import com.elralio.gcs_amap.comms.WayPointBean;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WayPointUtil {
	
	/**
	 * Incremented before use, so the first photo gets 2; after 255 the next value is 1, then 2
	 * again.
	 */
	private static int photoNum = 1;
	/**
	 * Set by getPoints and cleared by setPointsSize.
	 */
	private static int pointsSize;
	
	
	/** 
	 * @Description: 获取飞行器的飞行高度
	 * @param alt
	 * @return int
	 */
	public static int getCopterFlyingHeight(float alt) {
		
		//保留整数
		return (int) (alt * 10f / 10f);
		
	}
	
	
	/** 
	 * @Description:  0的时候，处理后结果依旧是0
	 * @param speed
	 * @return int
	 */
	public static int getCopterSpeed(float speed) {
		// Truncates toward zero, for example 5.5 gives 19.8 and then 19.
		return (int) (speed * 3.6f);
	}
	
	
	
	/** 
	 * @Description: 获取起飞Mavlink-WayPointBean
	 * @param alt 设定起飞高度
	 */
	public static WayPointBean getTakeOffWayPoint(int alt){
		// Takeoff carries no position, only the requested altitude in the relative-altitude frame.
		Locationwp locHome = new Locationwp();
		locHome.alt = alt;
		locHome.lat = 0.0;
		locHome.lng = 0.0;
		locHome.id  = GhostCmd.TAKEOFF;
		WayPointBean wpb = new WayPointBean(locHome,GhostFrame.GLOBAL_RELATIVE_ALT);
		return wpb;
	}
	
	
	/** 
	 * @Description: 获取拍照Mavlink-WayPointBean，param4 为在 2~255 间循环的拍照序号
	 */
	@SuppressWarnings("static-access")
	public static WayPointBean getTakePhotoPoint(){
		// p1 to p3 are fixed at 1, and p4 takes the next sequence number from the shared counter.
		Locationwp locHome = new Locationwp();
		locHome.p1 = 1; 
		locHome.p2 = 1; 
		locHome.p3 = 1; 
		if(photoNum <255){
			photoNum++;
		}else{
			photoNum = 1;
		}
		locHome.p4 = photoNum;
		
		locHome.alt = (float) 0; 
		locHome.lat = 0.0;
		locHome.lng = 0.0;
		locHome.id  = GhostCmd.DO_REPEAT_RELAY;
		WayPointBean wpb = new WayPointBean(locHome,GhostFrame.GLOBAL_RELATIVE_ALT);
		return wpb;
	}
	
	
	/** 
	 * @Description: 获取返程MAVLINK-WAYPOINT
	 */
	public static WayPointBean getReturnLaunchWayPoint(){
		Locationwp returnLoc = new Locationwp();
		returnLoc.alt = 50; //高度默认为50
		returnLoc.lat = 0.0;
		returnLoc.lng = 0.0;
		returnLoc.id = GhostCmd.RETURN_TO_LAUNCH;
		WayPointBean returnWpb = new WayPointBean(returnLoc,GhostFrame.GLOBAL_RELATIVE_ALT);
		
		return returnWpb;
	}
	
	
	
	
	/**
	 * Same shape as the return entry but with LAND; getPoints does not append it.
	 */
	public static WayPointBean getLandWayPoint(){
		Locationwp lanLoc = new Locationwp();
		lanLoc.alt = 50; //高度默认为50
		lanLoc.lat = 0.0;
		lanLoc.lng = 0.0;
		lanLoc.id = GhostCmd.LAND;
		WayPointBean landWpb = new WayPointBean(lanLoc,GhostFrame.GLOBAL_RELATIVE_ALT);
		return landWpb;
	}
	
	
	
	/** 
	 * @Description: 将地图航点转换为MAVLINK航点，加入home点、起飞点、拍照点和返程点
	 * @param points
	 * @param takeOffAlt
	 * @return
	 */
	public static List<WayPointBean> getPoints(List<WayPoint> points, int takeOffAlt) {
		List<WayPointBean> wps = new ArrayList<WayPointBean>();

		//首个航点 必须是home点
		Locationwp locHome = new Locationwp();
		// Home keeps Locationwp's default position and altitude and, unlike the other entries,
		// uses the GLOBAL frame.
		locHome.id = GhostCmd.WAYPOINT;
		wps.add(new WayPointBean(locHome,GhostFrame.GLOBAL));
		
		//第二个航点必须是起飞航点
		wps.add(getTakeOffWayPoint(takeOffAlt));
		
		StringBuilder alllatLng = new StringBuilder();
		for (WayPoint amappoint : points) {

			// Map coordinates are converted back through MapUtil before being stored.
			LatLng tmpLatLng = MapUtil.getInstance().OrgLatLng(amappoint.latLng);
			
			//普通航点
			Locationwp loc = new Locationwp();
			loc.alt = amappoint.height; 
			loc.lat = tmpLatLng.latitude;
			loc.lng = tmpLatLng.longitude;
			loc.id = GhostCmd.WAYPOINT;
			WayPointBean wpb = new WayPointBean(loc,GhostFrame.GLOBAL_RELATIVE_ALT);
			wps.add(wpb);
			
			//拍照航点
			wps.add(getTakePhotoPoint());
			
			// One "lat,lng" line per map point, in mission order.
			alllatLng.append(loc.lat).append(",").append(loc.lng).append("\n");
		} 
				
		// Runs even when there are no map points.
		writeAllLatLngToFile(alllatLng.toString());
		//返程航点
		wps.add(getReturnLaunchWayPoint());
		
		// For example, 3 map points give 2 + 3 × 2 + 1 = 9 entries.
		pointsSize = wps.size();
		
		return wps;
	}


	private static void writeAllLatLngToFile(final String content){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Files go under "latlng" in the first external files directory and are named by
				// the current second, so two writes in the same second target the same file.
				File destDir = new File(ResourceManager.getContext().getExternalFilesDirs(null)[0], "latlng/");
				if(!destDir.exists()){
					destDir.mkdirs();
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				long time = System.currentTimeMillis();
				String fileName = sdf.format(time);
				File destFile = new File(destDir,fileName+".txt");


				FileWriter fileWriter = null;

				// Failures are only printed; getPoints has already returned and gets no signal.
				try {
					fileWriter = new FileWriter(destFile);
					fileWriter.write(content);
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					try {
						if(fileWriter!=null) {
							fileWriter.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}
	
	public static int getPointsSize() {
		return pointsSize;
	}
	
	/**
	 * Takes no argument and always resets the count to 0.
	 */
	public static void setPointsSize() {
		WayPointUtil.pointsSize = 0;
	}



	@SuppressLint("UseValueOf")
	public static boolean compareLoc(Locationwp loc1, Locationwp loc2){
		boolean isEqual = false;
		Double lat1 = new Double(loc1.lat);
		Double lng1 = new Double(loc1.lng);
		Double lat2 = new Double(loc2.lat);
		Double lng2 = new Double(loc2.lng);
		
		DecimalFormat df = new DecimalFormat("#.###");
		
		// Altitude and id must match exactly. Coordinates match when they are equal or format
		// alike with "#.###", so 30.1231 and 30.1234 both give "30.123", while 30.1236 gives
		// "30.124" and does not match.
		if(loc1.alt == loc2.alt && loc1.id == loc2.id){
			
			if(lat1.equals(lat2) || df.format(lat1).equals(df.format(lat2))){
				if(lng1.equals(lng2) || df.format(lng1).equals(df.format(lng2))){
					isEqual = true;
				}
			}
		}
		
		return isEqual;
	}

}
