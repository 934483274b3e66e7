/*
 * Provides the app's Android UI services: a busy dialog kept as a tagged fragment, popup-menu,
 * combo, alert and date/time dialogs, toasts, one-shot alarms that broadcast to EventReceiver,
 * opening local files by type, and launching list-choice and web-view activities. The list pickers
 * store the caller's callback in one shared field and start an activity. handleMessage later
 * receives a Message whose what is MSG_SEARCH or MSG_MULTI_LEVEL, with an Intent in obj; it calls
 * that callback once and clears it. setPushNotification and cancelPushNotification build their
 * PendingIntent through eventIntent, so the same event id reaches the same alarm.
 */
package com.melbevan.fordowners.core.service.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.melbevan.fordowners.core.R;
import com.melbevan.fordowners.core.ext.EventReceiver;
import com.melbevan.fordowners.core.ext.MultiLevelListAgentAct;
import com.melbevan.fordowners.core.ext.SeachListAgentAct;
import com.melbevan.fordowners.core.fragment.ProgressDialogFragment;
import com.melbevan.fordowners.core.service.UIManager;
import com.melbevan.fordowners.core.ui.WebViewUi;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIManagerImpl extends UIManager {

    /**
     * Fragment tags; FRAGTAG_PROGRESS_DIALOG is how showBusyDialog and stopBusyDialog find the
     * same busy-dialog fragment.
     */
    private static final String FRAGTAG_PROGRESS_DIALOG	    = "progessDialogFragment";
    private static final String FRAGTAG_ALERT_DIALOG	    = "alertDialogFragment";
    private static final String FRAGTAG_POPUPMENU_DIALOG	= "popupMenuDialogFragment";
    private static final String FRAGTAG_DATEPICKER_DIALOG   = "datePickerDialogFragment";
    private static final String FRAGTAG_TIMEPICKER_DIALOG   = "timePickerDialogFragment";
    private static final String FRAGTAG_COMBO_DIALOG        = "comboDialogFragment";

    /**
     * Single slot for the pending searchlist or multiLevelList callback, so a new request
     * overwrites one not yet answered; each handled result sets it back to null.
     */
    private UIManagerCallBack uIManagerCallBack;

    public UIManagerImpl(Context context) {
        super(context);
    }



    /**
     * The activity must be a FragmentActivity or the cast throws. Any busy dialog already shown is
     * dismissed first, so at most one fragment with this tag is added by these calls. Synchronized
     * so show and stop calls on this manager do not interleave.
     */
    @Override
    public synchronized void showBusyDialog(Activity activity, String message, DialogInterface.OnCancelListener listener) {
        FragmentActivity fragmentActivity = (FragmentActivity) activity;

        ProgressDialogFragment	progressDialogFragment = (ProgressDialogFragment) fragmentActivity.getSupportFragmentManager()
                .findFragmentByTag(FRAGTAG_PROGRESS_DIALOG);
        // Dismissing with state loss allowed avoids an exception when the activity has already
        // saved its state.
        if (progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
        }
        progressDialogFragment = new ProgressDialogFragment();
        Bundle b = new Bundle();
        progressDialogFragment.setArguments(b);   //set 是存  get是取  数据都是通过bundle这个容器。可以携带很多数据
        b.putString("message", message);

        // With no listener the user cannot dismiss the dialog; only stopBusyDialog or a further
        // showBusyDialog removes it.
        if (listener == null) {
            progressDialogFragment.setCancelable(false);
        } else {
            progressDialogFragment.onCancel(new DialogInterface() {
                public void dismiss() {
                }

                public void cancel() {
                    listener.onCancel(this);
                }
            });
        }

        progressDialogFragment.show(fragmentActivity.getSupportFragmentManager(), FRAGTAG_PROGRESS_DIALOG);
    }

    /**
     * Does nothing when no busy dialog with the tag is present.
     */
    @Override
    public synchronized void stopBusyDialog(Activity activity) {
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        ProgressDialogFragment	progressDialogFragment = (ProgressDialogFragment) fragmentActivity.getSupportFragmentManager()
                .findFragmentByTag(FRAGTAG_PROGRESS_DIALOG);
        if (progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Each menu item's "caption" becomes one row, and the listener receives the row index.
     */
    @Override
    public void showPopupMenu(Activity activity, String title, JSONArray menuItems, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
        builder.setTitle(title);
        try {
            int length = menuItems.length();
            String[]strs = new String[length];
            for (int i = 0; i < length; i++) {
                strs[i] = menuItems.getJSONObject(i).getString("caption");
            }
                builder.setItems(strs, listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.show();//显示对话框
    }

    /**
     *date - timestamp since January 1, 1970
     *
     */
    @SuppressLint("NewApi")
    @Override
    public void pickDate(Activity activity, long minDate, long maxDate, long selectedDate,
                         final DatePickerDialog.OnDateSetListener listener) {
        // selectedDate is milliseconds since the epoch, read in the device's default time zone; 0
        // gives 1 January 1970 in UTC but 31 December 1969 west of UTC.
        Date date = new Date(selectedDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no adjustment
        // is needed.
        DatePickerDialog dialog = new DatePickerDialog(activity, listener, calendar.get(Calendar.YEAR),  calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Date limits exist only from API 11; a limit of 0 means no bound, so the epoch itself
        // cannot be used as one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            if(minDate != 0){
                dialog.getDatePicker().setMinDate(minDate);
            }
            if(maxDate != 0){
                dialog.getDatePicker().setMaxDate(maxDate);
            }
        }
        // Cancel calls onDateSet with a null view and all zeros, so the listener must accept a
        // null view and treat year 0 as cancel.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onDateSet(null, 0, 0, 0);
            }
        });
        dialog.show();
    }

    @Override
    public void pickTime(Activity activity, int hourOfDay, int minute, boolean is24hour,
                         final TimePickerDialog.OnTimeSetListener listener) {
        TimePickerDialog dialog = new TimePickerDialog(activity, listener, hourOfDay, minute, is24hour);
        // Cancel reports onTimeSet with a null view and 0:00; since midnight is also a real
        // choice, only the null view marks a cancel.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onTimeSet(null, 0, 0);
            }
        });
        dialog.show();
    }

    @Override
    public void showCombo(Activity activity, String caption, JSONArray combolist, int selection,
                          DialogInterface.OnClickListener listener, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        try {
            int length = combolist.length();
            String[]strs = new String[length];
            for (int i = 0; i < length; i++) {
                strs[i] = combolist.getJSONObject(i).getString("caption");
            }
            builder.setTitle(caption);
            // A negative selection becomes 0, so selection -1 shows the first item checked.
            builder.setSingleChoiceItems(strs, selection < 0 ? 0 : selection, listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.show();
    }

    @Override
    public void showInstantMessage(Activity activity, String msg, long duration) {
        Toast toast;
        // duration is in milliseconds but only picks the toast length: 2500 gives LENGTH_SHORT,
        // 3000 or more gives LENGTH_LONG.
        if(duration < 3000){
            toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
        }
        toast.show();
    }

    @Override
    public void alert(Activity activity, String title, String message, String buttonLabel, String buttonLabel2, String buttonLabel3, final DialogInterface.OnClickListener listener) {
        // Title, message and each button are added only when non-empty; all buttons share one
        // listener, which tells them apart by the which argument (BUTTON_POSITIVE, BUTTON_NEGATIVE
        // or BUTTON_NEUTRAL).
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(buttonLabel)) {
            builder.setPositiveButton(buttonLabel,listener);
        }
        if (!TextUtils.isEmpty(buttonLabel2)) {
            builder.setNegativeButton(buttonLabel2,listener);
        }
        if (!TextUtils.isEmpty(buttonLabel3)) {
            builder.setNeutralButton(buttonLabel3,listener);
        }
        builder.show();
    }

    @Override
    public void setPushNotification(String id, long fireDate, String mobiAppId, String alert, String badge, String data) {
        // The extras travel to EventReceiver when the alarm fires.
        Intent intent = new Intent(context, EventReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("mobiId", mobiAppId);
        intent.putExtra("alert", alert);
        intent.putExtra("data", data);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // fireDate is wall-clock time in milliseconds; RTC_WAKEUP wakes the device, and the alarm
        // fires once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate, eventIntent(intent, id));
    }

    @Override
    public void cancelPushNotification(String id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches on request code and intent component, not extras, so a bare intent
        // for EventReceiver finds the alarm set with extras.
        alarmManager.cancel(eventIntent(new Intent(context, EventReceiver.class), id));
    }

    /**
     * The event id gives the request code, so the same id finds the pending alarm again: a new
     * event replaces it and a cancel removes it.
     */
    private PendingIntent eventIntent(Intent intent, String id) {
        // FLAG_UPDATE_CURRENT puts the new intent's extras into the existing PendingIntent, so a
        // rescheduled event carries its latest alert and data.
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void viewFile(Activity ctx, String file, String ext) {
        String sExt = ext;
        // Without ext, the text after the last dot is used: "/sdcard/a.b.pdf" gives "pdf", while a
        // name with no dot yields the whole path.
        if (sExt == null) {
            String[] parts = file.split("\\.");
            sExt = parts[parts.length-1];
        }
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = Uri.fromFile(new File(file));
        // Only pdf, doc/docx and txt get a data type; any other extension leaves the intent
        // without data, and the lookup then runs on a bare ACTION_VIEW.
        if (sExt.equalsIgnoreCase("pdf")) {
            myIntent.setDataAndType(uri, "application/pdf");
        } else if (sExt.equalsIgnoreCase("doc") || sExt.equalsIgnoreCase("docx")) {
            myIntent.setDataAndType(uri, "application/msword");
        } else if (sExt.equalsIgnoreCase("txt")) {
            myIntent.setDataAndType(uri, "text/plain");
        }
        // look for a viewer only once the data type is set
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(myIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The viewer starts only if some activity can handle the intent; otherwise a short toast
        // names the extension.
        if (resInfoList != null && resInfoList.size() > 0) {
            ctx.startActivity(myIntent);
        } else {
            Toast.makeText(ctx, "请先安装支持打开" + sExt + "文件格式的软件", Toast.LENGTH_SHORT).show();
            Log.i("intent", "intent not exsits!");
        }
    }

    /**
     *
     * @param title The title of the Search list screen
     * @param list the items, each with a "text" value shown in the list
     * @param callBack gets the chosen item on success, or a failure if nothing was chosen*/
    @Override
    public void searchlist(Activity activity, String title, JSONArray list, UIManagerCallBack callBack) {

        // The callback is stored before the activity starts, so the result message can find it.
        uIManagerCallBack = callBack;
        Intent intent = new Intent(context, SeachListAgentAct.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the manager's context
        // rather than the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each item's "text" fills the display array; an item that fails to parse leaves a null
        // entry. The full JSON is also passed as "items".
        String[] mStrings = new String[list.length()];
        if (mStrings.length > 0) {
            for (int i = 0; i < list.length(); i++) {
                try {
                    mStrings[i] = list.getJSONObject(i).getString("text");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("items", list.toString());
        bundle.putSerializable("text", mStrings);
        intent.putExtra("bundle", bundle);
        context.startActivity(intent);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Messages with any other what are ignored.
        if (msg.what == MSG_SEARCH) {
            handleSearchListMessage(msg);
        } else if (msg.what == MSG_MULTI_LEVEL) {
            handleMultiLevelListMessage(msg);
        }
    }

    private void handleSearchListMessage(Message msg) {

        if (uIManagerCallBack != null) {
            Intent data = (Intent) msg.obj;
            String choice = data.getStringExtra("choice");

            // A missing or empty "choice" reports ecFail(null) rather than success.
            if (!TextUtils.isEmpty(choice)) {
                uIManagerCallBack.ecSuccess(choice);
            } else {
                uIManagerCallBack.ecFail(null);
            }
        }
        // Cleared even when no callback was set, so a later stray message does nothing.
        uIManagerCallBack = null;
    }

    private void handleMultiLevelListMessage(Message msg) {

        if (uIManagerCallBack != null) {
            Intent data = (Intent) msg.obj;
            String[] indexArray = data.getStringArrayExtra("choice");

            // The chosen indices are joined with commas: {"2","0","5"} gives "2,0,5".
            if (indexArray != null && indexArray.length > 0) {
                String indexStr = indexArray[0];
                for (int i=1; i<indexArray.length; i++) {
                    indexStr = indexStr + "," + indexArray[i];
                }
                uIManagerCallBack.ecSuccess(indexStr);
            } else {
                uIManagerCallBack.ecFail(null);
            }
        }
        uIManagerCallBack = null;
    }

    @Override
    public void inAppBrowse(Activity activity, JSONArray list, CallbackContext callbackContent) {
        Intent intent = new Intent(context, WebViewUi.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the first list entry is read; optString returns an empty string for a missing url
        // or title.
        JSONObject data = list.optJSONObject(0);
        String url = data.optString("url");
        String title = data.optString("title");

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void multiLevelList(Activity activity, String title, String selList, int minLevel, int maxLevel, JSONArray list, UIManagerCallBack callBack) {

        // The callback is answered later in handleMultiLevelListMessage; selList and the level
        // limits are passed on unchanged for the list activity to use.
        uIManagerCallBack = callBack;
        Intent intent = new Intent(context, MultiLevelListAgentAct.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("selected", selList);
        bundle.putInt("minLevel", minLevel);
        bundle.putInt("maxLevel", maxLevel);
        bundle.putString("items", list.toString());
        intent.putExtra("bundle", bundle);
        context.startActivity(intent);
    }
}
