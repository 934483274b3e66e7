package com.melbevan.fordowners.core.service;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * UIManager Service
 * 
 * <p>
 * Class that makes UI operations easy.
 * This service is intended for showing some easy to use UI handling functions
 */
public abstract class UIManager extends EmapService {

	/**
	 * Ids for this service's handler. They overlap ExternalService ids, which is harmless because
	 * each service has its own handler.
	 */
	public static final int MSG_SEARCH = 0x01;
	/**
	 * A subclass's handleMessage must tell the two dialog kinds apart by these values.
	 */
	public static final int MSG_MULTI_LEVEL = 0x02;
	
	/**
	 * Dialog methods take an Activity explicitly. The main-looper handler from EmapService lets
	 * calls made on worker threads be moved to the UI thread first, because dialogs must be shown
	 * from that thread. UIManagerCallBack uses the same method names as
	 * ExternalService.ExternalCallBack, but the two types are not interchangeable.
	 */
	public UIManager(Context context) {
		super(context);
	}

	/**
	 * Show alert dialog <br>
	 * If you invoke this method most of the OEMs will accept this call and show
	 * alerts. text, buttons and actions are according to the inputs <br>
	 * e.g. $alert("Sample","accept",null,null,null)); ==> Clicking accept
	 * triggers the callback <br>
	 * $alert("Sample","accept","decline","cancel",callback); ==> Clicking one of
	 * the button triggers the callback. User can evaluate that based on the
	 * argument "which" passed to the call back....
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 * @param btn1Text
	 *            At least one button
	 * @param btn2Text
	 *            optional
	 * @param btn3Text
	 *            optional -
	 * @param dialogClickListener
	 */
	public abstract void alert(Activity activity, String title, String message,
			String btn1Text, String btn2Text, String btn3Text,
			DialogInterface.OnClickListener dialogClickListener);

	/**
	 * Show Single Choice list dialog
	 * 
	 * If you invoke this method most of the OEM dependent UI will show up the popup list in a
	 * nice way. The popup list options are arranged according to arrayObj and their
	 * indexes. If any option is selected callback.success is called with index
	 * of the options array as its parameter
	 * 
	 * 
	 * @param activity
	 * @param title
	 * @param arrayObj
	 *            JSONArray that contains list items text and another key
	 *            clickEvent which indicates some id for the action.
	 * @param selectedIndex
	 *            it's optional when set, this param will decide which item
	 *            should be checked
	 * @param callback
	 *            callback function that gets called when user selects any
	 *            option
	 * @param hasCancel 
	 * @param cancelListener
	 */
	public abstract void showCombo(Activity activity, String title,
			JSONArray arrayObj, int selectedIndex, DialogInterface.OnClickListener callback, boolean hasCancel, DialogInterface.OnCancelListener cancelListener);

	
	/**
	 * Show PopupMenu item list
	 * @param activity
	 * @param actionTxt
	 * @param arrayObj
	 * @param dialogClickListener
	 */
	public abstract void showPopupMenu(Activity activity,
			String actionTxt, JSONArray arrayObj,
			DialogInterface.OnClickListener dialogClickListener);

	/**
	 * Show view for timer
	 * 
	 * @param activity
	 * @param hourOfDay
	 * @param minute
	 * @param is24HourView
	 * @param callback
	 */
	public abstract void pickTime(Activity activity, int hourOfDay, int minute, boolean is24HourView,
			TimePickerDialog.OnTimeSetListener callback);

	/**
	 * Show date picker.
	 * 
	 * @param activity
	 * @param minDate
	 * @param maxDate
	 * @param initialDate
	 * @param callback
	 */
	public abstract void pickDate(Activity activity, long minDate, long maxDate,
			long initialDate, DatePickerDialog.OnDateSetListener callback);

	/**
	 * Show instant message onto the screen.
	 * 
	 * @param activity
	 * @param message
	 * @param delay
	 */
	public abstract void showInstantMessage(Activity activity, String message,
			long delay);

	/**
	 * Show a view of the browser to see a file
	 * if implemented in a native way, you should pop up a sub-view context
	 * to handle things better if a virtual resource is ready
	 * if implemented in a browser way, you may call browser do the brother works
	 * @param activity
	 * @param url
	 * @param title could be used as the window title
	 */
	public abstract void viewFile(Activity activity, String url, String title);


	/**
	 * In App Browse
	 * @param activity
	 * @param args
	 * @param callbackContext
	 */
	public abstract void inAppBrowse(Activity activity, JSONArray args, CallbackContext callbackContext);

	/**
	 * Set Push Notification for certain time
	 * @param id
	 * @param delayInSec
	 * @param title
	 * @param content
	 * @param actionUrl
	 * @param extra
	 */
	public abstract void setPushNotification(String id, long delayInSec, String title, String content, String actionUrl, String extra);

	/**
	 * Cancel push notification from been shown 
	 * @param id
	 */
	public abstract void cancelPushNotification(String id);

	/**
	 * Show A combined Search list & table Returned selection
	 * @param searchMessage
	 * @param listItems
	 */
	public abstract void searchlist(Activity activity,  String searchMessage, JSONArray listItems, UIManagerCallBack callback);
	

	/**
	 * Show Combined list with search index and items
	 * composed dialog, both can be dynamically connected
	 * @param activity
	 * @param brandIcon
	 * @param searchIndex
	 * @param selectedRank
	 * @param maxRank
	 * @param items
	 * @param callback
	 */
	public abstract void multiLevelList(Activity activity, String brandIcon, String searchIndex, int selectedRank, int maxRank, JSONArray items,  UIManagerCallBack callback);
	
	/**
	 * Method showBusyDialog
	 *
	 * @param activity
	 * @param message
	 * @param callback
	 * 
	 */
	public abstract void showBusyDialog(Activity activity, String message, DialogInterface.OnCancelListener callback);
	
	/**
	 * Method stopBusyDialog
	 *
	 * @param activity
	 * 
	 */
	public abstract void stopBusyDialog(Activity activity);
	 
	// below are for callback
	public interface UIManagerCallBack
	{
		/**
		 * success call back
		 * @param obj
		 */
		void ecSuccess(Object obj);
		
		/**
		 * failure call back
		 * @param obj
		 */
		void ecFail(Object obj);
	}
}
