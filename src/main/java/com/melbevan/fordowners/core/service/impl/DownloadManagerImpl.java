/*
 * Downloads a URL into a file under the configured download path, named by a per-download uuid,
 * and reports each status change to a listener through a DownloadCallback. The public entry points
 * build the target path, fetch or create a DownloadTask kept in mTasks under the uuid, and run
 * DownloadTask.download on the calling thread. That method issues an HTTP GET, writes the body to
 * disk and normally ends by calling onAbort, onComplete or onFail, each of which removes the task
 * from mTasks again. Progress is saved through DownloadFileService under the URL, so a later call
 * for the same URL can resume with a Range request. Events are posted to the main looper, except
 * in downloadStreamCallbackInCaller, which delivers them on the downloading thread.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.dao.impl.DownloadFileService;
import com.melbevan.fordowners.core.domain.Download;
import com.melbevan.fordowners.core.net.HttpClientProxy;
import com.melbevan.fordowners.core.net.NetUtil;
import com.melbevan.fordowners.core.service.DownloadManager;
import com.melbevan.fordowners.core.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The implementation of DownloadManager.
 * 
 */
public final class DownloadManagerImpl extends DownloadManager {

    // The size of buffer for download file.
    private static final int BUFFER_SIZE = 1024 * 10;

    // The size of check header.
    private static final int DEFAULT_CHECK_LEN = 40;

    // byte array for check download header;
    private static final byte[] DOWNLOAD_HEADER_BYTE = new byte[DEFAULT_CHECK_LEN];

    // Cache for retrieve task.
    private ConcurrentHashMap <String, DownloadTask> mTasks = new ConcurrentHashMap <String, DownloadTask> ();

    // HTTP client for download task.
    private HttpClientProxy mClient;

    /**
     * Bound to the main looper, so the base DownloadCallback runs every listener update on the
     * main thread, whatever thread the download itself runs on.
     */
    private Handler mHanlder;
    
    //Persists the download progress info used to resume downloads
    private DownloadFileService downloadFileService=null;

    /**
     * Constructor
     * 
     * @param context
     */
    public DownloadManagerImpl(Context context) {
        super(context);
        // If consuming a response body fails, DownloadTask.download closes this client and
        // replaces it with a new one from the same NetUtil factory.
        mClient = NetUtil.getHttpClient(context);
        mHanlder = new Handler(Looper.getMainLooper());
        downloadFileService=new DownloadFileService(context);
    }

    /**
     * Create a download task by url so we can using this task to do some
     * management.
     * 
     * @param url the url for download file.
     * @param uuid uuid for the task.
     * @return the download task created.
     */
    protected DownloadTask obtainTask(String url, String uuid) {
        // A uuid that is still registered gets its existing task back, with its URL, counters and
        // flags, so a repeated call with that uuid does not start a second task. Only an unknown
        // uuid creates and registers a new task for this url.
        DownloadTask ret = mTasks.get(uuid);
        if (ret == null) {
            ret = new DownloadTask(url);
            mTasks.put(uuid, ret);
        }
        return ret;
    }

    /**
     * Release the download task by uuid.
     * 
     * @param uuid the uuid which corresponding to the download process.
     */
    protected void releaseTask(String uuid) {
        // Every terminal DownloadCallback event calls this. Once the entry is removed, abort(uuid)
        // finds nothing and does nothing, and a later obtainTask with the same uuid builds a fresh
        // task.
        DownloadTask task = mTasks.get(uuid);
        if (task != null) {
            mTasks.remove(uuid);
        }
    }

    /**
     * To do verify the download file by compare the bytes of the head of file.
     * 
     * @param downloadCheckHeader the byte which read from the head of file.
     * @return true if the downloadCheckHeader correct;false otherwise.
     */
    protected boolean checkDownloadHeader(byte[] downloadCheckHeader) {
        // Arrays.equals needs the same length and the same byte at every index, so a header read
        // with a checkLen other than DEFAULT_CHECK_LEN can never match the stored array.
        return Arrays.equals(downloadCheckHeader, DOWNLOAD_HEADER_BYTE);
    }

    /**
     * One transfer of a fixed URL. Its counters and flags stay on the object between download
     * calls, and mIsRunning keeps a second call from starting while one is in progress.
     */
    private class DownloadTask {
        private String mUrl;
        private HttpRequestBase mRequest;
        //The support resume from break point is by default constrained to true.
        private boolean supportResumeFromBreakPoint=true;
        /**
         * abort() sets this from another thread, and the read loop polls it between buffers.
         * Nothing in the shown code resets it, so once it is set, any later download call on this
         * task skips the request and reports onAbort.
         */
        private AtomicBoolean mIsAborted = new AtomicBoolean();
        private AtomicBoolean mIsRunning = new AtomicBoolean();
        /**
         * This is the divisor of the progress percentage. It starts at 1 so that no division by
         * zero can happen before a content-length header has been read.
         */
        private long mContentLen = 1;
        /**
         * Counts the bytes of the body that are on disk, including bytes resumed from an earlier
         * run but not the held-back header bytes. This is the length saved as the resume offset.
         */
        private long mDownloadLen = 0;

        private String mMimeType = "";
        private String mFileName = "";
        /**
         * Holds the last percentage sent to onProgress. A new percentage is sent only when it is
         * more than 2 points higher.
         */
        private int mLastUpdate = 0;

        public DownloadTask(String url) {
            mUrl = url;
            mIsAborted.set(false);
        }

        public void download(String path, DownloadCallback callback,
                boolean checkHeadByte,boolean toReplace) {
            // Uses the default 40-byte header length.
            this.download(path, callback, checkHeadByte, DEFAULT_CHECK_LEN,toReplace);
        }

        public void download(String path, DownloadCallback callback,
                boolean checkHeadByte, int checkLen,boolean toReplace) {

            // If a download is already running on this task, the call returns at once and makes no
            // callback at all.
            if (!mIsRunning.get()) {
                mIsRunning.set(true);
                String err = null;
                byte[] head = null;
                boolean success = false;
                long img_len = 0;
                DownloadFileService.DownloadFileInfo info = null;
                boolean isContinue = false;
                // Resuming may redirect path to the partial file that was saved earlier. The
                // restart further down uses this copy so it writes to the path the caller asked
                // for.
                String path_bak=path;
                long continuepos=0;
                //down path could be url
                String downPath=this.mUrl;
                // The resume record is keyed by URL, not by uuid, so downloads of the same URL
                // under different uuids share one record and one partial file.
                info = downloadFileService.getDownloadFileInfo(downPath);
                //if support resume from and info is not empty then do resume download process!
                if (supportResumeFromBreakPoint&&info != null) {
                    String filepath = info.getFilepath();
                    File file = new File(filepath);
                    // A resume happens only if the saved partial file still exists. Otherwise the
                    // request goes out without a Range header and starts from byte zero.
                    if (file.exists()) {
                        isContinue = true;
                        path = info.getFilepath();
                        continuepos=info.getDownlength();
                        mDownloadLen = continuepos;
                    }
                }
                
                // If the task was aborted before the request, nothing is fetched: err stays null
                // and success stays false, so the dispatch at the end reports onAbort.
                if (!mIsAborted.get()) {
                    HttpResponse response = null;
                    // This call's own reference: abort() clears mRequest once the request is out.
                    HttpRequestBase request = null;
                    // img_len holds the size of a file already at the target, which the skip check
                    // below compares with the expected length. With toReplace it stays 0, so the
                    // body is always fetched.
                    if (!toReplace) {
                        File file = new File(path);
                        if (file.exists() && file.isFile()) {
                            img_len = file.length();
                        }
                    }
                    // Locks the same monitor as abort(), so abort() sees either no request yet or
                    // the request just created here.
                    synchronized (this) {
                        try {
                            request = mRequest = new HttpGet(mUrl);
                            if(isContinue){
                                // Asks for every byte from the saved offset on; for example, a
                                // saved length of 3000 sends "bytes=3000-".
                                mRequest.setHeader("RANGE", "bytes=" + continuepos + "-");
                            }
                            response = mClient.execute(mRequest);
                        } catch (Exception e) {
                            // Any failure of execute leaves response null, and the message ends up
                            // in onFail.
                            err = e.toString();
                        }
                    }
                    if (response != null) {
                        FileOutputStream fos = null;
                        try {
                            InputStream is;
                            // A 200 reply is always accepted, and a 206 reply only when resume is
                            // supported. Any other status aborts the request and puts the status
                            // code into err, which leads to onFail.
                            if (HttpStatus.SC_OK!=response.getStatusLine().getStatusCode()
                                    && (!supportResumeFromBreakPoint
                                            ||HttpStatus.SC_PARTIAL_CONTENT!=response
                                            .getStatusLine().getStatusCode())) {
                                request.abort();
                                err = ("Connect server fail and status code is "
                                        + Integer.toString(response
                                                .getStatusLine()
                                                .getStatusCode()));
                            } else {
                                is = response.getEntity().getContent();
                                for (Header h : response.getAllHeaders()) {
                                    if (h.getName().equalsIgnoreCase(
                                            "content-length")) {
                                        mContentLen = Long.parseLong(h
                                                .getValue());
                                    } else if (h.getName().equalsIgnoreCase(
                                            "content-type")) {
                                        String value = h.getValue();
                                        // Keeps only the media type before any parameters, so
                                        // "text/html; charset=utf-8" becomes "text/html".
                                        value = value.split(";")[0];
                                        mMimeType = value;
                                    } else if (h.getName().equalsIgnoreCase(
                                            "content-disposition")) {
                                        String value = h.getValue();
                                        // The whole header is lowercased before parsing, so the
                                        // file name comes out lowercase too. For example,
                                        // attachment; filename="Report.PDF" splits and trims to
                                        // "attachment" and "filename=\"report.pdf\"".
                                        value = value.toLowerCase(Locale.ENGLISH);
                                        String[] values = value.split(";");
                                        for (int idx = 0; idx < values.length; ++idx) {
                                            values[idx] = values[idx].trim();
                                        }
                                        if (values.length > 1
                                                && values[0].equals("attachment")
                                                && values[1]
                                                        .startsWith("filename=")) {
                                            StringBuilder filename = new StringBuilder(values[1]);
                                            // Deletes the 9 characters of "filename=" and then one
                                            // quote at each end if present, so
                                            // filename="report.pdf" becomes report.pdf.
                                            filename.delete(0, 9);
                                            if (filename.charAt(0) == '"') {
                                                filename.deleteCharAt(0);
                                            }
                                            if (filename.charAt(filename
                                                    .length() - 1) == '"') {
                                                filename.deleteCharAt(filename
                                                        .length() - 1);
                                            }
                                            mFileName = filename.toString();
                                        }
                                    } else if (h.getName().equalsIgnoreCase(
                                    "content-range")) {
                                    }
                                }
                                // A partial reply's content-length counts only the bytes from the
                                // saved offset on. A header-checked download keeps that short count:
                                // its held-back header is not saved, so it restarts below.
                                boolean partial = HttpStatus.SC_PARTIAL_CONTENT == response
                                        .getStatusLine().getStatusCode();
                                if (partial && !checkHeadByte) {
                                    // For example, with 3000 bytes saved and a 206 reply whose
                                    // content-length is 7000, the total becomes 10000, which
                                    // matches a saved total length of 10000.
                                    mContentLen += continuepos;
                                }
                                // Any other reply carries the whole body, which replaces the file.
                                if (!partial) {
                                    // This also covers a 200 reply to a Range request: counting
                                    // starts again at zero, and the file is opened without append
                                    // below.
                                    mDownloadLen = 0;
                                }
                                // maybe the saved temp file is wrong.
                                if(isContinue&&info.getTotallength()!=mContentLen)
                                {
                                    // Drops the resume record and the partial file, resets the
                                    // counters and runs the whole download again on the original
                                    // path. The rerun finds no record, so it asks for the full
                                    // body. This call then returns without a callback, since the
                                    // rerun delivers it, and the finally block still releases this
                                    // response first.
                                    downloadFileService.delete(downPath);
                                    File file= new File(info.getFilepath());
                                    if(file.exists()){file.delete();}
                                    // Let the restart run from the beginning.
                                    mIsRunning.set(false);
                                    mDownloadLen = 0;
                                    mLastUpdate = 0;
                                    this.download(path_bak, callback, checkHeadByte,checkLen, toReplace);
                                    return;
                                }
                                // An existing file with the expected size counts as finished
                                // without reading the body. For example, with checkLen 40 and
                                // content-length 1040, a 1000-byte file matches in header-check
                                // mode. head is still null then, so onComplete receives null and
                                // skips the header check.
                                if (!toReplace && (mContentLen > 0)
                                        && (img_len > 0)
                                        && (img_len == (checkHeadByte ? (mContentLen - checkLen)
                                                : mContentLen))) {
                                    success = true;
                                    request.abort();
                                }
                                if (!success) {
                                    // Opens in append mode for a partial reply only, so resumed
                                    // bytes follow those already on disk.
                                    fos = new FileOutputStream(path,partial);
                                    boolean have_check = false;
                                    byte[] buffer = new byte[BUFFER_SIZE];
                                    head = new byte[checkLen];
                                    // Reads until the stream ends or until abort() sets the flag.
                                    for (int head_i = 0; !mIsAborted.get();) {
                                        int len = is.read(buffer);
                                        if (len <= 0) {
                                            break;
                                        }
                                        if (!have_check && checkHeadByte) {
                                            // This is the first read data, may
                                            // not the entire checkLen bytes!.
                                            int left = checkLen - head_i;
                                            // Splits the first bytes into the header and the body.
                                            // With checkLen 40, a first read of 25 bytes gives
                                            // cb_size -15, so all 25 go into head and head_i
                                            // becomes 25. A next read of 100 gives left 15 and
                                            // cb_size 85: 15 bytes finish the header and 85 bytes
                                            // from offset 15 go to the file.
                                            int cb_size = len - left;
                                            if (cb_size >= 0) {
                                                System.arraycopy(buffer, 0,
                                                        head, head_i, left);
                                                have_check = true;
                                                if (cb_size > 0) {
                                                    mDownloadLen += cb_size;
                                                    fos.write(buffer,
                                                            left, cb_size);
                                                }
                                            } else {
                                                System.arraycopy(buffer, 0,
                                                        head, head_i, len);
                                                head_i += len;
                                            }
                                        } else {
                                            mDownloadLen += len;
                                            fos.write(buffer, 0, len);
                                        }
                                        // For example, with 5000 of 20000 bytes written this gives
                                        // 25, which is reported only if the last reported value is
                                        // 22 or lower.
                                        int percent = (int) ((mDownloadLen * 100) / mContentLen);
                                        if ( (percent - mLastUpdate) > 2) {
                                            mLastUpdate = percent;
                                            callback.onProgress(percent,
                                                    mDownloadLen, mContentLen,
                                                    mMimeType);
                                        }
                                        // Writes the resume record after each buffer so the saved
                                        // offset keeps pace with the bytes on disk. The first pass
                                        // creates the record with the total length and file path,
                                        // and later passes only update the length.
                                        if(supportResumeFromBreakPoint){
                                        info = downloadFileService.getDownloadFileInfo(downPath);
                                        if(info==null)
                                        {
                                            info=downloadFileService.new DownloadFileInfo();
                                            info.setDownlength(mDownloadLen);
                                            info.setDownpath(downPath);
                                            info.setTotallength(mContentLen);
                                            info.setFilepath(path);
                                            downloadFileService.save(downPath, info);
                                        }
                                        else
                                        {
                                            downloadFileService.update(downPath, mDownloadLen);
                                        }
                                        }
                                    }
                                    // Once the loop ends, the file is complete only if the stream
                                    // ran out and abort() was not called.
                                    fos.flush();
                                    fos.close();
                                    if (!mIsAborted.get()) success = true;
                                    //save the in-complete file in RESUME mode,otherwise delete!
                                    if (!success&&!supportResumeFromBreakPoint) new File(path).delete();
                                }
                            }
                        } catch (IOException e) {
                            // A read or write error closes and deletes the file that was being
                            // written. Any resume record stays, but a later call will not resume
                            // from it, because that call checks whether the file exists.
                            err = e.toString();
                            try {
                                if (fos != null) {
                                    fos.close();
                                    new File(path).delete();
                                }
                            } catch (IOException ex) {
                            }
                        } finally {
                            try {
                                // Releases the connection for every response, including rejected
                                // and skipped ones.
                                response.getEntity().consumeContent();
                            } catch (IOException e) {
                                // If consuming the body fails, the client is closed and a new one
                                // takes its place for later requests.
                                mClient.close();
                                mClient = NetUtil.getHttpClient(context);
                            }
                        }
                    }
                }

                // An abort outranks success, so a download that finished just as abort() was
                // called is still reported as aborted.
                if (mIsAborted.get()) {
                    callback.onAbort();
                } else if (success) {
                    //delete the info we inserted!
                    if(supportResumeFromBreakPoint)
                        downloadFileService.delete(downPath);
                    File img = new File(path);
                    // Picks an extension from the MIME type through FileUtil first, then from the
                    // file name after its last dot. With dot > 0, a name such as ".bashrc" gives
                    // no extension. For example, a name of "a.pdf" with no extension known for its
                    // type renames the file to path + ".pdf".
                    if (mMimeType != null && mMimeType.length() > 0) {
                        String ext = FileUtil.getFileExtByMime(mMimeType);
                        if (ext == null && mFileName != null
                                && mFileName.length() > 0) {
                            int dot = mFileName.lastIndexOf('.');
                            if (dot > 0) {
                                ext = mFileName.substring(dot + 1);
                            }
                        }
                        if (ext != null && ext.length() > 0) {
                            File newImg = new File(path + "." + ext);
                            // If the rename fails, the downloaded file is deleted and the download
                            // is reported as failed, not complete.
                            if (img.renameTo(newImg)) {
                                callback.onComplete(newImg.getAbsolutePath(),
                                        checkHeadByte ? head : null);
                            } else {
                                img.delete();
                                callback.onFail("Add file ext fail!");
                            }
                        } else {
                            callback.onComplete(img.getAbsolutePath(),
                                    checkHeadByte ? head : null);
                        }
                    } else if (mFileName != null && mFileName.length() > 0) {
                        // Without a MIME type, only the Content-Disposition file name can supply
                        // an extension.
                        String ext = null;
                        int dot = mFileName.lastIndexOf('.');
                        if (dot > 0) {
                            ext = mFileName.substring(dot + 1);
                        }
                        if (ext != null && ext.length() > 0) {
                            File newImg = new File(path + "." + ext);
                            if (img.renameTo(newImg)) {
                                callback.onComplete(newImg.getAbsolutePath(),
                                        checkHeadByte ? head : null);
                            } else {
                                img.delete();
                                callback.onFail("Add file ext fail!");
                            }
                        } else {
                            callback.onComplete(img.getAbsolutePath(),
                                    checkHeadByte ? head : null);
                        }
                    } else {
                        // With neither a type nor a file name, the file keeps its bare uuid name.
                        callback.onComplete(img.getAbsolutePath(),
                                checkHeadByte ? head : null);
                    }
                } else {
                    callback.onFail(err);
                }
                // Clears the flag so a later call on this task can run, although the terminal
                // callback has already removed the task from mTasks.
                mIsRunning.set(false);
            }
        }

        /**
         * Sets the flag first so the read loop stops at its next check, then aborts any request in
         * flight. Clearing mRequest means a second call finds nothing to abort, and that is why
         * download keeps its own reference in request.
         */
        public synchronized void abort() {
            mIsAborted.set(true);
            if (mRequest != null) {
                mRequest.abort();
                mRequest = null;
            }
        }
    }

    /**
     * Callback for download status, posting each update to the main thread.
     */
    public class DownloadCallback {
        /**
         * mDownload is the one status object for this download and every event changes it. Each
         * post carries a new Download built from it, so the object handed to the listener is not
         * the shared one.
         */
        protected DownloadListener mListener;
        protected Download mDownload;

        public DownloadCallback(String url, String uuid,
                DownloadListener listener) {
            mListener = listener;
            mDownload = new Download(url);
            mDownload.setUuid(uuid);
            // onPending is a virtual call in the constructor, so a subclass override, such as the
            // one in downloadStreamCallbackInCaller, runs here too. It fires before
            // DownloadTask.download checks whether the task is already running.
            this.onPending();
        }
 
        public void onPending() {
            if (mListener != null) {
                // The status values set in this class are 1 here, 2 in onProgress, 3 on complete,
                // 4 on failure or header mismatch, and 5 on abort.
                mDownload.setStatus(1);
                final Download downloadUpdate = new Download(mDownload);
                mHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onDownloadStatusUpdated(downloadUpdate);
                    }
                });
            }
        }

        public void onProgress(int progress, long currentSize, long totalSize,
                String mimeType) {
            if (mListener != null) {
                mDownload.setProgress(progress);
                mDownload.setMimeType(mimeType);
                mDownload.setStatus(2);
                final Download downloadUpdate = new Download(mDownload);
                mHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onDownloadStatusUpdated(downloadUpdate);
                    }
                });
            }
        }
          
        public void onAbort() {
            if (mListener != null) {
                mDownload.setStatus(5);
                final Download downloadUpdate = new Download(mDownload);
                mHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onDownloadStatusUpdated(downloadUpdate);
                    }
                });
            }
            // The task is released even with no listener, so the uuid always leaves mTasks.
            releaseTask(mDownload.getUuid());
        }

        public void onComplete(final String path, byte[] checkHeader) {
            if (mListener != null) {
                // checkHeader is null for plain downloads and for the already-complete skip path,
                // so those always count as success. A header that does not match is reported with
                // status 4, and the file stays on disk.
                if ((checkHeader == null)
                        || checkDownloadHeader(checkHeader)) {
                    mDownload.setStatus(3);
                    mDownload.setProgress(100);
                    mDownload.setPath(path);
                    final Download downloadUpdate = new Download(mDownload);
                    // Only a successful update carries the header bytes.
                    downloadUpdate.setCheckHeader(checkHeader);
                    mHanlder.post(new Runnable() {

                        @Override
                        public void run() {
                            mListener.onDownloadStatusUpdated(downloadUpdate);
                        }
                    });

                } else {
                    mDownload.setStatus(4);
                    mDownload.setError("check header bytes fail!");
                    final Download downloadUpdate = new Download(mDownload);
                    mHanlder.post(new Runnable() {

                        @Override
                        public void run() {
                            mListener.onDownloadStatusUpdated(downloadUpdate);
                        }
                    });
                }
            }
            releaseTask(mDownload.getUuid());
        }
       
        public void onFail(String err) {
            if (mListener != null) {
                mDownload.setStatus(4);
                mDownload.setError(err);
                final Download downloadUpdate = new Download(mDownload);
                mHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onDownloadStatusUpdated(downloadUpdate);
                    }
                });
            }
            releaseTask(mDownload.getUuid());
        }
       
    }

    @Override
    public void download(String url, DownloadListener listener) {
        // Uses a new random uuid and toReplace false, without header checking.
        String uuid = UUID.randomUUID().toString(); 
        download(url, listener, uuid, false);
    }
    
    @Override
    public void downloadStream(String url, DownloadListener listener) {
        // Same as download(url, listener), but with header checking turned on.
        String uuid = UUID.randomUUID().toString(); 
        downloadStream(url, listener, uuid, false);
    }
    
    @Override
    public void download(String url, final DownloadListener listener, String uuid,
            boolean toReplace) {
        // The directory comes from the resource manager's service info and is created if missing.
        // The target file inside it is named by the uuid.
        EmapApplication application = (EmapApplication)context.getApplicationContext();
        File path = new File(application.getServiceLocator().getResourceManager()
                .getServiceInfo().getDownloadPath() + File.separator);
        if (!path.exists()) {
            path.mkdirs();
        }
        String target = application.getServiceLocator().getResourceManager().
                getServiceInfo().getDownloadPath() + File.separator + uuid;
        DownloadTask task = obtainTask(url, uuid);
        mTasks.put(uuid, task);
        // Runs the whole transfer on the calling thread and returns once the callback has been
        // made. The header check is off.
        task.download(target, new DownloadCallback(url, uuid, listener), false,  toReplace);
    }

    @Override
    public void downloadStream(String url, final DownloadListener listener, String uuid,
            boolean toReplace) {
        EmapApplication application = (EmapApplication)context.getApplicationContext();
        File path = new File(application.getServiceLocator().getResourceManager()
                .getServiceInfo().getDownloadPath() + File.separator);
        if (!path.exists()) {
            path.mkdirs();
        }
        String target = application.getServiceLocator().getResourceManager().
                getServiceInfo().getDownloadPath() + File.separator + uuid;
        DownloadTask task = obtainTask(url, uuid);
        // With the header check on, the first 40 bytes are held back from the file and passed to
        // onComplete, which compares them with DOWNLOAD_HEADER_BYTE.
        task.download(target, new DownloadCallback(url, uuid, listener), true,  toReplace);
    }

    @Override
    public void abort(String uuid) {
        // Only a task that is still registered can be aborted, so an unknown or finished uuid does
        // nothing.
        DownloadTask task = mTasks.get(uuid);
        if (task != null) {
            task.abort();
        }
    }
    
/**
 * Variant of downloadStream whose status updates are delivered directly on the
 * calling thread instead of being posted to the main thread.
 * @param listener DownloadListener to handle results
 */
    void downloadStreamCallbackInCaller(String url, final DownloadListener listener ) {
        // Uses a new random uuid and toReplace false.
        String uuid = UUID.randomUUID().toString(); 
        downloadStreamCallbackInCaller(url, listener, uuid, false);
    }
    
/**
* Variant of downloadStream whose status updates are delivered directly on the
* calling thread instead of being posted to the main thread.
* @param listener DownloadListener to handle results
*/
   void downloadStreamCallbackInCaller(String url, final DownloadListener listener, String uuid,
           boolean toReplace) {
       // Builds the same target path as downloadStream.
       EmapApplication application = (EmapApplication)context.getApplicationContext();
       File path = new File(application.getServiceLocator().getResourceManager()
               .getServiceInfo().getDownloadPath() + File.separator);
       if (!path.exists()) {
           path.mkdirs();
       }
       String target = application.getServiceLocator().getResourceManager().
               getServiceInfo().getDownloadPath() + File.separator + uuid;
       DownloadTask task = obtainTask(url, uuid);
       // This anonymous callback repeats the base one but calls the listener directly. Because
       // onPending already runs from the constructor, the pending update reaches the listener on
       // this thread before the transfer begins.
       task.download(target, new DownloadCallback(url, uuid, listener) {
           @Override
           public void onPending() {
               if (mListener != null) {
                   mDownload.setStatus(1);
                   final Download downloadUpdate = new Download(mDownload);
                   mListener.onDownloadStatusUpdated(downloadUpdate);
               }
           }

           @Override
           public void onProgress(int progress, long currentSize, long totalSize,
                   String mimeType) {
               if (mListener != null) {
                   mDownload.setProgress(progress);
                   mDownload.setMimeType(mimeType);
                   mDownload.setStatus(2);
                   final Download downloadUpdate = new Download(mDownload);
                   mListener.onDownloadStatusUpdated(downloadUpdate);
               }
           }
           @Override
           public void onAbort() {
               if (mListener != null) {
                   mDownload.setStatus(5);
                   final Download downloadUpdate = new Download(mDownload);
                   mListener.onDownloadStatusUpdated(downloadUpdate);
               }
               // The task is released here just as in the base callback.
               releaseTask(mDownload.getUuid());
           }

           @Override
           public void onComplete(final String path, byte[] checkHeader) {
               if (mListener != null) {
                   // Uses the same header rule as the base onComplete: a null header passes, and a
                   // mismatch is reported as a failure.
                   if ((checkHeader == null)
                           || checkDownloadHeader(checkHeader)) {
                       mDownload.setStatus(3);
                       mDownload.setProgress(100);
                       mDownload.setPath(path);
                       final Download downloadUpdate = new Download(mDownload);
                       downloadUpdate.setCheckHeader(checkHeader);
                       mListener.onDownloadStatusUpdated(downloadUpdate);
                   } else {
                       mDownload.setStatus(4);
                       mDownload.setError("check header bytes fail!");
                       final Download downloadUpdate = new Download(mDownload);
                       mListener.onDownloadStatusUpdated(downloadUpdate);
                   }
               }
               releaseTask(mDownload.getUuid());
           }
           @Override
           public void onFail(String err) {
               if (mListener != null) {
                   mDownload.setStatus(4);
                   mDownload.setError(err);
                   final Download downloadUpdate = new Download(mDownload);
                   mListener.onDownloadStatusUpdated(downloadUpdate);
               }
               releaseTask(mDownload.getUuid());
           }
         }, true,toReplace);
   }

}
