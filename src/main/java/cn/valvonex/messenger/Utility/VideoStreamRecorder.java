/*
 * Records a remote video into a cache directory, either as one whole file (s.mp4) or as an HLS
 * playlist (s.m3u8) whose segments are fetched one at a time and rewritten to point at local
 * files. start() creates a background HandlerThread and asks StreamRetriever to resolve the
 * stream; the reply is handled on that thread, which then runs prepareStream, the download loop
 * and the final bookkeeping in sequence, so all network and file work stays there. Every download
 * writes to a ".working" file that verifyCompleteFile renames to its target, and a size record
 * kept through NasUtility lets a whole-file download resume. Results go back to the caller's
 * Handler as message codes 1 (completed), 2 (ended without completing, unless cancelled) and 3
 * (progress).
 */
package cn.valvonex.messenger.Utility;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Base64;
import android.webkit.URLUtil;

import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.streaminforetriever.StreamRetriever;

import app.util.AppUtils;
import app.util.HttpResponse;
import app.util.HttpUtil;
import app.util.NetworkConstants;

import jcifs.smb.SmbException;

import lib.ui.subs.MultiSourceHttpDataSource;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoStreamRecorder {
    /**
     * Receives every status message; all of them carry the video and source ids so the caller can
     * tell recorders apart.
     */
    private Handler callbackHandler;
    private String jobId = null;
    public String outputPath;   //给调用者使用，指向最终文件所在（s.m3u8或者s.mp4）
    public String cacheDir;   //存储播放清单和分段媒体文件(s.m3u8 or s.mp4, (0~n).ts)
    public String videoId;
    public String sourceId;
    public String movieGuid;
    public String title;
    public String remoteStreamUrl;
    public int retryCount=0;
    public String userAgent;
    /**
     * Set just before a failure path reaches finish(), so the caller can read it after a status 2
     * message.
     */
    public String errorMessage;
    /**
     * Decoded from the JSON form of the stream info and handed to MultiSourceHttpDataSource for
     * whole-file downloads.
     */
    public byte[] initSegment;
    /**
     * True from start() until finish() or completeRecording(); prepareStream does nothing while it
     * is false.
     */
    public boolean active;
    public boolean overwrite;
    public boolean hasReceivedData = false;
    /**
     * Extra request headers: the caller's map plus any Cookie and Referer from the stream info;
     * buildHeaders sends each entry on every request.
     */
    public Map headers = new HashMap(5);
    private Context context;

    /**
     * Either a URL, inline playlist text beginning with "#EXTM3U", or text beginning with "{" or
     * "[", which prepareStream sends straight to a whole-file download.
     */
    private String streamUrl = null;

    /**
     * New random UUID for each prepareStream call, sent as X-Playback-Session-Id only when no
     * Referer is set and the request does not go through the media library.
     */
    private String playbackSessionId = null;
    /**
     * Only set on the playlist branch; writePlaylist relies on it whenever segments is non-empty.
     */
    private String m3u8Path = null;
    /**
     * Left null by downloadSegments once no remote entry remains, which is how that loop tells
     * completion apart from failure.
     */
    private String segmentUrl = null;
    private String workingPath = null;
    private String targetPath = null;
    /**
     * List index of the first remote entry, set by countLocalSegments; verifyCompleteFile swaps
     * the entry at this index for the local file name.
     */
    private int segmentIndex = -1;
    private int responseCode = 0;
    /**
     * Starts at -1 so the first progress report always passes the threshold in reportProgress.
     */
    private float lastProgress = -1;
    /**
     * Playlist lines with relative URLs already resolved; each downloaded segment's URL is
     * replaced in place by its local name, e.g. "3.ts".
     */
    private ArrayList segments = null;
    /**
     * Number of media entries (non-blank lines not starting with "#"), used as the progress
     * denominator.
     */
    private int segmentCount = -1;
    /**
     * Full byte length the working file should reach; 0 means unknown, which skips the size check
     * after a download.
     */
    private long expectedSize = 0;
    private boolean directMode = false;

    private HandlerThread workerThread = null;
    private Looper workerLooper = null;
    private Handler workerHandler = null;
    /**
     * Only a flag: read loops and the segment loop check it between steps, and finish() then skips
     * the status message.
     */
    private boolean cancelled = false;
    private HttpURLConnection connection = null;

    /**
     * Nothing is fetched here; the recorder stays inactive until start() is called.
     */
    public VideoStreamRecorder(String videoId, String sourceId, String title, String remoteStreamUrl, Map headers, String cacheDir, String jobId, String movieGuid, Context context, Handler callbackHandler) {
        this.jobId = jobId;
        this.movieGuid = movieGuid;
        this.videoId = videoId;
        this.sourceId = sourceId;
        this.title = title;
        this.remoteStreamUrl = remoteStreamUrl;
        if(headers!=null){
            this.headers.putAll(headers);
        }
        this.cacheDir = cacheDir;
        this.active = false;
        this.callbackHandler = callbackHandler;
        this.context = context;
    }

    public String getJobId(){
        return this.jobId;
    }

    public void cancel(){
        this.cancelled = true;
    }

    /**
     * Ends a recording that did not complete: the playlist written so far keeps already fetched
     * segments as local names, the cache directory is removed only if it is empty, and the worker
     * looper is stopped. Status 2 is sent only when the stop was not a cancel, so a cancelled
     * recorder reports nothing.
     */
    public void finish(){
        if(this.segments!=null && this.segments.size()>0){
            writePlaylist();
        }
        this.active = false;
        try {
            HybridFile cacheDirFile=new HybridFile(this.cacheDir, context);
            if(cacheDirFile.exists()){
                String[] subPaths=cacheDirFile.list();
                if(subPaths!=null && subPaths.length==0){
                    cacheDirFile.delete();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        releaseWorker();
        if(!this.cancelled){
            this.sendStatus(2);
        }
    }


    /**
     * Called from the worker thread itself in finish() and completeRecording(); quitting the
     * looper lets the current message finish and then lets the thread end.
     */
    private void releaseWorker() {
        if(workerLooper!=null){
            workerLooper.quit();
            workerLooper = null;
        }
        if(workerThread!=null){
            workerThread.quit();
            workerThread = null;
        }
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * The context passed here goes only to StreamRetriever; file access uses the field set in the
     * constructor or setContext.
     */
    public void start(Context context) {
        this.active  = true;
        this.hasReceivedData = false;
        workerThread = new HandlerThread("VideoStreamRecorder", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerLooper = workerThread.getLooper();
        // Handles the StreamRetriever reply. What 1 means success with a WebPageResult in obj; any
        // other code is reported as failure to get stream info.
        workerHandler = new Handler(workerLooper){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String errMsg = null;
                if(1 == msg.what){
                    WebPageResult streamInfo = (WebPageResult)msg.obj;
                    String streamUrl = streamInfo.getStreamUrl();
                    userAgent = streamInfo.getUserAgent();
                    // Fallback User-Agent used only when the stream info supplies none.
                    userAgent = TextUtils.isEmpty(userAgent)?"AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)":userAgent;
                    if(streamInfo.getStreamUrlCookie() != null){
                        headers.put("Cookie", streamInfo.getStreamUrlCookie());
                    }
                    if(streamInfo.getStreamUrlReferer() != null){
                        headers.put("Referer", streamInfo.getStreamUrlReferer());
                    }

                    // A network URL or inline playlist text goes straight to prepareStream; every
                    // success path returns, so only failures reach the lines after this if/else.
                    if(URLUtil.isNetworkUrl(streamUrl) || streamUrl.startsWith("#EXTM3U")){
                        VideoStreamRecorder.this.streamUrl = streamUrl;
                        try {
                            prepareStream();
                            return;
                        } catch (MalformedURLException e) {
                            errMsg = "文件路径无效(malformed_url_exception)。";
                        }
                    }else{
                        // JSON stream info is accepted with or without one trailing newline; its
                        // "url" replaces the stream URL and its optional fields override the
                        // defaults.
                        if(streamUrl.startsWith("{") && (streamUrl.endsWith("}\n") || streamUrl.endsWith("}"))){
                            try {
                                JSONObject streamInfoJson = new JSONObject(streamUrl);
                                VideoStreamRecorder.this.streamUrl = streamInfoJson.getString("url");
                                initSegment = Base64.decode(streamInfoJson.optString("initSegment"), Base64.CRLF);
                                overwrite = streamInfoJson.optBoolean("overwrite", true);
                                if(streamInfoJson.has("userAgent")){
                                    userAgent = streamInfoJson.getString("userAgent");
                                }
                                prepareStream();
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errMsg = "JSON流信息无效(invalid_stream_info_value)。";
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                errMsg = "JSON文件路径无效(malformed_url_exception)。";
                            }
                        }else{
                            errMsg = "流信息无效(invalid_stream_info_value)。";
                        }
                    }
                }else{
                    errMsg = "无法获取流信息(fail_get_stream_info)。";
                }
                // Shared failure exit for every branch above that did not return.
                errorMessage = errMsg;
                finish();
            }
        };
        // The result is delivered to workerHandler, which is why the rest of the recording runs on
        // the background thread.
        StreamRetriever streamRetriever = StreamRetriever.getInstance();
        streamRetriever.setContext(context);
        streamRetriever.retrieve(sourceId, videoId, title, movieGuid, remoteStreamUrl, PushSettings.getEncodedUserId(context), "0", true, workerHandler);
    }

    /**
     * Fetches one remote segment per pass until none remain, the recording is cancelled, a
     * download fails or Wi-Fi is lost. With 10 media entries and one already local,
     * countLocalSegments returns 1, the next file is "1.ts", progress starts at 1/10 = 0.1 and
     * that segment may add at most 1/10.
     */
    private void downloadSegments() {
        if(cancelled){
            finish();
            return;
        }
        boolean result = true;
        do{
            float progress;
            // The local count doubles as the new file number, because earlier media entries are
            // all local names by this point; the field segmentIndex, not this local, holds the
            // list position.
            int segmentIndex = this.countLocalSegments();
            if(segmentIndex >=0){
                this.segmentUrl = (String)this.segments.get(this.segmentIndex);
                if(this.segmentUrl != null){
                    this.targetPath = this.cacheDir+segmentIndex+".ts";
                    this.workingPath = this.targetPath+".working";    //临时文件
                    progress = (float)segmentIndex/(float)this.segmentCount;
                    result = downloadUrl(this.segmentUrl, true, progress, 1.0f/(float)this.segmentCount);
                }
            }else{
                this.segmentUrl = null;
            }
        }while(!cancelled && result && this.segmentUrl != null && AppUtils.isOnlineViaWifi(context));

        // A null URL means every entry is local now; anything else (cancel, failed download, no
        // Wi-Fi) ends through finish() without the completion status.
        if(this.segmentUrl == null){
            this.completeRecording();
        }else{
            finish();
        }
    }

    /**
     * Whole-file path: the same .working file is reused between runs so a later start can resume
     * it. Without Wi-Fi nothing is fetched and finish() runs with no error message set.
     */
    private void downloadDirect(){
        if(cancelled){
            finish();
            return;
        }
        this.segmentUrl = this.streamUrl;
        this.targetPath = this.cacheDir+"s.mp4";
        this.workingPath = this.targetPath+".working";    //临时文件
        boolean result=false;
        if(AppUtils.isOnlineViaWifi(context)){
            result = downloadUrl(this.segmentUrl, false, 0, 1.0f);
        }
        if(result){
            completeRecording();
        }else{
            finish();
        }
    }

    /**
     * Returns true once the target file is in place. downloadSegments calls this with countSegment
     * true while directMode is false, and downloadDirect with false while directMode is true, so
     * segments go through HttpURLConnection and whole files through the media library.
     */
    private boolean downloadUrl(String targetUrl, boolean countSegment, float baseProgress, float progressScale) {
        HybridFile targetFile;
        try {
            targetFile=new HybridFile(targetPath, context);
            // An existing target from an earlier run is not fetched again; verifyCompleteFile just
            // tidies the working file and marks the entry local.
            if(targetFile.exists()){
                return verifyCompleteFile();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            boolean useMediaLib = directMode;
            long workingLength = 0;
            String range = null;
            HybridFile workingFile = new HybridFile(workingPath, context);
            //分段下载时丢弃旧的临时文件重新下载；整体下载时从临时文件已有的长度继续
            if(workingFile.exists()){
                if(countSegment){
                    workingFile.delete();
                }else{
                    workingLength = workingFile.length(); //读取临时文件
                    if(workingLength>0){
                        if(useMediaLib){
                            // Resume point: with 4000 bytes already in the working file the
                            // request asks for "bytes=4000-".
                            range = "bytes="+workingLength+"-";
                        }
                    }
                }
            }

            ArrayList headerList = this.buildHeaders(range, useMediaLib);
            Header[] headerArray = (Header[])headerList.toArray(new Header[0]);
            return useMediaLib?
                    downloadWithMediaLib(targetUrl, headerArray, workingLength, workingFile, baseProgress, progressScale) :
                    downloadWithConnection(targetUrl, headerArray, workingFile, baseProgress, progressScale);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Streams one URL into the working file over HttpURLConnection with 30-second timeouts. Only
     * 200 and 206 are accepted; any other code throws HttpResponseException, which Apache's
     * library derives from ClientProtocolException, so it lands in the protocol-error branch
     * below.
     */
    private boolean downloadWithConnection(String targetUrl, Header[] headers, HybridFile workingFile ,float baseProgress, float progressScale){
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(targetUrl);
            this.connection = (HttpURLConnection)url.openConnection();
            this.connection.setUseCaches(false);
            this.connection.setInstanceFollowRedirects(true);
            this.connection.setConnectTimeout(30000);
            this.connection.setReadTimeout(30000);
            this.connection.setDoInput(true);
            this.connection.setDoOutput(false);
            this.connection.setRequestMethod("GET");

            for(Header h : headers){
                this.connection.setRequestProperty(h.getName(), h.getValue());
            }
            this.connection.connect();
            this.responseCode = this.connection.getResponseCode();
            if(this.responseCode == HttpURLConnection.HTTP_OK || this.responseCode == HttpURLConnection.HTTP_PARTIAL){
                long workingLength;
                boolean workingFileExists = workingFile.exists();
                // The total length is remembered in the cache directory so a resumed download can
                // detect that the remote file changed size; a mismatch aborts as if the server
                // failed.
                long totalLength = AppUtils.getTotalLength(this.connection);
                if(totalLength>0){
                    if(workingFileExists){
                        long savedTotalLength = NasUtility.readFileSize(this.cacheDir, context);
                        if(savedTotalLength>0 && totalLength>0){
                            if(savedTotalLength != totalLength)
                                throw new HttpResponseException(500, "file size changed");
                        }
                    }else{
                        NasUtility.writeFileSize(this.cacheDir, totalLength, context);
                    }
                }
                long contentLength = AppUtils.getContentLength(this.connection);
                // A response without a length is not checked against an earlier segment's size.
                this.expectedSize = 0;
                if(contentLength>0){
                    this.expectedSize = contentLength;
                    // For 206 the body is only the rest of the file, so bytes already on disk are
                    // added: 4000 on disk plus a Content-Length of 6000 gives 10000.
                    if(this.responseCode==HttpURLConnection.HTTP_PARTIAL){
                        this.expectedSize += workingFile.length();
                    }
                }
                if(!workingFileExists){
                    workingFile.createFile();
                    // With no length known, any stale size record is dropped so it cannot be
                    // compared on a later resume.
                    if(contentLength<=0){
                        NasUtility.deleteFileSize(this.cacheDir, context);
                    }
                }
                in = this.connection.getInputStream();
                byte buffer[] = new byte[32768];
                int n = 0;
                // The append choice follows the response: only a 206 body continues the bytes
                // already counted in expectedSize.
                out = workingFile.openOutputStream(this.responseCode == HttpURLConnection.HTTP_PARTIAL);
                // Progress counts from the bytes already on disk, so a resumed download does not
                // restart at its base value.
                workingLength = workingFile.length();
                while(!this.cancelled && (n = in.read(buffer, 0, 32768))>=0){
                    out.write(buffer, 0, n);
                    if(n>0 && !this.hasReceivedData){
                        this.hasReceivedData = true;
                    }
                    workingLength += n;
                    if(this.expectedSize>0){
                        this.reportProgress(baseProgress + (float)workingLength / this.expectedSize * progressScale);
                    }
                }
                try{
                    out.flush();
                    out.close();
                    out = null;
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(this.expectedSize>0){
                    long fileLength = workingFile.length();
                    if(fileLength == 0){
                        //文件长度可能尚未更新，稍等再读一次；仍为零时沿用已写入的字节数
                        try {
                            Thread.sleep(NetworkConstants.delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        fileLength = workingFile.length();
                        if(fileLength != 0){
                            workingLength = fileLength;
                        }
                    }else{
                        workingLength = fileLength;
                    }
                    // A file that is too large is deleted because it cannot be resumed; a short
                    // one is kept so a later run can continue it. A cancel during a sized download
                    // also ends here as a short file.
                    if(workingLength != this.expectedSize){
                        if(workingLength > this.expectedSize){
                            workingFile.delete();
                            this.errorMessage = "得到的视频文件比期望的大(unexpected_larger_file_size)。";
                        }else{
                            this.errorMessage = "得到的视频文件比期望的小(unexpected_smaller_file_size)。";
                        }
                        return false;
                    }
                }else if(this.cancelled){
                    return false;
                }
                return verifyCompleteFile();
            }else{
                throw new HttpResponseException(this.responseCode, this.connection.getResponseMessage());
            }
        } catch (ClientProtocolException e) {
            this.errorMessage = "客户端协议故障(" +e.toString()+")。";
            return false;
        } catch (IOException e) {
            // The message depends on whether the app can use storage, so a missing permission is
            // reported apart from network or disk errors.
            this.errorMessage = AppUtils.hasStoragePermission(this.context)?"数据读写错误（"+e.toString()+")。":"没有权限读写存储卡。";
            return false;
        } finally {
            if(in!=null){
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(out!=null){
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The field is cleared so no later code sees a connection that has already been
            // disconnected.
            if(this.connection!=null){
                this.connection.disconnect();
                this.connection = null;
            }
        }
    }

    /**
     * Whole-file download through MultiSourceHttpDataSource, which gets the User-Agent and
     * initSegment directly, so buildHeaders omitted its own Accept, User-Agent and session
     * headers. Both the DataSpec position and the Range header start at workingLength, and the
     * length of -1 asks for everything to the end.
     */
    private boolean downloadWithMediaLib(String url, Header[] headers, long workingLength, HybridFile workingFile, float baseProgress, float progressScale) {
        Uri uri = Uri.parse(url);
        MultiSourceHttpDataSource dataSource = new MultiSourceHttpDataSource(uri, userAgent, initSegment, 30000, 30000, true, null);
        if(headers!=null){
            for(Header h:headers){
                dataSource.setRequestProperty(h.getName(), h.getValue());
            }
        }
        DataSpec dataSpec = new DataSpec(uri, 1, null, workingLength, workingLength, -1L, null, 6);
        // There is no real status code here; 206 is assumed whenever resuming so the output stream
        // continues the existing bytes.
        this.responseCode = workingLength > 0?HttpURLConnection.HTTP_PARTIAL: HttpURLConnection.HTTP_OK;
        byte[] buffer = new byte[16384];
        int bytesReadCompleted=0;
        OutputStream out = null;
        try {
            NasUtility.ensureDirectoryAt(this.cacheDir, context);
            boolean workingExists = workingFile.exists();
            // open() returns the bytes still to come; that is added to the bytes already on disk,
            // e.g. 6000 plus 4000 gives an expected 10000.
            long thisBytesCompleted = dataSource.open(dataSpec);
            if(thisBytesCompleted > 0){
                this.expectedSize = thisBytesCompleted;
                if(workingExists){
                    this.expectedSize += workingFile.length();
                }
            }
            if(!workingExists){
                workingFile.createFile();
                if(thisBytesCompleted<=0){
                    NasUtility.deleteFileSize(this.cacheDir, context);
                }
            }
            out = workingFile.openOutputStream(this.responseCode==HttpURLConnection.HTTP_PARTIAL);
            long workingLengthReal = workingFile.length();
            while(!this.cancelled && (bytesReadCompleted = dataSource.read(buffer, 0, 16384))>=0){
                out.write(buffer, 0, bytesReadCompleted);
                if(bytesReadCompleted>0 && !this.hasReceivedData){
                    this.hasReceivedData = true;
                }
                workingLengthReal += bytesReadCompleted;
                if(this.expectedSize>0){
                    this.reportProgress(baseProgress + (float)workingLengthReal / this.expectedSize * progressScale);
                }
            }
            try{
                out.flush();
                out.close();
                out = null;
            }catch (Exception e){
                e.printStackTrace();
            }
            if(this.expectedSize>0){
                workingLengthReal = workingFile.length();
                // Same rule as the connection path: an oversized file is deleted, a short one is
                // kept for resuming; here the length is compared directly with no retry.
                if(workingLengthReal != this.expectedSize){
                    if(workingLengthReal > this.expectedSize){
                        workingFile.delete();
                        this.errorMessage = "得到的视频文件比预期大(unexpected_larger_file_size)。";
                    }else{
                        this.errorMessage = "得到的视频文件比预期小(unexpected_smaller_file_size)。";
                    }
                    return false;
                }
            }else if(this.cancelled){
                return false;
            }
            return verifyCompleteFile();
        } catch (HttpDataSource.HttpDataSourceException e) {
            this.errorMessage = "数据源访问故障(" +e.toString()+")。";
            return false;
        } catch (IOException e) {
            this.errorMessage = AppUtils.hasStoragePermission(this.context)?"数据读写错误（"+e.toString()+")。" : "没有权限读写存储卡";
            return false;
        } finally {
            if(out!=null){
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                dataSource.close();
            } catch (HttpDataSource.HttpDataSourceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Succeeds if the target already exists or the working file can be renamed to it; a leftover
     * working file next to an existing target is deleted. In segment mode the list entry is then
     * replaced by the bare file name, so countLocalSegments treats it as local and the rewritten
     * playlist points at the cache.
     */
    private boolean verifyCompleteFile(){
        HybridFile workingFile;
        HybridFile targetFile = null;
        boolean success;
        try {
            targetFile = new HybridFile(targetPath, context);
            success = targetFile.exists();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            success = false;
        }
        try {
            workingFile = new HybridFile(workingPath, context);
            if(workingFile.exists()){
                if(success){
                    workingFile.delete();
                }else {
                    success = workingFile.renameTo(targetFile);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if(success){
            if(!this.directMode){
                this.segments.remove(this.segmentIndex);
                this.segments.add(this.segmentIndex, AppUtils.getLastPathPart(this.targetPath));
            }
            return true;
        }else{
            this.errorMessage = "已完成的视频工作文件不存在(working_complete_file_is_empty)。";
            return false;
        }
    }


    /**
     * Decides how to record the stream. Text starting with "{" or "[" goes straight to a
     * whole-file download; otherwise a two-byte range request probes the content type, unless the
     * stream is inline playlist text. A playlist type, or a body starting with "#", selects
     * segment mode; video-like types select whole-file mode; anything else fails.
     */
    private void prepareStream() throws MalformedURLException {
        if(!this.active)
            return;

        this.playbackSessionId = UUID.randomUUID().toString().toLowerCase();
        String errMsg = null;
        if(this.streamUrl.startsWith("{") || this.streamUrl.startsWith("[")){
            this.directMode = true;
            this.downloadDirect();
            return;
        }
        boolean isPlaylist = this.streamUrl.startsWith("#EXTM3U");
        Uri streamUri = null;
        HttpResponse httpResponse = null;
        if(!isPlaylist){
            streamUri = Uri.parse(this.streamUrl);
            httpResponse = this.fetchResponse(streamUri, "bytes=0-1");
        }
        if(isPlaylist || httpResponse!=null){
            NasUtility.ensureDirectoryAt(this.cacheDir, context);
            if(NasUtility.writeMediaInfo(this.cacheDir, videoId, sourceId, this.title, this.movieGuid, context)){
                String contentType = isPlaylist?"application/x-mpegURL":httpResponse.getContentType();
                // The && binds before ||, so for inline playlist text the first test is already
                // true and the null response is never read; "application/x-mpegurl" matches
                // because "mpegurl" sits past index 0.
                if(contentType != null && contentType.toLowerCase().indexOf("mpegurl")>0 || httpResponse.getText().startsWith("#")){
                    this.m3u8Path = this.cacheDir+"s.m3u8";
                    HybridFile playlistFile = new HybridFile(this.m3u8Path, context);	//播放清单
                    if(playlistFile.exists()){
                        playlistFile.delete();
                    }
                    // The probe only asked for two bytes, so the whole playlist is fetched again
                    // without a Range header.
                    httpResponse = isPlaylist?null:this.fetchResponse(streamUri, null);
                    if(isPlaylist || (httpResponse!=null && httpResponse.getText().length()>0)){
                        String playlistContent = isPlaylist?this.streamUrl:httpResponse.getText();
                        NasUtility.writeTextFile(playlistFile, playlistContent);
                        String[] segments = playlistContent.split("\r\n");
                        // A playlist with LF-only line breaks splits into fewer than three parts
                        // on CRLF, so it is split again on LF.
                        if(segments.length<3){
                            segments = playlistContent.split("\n");
                        }
                        this.segments = this.resolveUrls(segments);
                        this.segmentCount = this.countSegments(this.segments);
                        this.downloadSegments();
                        return;
                    }else{
                        errMsg = "无法获取视频播放列表(fail_get_play_list)。";
                    }
                }else{
                    // streamUri is set here, because inline playlist text always takes the branch
                    // above; "stream" matches types such as application/octet-stream.
                    if(streamUri.toString().endsWith("mp4")
                            || contentType == null
                            || contentType.indexOf("video")>=0
                            || contentType.indexOf("stream")>=0
                            || (httpResponse.getHeader("Content-Disposition")!=null && httpResponse.getHeader("Content-Disposition").contains(".mp4"))){
                        this.directMode = true;
                        this.downloadDirect();
                        return;
                    }else{
                        //unknown type
                        errMsg = "不明视频流内容类型(unknown_content_type:"+contentType+")。";
                    }
                }
            }else{
                errMsg = "无法读写视频信息文件。";
            }
        }else{
            errMsg = "无法获取视频流内容类型(fail_get_content_type)。";
        }
        this.errorMessage = errMsg;
        this.finish();
    }

    private int countLocalSegments(){
        boolean containsNet = false;
        int localFiles = 0;
        Iterator it = this.segments.iterator();
        for(int i=0;it.hasNext();i++){
            String segment = (String)it.next();
            if(segment.length()<=0 || segment.startsWith("#"))
                continue;
            if(segment.startsWith("http://") || segment.startsWith("https://")){
                containsNet = true;
                this.segmentIndex = i;
                break;
            }else{
                localFiles++;
            }
        }
        return containsNet?localFiles:-1;
    }

    private int countSegments(List segments){
        int segmentCount = 0;
        Iterator it = segments.iterator();
        while(it.hasNext()){
            String segment = (String)it.next();
            if(segment.length()<=0 || segment.startsWith("#"))
                continue;
            segmentCount++;
        }
        return segmentCount;
    }

    /**
     * Any failure, including a bad response, is swallowed and reported as null, which
     * prepareStream treats as unable to get the content type.
     */
    private HttpResponse fetchResponse(Uri targetUri, String range){
        HttpResponse httpResponse = null;
        try {
            Header[] headers = (Header[])this.buildHeaders(range, false).toArray(new Header[0]);
            httpResponse = (new HttpUtil()).request(targetUri, headers, true);
        } catch (Exception e) {
        }
        return httpResponse;
    }

    /**
     * Resolves each relative media entry against the stream URL so downloadSegments can recognise
     * remote entries by their http/https prefix.
     */
    private ArrayList resolveUrls(String[] segments) throws MalformedURLException {
        // Inline playlist text is not a network URL, so its relative entries get no base and stay
        // as written.
        Uri baseUri = this.streamUrl==null?null:(URLUtil.isNetworkUrl(this.streamUrl)?Uri.parse(this.streamUrl):null);
        ArrayList distList = new ArrayList(segments.length);
        for(String segment : segments){
            if(baseUri != null && segment.length()>0 && !segment.startsWith("#") && !segment.startsWith("http://") && !segment.startsWith("https://")){
                // Relative to the playlist's folder, as URLs in a playlist are.
                segment = new URL(new URL(this.streamUrl), segment).toString();
            }
            distList.add(segment);
        }
        return distList;
    }

    /**
     * Builds the request headers: the caller's map first, then the defaults, the optional Range,
     * identity encoding and, where allowed, the session id.
     */
    private ArrayList buildHeaders(String rangeValue, boolean hasBuiltin){
        ArrayList headers = new ArrayList();
        Iterator it = this.headers.keySet().iterator();
        // The update clause adds a header for the name the body has just read, so each key in the
        // map gives exactly one header.
        for(String name=null;it.hasNext();headers.add(new BasicHeader(name, (String)this.headers.get(name)))){
            name = (String)it.next();
        }
        if(!hasBuiltin){
            headers.add(new BasicHeader("Accept", "*/*"));
            headers.add(new BasicHeader("User-Agent", this.userAgent));
        }
        if(rangeValue!=null){
            headers.add(new BasicHeader("Range", rangeValue));
        }
        //allows identity means that if response body is not gzipped, then contentLength may be specified
        headers.add(new BasicHeader("Accept-Encoding", "identity"));
        if(!this.headers.containsKey("Referer") && !hasBuiltin){
            headers.add(new BasicHeader("X-Playback-Session-Id", this.playbackSessionId));
        }
        return headers;
    }

    /**
     * Successful end: the size record is no longer needed, the playlist now lists only local
     * names, and outputPath is set before status 1 is sent; finish() is not called, so no status 2
     * follows.
     */
    private void completeRecording(){
        NasUtility.deleteFileSize(this.cacheDir, context);
        if(!this.directMode){
            this.writePlaylist();
        }
        this.outputPath = this.cacheDir+(this.directMode?"s.mp4":"s.m3u8");
        this.active = false;
        this.releaseWorker();
        this.sendStatus(1);
    }

    /**
     * Rewrites s.m3u8 from the current list, joined with CRLF; an empty list writes nothing and
     * counts as success.
     */
    private boolean writePlaylist(){
        HybridFile playlistFile;
        try {
            if(this.segments.size()>0){
                playlistFile = new HybridFile(this.m3u8Path, context);
                String playlistContent = AppUtils.joinList(this.segments, "\r\n");
                return NasUtility.writeTextFile(playlistFile, playlistContent);
            }
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Throttles progress to steps larger than 0.009, about one message per percent; from 0.105, a
     * value of 0.112 is dropped and 0.116 is sent.
     */
    private void reportProgress(float percentage){
        if(percentage - this.lastProgress > 0.009f){
            this.lastProgress = percentage;
            this.sendMessage(3, percentage, null);
        }
    }

    /**
     * A percentage of -1 keeps the percentage key out of the bundle.
     */
    private void sendStatus(int statusCode){
        this.sendMessage(statusCode, -1, null);
    }

    /**
     * Wraps a status code and the ids in a Bundle; percentage and text keys are added only when a
     * value is given.
     */
    private void sendMessage(int statusCode, float cachePercentage, String messageText){
        Message message = this.callbackHandler.obtainMessage(statusCode);
        Bundle b = new Bundle();
        b.putString("videoid", this.videoId);
        b.putString("sourceid", this.sourceId);
        if(messageText != null)
            b.putString("videorecordermessages", messageText);
        if(cachePercentage >=0 )
            b.putFloat("videocachepercentage", cachePercentage);
        message.setData(b);
        callbackHandler.sendMessage(message);
    }
}
