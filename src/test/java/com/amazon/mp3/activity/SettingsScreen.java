package com.amazon.mp3.activity;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import host.Host;

import org.robolectric.RuntimeEnvironment;

/** Test support: the entries of the settings screen on top, as the user sees and taps them. */
public final class SettingsScreen {
    private SettingsScreen() {
    }

    /** The entry with the preference key of a string resource. */
    public static Preference entry(int keyId) {
        return ((PreferenceActivity) Host.top()).findPreference(
                RuntimeEnvironment.getApplication().getString(keyId));
    }

    /** Taps the row of an entry in the list, and settles. */
    public static void tap(int keyId) {
        ListView list = ((PreferenceActivity) Host.top()).getListView();
        Preference entry = entry(keyId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == entry) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        Host.settle();
    }
}
