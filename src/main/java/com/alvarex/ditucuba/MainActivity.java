// The app's launcher. The screens it would show are not in these sources, so it stays a plain activity.
package com.alvarex.ditucuba;

import android.app.Activity;

/**
 * Declares nothing beyond Activity; the tests use it only as a context and as the screen that
 * launches_activity opens.
 */
public class MainActivity extends Activity {
}
