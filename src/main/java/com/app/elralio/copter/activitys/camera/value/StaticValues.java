/*
 * Shared constants for the camera screens: a broadcast action string, default camera network name
 * and address, and integer codes for delete, Wi-Fi switch and list refresh outcomes. The static
 * block fills both directory paths from ConfigFile.CONFIG_SD_PATH when the class loads.
 */
package com.app.elralio.copter.activitys.camera.value;

import com.app.elralio.copter.utils.file.ConfigFile;

import java.io.File;

public class StaticValues {
	public static final String ELRALIO_DOWNLOADINGDETAIL_ACTION = "com.elralio.downloadingdetails";
	
	public static String sElralioTempDirPath="";           	// 临时存放图片的 文件夹目录   
	public static String sElralioRealPhotoDirPath="";	        // 照片存放目录 MyPhoto
	public static String sBallCameraWifiSSID = "ELRALIO-CAM";
	public static String sBallCameraImagesIPAdress = "0.0.0.0";
	public static int SURE_TO_DELETE_FILE = 1001;
	
	public static int CANCEL_DELETE_FILE = 1002;
	
	public static int HAD_SWITCH_WIFI=1003;
	
	public static int HAD_NOT_SWITCH_WIFI=1004;
	
	public static int NEED_UPDATE_LIST=1005;
	
	public static int NOT_NEED_UPDATE_LIST=1006;
	static{
		// A slash is appended after getPath so callers can add a file name directly.
		sElralioTempDirPath=new File(ConfigFile.CONFIG_SD_PATH, "/temp").getPath() + "/";
		sElralioRealPhotoDirPath = new File(ConfigFile.CONFIG_SD_PATH, "/MyPhoto").getPath() + "/";
	}
}
