// Stand-in for Qt for Android's activity, the app's launcher. Qt is a host program and is not
// rebuilt here: this plain Activity only lets the launcher start under Robolectric.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
