/*
 * Stand-in for Qt for Android's QtActivity: a plain Activity. Qt's runtime and the app's native
 * library are not loaded here.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
