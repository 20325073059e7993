/*
 * Empty activity that adds nothing to the behaviour of Activity.
 */
package mc.obd.activity;

import android.app.Activity;

public class FormActivity extends Activity {}
