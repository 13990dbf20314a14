package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.Context;

/** The player screens create one; the settings they read live in SharedPreferences. */
public class PreferenceStore {
    public PreferenceStore(Context context) {
    }
}
