/*
 * Stand-in for the Android support library's FragmentActivity: an activity that hands out the
 * framework's own fragment manager.
 */
package android.support.v4.app;

import android.app.FragmentManager;

public interface FragmentActivity {

	FragmentManager getSupportFragmentManager();
}
