/*
 * Stand-in for the szsicod printer library's Utils (not served by any registry): keeps the
 * application context that the library is set up with.
 */
package com.szsicod.print.log;

import android.content.Context;

public class Utils {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
