/*
 * Fetches the camera's file listing with an asynchronous GET through a shared singleton. The
 * caller's CameraResultCallBack parses the JSON body into CameraResult and picks file names
 * according to its Type. It prefixes each name with the listing URL to make a full address and
 * passes the list to its own abstract onSuccess(List). HTTP failures and JSON syntax errors go to
 * the abstract onFailure(String).
 */
package com.app.elralio.copter.utils;

import com.app.elralio.copter.bean.CameraResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CameraUtil {

	/**
	 * Created eagerly; the private constructor leaves newInstance() as the only way to get it.
	 */
	private static CameraUtil cameraUtil = new CameraUtil();

	private CameraUtil() {

	}

	public static CameraUtil newInstance() {
		return cameraUtil;
	}

	public enum Type {
		all, image, video, videoT
	};

	public void getResource(final CameraResultCallBack callBack) {
		getResult(callBack);
	}

	private CameraResult getResult(CameraResultCallBack callBack) {

		// A new HttpUtils for each request; results reach the caller only through the callback.
		HttpUtils httpUtils = new HttpUtils();

		httpUtils.send(HttpRequest.HttpMethod.GET, PropertiesUtils.CAMERA_GET_RESOURCE_URL.value(),
				callBack);

		return null;
	}

	/**
	 * This is a non-static inner class, so it must be created from an instance with both abstract
	 * methods implemented, e.g. CameraUtil.newInstance().new CameraResultCallBack(Type.image) {
	 * ... }.
	 */
	public abstract class CameraResultCallBack extends RequestCallBack<String> {

		private Type type;

		public CameraResultCallBack(Type type) {
			this.type = type;
		}

		public abstract void onSuccess(List<String> result) throws Exception;

		public abstract void onFailure(String msg);

		@Override
		public void onFailure(HttpException error, String msg) {
			onFailure(msg);
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

			Gson gson = new Gson();
			CameraResult cameraResult = null;
			try {
				cameraResult = gson.fromJson(responseInfo.result, CameraResult.class);
			} catch (JsonSyntaxException e) {
				onFailure(e.getMessage());
			}

			// Each branch wraps the abstract onSuccess because it declares throws Exception;
			// anything it throws is only printed and never passed to onFailure.
			switch (type) {

			case all:
				try {
					onSuccess(getAll(cameraResult));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case image:
				try {
					onSuccess(getImages(cameraResult));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case video:
				try {
					onSuccess(getVideos(cameraResult));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case videoT:
				try {
					onSuccess(getVideosT(cameraResult));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

		private int getNumFromFileName(String name) {
			int beg = name.indexOf("") > name.indexOf("") ? name.indexOf("")
					: name.indexOf("");
			return Integer.valueOf(name.substring(beg + 1, name.indexOf(".")));
		}

		/**
		 * Files are keyed by the number parsed from their names in a TreeMap with a reversed
		 * comparator, so numbers 3, 10 and 7 come out as 10, 7, 3. When two names share a number,
		 * only the later one is kept.
		 */
		private List<String> listSortByName(String[] files) {
			List<String> stringlist = new ArrayList<String>();
			Map<Integer, String> resultMap = new TreeMap<Integer, String>(new Comparator<Integer>() {

				public int compare(Integer obj1, Integer obj2) {
					return obj2.compareTo(obj1);
				}
			});
			for (String string : files) {
				resultMap.put(getNumFromFileName(string), string);
			}
			Set<Integer> mapkeySet = resultMap.keySet();
			Iterator<Integer> iterator = mapkeySet.iterator();
			while (iterator.hasNext()) {

				Integer mapkey = iterator.next();
				if (resultMap.get(mapkey).indexOf("") == -1) {
					stringlist.add(PropertiesUtils.CAMERA_GET_RESOURCE_URL.value() + resultMap.get(mapkey));
				}
			}
			return stringlist;
		}

		/**
		 * Returns an empty list when there is no parsed result; getFiles() must not return null,
		 * since iterating a null array throws.
		 */
		private List<String> getAll(CameraResult cameraResult) {
			List<String> list = new ArrayList<String>();
			if (cameraResult != null) {
				list = listSortByName(cameraResult.getFiles());
			}
			return list;
		}

		private List<String> getImages(CameraResult cameraResult) {
			List<String> list = new ArrayList<String>();
			if (cameraResult != null) {
				for (String string : cameraResult.getFiles()) {
					// The match is case-sensitive, so a name ending in ".jpg" is left out.
					if (string.endsWith(".JPG")) {
						string = PropertiesUtils.CAMERA_GET_RESOURCE_URL.value() + string;
						list.add(string);
					}
				}
			}
			return list;
		}

		private List<String> getVideos(CameraResult cameraResult) {
			List<String> list = new ArrayList<String>();
			if (cameraResult != null) {
				for (String string : cameraResult.getFiles()) {
					if (string.endsWith("") && !string.endsWith("")) {
						string = PropertiesUtils.CAMERA_GET_RESOURCE_URL.value() + string;
						list.add(string);
					}
				}
			}
			return list;
		}
		
		private List<String> getVideosT(CameraResult cameraResult) {
			List<String> list = new ArrayList<String>();
			if (cameraResult != null) {
				for (String string : cameraResult.getFiles()) {
					if (string.endsWith("")) {
						string = PropertiesUtils.CAMERA_GET_RESOURCE_URL.value() + string;
						list.add(string);
					}
				}
			}
			return list;
		}
	}

}
