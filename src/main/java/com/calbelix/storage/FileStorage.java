/*
 * Static file helpers for the mobileiq folder, with a fallback to the app's private internal files
 * when external storage is not mounted. setContext must be called first, because saveInternal and
 * readInternalFile use the static Context and do nothing without it. saveBytes and readFileText
 * check the mount state on each call to choose between external and internal storage. Internal
 * files are keyed by the last path segment only, so two paths that end in the same name share one
 * internal file.
 */
package com.calbelix.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.calbelix.log.file.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Scanner;


/**
 * 提供操作文件的方法。文件默认存放在mobileiq目录下
 */
public class FileStorage {
    public final static int RESULT_SUCCESS = 0;
    public final static int RESULT_FAILED = -1;
    public final static int RESULT_IO_ERROR = -2;
    private final static String APP_DIR_NAME = "mobileiq";
    private final static String TAG = FileStorage.class.getSimpleName();
    /**
     * Shared by every caller. It stays null until setContext is called, and internal storage can't
     * be used while it is null.
     */
    private static Context context = null;
    private FileStorage() {
    }

    /**
     * Writes b to the app's private files under the last segment of filePath, e.g.
     * /sdcard/mobileiq/x.dat becomes x.dat, replacing any earlier content. Without a Context it
     * returns RESULT_IO_ERROR without trying.
     */
    public static int saveInternal(String filePath, byte[] b) {
        int result = RESULT_IO_ERROR;
        if (context != null) {
            try {
                String fileName = getFileName(filePath);
                FileOutputStream outStream = context.openFileOutput(fileName,
                        Context.MODE_PRIVATE);
                try {
                    outStream.write(b);
                } finally {
                    // Closed in finally so that a failed write still releases the file before the
                    // error is mapped to a result code.
                    outStream.close();
                }
                result = RESULT_SUCCESS;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = RESULT_FAILED;
            } catch (IOException e) {
                e.printStackTrace();
                result = RESULT_IO_ERROR;
            } catch (Exception e) {
                result = RESULT_IO_ERROR;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the source size in bytes. It returns RESULT_FAILED for a missing source, an empty
     * target path or a failed open, and RESULT_IO_ERROR for other I/O errors.
     */
    public static long copyFile(String fromFile, String toFile, boolean truncate) {
        if (!FileStorage.ensureFileExists(fromFile, false)) {
            return RESULT_FAILED;
        }
        if (null == toFile || toFile.length() <= 0) {
            return RESULT_FAILED;
        }
        long bytesToWrite = -1;
        try {
            // truncate only controls whether an empty target is created first. The output stream
            // below replaces the target's contents either way.
            FileStorage.ensureFileExists(toFile, truncate);

            FileInputStream fosfrom = new FileInputStream(new File(fromFile));
            FileChannel fcin = fosfrom.getChannel();
            // The nested finally blocks close the output channel and then the input channel,
            // whichever step throws. The input channel is closed even when opening the output
            // fails.
            try {
                FileOutputStream fosto = new FileOutputStream(new File(toFile));
                FileChannel fcout = fosto.getChannel();
                try {
                    bytesToWrite = fcin.size();
                    fcin.transferTo(0, fcin.size(), fcout);
                } finally {
                    fcout.close();
                }
            } finally {
                fcin.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bytesToWrite = RESULT_FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            bytesToWrite = RESULT_IO_ERROR;
        }
        return bytesToWrite;
    }

    /**
     * 获取SD卡目录路径
     */
    public static String getExternalStoragePath() {
        // Empty when storage is unmounted or the check throws. getAppDirPath and the other path
        // builders then return paths that start at /.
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
     * Uses the same 1024-step units, e.g. 2048 gives 2.0KB. No locale is passed, so the decimal
     * separator follows the device locale and shows as 2,0KB where a comma is the separator.
     */
    public static String formatSize(long sizeToFormat) {
        String sizeStr = null;

        long divisionSpan = 1024;
        long divisionUnit = 1024;
        if (sizeToFormat < divisionSpan) {
            sizeStr = String.format("%dB", sizeToFormat);

        } else if (sizeToFormat < divisionSpan * divisionUnit) {
            // 大于1024B
            double converted = sizeToFormat / 1024.0;
            sizeStr = String.format("%.1fKB", converted);


        } else if (sizeToFormat < divisionSpan * divisionUnit * divisionUnit) {
            // 大于1024KB
            double converted = sizeToFormat / 1048576.0;
            sizeStr = String.format("%.1fMB", converted);

        } else if (sizeToFormat < divisionSpan * divisionUnit * divisionUnit * divisionUnit) {

            // 大于1G
            double converted = sizeToFormat / 1073741824.0;
            sizeStr = String.format("%.1fGB", converted);

        } else {

            double converted = sizeToFormat / 1099511627776.0;
            sizeStr = String.format("%.1fTB", converted);
        }

        return sizeStr;
    }

    /**
     * Stores the Context for later internal-file calls. Passing null turns those calls off again.
     */
    public static void setContext(Context context) {
        FileStorage.context = context;
    }

    public static boolean isDirExists(String path) {
        boolean result = false;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {

            }
            // True for any existing path, including regular files, not only directories.
            result = file.exists();
        }
        return result;
    }

    /**
     * 检查文件是否存在，不存在且forceCreate为true时创建文件；返回检查时文件是否已存在
     */
    public static boolean ensureFileExists(String file, boolean forceCreate) {
        // Returns whether the file existed before the call, so a newly created file still yields
        // false. Null or empty paths give false, and a failed create is only logged.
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
                Logger.e(TAG, "exception in createNewFile() method " + file);
            }
        }
        return result;
    }

    /**
     * When storage is mounted, writes to the external path and overwrites the file; otherwise
     * writes to the private internal file of the same name. The result is RESULT_FAILED when the
     * file can't be opened, e.g. because its parent folder is missing, and RESULT_IO_ERROR for
     * other errors.
     */
    public static int saveBytes(String filePath, byte[] b) {
        int result = RESULT_SUCCESS;
        try {
            if (!FileStorage.isExternalStorageMounted()) {
                result = saveInternal(filePath, b);
            } else {
                FileStorage.ensureFileExists(filePath, true);
                FileOutputStream fos = new FileOutputStream(filePath, false);
                try {
                    fos.write(b);
                } finally {
                    fos.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = RESULT_FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            result = RESULT_IO_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            result = RESULT_IO_ERROR;
        }
        return result;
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

    /**
     * Creates the folder and any missing parents. It returns true for null or empty input and for
     * any existing path, and false only when mkdirs fails.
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

    public static String getAppDirPath() {
        // Joined with a literal slash rather than File.separator; on Android the two are the same
        // character.
        return getExternalStoragePath() + "/" + APP_DIR_NAME;
    }

    public static String getFileName(String file) {
        String name = "";
        if (file == null || file.length() <= 0) {
            return name;
        }
        // Splits on a literal slash, so a/b/c.txt gives c.txt. A trailing slash is dropped, so
        // a/b/ gives b.
        String[] tokens = file.split("/");
        name = tokens[tokens.length - 1];
        return name;
    }

    /**
     * 获取日志文件路径
     */
    public static String getLogDirPath() {
        return getExternalStoragePath() + "/" + APP_DIR_NAME + "/log";
    }

    public static String getFileNameWithoutExtension(String file) {
        String name = getFileName(file);
        if (name.length() <= 0) {
            return name;
        }
        int lastPointPos = name.lastIndexOf('.');
        // A position of 0 or -1, meaning a leading dot or no dot at all, returns the name
        // unchanged. Otherwise only the final extension is removed, so x.tar.gz gives x.tar.
        if (lastPointPos <= 0) {
            return name;
        }
        return name.substring(0, lastPointPos);
    }

    /**
     * 获取流量文件目录路径，不存在则创建
     */
    public static String getTrafficDirPath() {
        String trafficFileDirPath = getExternalStoragePath() + "/" + APP_DIR_NAME + "/traffic";

        File file = new File(trafficFileDirPath);
        if (!file.exists()) {
            // The mkdirs result is ignored, so the returned path may still be missing.
            file.mkdirs();
        }

        return trafficFileDirPath;
    }

    /**
     * Reads the private internal file named by the last path segment, in one read sized by
     * available(). It returns an empty string when there is no Context and on any error, such as
     * the file not existing.
     */
    public static String readInternalFile(String filePath) {
        String result = "";
        if (context == null) {
            return result;
        }
        String fileName;
        try {
            fileName = getFileName(filePath);
            FileInputStream fis = context.openFileInput(fileName);
            try {
                byte[] xml = new byte[fis.available()];
                fis.read(xml);
                // Decoded in the default charset, the one writers encode their text in.
                result = new String(xml);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取SD可用容量Mb
     */
    public static int getAvailableSpaceMb() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        double sdAvailableSize = (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
        // Has no mount check and is not wrapped in try. The free bytes are converted to whole MB
        // by truncation, e.g. 5,000,000 bytes gives 4.
        return (int) (sdAvailableSize / (1024 * 1024));
    }

    /**
     * Returns the whole text, whitespace included, or "" for a missing file, and null if the file
     * disappears between the check and the open. When unmounted, it reads the internal file of the
     * same name.
     */
    public static String readFileText(String filePath) {
        String result = "";
        if (!FileStorage.isExternalStorageMounted()) {
            result = FileStorage.readInternalFile(filePath);
        } else {
            if (!FileStorage.ensureFileExists(filePath, false)) {
                return result;
            }
            File file = new File(filePath);
            try {
                // The \\A delimiter matches only at the start of input, so the first next()
                // returns all the remaining text as one token.
                Scanner scanner = new Scanner(file).useDelimiter("\\A");
                // An empty file has no token, so the loop never runs and the result stays empty.
                while (scanner.hasNext()) {
                    result += scanner.next();
                }
                scanner.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * 取SD卡可用空间
     *
     * @return 返回long
     */
    public static long getAvailableSize() {
        // Free bytes as a long. The value is 0 when storage is unmounted or the query throws.
        long myAvailableSize = 0;
        try {
            //检查外部存储条件：SD卡已加载
            if (FileStorage.isExternalStorageMounted()) {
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
            if (FileStorage.isExternalStorageMounted()) {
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

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param dir 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteDirectory(String dir) {
        // Deletes depth-first: files directly, subfolders by recursion, then the now-empty folder
        // itself. It stops at the first entry that can't be deleted and returns false, and entries
        // already removed stay deleted. A path that is missing or is not a folder also gives
        // false. Progress is printed to standard output.
        boolean result = false;
        //如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            System.out.println("删除目录失败：" + dir + "不存在！");
            return result;
        }
        boolean subResult = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Entries are handled in listing order. For example, with a/ holding f.txt and sub/g.txt,
        // f.txt is deleted, the recursive call on sub removes g.txt and then sub, and only after
        // that is a/ itself deleted.
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                subResult = FileStorage.deleteFile(files[i].getAbsolutePath());
                if (!subResult) {
                    break;
                }
            } //删除子目录
            else if (files[i].isDirectory()) {
                subResult = FileStorage.deleteDirectory(files[i].getAbsolutePath());
                if (!subResult) {
                    break;
                }
            }
        }
        // A failed child leaves the folder non-empty, so the method returns here instead of
        // attempting to delete the folder.
        if (!subResult) {
            System.out.println("删除目录失败！");
            return result;
        }
        //删除当前目录
        if (dirFile.delete()) {
            System.out.println("删除目录" + dir + "成功！");
            result = true;
        }
        return result;
    }
}
