/*
 * Handles a zipped config bundle. Its presence is judged by two extracted offset files in
 * CONFIG_DATA_PATH, not by the archive itself. load() unzips the external archive there when those
 * files are missing. The external copy's length is checked against GPS_DATA_SIZE, while the
 * data-side check always passes.
 */
package com.app.elralio.copter.utils.file;

import com.app.elralio.copter.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;

/**
 * 压缩配置文件
 */

public class ZipConfigFile extends ConfigFile {

    public ZipConfigFile(String name) {
        super(name);
    }

    @Override
    public boolean exists() {
        // Any name other than GPS_ZIP_FILE is reported as missing, so load() on such a file always
        // tries to unzip.
        boolean isExist = name.equals(GPS_ZIP_FILE) && new File(CONFIG_DATA_PATH, CHINAOFFSET_FILE_NAME).exists() && new File(CONFIG_DATA_PATH, ANTICHINAOFFSET_FILE_NAME).exists();
        return isExist;
    }

    @Override
    public boolean checkDataFileSize() {
        return true;
    }

    @Override
    public boolean checkSdFileSize() {
        return checkFileSize(sdFile);
    }

    @Override
    public int getSize() {
        return Integer.valueOf(PropertiesUtils.GPS_DATA_SIZE.value());
    }

    private boolean checkFileSize(File file){
        if(file==null){
            return false;
        }
        boolean isLegal = true;
        if (file.length() != Long.valueOf(PropertiesUtils.GPS_DATA_SIZE.value())) {
            file.delete();
            isLegal = false;
        }
        return isLegal;
    }

    @Override
    public boolean load() {
        try {
            boolean result = true;
            if (!exists()) {
                if (sdFile.exists()){
                    // The result is not checked again after extraction; any IOException, including
                    // a rejected entry path, makes load() return false.
                    ZipUtility.unzipDir(sdFile.getAbsolutePath(), CONFIG_DATA_PATH.getAbsolutePath());
                }else{
                    result = false;
                }
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
