/*
 * Static helpers that read, extract and build zip archives with java.util.zip. getFileList reads
 * entry headers to list names without writing anything, and unzip opens a single named entry
 * through ZipFile. Both unzipDir overloads write every entry under a target directory, after
 * checkInsideTarget confirms that each resolved path stays inside it. zipDir creates the archive
 * and passes the work to the recursive zipFiles, which adds files and empty directories with names
 * relative to the source's parent.
 */
package com.app.elralio.copter.utils.file;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 提供zip压缩与解压功能
 */

public final class ZipUtility {

    /**
     * 获取zip文件内所有的文件名称列表（仅包含文件）
     * @param zipFilePath
     * @return
     * @throws IOException
     */
    public static List<File> getFileListExcludeDir(String zipFilePath) throws IOException {
        return getFileList(zipFilePath, false, true);
    }

    /**
     * 获取zip文件内所有的列表
     * @param zipPath 路径
     * @param bContainDirectory 是否包含目录
     * @param bContainFile 是否包含文件
     * @return
     * @throws IOException
     */
    public static List<File> getFileList(String zipPath, boolean bContainDirectory, boolean bContainFile) throws IOException {
        // A null or empty path returns null rather than an empty list. Entries come back as
        // relative File objects, and nothing is extracted.
        if(TextUtils.isEmpty(zipPath)){
            return null;
        }
        List<File> fileList = new ArrayList<>();
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipPath));
        ZipEntry zipEntry;
        String szName;
        try {
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                // Directory entry names end with a slash, which the substring drops; for example,
                // maps/ becomes maps.
                if (zipEntry.isDirectory()) {
                    if (bContainDirectory) {
                        //获取部件的文件夹名
                        szName = szName.substring(0, szName.length() - 1);
                        File folder = new File(szName);
                        fileList.add(folder);
                    }

                } else {
                    if (bContainFile) {
                        File file = new File(szName);
                        fileList.add(file);
                    }

                }
            }
        } finally {
            // The finally block closes the stream even when reading an entry throws.
            inZip.close();
        }
        return fileList;
    }

    /**
     * 获取zip文件内指定path条目的输入流
     * @param zipSource
     * @param path
     * @return
     * @throws IOException
     */
    public static InputStream unzip(String zipSource, String path) throws IOException {
        InputStream inputStream = null;
        // Returns null when either argument is null or no entry matches path; otherwise it returns
        // a stream that reads that entry from the ZipFile opened here.
        if (zipSource != null && path != null) {
            ZipFile zipFile = new ZipFile(zipSource);
            ZipEntry entry = zipFile.getEntry(path);
            if (entry != null) {
                inputStream = zipFile.getInputStream(entry);
            }
        }
        return inputStream;
    }

    /**
     * 解压保存到对应的target
     * @param zipSource
     * @param target
     * @throws IOException
     */
    public static void unzipDir(String zipSource, String target) throws IOException {
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipSource));
        ZipEntry zipEntry;
        String szName;
        try {
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(target + File.separator + szName);
                    // The path check runs before mkdirs or createNewFile. An entry ../x under
                    // target /data/cfg resolves to /data/x and throws IOException, while entries
                    // already extracted stay on disk.
                    checkInsideTarget(target, folder, szName);
                    folder.mkdirs();
                } else {
                    File file = new File(target + File.separator + szName);
                    checkInsideTarget(target, file, szName);
                    // Parent directories are created here as well, because an archive may list a
                    // file without an earlier directory entry for it.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                    // 获取文件的输出流
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies only this entry's bytes.
                        int len;
                        byte[] buffer = new byte[4096];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1) {
                            // 从缓冲区（0）位置写入（字节）字节
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        // 关闭流
                        out.close();
                    }
                }
            }
        } finally {
            inZip.close();
        }
    }

    /**
     * 解压到对应的target
     * @param zipSource
     * @param target
     * @throws IOException
     */
    public static void unzipDir(InputStream zipSource, String target) throws IOException {
        // Performs the same extraction as the path-based overload, but reads from the caller's
        // stream; closing inZip at the end also closes that stream.
        ZipInputStream inZip = new ZipInputStream(zipSource);
        ZipEntry zipEntry;
        String szName;
        try {
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(target + File.separator + szName);
                    checkInsideTarget(target, folder, szName);
                    folder.mkdirs();
                } else {
                    File file = new File(target + File.separator + szName);
                    checkInsideTarget(target, file, szName);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                    // 获取文件的输出流
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        int len;
                        byte[] buffer = new byte[4096];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1) {
                            // 从缓冲区（0）位置写入（字节）字节
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        // 关闭流
                        out.close();
                    }
                }
            }
        } finally {
            inZip.close();
        }
    }

    // 拒绝解压到target目录之外的条目（如包含".."的路径）
    private static void checkInsideTarget(String target, File file, String entryName) throws IOException {
        // Canonical paths resolve .. segments and symbolic links. Comparing against base plus a
        // separator stops a sibling such as /data/cfg2 from matching the base /data/cfg.
        String base = new File(target).getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Invalid zip entry: " + entryName);
        }
    }

    /**
     * 压缩文件或目录
     *
     * @param source
     * @param zipTarget
     **/
    public static boolean zipDir(String source, String zipTarget) {
        boolean result = false;
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(zipTarget)) {
            ZipOutputStream outputStream = null;
            try {
                outputStream = new ZipOutputStream(new FileOutputStream(zipTarget));
                File file = new File(source);
                // Splitting source into parent and name makes entry names start at the source's
                // own name; for example, source /a/b gives folderPath /a/ and entries under b.
                // finish() writes the zip's central directory before the stream is closed.
                result = zipFiles(file.getParent() + File.separator, file.getName(), outputStream);
                outputStream.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                FileUtils.safeClose(outputStream);
            }
        }
        // Returns false for empty arguments, for any exception, or when zipFiles reports a
        // failure.
        return result;
    }

    /**
     * Recursively adds folderPath+filePath, naming each entry by filePath alone. A regular file is
     * copied in 4096-byte chunks, and an empty directory becomes an entry ending in a separator.
     * The first child that fails stops the walk with false.
     */
    private static boolean zipFiles(String folderPath, String filePath, ZipOutputStream zipOutputSteam) {
        boolean result = false;
        if (zipOutputSteam == null || folderPath == null || filePath == null)
            return false;
        InputStream inputStream = null;
        try {

            File file = new File(folderPath + filePath);
            if (file.isFile()) {
                inputStream = new FileInputStream(file);
                zipOutputSteam.putNextEntry(new ZipEntry(filePath));
                int len;
                byte[] buffer = new byte[4096];
                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutputSteam.write(buffer, 0, len);
                }
                result = true;
            } else {
                // list() returns null for a path that is neither a file nor a directory; the
                // exception that follows is caught below, and false is returned.
                String fileList[] = file.list();
                // 如果没有子文件, 则添加进去即可
                if (fileList.length <= 0) {
                    ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
                    zipOutputSteam.putNextEntry(zipEntry);
                }
                // 如果有子文件, 遍历子文件
                for (String f : fileList) {
                    if (!zipFiles(folderPath, filePath + File.separator + f, zipOutputSteam)) {
                        return false;
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                // closeEntry runs on every call, including directory calls that opened no entry,
                // and a failure there is only printed.
                zipOutputSteam.closeEntry();
            }catch (Exception e){
                e.printStackTrace();
            }
            FileUtils.safeClose(inputStream);
        }
        return result;
    }
}
