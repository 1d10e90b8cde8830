/*
 * Stand-in for the szsicod printer library's native USB link (not served by any registry). The
 * native library is not available here, so it goes through the same UsbManager link as USBAPI.
 */
package com.szsicod.print.io;

import android.content.Context;

public class UsbNativeAPI extends USBAPI {
    public UsbNativeAPI(Context context) {
        super(context);
    }
}
