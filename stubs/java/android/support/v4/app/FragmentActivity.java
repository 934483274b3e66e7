/*
 * Stand-in for the Android support library's FragmentActivity. The real one is a class, and
 * MobiAppAct must extend CordovaActivity, a framework Activity in cordova-android 9.1.0, so no
 * activity of this app can be one and the cast in UIManagerImpl.showBusyDialog/stopBusyDialog
 * could never hold. As an interface, it lets MobiAppAct hand out the framework's own fragment
 * manager instead.
 */
package android.support.v4.app;

import android.app.FragmentManager;

public interface FragmentActivity {

	FragmentManager getSupportFragmentManager();
}
