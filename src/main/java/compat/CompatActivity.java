package compat;

import android.app.Activity;

/**
 * Base of the app's main screen: a plain platform Activity.
 */
public class CompatActivity extends Activity {
}
