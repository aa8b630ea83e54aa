/*
 * Keeps session values in the private "session" SharedPreferences file: the last read page number
 * as a string, an online flag and the page server base path. Writes use apply, which updates
 * memory at once and saves to disk in the background.
 */
package com.galmelia.tareekh_e_pakistan.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmelia.tareekh_e_pakistan.R;

public class SessionManager {
    private static final String KEY_LAST_PAGE_NO = "LastPageNo";
    private static final String KEY_IS_ONLINE = "IsOnline";
    private static final String KEY_BP = "BP";
    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Null until a page number has been stored.
     */
    public String getLastPageNo() {
        return pref.getString(KEY_LAST_PAGE_NO, null);
    }

    public void setLastPageNo(String pageNo) {
        pref.edit().putString(KEY_LAST_PAGE_NO, pageNo).apply();
    }

    public void setIsOnline(boolean isOnline) {
        pref.edit().putBoolean(KEY_IS_ONLINE, isOnline).apply();
    }

    /**
     * The page server's base path, ending in '/'.
     */
    public String getBP() {
        // Falls back to the base_path string resource when nothing is stored under BP.
        return pref.getString(KEY_BP, context.getString(R.string.base_path));
    }
}
