/*
 * Looks up a string resource by its name in the app's own package and returns its text.
 */
package com.zennetra.wbintelligenthardwaresdk.utils;

import android.content.Context;

/**
 * 按名称读取资源
 */
public class ResourceUtil {

    public static String getStringById(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
