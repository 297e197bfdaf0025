// Stand-in for androidx.appcompat's AppCompatActivity: Google's Maven repository is not
// reachable here, and the app uses nothing beyond android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Empty here, unlike AndroidX's AppCompatActivity, which adds app bar and theme support.
 */
public class AppCompatActivity extends Activity {}
