/*
 * Loads a native library into the process: it copies the external copy (sdFile) into the data
 * location when that is missing, then checks the file's length against an arch-specific size from
 * the properties before calling System.load. If the length differs, the file is deleted and load()
 * calls itself again, which pulls the external copy in again, until the retry budget runs out.
 * When the library is the XWalk core, reflection sets the loaded flags in XWalkViewDelegate and
 * LibraryLoader to true. The URL and size lookups both put HardwareUtil.getSoArch() in front of
 * the file name.
 */
package com.app.elralio.copter.utils.file;

import com.app.elralio.copter.utils.PropertiesUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.chromium.base.PathUtils;
import org.chromium.base.library_loader.LibraryLoader;

/**
 * .so文件专用类,加载的时候如果加载失败了，就把本地已经存在的删除后，重新走流程加载
 */
public class SoFile extends ConfigFile {

    //加载次数
    int reloadCount = 3;

    public SoFile(String name) {
        super(name);
    }

    @Override
    public boolean load() {
        try {
            // The external copy is used only when the data copy is missing; a data copy that
            // already exists is never replaced here.
            if (!exists()) {
                if (sdFile.exists()) {
                    FileUtils.copy(sdFile, dataFile);
                }
            }
            if (exists()) {
                // The length is checked before System.load, so a truncated file is deleted rather
                // than loaded.
                if (checkFileSize()) {
                    System.load(dataFile.getAbsolutePath());
                    // The XWalk core also needs its loaded flags set, so that step's result
                    // becomes the return value.
                    if (name.equals(XWALK_CORE_NAME)) {
                        return loadXwalkSoFile();
                    }
                    return true;
                }else{
                    // checkFileSize has just deleted dataFile, so the recursive call copies sdFile
                    // again. reloadCount is an instance field that is never reset, so one SoFile
                    // retries at most three times in its life (counts 3, 2, 1, then false).
                    if(reloadCount>0){
                        LogUtils.d("重新加载 "+ reloadCount);
                        reloadCount--;
                        return load();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getUrl() {
        // The URL is the configured base plus the arch-prefixed name; for example, arch arm and
        // name libx.so give base + arm_libx.so.
        String fileName = HardwareUtil.getSoArch() + "_" + name;
        return PropertiesUtils.CONFIG_FILE_URL.value() + fileName;
    }

    @Override
    public int getSize() {
        String propertiesName = HardwareUtil.getSoArch() + "_" + FileUtils.getName(name) + "_SIZE";
        // The key is arch_name_SIZE in upper case; a value that is not a number throws
        // NumberFormatException.
        return Integer.valueOf(PropertiesUtils.valueOf(propertiesName.toUpperCase()).value());
    }

    /**
     * As a side effect, this deletes dataFile when its length differs from the configured size, so
     * false also means the file is now gone.
     */
    public boolean checkFileSize(){
        boolean isLegal = true;
        String propertiesName = HardwareUtil.getSoArch() + "_" + FileUtils.getName(name) + "_SIZE";
        if (dataFile.length() != Long.valueOf(PropertiesUtils.valueOf(propertiesName.toUpperCase()).value())) {
            dataFile.delete();
            isLegal = false;
        }
        return isLegal;
    }

    @Override
    public boolean checkDataFileSize() {
        return checkFileSize(dataFile);
    }

    @Override
    public boolean checkSdFileSize() {
        return checkFileSize(sdFile);
    }

    /**
     * Makes the same comparison for any file: null counts as a failure, and a mismatch deletes the
     * file passed in.
     */
    private boolean checkFileSize(File file){
        if(file==null){
            return false;
        }
        boolean isLegal = true;
        String propertiesName = HardwareUtil.getSoArch() + "_" + FileUtils.getName(name) + "_SIZE";
        if (file.length() != Long.valueOf(PropertiesUtils.valueOf(propertiesName.toUpperCase()).value())) {
            file.delete();
            isLegal = false;
        }
        return isLegal;
    }

    /**
     * 将libxwalkcore.so标记为已加载
     *
     * @return
     */
    private boolean loadXwalkSoFile() {
        try {
            // Gets the LibraryLoader instance whose private mLoaded field is written below. Each
            // flag is set to true, and field access is turned off again after each write.
            LibraryLoader libraryLoader = LibraryLoader.get(1);

            Class<?> aClass = Class.forName("org.xwalk.core.internal.XWalkViewDelegate");
            Field sLibraryLoadedField = aClass.getDeclaredField("sLibraryLoaded");
            sLibraryLoadedField.setAccessible(true);
            sLibraryLoadedField.setBoolean(null, true);
            sLibraryLoadedField.setAccessible(false);

            sLibraryLoadedField = LibraryLoader.class.getDeclaredField("mLoaded");
            sLibraryLoadedField.setAccessible(true);
            sLibraryLoadedField.setBoolean(libraryLoader, true);
            sLibraryLoadedField.setAccessible(false);

            // Sets the private data directory suffix to xwalkcore, using the inherited context.
            PathUtils.setPrivateDataDirectorySuffix("xwalkcore", context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
