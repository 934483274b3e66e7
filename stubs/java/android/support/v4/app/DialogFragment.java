/*
 * Stand-in for the Android support library's DialogFragment. The real support library's fragments
 * need a support FragmentActivity, which is a class; MobiAppAct must extend CordovaActivity, a
 * framework Activity in cordova-android 9.1.0, so no activity of this app can be one and the
 * FragmentActivity cast in UIManagerImpl could never hold. This stand-in is the framework's own
 * DialogFragment, shown through the framework's fragment manager.
 */
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
