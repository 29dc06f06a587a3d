/*
 * Stand-in for the outside ad library's config, which no registry serves. The publisher's censor
 * switch, which holds ads back, is read from the app's SharedPreferences under "under_censor",
 * false when unset, so a run or a test can set it.
 */
package com.secrethq.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PTConfig {

    public static final String UNDER_CENSOR = "under_censor";

    public static boolean isUnderCensor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(UNDER_CENSOR, false);
    }
}
