/*
 * Uploads a local file to a URL as a multipart/form-data POST on the calling thread and reports
 * each stage to a listener on the main thread. uploadToFile finds or creates an UploadTask keyed
 * by uuid in mTasks, then runs it with an UploadCallback that posts status updates. The
 * completion, failure and abort callbacks remove the task from the map. abort finds the task by
 * uuid, sets its abort flag and disconnects its connection; the upload loop checks that flag
 * before each buffer read.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.Upload;
import com.melbevan.fordowners.core.net.HttpClientProxy;
import com.melbevan.fordowners.core.net.NetUtil;
import com.melbevan.fordowners.core.service.UploadManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class UploadManagerImpl extends UploadManager {
    /**
     * Read buffer of 10240 bytes; one progress update is posted per chunk read.
     */
    private static final int BUFFER_SIZE = 1024 * 10;
    /**
     * Bound to the main looper, so listener updates run on the main thread whichever thread calls
     * uploadToFile.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Tasks by upload uuid, so abort on one thread can find a task whose upload runs on another;
     * end events remove entries.
     */
    private ConcurrentHashMap<String, UploadTask> mTasks = new ConcurrentHashMap<>();
    private HttpClientProxy mHttpClient;

    public UploadManagerImpl(Context context) {
        super(context);
        this.mHttpClient = NetUtil.getHttpClient(this.context);
    }

    @Override
    public int uploadToFile(String path, String url, String uuid, Map<String, String> param, UploadListener listener) {
        UploadTask task = obtainTask(url, path, param, uuid);
        // Building the callback posts the pending update first, even when the task then refuses
        // the call because it is already running.
        return task.upload(new UploadCallback(uuid, path, url, param, listener));
    }

    @Override
    public int uploadToFile(String path, String tourl, Map<String, String> param, UploadListener listener) {
        // The generated uuid reaches the caller only through the Upload objects passed to the
        // listener.
        String uuid = UUID.randomUUID().toString();
        return uploadToFile(path, tourl, uuid, param, listener);
    }

    @Override
    public int abort(String uuid) {
        UploadTask task = mTasks.get(uuid);
        // A finished task is already released; progress updates queued before its end still ask.
        if (task != null) {
            task.abort();
        }
        return 0;
    }

    /**
     * An existing task for the uuid is returned as is, and the new url, path and params are
     * ignored.
     */
    protected UploadTask obtainTask(String url, String path, Map<String, String> formParams, String uuid) {
        UploadTask task = mTasks.get(uuid);
        if (task == null) {
            task = new UploadTask(url, path, formParams);
            mTasks.put(uuid, task);
        }

        return task;
    }

    /**
     * An unknown uuid is a no-op.
     */
    protected void releaseTask(String uuid) {
        if (mTasks.containsKey(uuid)) {
            mTasks.remove(uuid);
        }
    }

    /**
     * Each event builds a new Upload from mUpload and sets status on it: 1 pending, 2 progress, 3
     * complete, 4 fail, 5 abort. The setters never touch mUpload itself.
     */
    private class UploadCallback {
        private UploadListener mListener;
        private Upload mUpload;

        public UploadCallback(String uuid, String path, String url, Map<String, String> param, UploadListener listener) {
            mUpload = new Upload(url, path, uuid);

            mListener = listener;

            onPending();
        }

        public void onPending() {
            if (mListener != null) {
                final Upload upload = new Upload(mUpload);
                upload.setStatus(1);
                mHandler.post(new Runnable() {
                    public void run() {
                        mListener.onUploadStatusUpdated(upload);
                    }
                });
            }
        }

        /**
         * per is a whole percent, computed by the upload loop.
         */
        public void onProgress(int per, long uploadLen, long totalLen) {
            if (mListener != null) {
                final Upload upload = new Upload(mUpload);
                upload.setStatus(2);
                upload.setProgress(per);

                mHandler.post(new Runnable() {
                    public void run() {
                        mListener.onUploadStatusUpdated(upload);
                    }
                });
            }
        }

        public void onAbort() {
            if (mListener != null) {
                final Upload upload = new Upload(mUpload);
                upload.setStatus(5);
                mHandler.post(new Runnable() {
                    public void run() {
                        mListener.onUploadStatusUpdated(upload);
                    }
                });
            }
            // The task is released at once on the upload thread, before the posted update runs on
            // the main thread.
            releaseTask(mUpload.getUuid());
        }

        public void onComplete() {
            if (mListener != null) {
                final Upload upload = new Upload(mUpload);
                upload.setStatus(3);
                // Forced to 100, which also covers an empty file: its loop never runs and no
                // progress update is sent.
                upload.setProgress(100);

                mHandler.post(new Runnable() {
                    public void run() {
                        mListener.onUploadStatusUpdated(upload);
                    }
                });
            }

            releaseTask(mUpload.getUuid());
        }

        public void onFail(String msg) {
            if (mListener != null) {
                final Upload upload = new Upload(mUpload);
                upload.setStatus(4);
                // msg is either a fixed text from the file checks or the exception's toString.
                upload.setError(msg);

                mHandler.post(new Runnable() {
                    public void run() {
                        mListener.onUploadStatusUpdated(upload);
                    }
                });
            }

            releaseTask(mUpload.getUuid());
        }
    }

    /**
     * Holds one file transfer. mIsRunning refuses a second upload call while one runs. mIsAborted
     * is never cleared, so once it is set, any later upload on this task reports an abort at once.
     */
    private class UploadTask {

        /**
         * Saved when an https connection opens and put back only on the path that reaches the end
         * of the transfer, not after an exception.
         */
        private SSLSocketFactory defaultSSLSocketFactory = null;
        private HostnameVerifier defaultHostnameVerifier = null;

		private String mUrl;
		private Map<String,String> mParams;
		private String mFilePath;

		private AtomicBoolean mIsRunning = new AtomicBoolean();

		/**
		 * Form field name given to the file part.
		 */
		private String mFileKey = "files";

        private AtomicBoolean mIsAborted = new AtomicBoolean();
		/**
		 * Assigned and cleared under the task's lock, which abort also holds, so abort sees either
		 * null or a live connection.
		 */
		private HttpURLConnection mConn = null;

        public static final String LINE_START = "--";
        public static final String LINE_END = "\r\n";
        public static final String BOUNDARY = "------MobileFormBoundaryYlGWPT0A3FuuB7TO";

		public UploadTask(String url, String path,
						  Map<String,String> formParams) {
			mUrl = url;
			mFilePath = path;
			mParams = formParams;
		}

		/**
		 * The flag is set before the disconnect so the upload loop and its IOException handler
		 * both see the abort.
		 */
		public synchronized void abort() {
			mIsAborted.set(true);

			// mConn stays set: the upload thread may still be using it, and the disconnect makes its
			// I/O fail.
			if (mConn != null) {
				mConn.disconnect();
			}
		}

		public int upload(UploadCallback uploadCallback) {
			if (mIsAborted.get()) {
				uploadCallback.onAbort();
				return ErrorCodeConfig.CODE_CANCEL;
			}

			// Returns without any callback of its own.
			if (mIsRunning.get()) {
				return ErrorCodeConfig.CODE_ERROR_UNKNOWN;
			}

			mIsRunning.set(true);

			// A file:// URL names its file without the scheme and query, as getStreamFromUri reads it.
			File file = new File(mFilePath.startsWith("file://") ? mFilePath.substring(7).split("\\?")[0] : mFilePath);
			if (!file.exists()) {
				uploadCallback.onFail("Upload file isn't existed.");
				return ErrorCodeConfig.CODE_FILE_NOT_EXIST;
			}
			if (file.isDirectory()) {
				uploadCallback.onFail("Upload file is directory.");
				return ErrorCodeConfig.CODE_FILE_TYPE_ERROR;
			}

            FileInputStream fileInputStream = null;
			try {
				URL url = new URL(mUrl);
                long postLen = 0;

				Proxy proxy = mHttpClient.getProxy(url, context);
				synchronized (this) {
					if (url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
						mConn = openHttpsURLConnection(url, proxy);
					} else {
						mConn = (HttpURLConnection) url.openConnection(proxy);
					}
				}

                mConn.setDoInput(true);
                mConn.setDoOutput(true);
                mConn.setUseCaches(false);
                mConn.setRequestMethod("POST");
                mConn.setRequestProperty("Connection", "keep-alive");
                mConn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);

                // The entries of mParams go out as request headers, not as form fields; the body
                // holds only the file part.
                for (String key : mParams.keySet()) {
					mConn.setRequestProperty(key, mParams.get(key));
				}

                // lineStrLast is the closing boundary ending in "--", and lineStr opens the file
                // part.
                String lineStrLast = LINE_START+BOUNDARY+LINE_START+LINE_END;
                String lineStr = LINE_START+BOUNDARY+LINE_END;
                String fileFormDataStart = "Content-Disposition: form-data; name=\""+mFileKey+"\"; filename=\"";
                String fileFormDataMimeEnd = "\"" + LINE_END + "Content-type: ";
                String fileFormDataEnd = LINE_END + LINE_END;
                String fileFormDataAfter = LINE_END;
                // postLen must equal exactly the bytes written, because fixed-length streaming
                // requires it. writeBytes writes one byte per char, so the string lengths count
                // bytes, while the file name is counted by its UTF-8 bytes because it is written
                // that way.
                int cnt = lineStrLast.length();
                postLen += cnt;

                // get the file name
                String filename = getNameFromUri(mFilePath);
                String filetype = getTypeFromUri(mFilePath);

                // get file stream
                fileInputStream = getStreamFromUri(mFilePath);

                byte[] fileNameBytes = filename.getBytes("UTF-8");
                // Part total: opening boundary, disposition header with name, content type, blank
                // line, the file's size from its channel, and the CRLF written after the data.
                cnt = lineStr.length() + fileFormDataStart.length() + fileNameBytes.length + fileFormDataMimeEnd.length()
                        + filetype.length() + fileFormDataEnd.length() + (int)fileInputStream.getChannel().size() + fileFormDataAfter.length();
                postLen += cnt;

                // Fixed-length mode streams the body without buffering it whole in memory.
                mConn.setFixedLengthStreamingMode((int) postLen);

                DataOutputStream dataOutputStream = new DataOutputStream(mConn.getOutputStream());

                long uploadSize = 0;
                // File Param
                dataOutputStream.writeBytes(lineStr + fileFormDataStart);
                dataOutputStream.write(filename.getBytes("UTF-8"));
                dataOutputStream.writeBytes(fileFormDataMimeEnd);
                dataOutputStream.writeBytes(filetype);
                dataOutputStream.writeBytes(fileFormDataEnd);

                // Rewinds the channel so the read starts at the first byte after the size queries.
                fileInputStream.getChannel().position(0);
                long totalSize = fileInputStream.getChannel().size();
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytes;
                // Stops at end of file or once abort is flagged; if abort's disconnect makes a
                // write throw, the IOException branch reports the abort instead.
                while(!mIsAborted.get() && (bytes = fileInputStream.read(buffer)) > 0) {
                    uploadSize += bytes;
                    dataOutputStream.write(buffer, 0, bytes);

                    // Integer percent; a 25600-byte file gives 40, 80, then 100 for chunks ending
                    // at 10240, 20480 and 25600 bytes.
                    uploadCallback.onProgress((int)(uploadSize*100 / totalSize), uploadSize, totalSize);
                }
                fileInputStream.close();
                fileInputStream = null;
                dataOutputStream.writeBytes(fileFormDataAfter);

                dataOutputStream.writeBytes(lineStrLast); // end tag
                dataOutputStream.flush();
                dataOutputStream.close();
                int status = -1;

                // After an abort the response is not read, status stays -1 and the abort is
                // reported, as it is when the abort breaks the transfer.
                if(mIsAborted.get()) {
                    uploadCallback.onAbort();
                } else {
                    // HttpURLConnection's getInputStream throws IOException for error statuses,
                    // which leads to onFail; otherwise the body is read in full and only logged.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(mConn.getInputStream(), "UTF-8"));
                    StringBuffer response = new StringBuffer();
                    String line = reader.readLine();
                    while (line != null) {
                        response.append(line);
                        line = reader.readLine();
                    }
                    Log.d("UploadTask", "reponse:" + response.toString());
                    reader.close();
                    uploadCallback.onComplete();
                    status = 0;
                }

                // Puts back the values saved when the https connection opened.
                if (url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                    restoreHttpsURLConnection((HttpsURLConnection) mConn);
                }
                mConn.disconnect();
                // Cleared under the task lock, so abort() cannot lose it between its check and use.
                synchronized (this) {
                    mConn = null;
                }
                return status;
            } catch (MalformedURLException e) {
                uploadCallback.onFail(e.toString());
                return ErrorCodeConfig.CODE_ERROR_UNKNOWN;
			} catch (IOException e) {
                // A disconnect from abort surfaces here as an IOException and is reported as an
                // abort, not a failure.
                if (mIsAborted.get()) {
                    uploadCallback.onAbort();
                } else {
                    uploadCallback.onFail(e.toString());
                }
                return ErrorCodeConfig.CODE_IO_EXCEPTION;
            } finally {
                // On the exception paths mConn is still set; after a normal end it is already
                // null.
                if (mConn != null) {
                    mConn.disconnect();
                }

                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs on every exit, so the task can be uploaded again if it stays in the map.
                mIsRunning.set(false);
            }
		}

        private String getNameFromUri(String uri) {
            String name = "";

            int q = uri.indexOf("?");
            if (q == -1) {
                name = uri.substring(uri.lastIndexOf('/') + 1);
            } else {
                name = uri.substring(uri.lastIndexOf('/') + 1, q);
            }
            return name;
        }

        /**
         * Text after the last '.', cut at the first '?'; for example "a.jpg?v=2" gives "jpg". With
         * no dot, the whole string up to the '?' is used.
         */
        private String getTypeFromUri(String uri) {
            String type = "";
            int q = uri.indexOf("?");
            if (q == -1) {
                type = uri.substring(uri.lastIndexOf('.') + 1);
            } else {
                type = uri.substring(uri.lastIndexOf('.') + 1, q);
            }
            return type;
        }

        private FileInputStream getStreamFromUri(String uri) throws FileNotFoundException {
            FileInputStream stream;
            if (uri.startsWith("file://")) {
                int q = uri.indexOf("?");
                if (q == -1) {
                    stream = new FileInputStream(uri.substring(7));
                } else {
                    stream = new FileInputStream(uri.substring(7, q));
                }
            } else {
                stream = new FileInputStream(uri);
            }

            return stream;
        }

        /**
		 * Opens an https connection with the platform's certificate and host name checks,
		 * remembering the default settings so they can be restored afterwards.
		 * @param url
         */
		private HttpsURLConnection openHttpsURLConnection(URL url, Proxy proxy) throws IOException {
            // The default socket factory is process-wide, so it is saved here to be put back after
            // the transfer.
            defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection(proxy);
            defaultHostnameVerifier = conn.getHostnameVerifier();

            return conn;
        }

        /**
         * Resets the default factory for every later HttpsURLConnection in the process, not just
         * this one.
         */
        private void restoreHttpsURLConnection(HttpsURLConnection conn) {
            conn.setHostnameVerifier(defaultHostnameVerifier);
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
		}
	}
}
