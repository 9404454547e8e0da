package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt for Android's QtActivity, which no registry serves. It is a plain Activity: it
 * loads no native library and shows no Qt screen; MainActivity's own code runs on top of it.
 */
public class QtActivity extends Activity {
}
