/*
 * Holds values shared across the app: local folder paths under ConfigFile.CONFIG_SD_PATH for
 * temporary downloads and saved photos, the camera Wi-Fi name and address, a broadcast action
 * string, and int codes 1001 to 1006 for delete, Wi-Fi switch and list update outcomes. Most
 * fields are non-final and can be reassigned at runtime.
 */
package com.app.elralio.copter.activitys.share.value;

import com.app.elralio.copter.utils.file.ConfigFile;

import java.io.File;

public class StaticValues {

	// 保存已下载的照片或视频的路径
	public static String sElralioTempDirPath =new File(ConfigFile.CONFIG_SD_PATH, "/temp").getPath()+"/";
	/**
	 * Each path ends in "/", so a caller can append a file name to it directly.
	 */
	public static String sElralioRealPhotoDirPath =new File(ConfigFile.CONFIG_SD_PATH, "/MyPhoto").getPath()+"/";
	// 小白wifi
	public static String sBallCameraWifiSSID = "ELRALIO-CAM";
	// 小白Wifi的ip地址
	public static String sBallCameraImagesIPAdress = "0.0.0.0";

	public static final String ELRALIO_DOWNLOADINGDETAIL_ACTION = "com.elralio.downloadingdetails";

	/**
	 * 确定删除文件
	 */
	public static int SURE_TO_DELETE_FILE = 1001;
	/**
	 * 取消删除文件
	 */
	public static int CANCEL_DELETE_FILE = 1002;
	/**
	 * 已经成功切换WIFI
	 */
	public static int HAD_SWITCH_WIFI = 1003;
	/**
	 * 未切换WIFI
	 */
	public static int HAD_NOT_SWITCH_WIFI = 1004;

	/**
	 * 需要更新列表Adapter
	 */
	public static int NEED_UPDATE_LIST = 1005;

	/**
	 * 不需要更新列表Adapter
	 */
	public static int NOT_NEED_UPDATE_LIST = 1006;

}
