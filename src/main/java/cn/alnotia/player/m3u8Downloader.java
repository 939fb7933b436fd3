/*
 * Exposes video-download operations to JavaScript as jsmethod_ entry points of a UZModule.
 * jsmethod_start fetches an m3u8 playlist through OkHttp, rewrites it into a local video.m3u8 plus
 * a key.ixk key file, and queues one FileDownloader task per segment into a folder named after the
 * videoId under downloadPath. The fields mQueueSet, mAllDownloadTasks, mAllCount and mFinishCount
 * hold the state of the most recent start, and the finish listener, pause and resume all act on
 * that state. jsmethod_init must run first, because it sets up FileDownloader and downloadPath,
 * which every folder path is built from. Whether a download is complete is judged separately by
 * checkFinished from the files on disk, either once or on a polling timer; other methods report
 * cache size, delete folders and run a local server.
 */
package cn.alnotia.player;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class m3u8Downloader extends UZModule {
    private final static String TAG = "m3u8Downloader";
    private String downloadPath = null;
    /**
     * Formats the progress percentage with exactly two decimals, e.g. 3 of 7 segments gives
     * 42.857…, which prints as "42.86".
     */
    public DecimalFormat df = new DecimalFormat("0.00");//设置保留位数
    /**
     * Only one timer is kept; jsmethod_addEventListener cancels and replaces it, and onClean
     * cancels it.
     */
    private Timer timer = null;	//检查下载状态的定时器
    /**
     * Shared by every request through getRequest: 5-second connect timeout and a disk cache of
     * 10*1024*1024 = 10485760 bytes in the external cache dir, which the one-day maxAge set per
     * request can answer from.
     */
    static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)//设置连接超时时间
            .cache(new Cache(new File(UZUtility.getExternalCacheDir(),  "okhttpcache" ), 10*1024*1024))
            .build();
    /**
     * Holds at most one server; jsmethod_startMiniServer stops the previous one before creating a
     * new one.
     */
    private SimpleServer server;
    /**
     * Recreated by each jsmethod_start; jsmethod_resume reuses it to restart the tasks still left
     * in mAllDownloadTasks.
     */
    FileDownloadQueueSet mQueueSet;
    /**
     * Counts tasks that ended in any state other than paused; divided by mAllCount to give the
     * progress percentage.
     */
    private int mFinishCount;
    private int mAllCount;


    public m3u8Downloader(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_init(UZModuleContext moduleContext){
        FileDownloader.setup(getContext());
        // String.replace swaps every occurrence of "cache" in FileDownloader's default save root
        // for "file"; until this runs downloadPath is null and concatenated paths begin with
        // "null".
        downloadPath = FileDownloadUtils.getDefaultSaveRootPath().replace("cache","file");
        // 开启后台服务模块
        moduleContext.getContext().startService(new Intent(mContext, foregroundService.class));
    }

    /**
     * Tasks of the latest start that have not finished; the finish listener removes finished ones,
     * and paused ones stay in the list so resume can restart them.
     */
    List<BaseDownloadTask>mAllDownloadTasks;
    public void jsmethod_openPerSetting(UZModuleContext moduleContext){
        Intent intent = new Intent();
        // The settings screen is started as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            // On API 9 and above, the app-details settings page is opened for this package through
            // a "package:" URI.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", moduleContext.getContext().getPackageName(), null));
        } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {//2.2
            // On API 8 and below, the settings app's InstalledAppDetails component is targeted
            // directly, with the package name passed as an extra.
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", moduleContext.getContext().getPackageName());
        }
        startActivity(intent);

    }

    /*检测写入权限 jsmethod_checkPermission_sync*/
    public ModuleResult jsmethod_checkPermission_sync(UZModuleContext context){
        // Probes write access by writing a test.txt into downloadPath; any exception, including a
        // missing folder or a null downloadPath, turns the result to false. The test file is left
        // in place.
        boolean result = true;
        try{
            String content = "android.permission.WRITE_EXTERNAL_STORAGE";
            String sdpath = downloadPath;
            Log.i(TAG, "jsmethod_checkPermission_sync: sdpath" + sdpath);
            File file = new File(sdpath,"test.txt");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();

        }catch (Exception e){
            result = false;
            e.printStackTrace();
        }
        Log.i(TAG, "jsmethod_checkPermission_sync: 写入权限检测"+result);
        return new ModuleResult(result);
    }


        public ModuleResult jsmethod_getPackageName_sync(UZModuleContext context){
            // Returned synchronously to JS as a plain string result.
            String result = context.getContext().getPackageName();
            return new ModuleResult(result);
        }
    /* js调用启动本地服务*/
    public void jsmethod_startMiniServer(final UZModuleContext moduleContext){
        // Stops any running server first, so a repeated call never leaves two servers holding the
        // module's reference.
        if (server != null){
            server.stop();
        }
        server = new SimpleServer();
        try {
            server.start();
            Log.i("Httpd", "The local server started.");
        } catch(IOException ioe) {
            // A start failure is only logged; the field still holds the unstarted instance, and no
            // callback reaches JS.
            Log.w("Httpd", "The local server could not start.");
        }

    }
    /*停止本地服务*/
    public void jsmethod_stopMiniServer(final UZModuleContext moduleContext){
        if (server != null){
            // The stopped instance stays referenced, so a later jsmethod_startMiniServer calls
            // stop on it again before replacing it.
            server.stop();
        }
        Log.w("Httpd", "The server stopped.");
    }
    /* 开始下载m3u8 链接文件中的视频分片 开启新线程，分片下载。videoId用来分文件夹，防止多视频下载时冲突*/
    public void jsmethod_start(final UZModuleContext moduleContext) throws JSONException {
        // Checks run in order (empty url, empty videoId, videoId outside the download folder);
        // each failure reports status false with a msg and returns before any shared field is
        // touched.
        final JSONObject ret = new JSONObject();
        final JSONObject err = new JSONObject();
        final String m3u8Url = moduleContext.optString("url");
        final String videoId = moduleContext.optString("videoId");
//        如果url为空就报错
        if (TextUtils.isEmpty(m3u8Url) ){
            ret.put("status",false);
            err.put("msg","下载地址不能为空");
            moduleContext.error(ret, err, false);
            return;
        }
        //videoId不能为空
        if (TextUtils.isEmpty(videoId) ){
            ret.put("status",false);
            err.put("msg","videoId不能为空");
            moduleContext.error(ret, err, false);
            return;
        }
        if (!isInsideDownloadFolder(videoId)) {
            ret.put("status",false);
            err.put("msg","videoId不合法");
            moduleContext.error(ret, err, false);
            return;
        }
        // Replacing these fields means pause, resume and the progress counters afterwards act only
        // on this newest download.
        mQueueSet =  new FileDownloadQueueSet(queueTarget);
        mAllDownloadTasks = new ArrayList<>();
        // Used only for root-relative segment URIs that start with "/"; it is "" when the url does
        // not match the host pattern.
        final String host = getHost(m3u8Url);
        // The folder is downloadPath/m3u8DownloadFile/<videoId>; isInsideDownloadFolder has
        // already ensured it lies below m3u8DownloadFile.
        final String path = downloadPath + File.separator + "m3u8DownloadFile" + File.separator +videoId;
        File fileSavePath = new File(path);
        // Created before the worker thread runs, because parseStringFromUrl writes video.m3u8 and
        // key.ixk into it.
        if (!fileSavePath.exists()) {
            fileSavePath.mkdirs();
        }
        // 开启新线程获取，防止卡住主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On a non-200 status or an exception, getRequest returns a Reader whose only
                    // line is "error", so the parsed list then contains "error".
                    Reader m3u8Content = getRequest(m3u8Url);
                    // save = true makes the parser also write the rewritten playlist and the key
                    // file into path.
                    List<String> segmentList = parseStringFromUrl(m3u8Content,path,true);
                    // 准备启动下载
                    Log.i(TAG, "准备启动下载，共"+ segmentList.size()+"个分片");
                    if(segmentList != null) {
                        for (int i = 0; i < segmentList.size(); i++) {
                            String url = segmentList.get(i);
                            // The first "error" entry aborts the whole start: tasks built for
                            // earlier entries are never started, and the callback's last flag is
                            // false.
                            if(url.equals("error")){
                                Log.i(TAG, "run: 请求视频链接出错,请检查网络");
                                ret.put("status",false);
                                err.put("msg","请求视频链接出错,请检查网络");
                                moduleContext.error(ret, err, false);
                                return;
                            }
                            if (!url.startsWith("http")) {
                                url = (url.startsWith("/") ? host : m3u8Url.substring(0, m3u8Url.lastIndexOf("/") + 1)) + url;
                            }
                            // 原始、原来的文件名。
                            String originalFileName = path + File.separator + getFileName(url);
                            // The 1-based tag is only used by queueTarget's completed log line.
                            mAllDownloadTasks.add(FileDownloader.getImpl().create(url).addHeader("User-Agent","VideoDownloader/1.00").setTag(i+1).setPath(originalFileName));
                        }
                        try {
                            // This same ret object is mutated by every later progress event, so
                            // evenType and progress are overwritten on each callback.
                            ret.put("status", true);
                            ret.put("DownloadVideoId", videoId);
                            ret.put("evenType", "startDownload");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Set before the queue starts so the listener divides by the full task
                        // count; the counter is reset for this run.
                        mAllCount = mAllDownloadTasks.size();
                        mFinishCount = 0;
                        // Per-byte progress callbacks are turned off; progress is measured in
                        // finished tasks instead.
                        mQueueSet.disableCallbackProgressTimes(); //不进行进度的回调。
                        // Each segment task is retried up to five times before it ends in error.
                        mQueueSet.setAutoRetryTimes(5);
                        mQueueSet.addTaskFinishListener(new BaseDownloadTask.FinishListener() {
                            @Override
                            public synchronized void over(BaseDownloadTask task) {
                                // 暂停的任务没有完成，留在列表中，等待恢复下载
                                if (task.getStatus() == FileDownloadStatus.paused) {
                                    return;
                                }
                                // Any end state other than paused, including an error after all
                                // retries, counts as finished here.
                                mFinishCount++;
                                // 计算百分数精度
                                float percent = (float)mFinishCount / mAllCount*100;//计算百分比
                                String percentText = df.format(percent);
                                Log.i(TAG, "over:完成"+percentText+"%");
                                try {
                                    ret.put("evenType","DownloadProgress");
                                    ret.put("progress", percentText+"%");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // last = false keeps the JS callback alive for further events.
                                moduleContext.success(ret, false);
                                // After a pause and resume the counters carry on, so mAllCount
                                // still covers every task of the original start.
                                mAllDownloadTasks.remove(task);
                                // An empty list means every task has ended; the final event is
                                // sent with last = true.
                                if (mAllDownloadTasks.isEmpty()) {
                                    // 所有任务完成！！！！
                                    try {
                                        ret.put("evenType", "downloadSuccess");
                                        moduleContext.success(ret, true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Log.i(TAG, "over: 下载完成!!!");

                                }
                            }
                        });
                        // downloadTogether runs the tasks in parallel rather than one after
                        // another.
                        mQueueSet.downloadTogether(mAllDownloadTasks).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
    public void getProgress(final UZModuleContext moduleContext){

    }
    /* 监听事件中心 传入videoId，用来创建timer，定时返回下载状态 */
    public void jsmethod_addEventListener(final UZModuleContext moduleContext){
        // ret is reused by every timer tick, so each callback carries the status and msg of the
        // latest check only.
        final JSONObject ret = new JSONObject();
        final JSONObject err = new JSONObject();
        final String videoId = moduleContext.optString("videoId");
        if (TextUtils.isEmpty(videoId) ){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
           moduleContext.error(ret, err, false);
           return;
        }
        // Polls checkFinished every 2000 ms, starting at once. Every poll except the final one is
        // sent with the last flag set to false, so the JS callback fires repeatedly. The timer is
        // cancelled when the check reports status true, or when a new listener replaces it.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 每两秒返回一次查看下载进程
                JSONObject checkResult = checkFinished(videoId);
                try {
                    ret.put("status", checkResult.getBoolean("status"));
                    ret.put("msg", checkResult.getString("msg"));
                    if (checkResult.getBoolean("status")) {
                        // 检查完成了
                        Log.i(TAG, "run: 下载完成!");
                        moduleContext.success(ret, true);
                        // Cancelling from inside the task stops further ticks once the final
                        // success has been sent.
                        timer.cancel();
                    } else {
                        moduleContext.success(ret, false);
                    }
                } catch (JSONException e) {
                    // A JSON failure skips the callback for this tick only; polling continues.
                    e.printStackTrace();
                }

            }
        }, 0,2000);
    }
    /* 检查视频是否下载完成 */
    public JSONObject checkFinished(String videoId){
        // Decides completion in stages: an invalid videoId gives false; a missing video.m3u8 gives
        // "status:1"; any file ending in .t, .tmp or .temp gives "status:2"; more than 10% of the
        // listed segments missing gives false; otherwise true. Each result carries status and msg.
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        if (!isInsideDownloadFolder(videoId)) {
            try {
                ret.put("status", false);
                ret.put("msg", "videoId不合法");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
        // The trailing separator lets playlist entries be appended directly as file names.
        String folderPath = downloadPath + File.separator + "m3u8DownloadFile" + File.separator + videoId + File.separator;
        String m3u8Path = folderPath + "video.m3u8";
        Log.i(TAG, "jsmethod_isDownloadFinish:"+m3u8Path);
        File file = new File(m3u8Path);//读取文件
        // video.m3u8 is written at start before any segment downloads, so its presence only shows
        // that the playlist was fetched and saved.
        if (!file.exists()){//m3u8文件不存在则下载未完成
            try {
                ret.put("status",false);
                ret.put("msg","下载未完成，status:1");
                return ret;
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }
        }else{
            // 遍历查看文件夹下，是否有 xx.t 文件
            File folder = new File(folderPath);
            if (folder.exists()) {
                //  获得该目录的所有文件
                File[] files = folder.listFiles();
                for (File f : files) {
                    String fileName = f.getName();
                    // Files with these suffixes are treated as downloads still in progress, so
                    // their presence alone means not finished.
                    if (fileName.endsWith(".t")||fileName.endsWith(".tmp")||fileName.endsWith(".temp")) {
                        try {
                            ret.put("status", false);
                            ret.put("msg", "下载未完成，status:2");
                            return ret;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return ret;
                        }
                    }
                }
                // 如果没有 xx.t 文件，则检查m3u8中列出的分片文件是否存在
                try {
                    // 分片总数
                    int segmentTotal = 0;
                    //缺少的文件数
                    int missingCount = 0;
                    FileReader fr = new FileReader(file);
                    BufferedReader bf = new BufferedReader(fr);
                    String str;
                    //逐行读取m3u8文件
                    while ((str = bf.readLine()) != null) {
                        // Segments are counted with the same rule the parser used: non-comment,
                        // non-blank lines. Entries in the local playlist are bare file names, so
                        // folderPath + str is the expected local file.
                        if (str.startsWith("#")) {
                            // 如果是注释
                            continue;
                        }
                        if(str.trim().isEmpty()){
                            // 如果是空行
                            continue;
                        }
                        segmentTotal = segmentTotal + 1;
                        String tsFilePath = folderPath + str;
                        //检查ts分片是否存在，缺少就记录+1
                        if (!new File(tsFilePath).exists()) {
                            missingCount = missingCount+1;
                            Log.i(TAG, "jsmethod_isDownloadFinish:缺少分片文件:" + str);
                        }

                    }
                    bf.close();
                    // 如果缺少的文件超过10%
                    if (((float)missingCount/segmentTotal)>0.1){
                        try {
                            ret.put("status",false);
                            ret.put("msg","下载未完成，缺少多个分片文件");
                            return ret;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ret.put("status", true);
                    ret.put("msg", "下载完成!");

                    return ret;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ret;
                }
            } else {
                System.out.println("16842794 not exists");
                try {
                    ret.put("status", false);
                    ret.put("msg", "文件夹不存在");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return ret;
            }
        }
    }
    // 删除文件接口
    public void jsmethod_delete(final UZModuleContext moduleContext){
        // Alias for jsmethod_deleteCache with the same arguments.
        jsmethod_deleteCache(moduleContext);
    }
    public void jsmethod_isDownloadFinish(final UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        String videoId = moduleContext.optString("videoId");
        //检查videoid
        if (TextUtils.isEmpty(videoId) ){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret, err, false);
            return;
        }
        else{
            // checkFinished performs the folder-containment check itself, so only emptiness is
            // checked here.
            JSONObject checkResult = checkFinished(videoId);
            // The check result is sent through success even when its status is false, as a single
            // final callback.
            moduleContext.success(checkResult,true);

        }
    }
    /*暂停下载jsmethod_pause*/
    public void jsmethod_pause(final UZModuleContext moduleContext){
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        String videoId = moduleContext.optString("videoId");
        // Pauses every FileDownloader task regardless of videoId, and does so before validation,
        // so it happens even when the call reports an error. Paused tasks stay in
        // mAllDownloadTasks because the finish listener returns early for them.
        FileDownloader.getImpl().pauseAll();
        //检查videoid
        if (TextUtils.isEmpty(videoId) ){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret, err, false);
            return;
        }
        else{
            try {
                ret.put("status",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret,true);

        }

    }
    /*恢复下载 jsmethod_resume*/
    public void jsmethod_resume(final UZModuleContext moduleContext){
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        String videoId = moduleContext.optString("videoId");
        if (mQueueSet != null) {
            // Restarts the remaining tasks of the most recent start, ignoring videoId; before any
            // start, mQueueSet is null and nothing restarts.
            mQueueSet.downloadTogether(mAllDownloadTasks).reuseAndStart();
        }
        //检查videoid
        if (TextUtils.isEmpty(videoId) ){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret, err, false);
            return;
        }
        else{
            try {
                ret.put("status",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret,true);

        }
    }
    /*获取视频缓存大小jsmethod_getCacheSize*/
    public void jsmethod_getCacheSize(final UZModuleContext moduleContext) throws JSONException {
        // Reports the recursive byte size of the video's folder, formatted by getPrintSize, after
        // the same empty and containment checks as the other videoId methods.
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        // 读取videoId作为路径
        String videoId = moduleContext.optString("videoId");
        // 检查videoId是否存在
        if (TextUtils.isEmpty(videoId)) {
            try {
                ret.put("status", false);
                err.put("msg", "videoId不能为空");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret, err, false);
            return;
        }
        if (!isInsideDownloadFolder(videoId)) {
            ret.put("status", false);
            err.put("msg", "videoId不合法");
            moduleContext.error(ret, err, false);
            return;
        }
        String localPath =  downloadPath + File.separator + "m3u8DownloadFile" + File.separator +videoId;
        File videoPath = new File(localPath);
        // A missing folder is still measured and reported with status true.
        long FileSize = UZCoreUtil.computeDirOrFileSize(videoPath);
        ret.put("status", true);
        ret.put("cacheSize", getPrintSize(FileSize));
        moduleContext.success(ret,true);
    }


    /* 删除指定videoId缓存*/
    public void jsmethod_deleteCache(final UZModuleContext moduleContext){
        // Validates videoId like jsmethod_getCacheSize, then removes the video's folder
        // recursively. Status true is reported without checking whether each delete succeeded.
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        // 读取videoId作为路径
        String videoId = moduleContext.optString("videoId");
        // 检查videoId是否存在
        if (TextUtils.isEmpty(videoId)) {
            try {
                ret.put("status", false);
                err.put("msg", "videoId不能为空");
                moduleContext.error(ret, err, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (!isInsideDownloadFolder(videoId)) {
            try {
                ret.put("status", false);
                err.put("msg", "videoId不合法");
                moduleContext.error(ret, err, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            String localPath =  downloadPath + File.separator + "m3u8DownloadFile" + File.separator +videoId;
            File videoPath = new File(localPath);
            RecursionDeleteFile(videoPath);
            try {
                ret.put("status", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret, true);
        }
    }
    /* 清空currentapp下所有视频缓存*/
    public void jsmethod_clearCache(final UZModuleContext moduleContext){
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        // Removes the whole m3u8DownloadFile root, that is every video's folder, without pausing
        // any downloads still running.
        String localPath =  downloadPath + File.separator + "m3u8DownloadFile";
        File downloaderPath = new File(localPath);
        RecursionDeleteFile(downloaderPath);
        try {
            ret.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }
    /*工具：  检查videoId对应的目录位于下载目录之内*/
    private boolean isInsideDownloadFolder(String videoId) {
        // Canonical paths resolve ".." and symbolic links before comparing. E.g. "../x" resolves
        // beside the base and returns false. "" or "." resolve to the base itself and fail the
        // trailing-separator test. A nested "a/b" passes.
        try {
            File base = new File(downloadPath + File.separator + "m3u8DownloadFile").getCanonicalFile();
            File target = new File(base, videoId).getCanonicalFile();
            // Requiring the separator after the base stops a sibling such as m3u8DownloadFileX
            // from matching by prefix.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /*工具：  删除文件夹或者文件下所有内容*/
    public static void RecursionDeleteFile(File file) {
        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // non-empty directory. Return values of delete are not checked.
        if (file.isFile()) {
            file.delete();
            return;
        }

        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            // listFiles returns null on an I/O error, which is handled here like an empty
            // directory.
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File childFile2 : childFile){
                RecursionDeleteFile(childFile2);
            }
            file.delete();
        }
    }

/*工具：  主要是从m3u8链接中获取视频分片链接列表 ，同时创建m3u8文件 */
    public static List<String> parseStringFromUrl(Reader m3u8Content, String path, Boolean save) throws IOException {
        // Reads the playlist in one pass. Each non-comment, non-blank line is collected as a
        // segment URI and written into the new playlist as its bare file name. EXT-X-KEY lines get
        // their URI pointed at the local key.ixk. When save is true, the key and the rewritten
        // playlist are then written into path.
        String str = "";
        BufferedReader bufferedReaderIndex ,keycontentBuffer;
        List<String> M3U8Ts = new ArrayList<String>();
        String keyUrl = null;
        StringBuffer newM3u8Buffer = new StringBuffer();

        try {
            bufferedReaderIndex = new BufferedReader(m3u8Content);
            while ((str = bufferedReaderIndex.readLine()) != null) {
                Log.i(TAG, "parseStringFromUrl: line,"+str);
                if (str.equals("error")){
                    // The "error" marker from getRequest is passed through as a list entry so the
                    // caller can stop on it.
                    M3U8Ts.add("error");
                } else if (!str.startsWith("#") && !str.trim().isEmpty()) {
                    M3U8Ts.add(str);
                    // Replaces the line so the local playlist refers to the file the segment is
                    // saved as.
                    str = getFileName(str);
                }else {
                    if(str.indexOf("EXT-X-KEY")!= -1){
                        if(keyUrl == null || keyUrl.isEmpty()){
                            // Only the first non-empty key URI is kept; every later key line is
                            // still rewritten to the same local key.ixk. E.g. URI="k.key" gives
                            // keyUrl "k.key".
                            keyUrl = getSubUtilSimple(str,"URI=\"(.*?)\"");
                        }
                        // The greedy .* runs to the last quote on the line, so everything from
                        // URI=" up to that quote is replaced.
                        str = str.replaceAll("URI=\".*\"","URI=\"key.ixk\"");
                    }
                }
                // Lines are rejoined with the platform line separator before being saved.
                newM3u8Buffer.append(str+System.getProperty("line.separator"));
            }
            bufferedReaderIndex.close();
            if (save){
                keycontentBuffer = new BufferedReader(getRequest(keyUrl));
                // Only the first line of the key response is kept as the key file's content.
                String keyContentStr = keycontentBuffer.readLine();
                keycontentBuffer.close();
                String m3u8FilePath = path + File.separator + "video.m3u8";
                String m3u8KeyPath = path + File.separator + "key.ixk";
                File m3u8File = new File(m3u8FilePath);
                if(!m3u8File.exists()){
                    m3u8File.createNewFile();
                }
                // The file is created just before, because writeFileContent first opens it for
                // reading and fails on a missing file.
                writeFileContent(m3u8FilePath,newM3u8Buffer.toString());
                /* 写入key（ixk）文件 */
                File m3u8keyFile = new File(m3u8KeyPath);
                if(!m3u8keyFile.exists()){
                    m3u8keyFile.createNewFile();
                }
                writeFileContent(m3u8KeyPath,keyContentStr);
              }
        } catch (IOException e) {
            // An I/O error is printed and the segments collected so far are still returned.
            e.printStackTrace();
        }
        return M3U8Ts;
    }
    /*工具 : 删除文件 */
    public static boolean delFile(String filePathAndName){
        Boolean deleted = false;
        String FilePath = "16842794";
        String filePath = FilePath + filePathAndName + ".txt";
        File myDelFile = new File(filePath);
        try {
            if (myDelFile.exists()) {
                myDelFile.delete();
                deleted = true;
            }
        } catch (Exception e) {
        }
        return deleted;
    }
    /*工具 将字符串写入文件 */
public static boolean writeFileContent(String filepath, String newstr) throws IOException {
    Boolean bool = false;
    // "\r\n" is appended, so every written file ends with that line break.
    String newLine = newstr + "\r\n"; // 新写入的行，换行

    FileInputStream fis = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    FileOutputStream fos = null;
    PrintWriter pw = null;
    try {
        File file = new File(filepath);
        // FileInputStream throws on a missing file, which is caught and gives false; callers
        // therefore create the file first.
        fis = new FileInputStream(file);
        isr = new InputStreamReader(fis);
        br = new BufferedReader(isr);
        // A FileOutputStream without append truncates the file, so the old content is replaced
        // rather than extended.
        fos = new FileOutputStream(file);
        pw = new PrintWriter(fos);
        pw.write(newLine);
        pw.flush();
        bool = true;
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        // Streams are closed writer-first, then the readers; a close failure propagates as the
        // declared IOException.
        if (pw != null) {
            pw.close();
        }
        if (fos != null) {
            fos.close();
        }
        if (br != null) {
            br.close();
        }
        if (isr != null) {
            isr.close();
        }
        if (fis != null) {
            fis.close();
        }
    }
    return bool;
}
public static String CreateNewM3u8Content(Reader m3u8Content,String path){
    return m3u8Content.toString();
}
/*工具    获取加密key*/
public static String getKeyContent(String path){
    String keyContent = null;
    try {
        // Returns the first line of the response, which is "error" when the request fails; it
        // stays null only if reading that line throws.
        keyContent = new BufferedReader(getRequest(path)).readLine();
    } catch (IOException e) {
        e.printStackTrace();
    }
    return keyContent;
}
/*工具方法   获取在regex规定的字符串内容*/
public static String getSubUtilSimple(String text,String regex){
    // The regex must contain a capturing group; group 1 of the first match is returned, or "" when
    // nothing matches.
    Pattern pattern = Pattern.compile(regex);//传入的是正则表达式
    Matcher m = pattern.matcher(text);//以需要检查是否匹配的字符序列创建匹配器
    if (m.find()) {//查找下一个子字符串，称为匹配的子串
        return m.group(1);
    }
    return "";
}

/*从url中获取host*/
public static String getHost(String url){
    String host = "";
    // A null or blank url returns "" without matching.
    if(url!=null&&!url.trim().equals("")){
        // Matches the scheme, the dotted host name and an optional port. A path ends the match,
        // and an address that does not match gives "".
        String regex="https?://(([\\w-])+\\.)+[\\w-]+(:\\d+)?";
        Pattern p = Pattern.compile(regex);
        Matcher matcher=p.matcher(url);
        if(matcher.find()){
            host=matcher.group();
        }
    }
    return host;
}
/*获取url中文件名 */
public static String getFileName(String fileUrl) {
    // E.g. "a/b/seg-1.ts?t=5" gives "seg-1.ts"; with no "/", lastIndexOf is -1, so the whole
    // string is kept before the query is cut.
    String originFileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
    if (originFileName.indexOf("?") != -1) {
        originFileName = originFileName.split("\\?")[0];
    }
    return originFileName;
}
/*
发起get请求返回数据，使用okhttp进行请求，同时还设置了User-Agent；请求失败时返回内容为"error"的Reader
 */
public static Reader getRequest(String url) throws IOException {
    // Only a 200 response returns its body as a stream, which the caller must close to release the
    // connection. Any other status, or any exception, returns a Reader holding the single line
    // "error", so callers detect failure by content rather than by exception.
    Reader stream;
    try {
        Request request = new Request.Builder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", "VideoDownloader/1.00")
                .cacheControl(new CacheControl.Builder().maxAge(24*60*60, TimeUnit.SECONDS).build())
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        if (response.code() == 200){
            stream = response.body().charStream();
        }else{
            String errorString = "error";
            stream = new BufferedReader(new InputStreamReader(
                            new ByteArrayInputStream(errorString.getBytes())));
            // On an error status the response is closed here, since its body is never handed out.
            response.close();
        }
    } catch (Exception e) {
        Log.e(TAG, e.toString());
        String errorString = "error";
        stream = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(errorString.getBytes())));
    }
    return stream;
}


    /*工具：查看总文件大小*/
    public static String getPrintSize(long size) {
        // Sizes are truncated, not rounded, and use 1024 steps. E.g. 1536 gives "1KB"; 1572864
        // gives 1 whole MB plus 512*100/1024 = 50, so "1.50MB"; 1 MiB plus 51 KiB gives
        // 51*100/1024 = 4, padded to "1.04MB".
        String returnSizeString = "0B";	//返回的字符串
        if (size < 1024) {	//如果小于1KB
            returnSizeString = String.valueOf(size) + "B";
        } else if((size/1024) < 1024) {	//如果小于1MB
            returnSizeString = String.valueOf(size/1024) + "KB";
        } else if((size/1024/1024) < 1024) {//如果小于1GB
            long wholeMB = size/1024/1024;
            long fractionMB = (size/1024) % 1024 * 100 / 1024;
            String fraction = "";
            if(fractionMB < 10) {
                fraction = "0"+fractionMB;
            } else {fraction = ""+fractionMB;}
            returnSizeString = ""+wholeMB+"."+fraction+"MB";	//单位MB
        } else {
            // The fraction is worked out in hundredths of a GB from whole MB. E.g. 1.5 GiB is 1536
            // MB, 1536*100/1024 = 150, giving "1.50GB".
            long hundredthsGB = (size/1024/1024)*100/1024;
            long wholeGB = hundredthsGB/100;
            long fractionGB = hundredthsGB%100;
            String fraction = "";
            if(fractionGB < 10) {
                fraction = "0"+fractionGB;
            } else {fraction = ""+fractionGB;}
            returnSizeString = ""+wholeGB+"."+fraction+"GB";	//单位GB
        }
        return returnSizeString;
    }

    // 监听下载事件，主要是设置默认的一些内容
    final FileDownloadListener queueTarget = new FileDownloadListener() {
        @Override protected void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
        }

        @Override protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

        }
        @Override protected void blockComplete(final BaseDownloadTask task) {
        }
        @Override
        protected void completed(BaseDownloadTask task) {
            Log.i(TAG, "completed: 第"+task.getTag()+"个切片完成下载");
        }
        @Override protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
        }
        @Override protected void error(final BaseDownloadTask task, final Throwable e) {
        }
        @Override protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        }
        @Override protected void warn(final BaseDownloadTask task) {
            // 有相同的任务已经在执行
        }
        @Override protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
        }
    };
    @Override
    protected void onClean(){
        // Pauses every download and stops the event listener's timer when the module is cleaned up.
        FileDownloader.getImpl().pauseAll();
        if (timer != null) {
            timer.cancel();
        }
    }
}
