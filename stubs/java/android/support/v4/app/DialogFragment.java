/*
 * Stand-in for the Android support library's DialogFragment (no served support-v4 has
 * dismissAllowingStateLoss). It is the framework's own DialogFragment.
 */
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
