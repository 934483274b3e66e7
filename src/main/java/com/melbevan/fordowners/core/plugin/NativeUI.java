/*
 * Bridges JavaScript calls from a Cordova web view to native Android UI: execute matches the
 * action name, ignoring case, against the command constants and hands the JSON arguments to one
 * private handler. Most handlers read their options from the first element of args, fetch
 * UIManager or ExternalService from the application's service locator, and answer through the
 * CallbackContext, usually with an EmapClientResult built from an ErrorCodeConfig code. Dialog
 * handlers answer later, from listener callbacks, reporting a user cancel as ERROR with
 * CODE_CANCEL and a choice as OK with CODE_OK plus the value. The progressDialog field is state
 * shared by startBusy, stopBusy and the busy dialog's cancel listener.
 */
package com.melbevan.fordowners.core.plugin;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.service.ExternalService;
import com.melbevan.fordowners.core.service.UIManager;

import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeUI extends CordovaPlugin {

    private static final String TAG = NativeUI.class.getSimpleName();

    /**
     * Action names the web side passes to execute. Matching ignores case, so "STARTBUSY" also
     * reaches startBusy.
     */
    public static final String COMMAND_KEY_START_BUSY = "startBusy";
    public static final String COMMAND_KEY_STOP_BUSY = "stopBusy";
    public static final String COMMAND_KEY_SHOW_POPUP_MENU = "showPopupMenu";
    public static final String COMMAND_KEY_DATE_PICKER = "datePicker";
    public static final String COMMAND_KEY_TIME_PICKER = "timePicker";
    public static final String COMMAND_KEY_READ_BARCODE = "readBarcode";
    public static final String COMMAND_KEY_OPEN_URL = "openUrl";
    public static final String COMMAND_KEY_SHOW_COMBOBOX = "showComboBox";
    public static final String COMMAND_KEY_SHOW_MULTILEVELLIST = "showMultiLevelList";
    public static final String COMMAND_KEY_SEARCH_LIST = "openSearchList";
    public static final String COMMAND_KEY_VIEW_FILE = "viewFile";

    public static final String COMMAND_KEY_SHOW_MAP = "showMap";
    public static final String COMMAND_KEY_EMAP_INAPPBROWSER = "inAppBrowser";

    /**
     * The busy dialog currently shown, or null. It is set and cleared inside UI-thread runnables
     * and the cancel listener, and startBusy also clears it directly before posting a new dialog.
     */
    public ProgressDialog progressDialog = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute action = " + action + " ; args = " + args);

        boolean ret = false;

        if(COMMAND_KEY_START_BUSY.equalsIgnoreCase(action)){
            ret = startBusy(args, callbackContext);
        } else if(COMMAND_KEY_STOP_BUSY.equalsIgnoreCase(action)){
            ret = stopBusy(args, callbackContext);
        } else if(COMMAND_KEY_SHOW_POPUP_MENU.equalsIgnoreCase(action)){
            ret =  showPopupMenu(args, callbackContext);
        } else if(COMMAND_KEY_OPEN_URL.equalsIgnoreCase(action)) {
            ret = openUrl(args, callbackContext);
        } else if(COMMAND_KEY_DATE_PICKER.equalsIgnoreCase(action)){
            ret = showDatePicker(args, callbackContext);
        } else if(COMMAND_KEY_TIME_PICKER.equalsIgnoreCase(action)){
            ret = showTimePicker(args,callbackContext);
        } else if(COMMAND_KEY_SHOW_COMBOBOX.equalsIgnoreCase(action)){
            ret = showComboBox(args,callbackContext);
        } else if(COMMAND_KEY_READ_BARCODE.equalsIgnoreCase(action)) {
            ret = readBarcode(args,callbackContext);
        } else if(COMMAND_KEY_VIEW_FILE.equalsIgnoreCase(action)){
            ret = viewFile(args,callbackContext);
        } else if(COMMAND_KEY_SEARCH_LIST.equalsIgnoreCase(action)){
            // A JSONException from searchList, such as a missing "title" or "items", is swallowed
            // here. In that case ret stays false and this class sends no result.
            // showMultiLevelList instead lets its JSONException leave execute.
            try {
                ret=searchList(args,callbackContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(COMMAND_KEY_EMAP_INAPPBROWSER.equalsIgnoreCase(action)){
            EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
            // The args array is handed over whole, not just its first element. OK with CODE_OK is
            // sent as soon as inAppBrowse returns, and this class sends nothing further for the
            // call.
            application.getServiceLocator().getUIManager().inAppBrowse(this.cordova.getActivity(), args, callbackContext);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null).toJSONObject()));
            ret=true;
        } else if(COMMAND_KEY_SHOW_MAP.equalsIgnoreCase(action)){
            ret=showMap(args,callbackContext);
        } else if(COMMAND_KEY_SHOW_MULTILEVELLIST.equalsIgnoreCase(action)){
            ret = showMultiLevelList(args,callbackContext);
        }

        return ret;
    }

    /**
     * Shows a modal busy dialog. It stays up until stopBusy, another startBusy, or a user cancel
     * when cancelable is true.
     */
    private boolean startBusy(JSONArray args, final CallbackContext callbackContext) {
        try {
            JSONObject json = args.getJSONObject(0);

            // A missing caption gives an empty message. Unless cancelable is true, the user can't
            // cancel the dialog with the back key.
            final String caption = json.optString("caption");
            final boolean cancelable = json.optBoolean("cancelable", false);

            // Any earlier dialog is closed first, so two startBusy calls in a row leave only one
            // dialog. This runs on the calling thread, not inside the posted runnable.
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }

            final CordovaInterface cordova = this.cordova;
            final NativeUI ui = this;
            Runnable runnable = new Runnable() {
                public void run() {
                    // No OK is sent when the dialog appears. The callback only hears back if the
                    // user cancels it.
                    ui.progressDialog = new ProgressDialog(cordova.getActivity());
                    ui.progressDialog.setMessage(caption);
                    ui.progressDialog.setCancelable(cancelable);
                    ui.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            // A cancel reports ERROR with CODE_CANCEL and clears the field, so a
                            // later stopBusy finds nothing to dismiss.
                            EmapClientResult ret = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null);
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ret.toJSONObject()));
                            ui.progressDialog = null;
                        }
                    });
                    ui.progressDialog.show();
                }
            };
            this.cordova.getActivity().runOnUiThread(runnable);
        } catch (JSONException e) {
            Log.e(TAG, "startBusy params error");
            // Reached when args has no object at index 0. No dialog is shown in that case.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }

        return true;
    }

    private boolean stopBusy(JSONArray args, CallbackContext callbackContext) {
        // Sends OK whether or not a dialog was showing, so calling this twice is harmless. The
        // dialog is dismissed on the UI thread, after a busy dialog that startBusy posted there.
        final NativeUI ui = this;
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(ui.progressDialog != null){
                    ui.progressDialog.dismiss();
                    ui.progressDialog = null;
                }
            }
        });

        // OK goes out immediately, before the posted dismissal has run on the UI thread.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

        return true;
    }

    private boolean showPopupMenu(JSONArray args, final CallbackContext callbackContext) {
        try {
            EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
            final UIManager uiManager = application.getServiceLocator().getUIManager();

            JSONObject json = args.getJSONObject(0);
            String title = json.optString("title", "");
            // items is required, so a missing key throws and is answered with JSON_EXCEPTION. The
            // title falls back to an empty string.
            JSONArray items = json.getJSONArray("items");

            uiManager.showPopupMenu(this.cordova.getActivity(), title, items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A value of -1 is reported as a cancel. Any other value becomes the data of
                    // an OK result: if the listener reports 2, the web side gets OK with data 2.
                    if (which == -1) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null).toJSONObject()));
                    } else {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, which).toJSONObject()));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }

        return true;
    }

    private boolean openUrl(JSONArray args, final CallbackContext callbackContext){
        // optJSONObject yields null instead of throwing when the first argument is missing or is
        // not an object. A missing url becomes an empty string.
        JSONObject json = args.optJSONObject(0);
        if(json != null){
            String url = json.optString("url");
            EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
            ExternalService externalService = application.getServiceLocator().getExternalService();

            // The OK is sent right after openWebBrowser returns; nothing here waits on the
            // browser.
            externalService.openWebBrowser(url, null);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null).toJSONObject()));
        }

        return true;
    }

    /**
     * Opens a date picker through UIManager and answers once the listener fires.
     */
    private boolean showDatePicker(JSONArray args, final CallbackContext callbackContext) {
        try {
            JSONObject json = args.getJSONObject(0);

            // All three values are epoch milliseconds. When the keys are absent, both bounds
            // default to 0 and selected defaults to the current time; how a 0 bound is treated is
            // left to pickDate.
            long mindateInMillis = json.optLong("minDate", 0);
            long maxdateInMillis = json.optLong("maxDate", 0);
            long selectedTimeInMillis = json.optLong("selected", System.currentTimeMillis());

            EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
            UIManager uiManager = application.getServiceLocator().getUIManager();

            uiManager.pickDate(this.cordova.getActivity(), mindateInMillis, maxdateInMillis, selectedTimeInMillis, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // A null picker is taken as a cancel.
                    if (datePicker != null) {
                        // The calendar starts at the current moment and only year, month and day
                        // are replaced. The returned millis therefore carry the current time of
                        // day. Month stays zero-based, as DatePicker delivers it.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, calendar.getTimeInMillis()).toJSONObject()));
                    } else {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null).toJSONObject()));
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "showDatePicker params error");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }

        return true;
    }

    /**
     * Opens a time picker preset from the selected millis and answers once the listener fires.
     */
    private boolean showTimePicker(JSONArray args, final CallbackContext callbackContext){
        try {
            JSONObject json = args.getJSONObject(0);
            // Only the local hour and minute of selected preset the picker. For a selected value
            // whose local time is 14:05, the picker opens at hour 14, minute 5.
            long selectedTimeInMillis = json.optLong("selected", System.currentTimeMillis());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(selectedTimeInMillis));

            EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
            UIManager uiManager = application.getServiceLocator().getUIManager();

            uiManager.pickTime(this.cordova.getActivity(), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    if (timePicker != null) {
                        // The result is built on the current date with only hour and minute
                        // replaced. Seconds and milliseconds therefore come from the moment the
                        // listener runs.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, calendar.getTimeInMillis()).toJSONObject()));
                    } else {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null).toJSONObject()));
                    }
                }
            });
        }catch (JSONException e){
            Log.e(TAG, "showTimePicker params error");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }

        return true;
    }

    private boolean showComboBox(JSONArray args, final CallbackContext callbackContext){
        try {
            EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
            final UIManager uiManager = application.getServiceLocator().getUIManager();

            JSONObject json = args.getJSONObject(0);
            // Unlike in showPopupMenu, title is required here, so a missing title ends in
            // JSON_EXCEPTION.
            String title = json.getString("title");
            JSONArray items = json.getJSONArray("items");

            // Stays -1 when the key is absent, and -1 is passed to showCombo as is.
            int selected = -1;
            if(json.has("selected")){
                selected = json.getInt("selected");
            }

            int len = items.length();
            String[] captions = new String[len];
            for(int i = 0;i < len;i ++){
                captions[i] = items.getJSONObject(i).getString("caption");
            }

            uiManager.showCombo(this.cordova.getActivity(), title, items, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int whichBt) {
                    // Same convention as showPopupMenu: -1 is a cancel, and any other value is
                    // sent as the chosen value.
                    if(whichBt == -1){
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null).toJSONObject()));
                    }else{
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, whichBt).toJSONObject()));
                    }
                }
            }, true, null);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }

        return true;
    }

    private boolean readBarcode(JSONArray args,final CallbackContext callbackContext) {
        EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
        ExternalService externalService = application.getServiceLocator().getExternalService();

        // mode falls back to 0 both when the first argument is missing and when it has no mode
        // key. What each mode means is decided by scanCode.
        JSONObject json = args.optJSONObject(0);
        int mode = 0;
        if(json != null){
            mode = json.optInt("mode", 0);
        }

        externalService.scanCode(mode, new ExternalService.ExternalCallBack() {
            @Override
            public void ecSuccess(Object result) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, result).toJSONObject()));
            }

            @Override
            public void ecFail(Object result) {
                // Failure sends a bare ERROR with no EmapClientResult payload, so the web side
                // gets no error code here, unlike the cancel results elsewhere.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        });

        return true;
    }

    /**
     * Declares JSONException instead of catching it; the catch around the call in execute is what
     * handles it.
     */
    private boolean searchList(JSONArray args,final CallbackContext callbackContext) throws JSONException {
        EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
        final UIManager uiManager = application.getServiceLocator().getUIManager();
        JSONObject json = args.getJSONObject(0);
        String title = json.getString("title");
        JSONArray items = json.getJSONArray("items");
        uiManager.searchlist(this.cordova.getActivity(),title,items,new UIManager.UIManagerCallBack() {
            @Override
            public void ecSuccess(Object result) {
                // Cancel is detected through toString, so both an Integer -1 and the string "-1"
                // count as a cancel. Any other result is passed through as OK data.
                if(result.toString().equals("-1")){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null).toJSONObject()));
                }else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, result).toJSONObject()));
                }            }

            @Override
            public void ecFail(Object result) {
                // As in readBarcode, a failure carries no result code.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        });
        return true;
    }

    /**
     * A JSONException here, such as a missing title or items or a non-integer minLevel, is not
     * caught in execute and leaves it to Cordova's caller.
     */
    private boolean showMultiLevelList(JSONArray args,final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "showMultiLevelList");
        EmapApplication application = (EmapApplication)this.cordova.getActivity().getApplication();

        final UIManager uiManager = application.getServiceLocator().getUIManager();
        JSONObject json = args.getJSONObject(0);

        String title = json.getString("title");
        // When the optional keys are absent, selected stays null and both levels stay -1.
        // multiLevelList receives these values unchanged.
        String selected = null;
        int minLevel = -1;
        int maxLevel = -1;
        if(json.has("selected")){
            selected = json.getString("selected");
        }
        if(json.has("minLevel")){
            minLevel = json.getInt("minLevel");
        }
        if(json.has("maxLevel")){
            maxLevel = json.getInt("maxLevel");
        }

        JSONArray items = json.getJSONArray("items");

        uiManager.multiLevelList(this.cordova.getActivity(),title,selected,minLevel,maxLevel,items,new UIManager.UIManagerCallBack() {
            @Override
            public void ecSuccess(Object result) {
                // Uses the same string check as searchList to spot a cancel.
                if(result.toString().equals("-1")){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null).toJSONObject()));
                }else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, result).toJSONObject()));
                }            }

            @Override
            public void ecFail(Object result) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        });

        return true;
    }

    private boolean viewFile(JSONArray args,final CallbackContext callbackContext){
        try {
            EmapApplication application = (EmapApplication) this.cordova.getActivity().getApplication();
            final UIManager uiManager = application.getServiceLocator().getUIManager();

            JSONObject json = args.getJSONObject(0);
            // A missing path becomes an empty string, a missing type null, so that viewFile takes
            // the type from the path's extension.
            String path = json.optString("path");
            String type = json.optString("type", null);
            // Only a JSONException raised here leads to JSON_EXCEPTION. Otherwise OK follows as
            // soon as viewFile returns.
            uiManager.viewFile(this.cordova.getActivity(), path, type);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null).toJSONObject()));
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return true;
    }

    private boolean showMap(JSONArray args,final CallbackContext callbackContext){
        return true;
    }
}
