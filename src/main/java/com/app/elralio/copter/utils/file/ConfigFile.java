/*
 * Models one named data file that the app needs, kept in two places: an internal copy under the
 * files directory's config folder and an external copy in a folder named after the app. Subclasses
 * supply load(), which reads the file into memory, and may override the two size checks, which
 * accept any file by default. down() fetches the file from a configured base URL plus its name
 * into the external location and relays progress, success and failure to a ConfigLoadCallback.
 */
package com.app.elralio.copter.utils.file;

import android.content.Context;
import android.os.Environment;

import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.ResourceManager;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 *         配置文件的基类，所有需要加载到内存中的文件都需要继承此类，并实现load()方法。 并将此类添加到ConfigFileHelper中。
 */
public abstract class ConfigFile {
	public static File CONFIG_SD_PATH, CONFIG_DATA_PATH;
	
	static {
		// Runs when the class is first touched, so ResourceManager must already have a context, or
		// the data path cannot be built.
		CONFIG_SD_PATH = new File(Environment.getExternalStorageDirectory(), ResourceManager.getAppName());
		CONFIG_DATA_PATH = new File(ResourceManager.getContext().getFilesDir(), "/config/");
	}
	
	public static String XWALK_CORE_NAME = "libxwalkcore.so";
	public static String GPS_ZIP_FILE = "gpsdata.zip";
	public static String ANTICHINAOFFSET_FILE_NAME = "antichinaoffset.dat";
	public static String CHINAOFFSET_FILE_NAME = "chinaoffset.dat";
	protected Context context = ResourceManager.getContext();
	protected String name;
	protected File dataFile;
	protected File sdFile;

	
	public ConfigFile(String name){
		this.name = name;
		// Both locations are fixed here from the name, and exists() and exitsInSdcard() test them
		// without recomputing.
		dataFile = new File(CONFIG_DATA_PATH, name);
		sdFile = new File(CONFIG_SD_PATH, "/" + name);
	}
	
	public boolean exists() {
		return dataFile.exists();
	}

	public boolean exitsInSdcard() {
		// Because checkSdFileSize() returns true unless overridden, this is only an existence test
		// in the base class.
		return sdFile.exists() && checkSdFileSize();
	}

	public String getUrl(){
		// The name is appended directly, so the configured base value must end with its own
		// separator.
		return PropertiesUtils.CONFIG_FILE_URL.value() + name;
	}
	
	public int getSize() {
		// Queries the server for the file's length, which is network work, so callers run it off
		// the main thread.
		return EhHttpUtils.getFileSize(getUrl());
	}

	public String getName(){
		return name;
	}

	// 检查sdcard上的文件长度
	public boolean checkSdFileSize(){
		return true;
	}
	
	public abstract boolean load();
	
	// 检查内存中的文件长度
	public boolean checkDataFileSize(){
		return true;
	}
	
	/**
	 * Every method is a no-op so listeners override only the events they care about.
	 */
	public static abstract class ConfigLoadCallback{
		public void onSuccess(){
			
		}
		
		public void onFailure(int... reason){
			
		}
		
		public void onLoading(long total, long current){
			
		}
	}

	public void down(final ConfigLoadCallback callback) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.download(getUrl(), sdFile.getAbsolutePath(), true, new RequestCallBack<File>() {

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				callback.onSuccess();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				callback.onLoading(total, current);
			}

			@Override
			public void onFailure(HttpException e, String s) {
				// A failed transfer removes the partial external file so that exitsInSdcard() does
				// not later report it as present.
				sdFile.delete();
				callback.onFailure();
			}
		});
	}

	
}
