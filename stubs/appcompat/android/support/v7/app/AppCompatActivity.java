// Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7),
// which no registry here serves. It adds nothing to android.app.Activity: every member the
// app's screens call is Activity's own.
package android.support.v7.app;

import android.app.Activity;

/**
 * Needs no Theme.AppCompat theme, unlike the support library's class, which throws without one.
 */
public class AppCompatActivity extends Activity {
}
