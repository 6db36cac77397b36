/*
 * Converts coordinates through two ChinaOffsetMap tables loaded from the config data folder by a
 * single eagerly built instance.
 */
package com.app.elralio.copter.utils;

import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.map.ChinaOffsetMap;
import com.app.elralio.copter.utils.file.ConfigFile;

import java.io.File;

public class MapUtil {
	private static MapUtil util = new MapUtil();
	private ChinaOffsetMap acm;
	private ChinaOffsetMap cm;

	private MapUtil() {
		// A file that can't be read is only printed (ChinaOffsetMap); its map then shifts nothing.
		try {
			// If building acm throws, cm is never built, and both conversions then return null.
			acm = new ChinaOffsetMap(new File(ConfigFile.CONFIG_DATA_PATH, ConfigFile.CHINAOFFSET_FILE_NAME));
			cm = new ChinaOffsetMap(new File(ConfigFile.CONFIG_DATA_PATH, ConfigFile.ANTICHINAOFFSET_FILE_NAME));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static MapUtil getInstance() {
		return util;
	}

	/**
	 * Uses the table from CHINAOFFSET_FILE_NAME. The result array holds longitude at [0] and
	 * latitude at [1], so they are swapped into LatLng's latitude-first order. Returns null when
	 * acm is null.
	 */
	public LatLng AntiLatLng(LatLng ll) {
		double[] dxyRetLngLat = new double[2];
		LatLng lng = null;
		if (acm != null) {
			acm.GetLonLatAfterOffset(ll.longitude, ll.latitude, dxyRetLngLat);
			lng = new LatLng(dxyRetLngLat[1], dxyRetLngLat[0]);
		}
		return lng;
	}

	/**
	 * Same as AntiLatLng but uses the ANTICHINAOFFSET_FILE_NAME table. Returns null when cm is
	 * null.
	 */
	public LatLng OrgLatLng(LatLng ll) {
		double[] dxyRetLngLat = new double[2];
		LatLng lng = null;
		if (cm != null) {
			cm.GetLonLatAfterOffset(ll.longitude, ll.latitude, dxyRetLngLat);
			lng = new LatLng(dxyRetLngLat[1], dxyRetLngLat[0]);
		}
		return lng;
	}

}
