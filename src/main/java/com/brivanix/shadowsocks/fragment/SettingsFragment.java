/*
 * Shows the settings screen from a preference XML kept in a private shared-preferences file, and
 * forwards three user actions to the hosting activity through SettingsListener. The listener is
 * set in onAttach and cleared in onDetach, and every callback checks it for null.
 */
package com.brivanix.shadowsocks.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.brivanix.vpn4.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private SettingsListener listener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name and mode are set before addPreferencesFromResource so the inflated preferences
        // read and write the UI_PREFERENCE file rather than the default one.
        PreferenceManager manager = getPreferenceManager();
        manager.setSharedPreferencesName("UI_PREFERENCE");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings);

        // findPreference is dereferenced directly, so each of these keys must exist in the
        // settings XML or this throws a NullPointerException.
        findPreference("about").setOnPreferenceClickListener(this);
        findPreference("notification").setOnPreferenceChangeListener(this);

        findPreference("auto_connect").setOnPreferenceChangeListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has run; the preference rows live in the
        // android.R.id.list view, and a null divider removes the lines between them.
        ListView listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setDivider(null);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (listener != null) {
            listener.showAbout();
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("notification")) {
            if (listener != null) {
                listener.setNotification((Boolean) newValue);
            }
            return true;
        } else if(key.equals("auto_connect")){
            if(listener != null){
                listener.setAutoConnect((Boolean)newValue);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof SettingsListener)) {
            throw new ClassCastException(activity.getLocalClassName() + " must implement " + SettingsListener.class.getSimpleName());
        }

        listener = (SettingsListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface SettingsListener {
        void showAbout();
        void setNotification(boolean show);
        void setAutoConnect(boolean autoConnect);
    }

}
