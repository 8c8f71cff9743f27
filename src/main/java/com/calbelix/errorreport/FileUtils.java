/*
 * Static helpers for files under the app's mobileiq folder on external storage: path builders,
 * copy, read, write, delete, existence checks and size queries. Every path builder starts from
 * getExternalStoragePath, which yields an empty string when storage is not mounted. Most methods
 * catch I/O exceptions, print the stack trace and report the failure through their return value:
 * -1 or -2 from copyFile, and false, 0 or an empty string elsewhere.
 */
package com.calbelix.errorreport;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * 提供操作文件的方法。文件默认存放在mobileiq目录下
 */
public class FileUtils {
    /**
     * Status codes for copyFile, whose return value is otherwise a byte count. Copying an empty
     * file also returns 0.
     */
    public final static int RESULT_SUCCESS = 0;
    public final static int RESULT_FAILED = -1;
    public final static int RESULT_IO_ERROR = -2;

    private final static String APP_DIR_NAME = "mobileiq";
    private final static String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
    }

    /**
     * Copies fromFile to toFile through file channels and returns the source size in bytes, e.g.
     * 2048 for a 2 KB file. A missing source or an empty target path returns RESULT_FAILED before
     * anything is opened.
     */
    public static long copyFile(String fromFile, String toFile, boolean truncate) {
        if (!FileUtils.ensureFileExists(fromFile, false)) {
            return RESULT_FAILED;
        }
        if (null == toFile || toFile.length() <= 0) {
            return RESULT_FAILED;
        }
        long bytesToWrite = -1;
        FileInputStream fosfrom = null;
        FileOutputStream fosto = null;
        try {
            // truncate only decides whether an empty target is created here. The FileOutputStream
            // below replaces the target's contents either way.
            FileUtils.ensureFileExists(toFile, truncate);

            fosfrom = new FileInputStream(new File(fromFile));
            FileChannel fcin = fosfrom.getChannel();

            fosto = new FileOutputStream(new File(toFile));
            FileChannel fcout = fosto.getChannel();

            bytesToWrite = fcin.size();
            fcin.transferTo(0, fcin.size(), fcout);

            // Closing here lets close errors map to RESULT_IO_ERROR. The finally block closes the
            // streams again on every path, which has no effect on a stream that is already closed.
            fcin.close();
            fcout.close();

            fosfrom.close();
            fosto.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bytesToWrite = RESULT_FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            bytesToWrite = RESULT_IO_ERROR;
        } finally {
            closeQuietly(fosfrom);
            closeQuietly(fosto);
        }
        return bytesToWrite;
    }

    /**
     * Prints any close error instead of throwing it, so it can run in finally blocks without
     * hiding the first exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Boolean isFile(String path) {
        File file = new File(path);
        return file.isFile() && file.exists();
    }

    /**
     * Overwrites the file with the text encoded in the default charset, and returns true only
     * after the close succeeds. I/O failures return false. A null content throws
     * NullPointerException, which is not caught.
     */
    public static Boolean writeString(String filePath, String content) {
        Boolean result = false;
        File file = new File(filePath);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            byte[] bytes = content.getBytes();
            outStream.write(bytes, 0, bytes.length);
            outStream.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(outStream);
        }
        return result;
    }

    /**
     * 获取SD卡目录路径
     */
    public static String getExternalStoragePath() {
        // Empty when storage is not mounted or the query throws, so every path built on it then
        // begins at the separator, e.g. /mobileiq.
        String pathStr = "";
        File file = null;
        try {
            boolean result = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            if (result) {
                file = Environment.getExternalStorageDirectory();
            }
            if (null != file) {
                pathStr = file.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pathStr;

    }

    /**
     * Picks the largest binary unit not above the value, each unit 1024 times the last: 500 gives
     * 500B, 1536 gives 1.5KB and 1572864 gives 1.5MB. Locale.CHINA keeps a dot as the decimal
     * point whatever the device locale. Negative sizes fall into the first branch, e.g. -5B.
     */
    public static String formatSize(long sizeToFormat) {
        String sizeStr = null;

        long divisionSpan = 1024;
        long divisionUnit = 1024;
        if (sizeToFormat < divisionSpan) {
            sizeStr = String.format(Locale.CHINA, "%dB", sizeToFormat);
        } else if (sizeToFormat < divisionSpan * divisionUnit) {
            // 大于1024B
            double converted = sizeToFormat / 1024.0;
            sizeStr = String.format(Locale.CHINA, "%.1fKB", converted);


        } else if (sizeToFormat < divisionSpan * divisionUnit * divisionUnit) {
            // 大于1024KB
            double converted = sizeToFormat / 1048576.0;
            sizeStr = String.format(Locale.CHINA, "%.1fMB", converted);

        } else if (sizeToFormat < divisionSpan * divisionUnit * divisionUnit * divisionUnit) {

            // 大于1G
            double converted = sizeToFormat / 1073741824.0;
            sizeStr = String.format(Locale.CHINA, "%.1fGB", converted);

        } else {

            double converted = sizeToFormat / 1099511627776.0;
            sizeStr = String.format(Locale.CHINA, "%.1fTB", converted);
        }

        return sizeStr;
    }

    /**
     * 检查文件是否存在，不存在且forceCreate为true时创建文件；返回检查时文件是否已存在
     */
    public static boolean ensureFileExists(String file, boolean forceCreate) {
        // Null or empty paths return false without touching the disk. A failed create is logged
        // and is not reflected in the return value.
        boolean result = false;
        if (file == null || file.length() <= 0) {
            return false;
        }
        File f = new File(file);
        result = f.exists();
        if (!result && forceCreate) {// 创建文件
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "exception in createNewFile() method " + file);
            }
        }
        return result;
    }

    public static Boolean isEmptyFile(String filePath) {
        File file = new File(filePath);
        // True only for an existing regular file of zero length. Missing paths and directories
        // give false.
        return file.isFile() && file.length() == 0;
    }


    public static boolean isExternalStorageMounted() {
        boolean result = false;
        try {
            result = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * 获取应用目录路径
     */
    public static String getAppDirPath() {
        return getExternalStoragePath() + File.separator + APP_DIR_NAME;
    }

    /**
     * Reads the whole file into a buffer sized by its length and decodes it in the default
     * charset. A missing file yields an empty string. If the file shrinks during the read, the
     * loop stops at end of stream and the unfilled tail stays as zero bytes.
     */
    public static String readFile(String filePath) {
        File file = new File(filePath);
        long fileLength = file.length();
        byte[] filecontent = new byte[(int) fileLength];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            long readCount = 0;
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or read returns -1.
            while (readCount < fileLength) {
                int readed = in.read(filecontent, (int) readCount, (int) (fileLength - readCount));
                if (readed < 0) {
                    break;
                }
                readCount += readed;
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        String fileString = new String(filecontent);
        return fileString;
    }

    /**
     * 获取日志文件路径
     */
    public static String getLogDirPath() {
        return getExternalStoragePath() + File.separator + APP_DIR_NAME + File.separator + "log";
    }


    public static boolean pathExists(String path) {
        boolean result = false;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {

            }
            // True for any existing path, whether a file or a directory.
            result = file.exists();
        }
        return result;
    }

    /**
     * 获取错误日志文件路径
     */
    public static String getErrorLogDirPath() {
        return getExternalStoragePath() + File.separator + APP_DIR_NAME + File.separator + "errorlog";
    }

    /**
     * Creates the directory and any missing parents. A null or empty path returns true, and an
     * existing path returns true even when it is a regular file. False means mkdirs failed.
     */
    public static boolean ensureDirExists(String dir) {
        boolean result = false;
        if (dir == null || dir.length() <= 0) {
            return true;
        }
        File f = new File(dir);
        if (!f.exists()) {
            result = f.mkdirs();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 获取流量文件目录路径，不存在则创建
     */
    public static String getTrafficDirPath() {
        // Creates the folder on demand but ignores the mkdirs result, so the returned path may not
        // exist.
        String trafficFileDirPath = getExternalStoragePath() + File.separator + APP_DIR_NAME + File.separator + "traffic";

        File file = new File(trafficFileDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        return trafficFileDirPath;
    }

    /**
     * 根据文件全路径获取文件名
     */
    public static String getFileName(String file) {
        String name = "";
        if (file == null || file.length() <= 0) {
            return name;
        }
        // File.separator is used here as a regular expression. With / the split is plain, e.g.
        // /sdcard/mobileiq/log/a.txt gives a.txt, and a trailing separator is dropped, so a/b/
        // gives b.
        String[] tokens = file.split(File.separator);
        name = tokens[tokens.length - 1];
        return name;
    }

    /**
     * 获取SD可用容量Mb
     */
    public static int getAvailableSpaceMb() {
        // Unlike getAvailableSize, this does not check that storage is mounted. The block values
        // are multiplied as doubles and the MB figure is truncated: 1000 free blocks of 4096 bytes
        // give 4,096,000 bytes, which is 3.9 MB and is returned as 3.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        double sdAvailableSize = (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
        return (int) (sdAvailableSize / (1024 * 1024));
    }

    public static String getFileNameWithoutExtension(String file) {
        String name = getFileName(file);
        if (name.length() <= 0) {
            return name;
        }
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar". A name starting with a dot, such as
        // ".log", is returned whole.
        int lastPointPos = name.lastIndexOf('.');
        if (lastPointPos <= 0) {
            return name;
        }
        return name.substring(0, lastPointPos);
    }

    /**
     * 取SD卡可用空间
     *
     * @return 返回long
     */
    public static long getAvailableSize() {
        // Stays 0 when storage is unmounted or the query throws, so 0 also means the size is
        // unknown.
        long myAvailableSize = 0;
        try {
            //检查外部存储条件：SD卡已加载
            if (FileUtils.isExternalStorageMounted()) {
                File sdcardDir = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcardDir.getPath());
                long blockSize = sf.getBlockSize();
                long availCount = sf.getAvailableBlocks();

                myAvailableSize = availCount * blockSize; //可用空间=可用块数  * 块大小
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myAvailableSize;
    }

    /**
     * 删除单个文件
     *
     * @param fileName 要删除的文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteFile(String fileName) {
        // Directories and missing paths give false without any delete being attempted. An
        // exception is printed and also gives false.
        boolean result = false;
        try {
            File file = new File(fileName);
            // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
            if (file.isFile() && file.exists()) {
                result = file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 取SD卡总空间
     *
     * @return 返回long
     */
    public static long getTotalSize() {
        // Total capacity in bytes, not free space. The value is 0 when storage is unmounted or the
        // query throws.
        long myTotalSize = 0;
        try {
            //检查外部存储条件：SD卡已加载
            if (FileUtils.isExternalStorageMounted()) {
                File sdcardDir = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcardDir.getPath());
                long blockSize = sf.getBlockSize();
                long allBlocks = sf.getBlockCount();

                myTotalSize = allBlocks * blockSize; //总空间=总块数  * 块大小
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myTotalSize;
    }


}
