/*
 * Holds the debug flag, which is true on every build type except user, such as userdebug or eng.
 */
package com.motorola.aonlt.env;

import android.os.Build;

public class Utils {
    public static final boolean DEBUG = !"user".equals(Build.TYPE);
}
