/*
 * Bridges JavaScript calls from a Cordova WebView to the app's native media service, which every
 * handler fetches from the application's service locator. execute matches the action name and
 * hands the JSON arguments to a handler. Playback handlers run on the calling thread and answer at
 * once, while most image handlers move their work to Cordova's thread pool and answer from there.
 * Every answer wraps an ErrorCodeConfig code and an optional value in an EmapClientResult, sent as
 * JSON through the CallbackContext. Playback handlers read the player status first and refuse with
 * CODE_MEDIA_NORUNNING when no media is loaded. play finishes later through a listener, which also
 * fires a document event when the audio ends.
 */
package com.melbevan.fordowners.core.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.domain.ImageMeta;
import com.melbevan.fordowners.core.domain.ServiceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides MediaService Plugin interface
 * 
 */
public class MediaService extends CordovaPlugin {

    /**
     * Log tag for every Log and LOG call in this class; it holds the simple class name,
     * "MediaService".
     */
    private static final String TAG = MediaService.class.getSimpleName();

    // Playback
    public static final String CMD_CURRENT_POS = "getCurrentPosition";
    /**
     * Action names sent from JavaScript. execute compares them with equalsIgnoreCase, so
     * "GETDURATION" selects the same handler as "getDuration".
     */
    public static final String CMD_GET_DURATION = "getDuration";
    public static final String CMD_PLAY = "play";
    public static final String CMD_PAUSE = "pause";
    public static final String CMD_STOP = "stop";
    public static final String CMD_SEEKTO = "seekTo";
    public static final String CMD_SET_VOLUME = "setVolume";
    public static final String CMD_GET_STATUS = "getPlayerStatus";

    // Image processing
    public static final String CMD_GET_IMAGE_META = "getImageMeta";
    /**
     * Except for photoToAlbum, the image actions queue their work on Cordova's thread pool and
     * answer the callback from a worker thread, not from the WebView thread.
     */
    public static final String CMD_RESIZE_IMAGE = "resizeImage";
    public static final String CMD_TRIM_IMAGE = "trimImage";
    public static final String CMD_ROTATE_IMAGE = "rotateImage";
    public static final String CMD_PHOTO_TO_ALBUM = "photoToAlbum";
    public static final String CMD_MASK_IMAGE = "imageMask";

    /**
     * Executes the request.
     * 
     * This method is called from the WebView thread. To do a non-trivial amount of work, use: cordova.getThreadPool().execute(runnable);
     * 
     * To run on the UI thread, use: cordova.getActivity().runOnUiThread(runnable);
     * 
     * @param action
     *            The action to execute.
     * @param args
     *            The exec() arguments.
     * @param callbackContext
     *            The callback context used when calling back into JavaScript.
     * @return Returns whether the action was valid.
     * 
     * @sa PluginResult
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Logs the whole argument array, so every exec() call and its payload appear in debug
        // output.
        Log.d(TAG, "execute action = " + action + " ; args = " + args);

        // Playback branches fall through to the final return with ret still true. Only an
        // unmatched action sets it false, and Cordova then reports an invalid action to
        // JavaScript.
        boolean ret = true;
        if (action.equalsIgnoreCase(CMD_PLAY)) {
            doPlayMedia(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_STOP)) {
            doStopMedia(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_PAUSE)) {
            doPauseMedia(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_SEEKTO)) {
            doSeekToMedia(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_SET_VOLUME)) {
            doSetVolumn(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_CURRENT_POS)) {
            doGetCurrentPos(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_GET_DURATION)) {
            doGetDuration(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_GET_STATUS)) {
            doGetStatus(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_GET_IMAGE_META)) {
            // Image handlers return their own result. It is always true, because the work is only
            // queued here and answered later.
            return getImageMeta(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_RESIZE_IMAGE)) {
            return resizeImage(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_TRIM_IMAGE)) {
            return trimImage(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_ROTATE_IMAGE)) {
            return rotateImage(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_PHOTO_TO_ALBUM)) {
            return doPhotoToAlbum(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_MASK_IMAGE)) {
            return maskImage(args, callbackContext);
        } else {
            ret = false;
        }

        return ret;
    }

    private boolean doPhotoToAlbum(JSONArray args, CallbackContext callbackContext) {
        try {
            // getJSONObject throws JSONException when args has no object at index 0, and that ends
            // in the JSON_EXCEPTION result below.
            JSONObject obj = args.getJSONObject(0);
            String filePath = obj.optString("photoFile");
            Uri uri = Uri.parse(filePath);
            File path = new File(uri.getPath());
            if (path.exists()) {
                ContentResolver cr = this.cordova.getActivity().getContentResolver();
                // insertImage answers null when the media store could not store the image.
                String url = MediaStore.Images.Media.insertImage(cr, uri.getPath(), path.getName(),
                        "");
                // The code is chosen once from url, and the same result object then goes to
                // success or error, so the code and the kind of callback always agree.
                EmapClientResult res = EmapClientResult.generateEmapClientResult(
                        this.cordova.getActivity(), url != null ? ErrorCodeConfig.CODE_OK : ErrorCodeConfig.CODE_IO_EXCEPTION, null);
                if (url != null) {
                    callbackContext.success(res.toJSONObject());
                } else {
                    callbackContext.error(res.toJSONObject());
                }
            } else {
                EmapClientResult res = EmapClientResult.generateEmapClientResult(
                        this.cordova.getActivity(), ErrorCodeConfig.CODE_FILE_NOT_EXIST, null);
                callbackContext.error(res.toJSONObject());
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (FileNotFoundException e) {
            // insertImage opens the file itself and throws FileNotFoundException when it cannot,
            // for example if the file disappears between exists() and the insert. This case is
            // reported with the same CODE_IO_EXCEPTION as a null url.
            e.printStackTrace();
            EmapClientResult res = EmapClientResult.generateEmapClientResult(
                    this.cordova.getActivity(), ErrorCodeConfig.CODE_IO_EXCEPTION, null);
            callbackContext.error(res.toJSONObject());
        }
        return true;
    }

    /**
     * Get the player status.
     * 
     * @param args
     * @param callbackContext
     */
    private void doGetStatus(JSONArray args, CallbackContext callbackContext) {
        // Answers with the raw int status, the same value the other handlers compare against
        // A_STATE ordinals. No state check is made, so this call succeeds even when nothing is
        // loaded.
        EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
        com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();
        int status = mediaService.getPlayerStatus();
        EmapClientResult res = EmapClientResult.generateEmapClientResult(
                this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, status);
        callbackContext.success(res.toJSONObject());
    }

    /**
     * Get the media file's duration.
     * 
     * @param args
     * @param callbackContext
     */
    private void doGetDuration(JSONArray args, CallbackContext callbackContext) {
        EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
        com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();
        int status = mediaService.getPlayerStatus();
        // With no media loaded (state none) there is no duration to ask for, so the call is
        // refused with CODE_MEDIA_NORUNNING. Any other state, including ended, returns
        // getDuration() as the value.
        if (status == com.melbevan.fordowners.core.service.MediaService.A_STATE.none.ordinal()) {
            EmapClientResult res = EmapClientResult.generateEmapClientResult(
                    this.cordova.getActivity(), ErrorCodeConfig.CODE_MEDIA_NORUNNING, null);
            callbackContext.error(res.toJSONObject());
        } else {
            int duration = mediaService.getDuration();
            EmapClientResult res = EmapClientResult.generateEmapClientResult(
                    this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, duration);
            callbackContext.success(res.toJSONObject());
        }
    }

    /**
     * Get the current position in media playback.
     * 
     * @param args
     * @param callbackContext
     */
    private void doGetCurrentPos(JSONArray args, CallbackContext callbackContext) {
        EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
        com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();
        int status = mediaService.getPlayerStatus();
        // Same guard as doGetDuration: only state none is refused, so a paused or ended player
        // still reports its position.
        if (status == com.melbevan.fordowners.core.service.MediaService.A_STATE.none.ordinal()) {
            EmapClientResult res = EmapClientResult.generateEmapClientResult(
                    this.cordova.getActivity(), ErrorCodeConfig.CODE_MEDIA_NORUNNING, null);
            callbackContext.error(res.toJSONObject());
        } else {
            int pos = mediaService.getCurrentPosition();
            EmapClientResult res = EmapClientResult.generateEmapClientResult(
                    this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, pos);
            callbackContext.success(res.toJSONObject());
        }
    }

    /**
     * Set the volume for audio playback.
     * 
     * @param args
     * @param callbackContext
     */
    private void doSetVolumn(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject obj = args.getJSONObject(0);
            // optDouble returns NaN when "volume" is absent or not numeric, and the NaN test turns
            // that into CODE_INPUT_DATA_INVALID instead of an exception. Valid values run from 0
            // to 100 inclusive.
            double vol = obj.optDouble("volume");
            if (Double.isNaN(vol) || vol < 0 || vol > 100) {
                // volume value is not acceptable
                EmapClientResult res = EmapClientResult.generateEmapClientResult(
                        this.cordova.getActivity(), ErrorCodeConfig.CODE_INPUT_DATA_INVALID,
                        null);
                callbackContext.error(res.toJSONObject());
            } else {
                EmapApplication application = (EmapApplication) this.cordova.getActivity()
                        .getApplication();
                com.melbevan.fordowners.core.service.MediaService mediaService = application
                        .getServiceLocator().getMediaService();
                // The cast drops the fraction, so 57.9 becomes 57. The range check above uses the
                // unrounded value, so 100.0 passes and 100.5 is refused.
                mediaService.setVolume((int) vol);
                EmapClientResult res = EmapClientResult.generateEmapClientResult(
                        this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
                callbackContext.success(res.toJSONObject());
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Seek to the specified position.
     * 
     * @param args
     * @param callbackContext
     */
    private void doSeekToMedia(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject obj = args.getJSONObject(0);
            // Unlike volume, position is read with getDouble, so a missing or non-numeric value
            // throws JSONException and the caller gets JSON_EXCEPTION rather than
            // CODE_INPUT_DATA_INVALID.
            double pos = obj.getDouble("position");
            EmapApplication application = (EmapApplication) this.cordova.getActivity()
                    .getApplication();
            com.melbevan.fordowners.core.service.MediaService mediaService = application
                    .getServiceLocator().getMediaService();
            int state = mediaService.getPlayerStatus();
            // The checks run in order, no media first and then range, so an out-of-range seek with
            // nothing loaded reports CODE_MEDIA_NORUNNING.
            if (state == com.melbevan.fordowners.core.service.MediaService.A_STATE.none.ordinal()) {
                EmapClientResult res = EmapClientResult.generateEmapClientResult(
                        this.cordova.getActivity(),
                        ErrorCodeConfig.CODE_MEDIA_NORUNNING, null);
                callbackContext.error(res.toJSONObject());
            } else if (pos < 0 || pos > mediaService.getDuration()) {
                // position value is not acceptable
                EmapClientResult res = EmapClientResult.generateEmapClientResult(
                        this.cordova.getActivity(), ErrorCodeConfig.CODE_INPUT_DATA_INVALID,
                        pos);
                // The rejected position is echoed back as the result value. For example, with a
                // duration of 30000 a request for 45000 returns 45000 with
                // CODE_INPUT_DATA_INVALID. Both bounds are inclusive, so seeking exactly to 0 or
                // to the duration is accepted.
                callbackContext.error(res.toJSONObject());
            } else {
                // A playing or paused player gets only seekTo with the truncated position, for
                // example 1234.9 becomes 1234.
                if (state == com.melbevan.fordowners.core.service.MediaService.A_STATE.playing.ordinal()
                        || state == com.melbevan.fordowners.core.service.MediaService.A_STATE.paused.ordinal()) {
                    mediaService.seekTo((int) pos);
                    EmapClientResult res = EmapClientResult.generateEmapClientResult(
                            this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
                    callbackContext.success(res.toJSONObject());
                } else if (state == com.melbevan.fordowners.core.service.MediaService.A_STATE.ended.ordinal()){
                    mediaService.seekTo((int) pos);
                    mediaService.pause();
                    EmapClientResult res = EmapClientResult.generateEmapClientResult(
                            this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
                    callbackContext.success(res.toJSONObject());
                }
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Pause the playing audio.
     * 
     * @param args
     * @param callbackContext
     */
    private void doPauseMedia(JSONArray args, CallbackContext callbackContext) {
        EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
        com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();
        int status = mediaService.getPlayerStatus();
        // Pausing needs a loaded track that has not finished, so none and ended are both refused
        // with CODE_MEDIA_NORUNNING. A player that is already paused is still passed to pause()
        // and answered with CODE_OK.
        if (status == com.melbevan.fordowners.core.service.MediaService.A_STATE.none.ordinal()
                || status == com.melbevan.fordowners.core.service.MediaService.A_STATE.ended.ordinal()) {
            EmapClientResult res = EmapClientResult.generateEmapClientResult(
                    this.cordova.getActivity(), ErrorCodeConfig.CODE_MEDIA_NORUNNING, null);
            callbackContext.error(res.toJSONObject());
        } else {
            mediaService.pause();
            EmapClientResult res = EmapClientResult.generateEmapClientResult(
                    this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
            callbackContext.success(res.toJSONObject());
        }
    }

    /**
     * Stop the playing audio and reset the player.
     * 
     * @param args
     * @param callbackContext
     */
    private void doStopMedia(JSONArray args, CallbackContext callbackContext) {
        EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
        com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();
        // stop() is called without reading the status first, so stopping an idle player still
        // answers CODE_OK.
        mediaService.stop();
        EmapClientResult res = EmapClientResult.generateEmapClientResult(
                this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
        callbackContext.success(res.toJSONObject());
    }

    /**
     * Play the audio media file.
     * 
     * @param args
     * @param callbackContext
     */
    private void doPlayMedia(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject obj = args.getJSONObject(0);
            // getString makes "path" mandatory. A missing key reaches the JSON_EXCEPTION branch
            // before any playback starts.
            String filePath = obj.getString("path");
            EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
            com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();

            File path = new File(filePath);
            // A non-empty path that is not an existing file is taken as relative to the app's mobi
            // path, so "audio/a.mp3" becomes the mobi path, a separator and "audio/a.mp3". An
            // empty path skips this step and reaches play() unchanged.
            if (filePath.length() > 0 && !path.exists()) {
                ServiceInfo serviceInfo = application.getServiceLocator().getResourceManager().getServiceInfo();
                filePath = serviceInfo.getMobiAppPath() + File.separator + filePath;
            }
            
            // No result is sent from this method on the normal path. The callback is answered
            // later from onStartSuccess or onStartFail, so the JavaScript call gets its answer
            // only when one of them runs.
            com.melbevan.fordowners.core.service.MediaService.MediaPlayListener listener =
                    new com.melbevan.fordowners.core.service.MediaService.MediaPlayListener() {
                /**
                 * Called when play failed.
                 * 
                 * @param failCode
                 *            the reason why start failed
                 */
                public void onStartFail(int failCode) {
                    // failCode is passed straight through as the result code, so its values come
                    // from the media service and not from this class.
                    EmapClientResult res = EmapClientResult.generateEmapClientResult(
                            MediaService.this.cordova.getActivity(), failCode, null);
                    callbackContext.error(res.toJSONObject());
                }

                /**
                 * Called when play started successfully.
                 */
                public void onStartSuccess() {
                    EmapClientResult res = EmapClientResult.generateEmapClientResult(
                            MediaService.this.cordova.getActivity(),
                            ErrorCodeConfig.CODE_OK, null);
                    callbackContext.success(res.toJSONObject());
                }

                /**
                 * Called when play completed.
                 */
                public void onCompletion() {
                    // The original callback was already answered when playback started, so
                    // completion is announced as the document event emap_audioended instead.
                    fireEvent("emap_audioended");
                }

                /**
                 * Called if any error happened.
                 * 
                 * @param errorMessage
                 *            Explains the error
                 */
                public void onError(String errorMessage) {
                }
            };
            
            // play() gets the path after any rewrite above, together with the listener that
            // reports its outcome.
            mediaService.play(filePath, listener);
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Fires a JavaScript event on the main interface. This is a convenience method to perform actual event firing logic.
     * 
     * @param eventName
     *            The name of the event to fire.
     */
    private void fireEvent(final String eventName) {
        // Builds a javascript: URL that calls cordova.fireDocumentEvent with an empty emapContent
        // object, then loads it into the activity's WebView. The try/catch inside the script sends
        // a failure to the console instead of the native side. The host activity must be a
        // CordovaActivity, or this cast throws ClassCastException.
        CordovaActivity activity = (CordovaActivity) this.cordova.getActivity();

        final String js = "javascript:try{cordova.fireDocumentEvent('" + eventName + "', {emapContent:{}});}catch(e){console.log('exception firing "
                + eventName + " event from native');};";
        Log.d(TAG, js);
        activity.loadUrl(js);
    }

    /**
     * Get image meta.
     * 
     * @param args
     * @param callbackContext
     * @return
     */
    public boolean getImageMeta(final JSONArray args, final CallbackContext callbackContext) {
        // The work runs on Cordova's thread pool and the method returns true at once. The answer
        // is sent from the worker thread when the media service returns.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONObject obj = args.optJSONObject(0);
                String path = obj.optString("path");
                Uri uri = Uri.parse(Uri.decode(path));
                EmapApplication application = (EmapApplication) MediaService.this.cordova.getActivity().getApplication();
                com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();
                // A null meta is answered with CODE_FILE_TYPE_ERROR, which covers any file the
                // media service could not read as an image.
                ImageMeta meta = mediaService.getImageMeta(new File(getRealPath(uri, cordova)));
                if (meta != null) {
                    Map<String, Object> rtnValue = null;
                    // The ImageMeta is written to a JSON string and read back as a HashMap, so the
                    // result carries plain map values instead of the bean itself. If either step
                    // fails, an empty map is still sent with CODE_OK.
                    ObjectMapper objectmapper = new ObjectMapper();
                    try {
                        String jsonMeta = objectmapper.writeValueAsString(meta);
                        rtnValue = objectmapper.readValue(jsonMeta, HashMap.class);
                    } catch (JsonProcessingException e) {
                        rtnValue = new HashMap<String, Object>();
                        e.printStackTrace();
                    } catch (IOException e) {
                        rtnValue = new HashMap<String, Object>();
                        e.printStackTrace();
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(MediaService.this.cordova
                            .getActivity(), ErrorCodeConfig.CODE_OK, rtnValue).toJSONObject()));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(
                            MediaService.this.cordova.getActivity(), ErrorCodeConfig.CODE_FILE_TYPE_ERROR, null).toJSONObject()));
                }
            }
        });
        return true;
    }

    /**
     * Resize the image.
     * 
     * @param args
     * @param callbackContext
     * @return
     */
    public boolean resizeImage(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONObject obj = args.optJSONObject(0);
                String path = obj.optString("path");
                int tWidth = obj.optInt("width");
                int tHeight = obj.optInt("height");
                Uri uri = Uri.parse(path);

                EmapApplication application = (EmapApplication) MediaService.this.cordova.getActivity().getApplication();
                com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();

                File resizeFile = mediaService.resizeImageFile(new File(uri.getPath()), tWidth, tHeight);
                if (resizeFile != null) {
                    HashMap<String, Object> rtnValue = new HashMap<String, Object>();
                    rtnValue.put("path", Uri.fromFile(resizeFile).toString());
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(MediaService.this.cordova
                            .getActivity(), ErrorCodeConfig.CODE_OK, rtnValue).toJSONObject()));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(
                            MediaService.this.cordova.getActivity(), ErrorCodeConfig.CODE_IO_EXCEPTION, null).toJSONObject()));
                }
            }
        });

        return true;
    }

    /**
     * Crop the image.
     * 
     * @param args
     * @param callbackContext
     * @return
     */
    public boolean trimImage(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONObject obj = args.optJSONObject(0);
                String path = obj.optString("path");
                int top = obj.optInt("top");
                int left = obj.optInt("left");
                int width = obj.optInt("width");
                int height = obj.optInt("height");
                Uri uri = Uri.parse(path);

                EmapApplication application = (EmapApplication) MediaService.this.cordova.getActivity().getApplication();
                com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();

                // The JSON is read top first, but trimImageFile takes left first and then top,
                // width and height. Keep that argument order when either side changes.
                File trimFile = mediaService.trimImageFile(new File(uri.getPath()), left, top, width, height);
                if (trimFile != null) {
                    HashMap<String, Object> rtnValue = new HashMap<String, Object>();
                    rtnValue.put("path", Uri.fromFile(trimFile).toString());
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(MediaService.this.cordova
                            .getActivity(), ErrorCodeConfig.CODE_OK, rtnValue).toJSONObject()));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(
                            MediaService.this.cordova.getActivity(), ErrorCodeConfig.CODE_IO_EXCEPTION, null).toJSONObject()));
                }
            }
        });
        return true;
    }

    /**
     * Rotate the image by specific angle.
     * 
     * @param args
     * @param callbackContext
     * @return
     */
    public boolean rotateImage(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONObject obj = args.optJSONObject(0);
                String path = obj.optString("path");
                // angle is read with optInt, so a missing value becomes 0 and a fractional one
                // such as 45.5 becomes 45 before rotateImageFile sees it.
                int angle = obj.optInt("angle");
                Uri uri = Uri.parse(path);
                EmapApplication application = (EmapApplication) MediaService.this.cordova.getActivity().getApplication();
                com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();
                File rotateFile = mediaService.rotateImageFile(new File(uri.getPath()), angle);

                if (rotateFile != null) {
                    HashMap<String, Object> rtnValue = new HashMap<String, Object>();
                    rtnValue.put("path", Uri.fromFile(rotateFile).toString());
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(MediaService.this.cordova
                            .getActivity(), ErrorCodeConfig.CODE_OK, rtnValue).toJSONObject()));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(
                            MediaService.this.cordova.getActivity(), ErrorCodeConfig.CODE_IO_EXCEPTION, null).toJSONObject()));
                }
            }
        });
        return true;
    }

    /**
     * Mix the source image with the mask.
     * 
     * @param args
     * @param callbackContext
     * @return
     */
    public boolean maskImage(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONObject obj = args.optJSONObject(0);
                String pathSource = obj.optString("pathSrc");
                String pathMask = obj.optString("pathMask");
                // When a key is absent, left and top default to 0 and width and height to -1. How
                // -1 is used is up to maskImageFile.
                int left = obj.optInt("left", 0);
                int top = obj.optInt("top", 0);
                int width = obj.optInt("width", -1);
                int height = obj.optInt("height", -1);
                Uri srcUri = Uri.parse(pathSource);
                Uri maskUri = Uri.parse(pathMask);

                EmapApplication application = (EmapApplication) MediaService.this.cordova.getActivity().getApplication();
                com.melbevan.fordowners.core.service.MediaService mediaService = application.getServiceLocator().getMediaService();

                File resultFile = mediaService.maskImageFile(new File(getRealPath(srcUri, cordova)), new File(getRealPath(maskUri, cordova)), left,
                        top, width, height);

                if (resultFile != null) {
                    HashMap<String, Object> rtnValue = new HashMap<String, Object>();
                    rtnValue.put("path", Uri.fromFile(resultFile).toString());

                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(MediaService.this.cordova
                            .getActivity(), ErrorCodeConfig.CODE_OK, rtnValue).toJSONObject()));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(
                            MediaService.this.cordova.getActivity(), ErrorCodeConfig.CODE_IO_EXCEPTION, null).toJSONObject()));
                }
            }
        });
        return true;
    }

    /**
     * Returns the real path of the given URI string. If the given URI string represents a content:// URI, the real path is retrieved from the media
     * store.
     * 
     * @param uri
     *            The URI string of the audio/image/video
     * @param cordova
     *            The current application context
     * @return the full path to the file
     */
    @SuppressWarnings("deprecation")
    private static String getRealPath(Uri uri, CordovaInterface cordova) {
        // Turns the Uri into its string form and delegates, so both overloads resolve a path the
        // same way.
        return getRealPath(uri.toString(), cordova.getActivity());
    }

    /**
     * Returns the real path of the given URI string. If the given URI string represents a content:// URI, the real path is retrieved from the media
     * store.
     * 
     * @param uriString
     *            the URI string of the audio/image/video
     * @param activity
     *            the current activity
     * @return the full path to the file
     */
    private static String getRealPath(String uriString, Activity activity) {
        String realPath = null;
        final String _DATA = "_data";

        // If the given URI string represents a content:// URI
        if (uriString.startsWith("content://")) {
            String[] proj = {_DATA};
            // managedQuery ties the cursor to the activity's lifecycle, and only the _data value
            // of the first row is read. getColumnIndexOrThrow throws IllegalArgumentException if
            // the provider has no _data column.
            Cursor cursor = activity.managedQuery(Uri.parse(uriString), proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(_DATA);
            cursor.moveToFirst();
            realPath = cursor.getString(column_index);
            if (realPath == null) {
                LOG.e(TAG, "Could get real path for URI string %s", uriString);
            }
            // Else if the given URI string represents a file:// URI
        } else if (uriString.startsWith("file://")) {
            realPath = uriString.substring(7);
            // Asset URIs point inside the app package and have no file-system path, so they
            // resolve to null after logging.
            if (realPath.startsWith("/android_asset/")) {
                LOG.e(TAG, "Cannot get real path for URI string %s because it is a file:///android_asset/ URI.", uriString);
                realPath = null;
            }
            // Else the given URI string does not represent any URI that we know how to handle
        } else {
            // A string with neither prefix is treated as a plain file path and passes through
            // untouched, for example "/sdcard/a.jpg".
            realPath = uriString;
        }
        return realPath;
    }
}
