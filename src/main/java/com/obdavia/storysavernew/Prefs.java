package com.obdavia.storysavernew;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept apart from the "instaSave" session store.
 */
public class Prefs
{
    private final SharedPreferences preferences;

    public Prefs(Context context)
    {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public void setPreference(Context context, String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }
}
