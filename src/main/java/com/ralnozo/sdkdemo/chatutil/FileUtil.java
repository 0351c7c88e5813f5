/*
 * Downloads remote files into a per-process cache directory under the SDK storage path, and offers
 * helpers for copying, sizing, deleting and formatting sizes. getCachePath maps a URL to a local
 * path by dropping the scheme, host and first path segment and appending the rest to cacheDir.
 * isInsideCacheDir, isValidFile and downloadToCache then guard, reuse or fetch the file at that
 * path. The two async methods run downloadToCache on the AsyncTask thread pool and report to a
 * MediaListener on the main thread. cacheDir is built when the class loads, so
 * SdkContextHolder.context must already be set by then.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralnozo.sdk.SdkContextHolder;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.IMApplication;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 是否有效的文件
     * @param uriPath the uri path
     * @return  the boolean
     */
    public static boolean isValidFile(String uriPath) {
        // Zero-length files count as invalid and are deleted here as a side effect, so a later
        // download writes them afresh.
        boolean isPath = false;
        try{
            File f = new File(uriPath);
            if(!f.exists()){
                isPath = false;
                return isPath;
            }
            isPath = true;
            long fileSize = com.ralnozo.sdk.utils.FileUtil.getFileSize(f);
            if(fileSize > 0){
                isPath = true;
            }else{
                isPath = false;
                f.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isPath;
    }

    /**
     * 是否曾经下载过
     * @param uriPath
     * @param savePath
     * @return the boolean
     */
    public static boolean isCached(String uriPath, String savePath) {
        try {
            // An empty URL is treated as already cached, so callers skip it.
            if (TextUtils.isEmpty(uriPath)) {
                return true;
            }
            String cachePath = getCachePath(uriPath);
            // savePath must equal the computed cache path exactly; the same file saved anywhere
            // else reports false.
            if (isInsideCacheDir(cachePath) && isValidFile(cachePath) && savePath.equals(cachePath)) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 得到截取了域名部分的路径名
     *
     * @param path
     * @return pathWithoutHost
     */
    private static String getPathWithoutHost(String path) {
        int endIndex = 0;
        int startIndex = 0;
        String pathWithoutHost = "";
        try{
            if (path.contains("https")) {
                path = path.replace("https://","");
            }else if(path.contains("http")){
                path = path.replace("http://","");
            }
            startIndex = path.indexOf('/');
            endIndex = path.substring(startIndex + 1).indexOf("/");
            // An empty segment right after the host, as in "host//x", gives endIndex 0; raising it
            // to 1 yields "x".
            endIndex = endIndex == 0 ? ++endIndex : endIndex;
        }catch(Throwable e){
            e.printStackTrace();
        }
        if(!path.equals("")){
            pathWithoutHost = path.substring(startIndex + ( endIndex) + 1);
        }
        return pathWithoutHost;
    }

    /**
     * 获取缓存路径
     * @param uri
     * @return the String
     */
    public static String getCachePath(String uri){
        // Plain concatenation; for the trace above this gives cacheDir + "/img/a.png".
        String realLocalUrl = cacheDir + getPathWithoutHost(uri);
        return realLocalUrl;
    }

    /**
     * 路径是否位于缓存目录之内
     * @param path
     * @return the boolean
     */
    private static boolean isInsideCacheDir(String path) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links, so a tail that climbs
        // out of cacheDir fails the prefix test.
        String base = new File(cacheDir).getCanonicalPath();
        // The trailing separator stops a sibling directory whose name merely begins with the cache
        // directory's name from passing as inside it.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base);
    }


    /**
     * 下载文件到缓存中
     * @param uri
     * @return  the file
     */
    public static File downloadToCache(String uri) {
        FileOutputStream fos = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        File file = null;
        try {
            String cachePath = getCachePath(uri);
            // Paths outside the cache directory are refused before any network access.
            if(!isInsideCacheDir(cachePath)){
                return null;
            }
            // An existing non-empty file is reused with no check against the remote copy.
            if(isValidFile(cachePath)){
                return new File(cachePath);
            }
            int position = uri.lastIndexOf("/");
            // Only the last segment, the file name, is percent-encoded with Uri.encode; for
            // example "my pic.png" becomes "my%20pic.png", while earlier segments stay as given.
            uri = uri.substring(0, position +  1) + Uri.encode(uri.substring(position + 1, uri.length()));
            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Connect and read each time out after 10 seconds, and a timeout lands in the catch
            // below.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            is = conn.getInputStream();
            // Directories are created only once the connection has opened, so a failed request
            // leaves no new folders.
            ensureParentDir(cachePath);
            file = new File(cachePath);
            if (!file.exists()) {
                ensureParentDir(cachePath);
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            bis = new BufferedInputStream(is);
            byte[] buff = new byte[4096];
            int len = 0;
            while ((len = bis.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            // The finally block still runs and closes the streams before the file is returned.
            return file;
        }
        catch (Throwable e) {
            // 下载失败时删除写了一半的文件，返回 null
            if (file != null) {
                file.delete();
            }
        }
        finally {
            try{
                if(null != fos){
                    fos.close();
                }
                if(null != is){
                    is.close();
                }
                if(null != bis){
                    bis.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 确认父目录
     * @param filePath
     */
    private static void ensureParentDir(String filePath) {
        try {
            // Takes everything before the last '/', so the path must use '/' separators; without
            // one, substring(0, -1) throws and the error is only printed.
            String path = filePath.substring(0, filePath.lastIndexOf('/'));
            File fold = new File(path);
            fold.mkdirs();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    //缓存目录
    public final static String cacheDir = SdkUtils.getStoragePath() + "/" + getProcessName() + "/";

    /**
     * 复制文件到app目录
     * @param path the path
     * @param fileName the file name
     * @return  the string
     */
    public static String copyToAppDir(String path, String fileName) {
        String copyFilePath = "";
        try {
            // The destination is the storage path, then the app_name string resource, then
            // fileName; an existing file there is overwritten.
            copyFilePath = SdkUtils.getStoragePath() + "/" + IMApplication.getInstance().getResources().getString(R.string.app_name) + "/" + fileName;
            ensureParentDir(copyFilePath);
            InputStream inputSteam = new FileInputStream(path);
            OutputStream outputSteam = new FileOutputStream(copyFilePath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputSteam.read(buffer)) > 0) {
                outputSteam.write(buffer, 0, length);
            }
            inputSteam.close();
            outputSteam.close();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure returns "", so callers test for an empty path.
            copyFilePath = "";
        }
        return copyFilePath;
    }


    /**
     * 复制文件
     * @param path the path
     * @param copyFilePath the copy file path
     * @return  the string
     */
    public static String copyFile(String path, String copyFilePath) {
        // Returns copyFilePath on success and "" on failure, creating missing parent directories
        // first.
        try {
            ensureParentDir(copyFilePath);
            InputStream inputSteam = new FileInputStream(path);
            OutputStream outputSteam = new FileOutputStream(copyFilePath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputSteam.read(buffer)) > 0) {
                outputSteam.write(buffer, 0, length);
            }
            inputSteam.close();
            outputSteam.close();
        } catch (Throwable e) {
            e.printStackTrace();
            copyFilePath = "";
        }
        return copyFilePath;
    }

    /**
     * 文件下载
     * @param url the url
     * @param listener the listener
     */
    public static void downloadFileAsync(final String url, final MediaListener listener) {
        // A raw AsyncTask on the shared thread pool, so several downloads can run at once; the
        // empty String[] argument goes unused because the URL is captured from the call.
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] objects) {
                return downloadInBackground((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                File file = (File)o;
                handleResult(file);
            }

            protected File downloadInBackground(String... params) {
                File file = null;
                try{
                    // Runs on a worker thread; null means the path was refused or the download
                    // failed.
                    file = downloadToCache(url);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                return file;
            }

            protected void handleResult(File result) {
                super.onPostExecute(result);
                try {
                    if ( null != listener ) {
                        // For a failed download result is null and getPath throws, so the catch
                        // reports "" to the listener instead.
                        listener.downloadFileFinished(result.getPath());
                    }
                }catch (Throwable e){
                    if ( null != listener ) {
                        listener.downloadFileFinished("");
                    }
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * 异步加载视频
     * @param imageView the image view
     * @param url the url
     * @param listener  the listener
     */
    public static void loadVideoAsync(final ImageView imageView, final String url, final MediaListener listener) {
        // Same background download as downloadFileAsync; the ImageView is only handed through to
        // the listener.
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] objects) {
                return downloadInBackground((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                File file = (File)o;
                handleResult(file);
            }

            protected File downloadInBackground(String... params) {
                File file = null;
                try{
                    file = downloadToCache(url);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                return file;
            }

            protected void handleResult(File result) {
                super.onPostExecute(result);
                try {
                    // Unlike downloadFileAsync, a failed download does not call the listener at
                    // all.
                    if (null != listener && null != result) {
                        listener.downloadVideoFinished(result.getPath(), imageView);
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

    }

    /**
     * 文件目录大小
     * @param file the file
     * @return   the long
     */
    public static long getFolderSize(File file){
        long size = 0;
        try{
            // listFiles gives null for a plain file or an unreadable directory; the resulting
            // exception is caught and the size summed so far is returned, e.g. 0 for a plain file.
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) { 
                if (fileList[i].isDirectory()){
                    size+= getFolderSize(fileList[i]);
                } else{
                    size+= fileList[i].length(); 
                } 
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return size; 
    }

    /**
     * 删除递归
     * @param path the path
     * @param bRoot the root
     */
    public static void deleteRecursively(String path, boolean bRoot) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try{
            File f = new File(path);
            // Children go first so a directory can be empty by the time its own delete is tried.
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (int idx = 0; idx < files.length; ++idx) {
                    deleteRecursively(files[idx].getAbsolutePath(), true);
                }
            }
            // With bRoot false the contents are cleared but the top directory stays; nested
            // directories pass true, so they go once empty.
            if (bRoot) {
                if (!f.isDirectory()) {
                    f.delete();
                }
                else if (f.listFiles().length == 0) {
                    // A directory that still holds an entry that could not be deleted is left in
                    // place.
                    f.delete();
                }
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * 格式化大小
     * @param fileS the file s
     * @return  the string
     */
    public static String formatSize(double fileS) {
        String fileSizeString = "";
        // Thresholds are powers of 1024; below 1024 the raw double is printed, so 512 gives
        // "512.0Byte(s)".
        if (fileS < 1024) {
            fileSizeString = fileS + "Byte(s)";

        }
        else if (fileS < 1048576) {
            // Rounds half up to two decimals via Double.toString, so 1536 gives 1.5 and then
            // "1.50KB".
            fileSizeString = new BigDecimal(Double.toString(fileS / 1024d)).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        else if (fileS < 1073741824) {
            fileSizeString = new BigDecimal(Double.toString(fileS / 1048576d)).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        else if (fileS < 1099511627776l) {
            fileSizeString = new BigDecimal(Double.toString(fileS / 1073741824d)).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        else {
            fileSizeString = new BigDecimal(fileS / 1099511627776d).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
        }
        return fileSizeString;
    }

    /**
     * 得到进程名
     * @return
     */
    public static String getProcessName() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) SdkContextHolder.context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches this process's pid among the running app processes; returns "" when none
        // matches.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }
}
