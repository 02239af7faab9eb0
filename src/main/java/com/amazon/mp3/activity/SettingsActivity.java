/*
 * Builds the settings screen in code and keeps its summaries in step with the stored account and
 * preference state. onCreate assembles categories through addCategory, addPreference and
 * addCheckBox. Only the check boxes and the equalizer list store values. The other entries either
 * start another activity through their intent or act through mOnClickListener. The cloud category
 * is built only in supported regions, and updatePreferences uses a non-null mPurchasePreference as
 * the sign that its entries exist. updatePreferences reads mUsername, mSignInOut and mEqPreset, so
 * it needs onCreate to have run; it runs on every resume and after a sign-out.
 */
package com.amazon.mp3.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.signin.SignInBaseActivity;
import com.amazon.mp3.activity.signin.StoreSignInActivity;
import com.amazon.mp3.amp.service.player.PlaybackEqualizer;
import com.amazon.mp3.amp.service.player.StreamingNetworkPreferenceActivity;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.download.AutoDownloadPurchaseReceiver;
import com.amazon.mp3.store.activity.ClaimCodeActivity;
import com.amazon.mp3.store.activity.FulfillmentPreferenceActivity;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;

/**
 * The settings screen. Every entry uses the key its reader uses, in the default shared
 * preferences; entries for other screens just start them, and the account entries go through
 * SettingsUtility. The screen is built in code on the common_settings_activity layout.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    /**
     * Tag of the sign-out log message.
     */
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Flags of a full re-sync, the same as the re-sync offered after a playback error.
     */
    private static final int RESYNC_FLAGS = SyncService.FLAG_PLAYLISTS | SyncService.FLAG_UPDATES
            | SyncService.FLAG_DELETIONS | SyncService.FLAG_SHOW_NOTIFICATION
            | SyncService.FLAG_ENQUEUE_IF_SYNCING;

    private Preference mUsername;
    private Preference mSignInOut;
    /**
     * Set only when the cloud category is built. Its null is the test for whether mAutoDownload,
     * mStreamingNetwork and mResync exist.
     */
    private Preference mPurchasePreference;
    private CheckBoxPreference mAutoDownload;
    private Preference mStreamingNetwork;
    /**
     * Null without the cloud category, so the identity test in mOnClickListener never matches it
     * then.
     */
    private Preference mResync;
    /**
     * Always built, even without presets; it is then disabled and updateEqSummary shows the
     * no-preset text.
     */
    private ListPreference mEqPreset;

    /**
     * Opens the settings screen.
     *
     * @param context the context that starts the activity
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_settings_activity);
        setTitle(R.string.dmusic_activity_settings);

        // The screen is filled in memory and only installed by setPreferenceScreen once every
        // entry has been added.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory settings = addCategory(screen,
                R.string.setting_key_category_settings, R.string.dmusic_activity_settings);
        mUsername = addPreference(settings, new Preference(this),
                R.string.setting_key_account_username, R.string.dmusic_setting_username_title);
        // Only shows the account in its summary, which updatePreferences sets.
        mUsername.setSelectable(false);
        mSignInOut = addPreference(settings, new Preference(this),
                R.string.setting_key_sign_out, R.string.dmusic_setting_sign_out_title);
        // Sign-in/out and re-sync share one listener, which tells them apart by object identity.
        mSignInOut.setOnPreferenceClickListener(mOnClickListener);
        addCheckBox(settings, R.string.setting_key_downloads_wifi_only_pref,
                R.string.dmusic_setting_downloads_wifi_only_pref,
                R.string.dmusic_setting_downloads_wifi_only_pref_summary, false);
        addCheckBox(settings, R.string.setting_key_wifi_reminder_enabled,
                R.string.dmusic_setting_monitor_connection_title,
                R.string.dmusic_setting_monitor_connection_desc, true);
        addCheckBox(settings, R.string.setting_key_enable_lock_screen_controls,
                R.string.dmusic_setting_lock_screen_controls_title,
                R.string.dmusic_setting_lock_screen_controls_desc, false);
        Preference clearCaches = addPreference(settings, new Preference(this),
                R.string.setting_key_clear_caches, R.string.dmusic_setting_clear_cache_title);
        clearCaches.setSummary(R.string.dmusic_setting_clear_cache_desc);
        // A click starts the activity of the intent; the entry stores nothing because
        // addPreference marks plain entries not persistent.
        clearCaches.setIntent(ClearCacheActivity.getStartIntent(this));
        Preference claimCode = addPreference(settings, new Preference(this),
                R.string.setting_key_redeem_claim_code, R.string.dmusic_setting_redeem_claim_code_title);
        claimCode.setSummary(R.string.dmusic_setting_redeem_claim_code_desc);
        claimCode.setIntent(new Intent(this, ClaimCodeActivity.class));

        // The cloud entries are offered only where the cloud locker is available.
        if (Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
            PreferenceCategory cirrus = addCategory(screen,
                    R.string.setting_key_category_cirrus, R.string.dmusic_activity_settings_cirrus_title);
            mPurchasePreference = addPreference(cirrus, new Preference(this),
                    R.string.setting_key_default_purchase_preferences,
                    R.string.dmusic_setting_purchase_preference_title);
            mPurchasePreference.setIntent(new Intent(this, FulfillmentPreferenceActivity.class));
            mAutoDownload = addCheckBox(cirrus, R.string.setting_key_cirrus_download_pref,
                    R.string.dmusic_setting_cirrus_download_pref,
                    R.string.dmusic_setting_cirrus_download_pref_summary, false);
            // The listener runs before the new value is stored, and returning true lets the check
            // box store it.
            mAutoDownload.setOnPreferenceChangeListener(mOnAutoDownloadChangeListener);
            mStreamingNetwork = addPreference(cirrus, new Preference(this),
                    R.string.setting_key_streaming_network_pref,
                    R.string.dmusic_setting_streaming_network_title);
            mStreamingNetwork.setIntent(new Intent(this, StreamingNetworkPreferenceActivity.class));
            mResync = addPreference(cirrus, new Preference(this), R.string.setting_key_resync,
                    R.string.dmusic_setting_resync_title);
            mResync.setSummary(R.string.dmusic_setting_resync_desc);
            mResync.setOnPreferenceClickListener(mOnClickListener);
        }

        PreferenceCategory effects = addCategory(screen,
                R.string.setting_key_category_playback_effects, R.string.dmusic_playback_settings);
        mEqPreset = new ListPreference(this);
        mEqPreset.setDialogTitle(R.string.dmusic_setting_eq_dialog);
        // Index "0" as a string, to match the string entry values built below.
        mEqPreset.setDefaultValue("0");
        // The stored value is the preset index as a string, as SettingsUtility.getEqPreset reads it.
        PlaybackEqualizer equalizer = PlaybackEqualizer.getInstance();
        // Without equalizer support the count is 0, so both arrays are empty and the list is
        // disabled. With 3 presets the values are "0", "1", "2", next to the preset names.
        int presets = equalizer.isEqualizerSupported() ? equalizer.getNumberOfPresets() : 0;
        String[] names = new String[presets];
        String[] values = new String[presets];
        for (int i = 0; i < presets; i++) {
            names[i] = equalizer.getPresetNameAt(i);
            values[i] = Integer.toString(i);
        }
        mEqPreset.setEntries(names);
        mEqPreset.setEntryValues(values);
        // updateEqSummary reads this enabled state to decide whether a preset name can be looked
        // up.
        mEqPreset.setEnabled(presets > 0);
        mEqPreset.setOnPreferenceChangeListener(mOnEqChangeListener);
        addPreference(effects, mEqPreset, R.string.setting_key_eq_preset, R.string.dmusic_setting_eq_title);

        // Built directly rather than through addCategory, so this category has no key.
        PreferenceCategory info = new PreferenceCategory(this);
        info.setTitle(R.string.dmusic_activity_settings_info_title);
        screen.addPreference(info);
        Preference build = addPreference(info, new Preference(this),
                R.string.setting_key_build_number, R.string.dmusic_setting_build_title);
        build.setSummary(Configuration.getInstance().getVersion());
        build.setSelectable(false);

        // Installed last, after every entry is attached.
        setPreferenceScreen(screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sign-in, sign-out, clearing caches and the preference screens change what is shown.
        updatePreferences();
    }

    /**
     * Shows the account, the current choices of the other screens, and the stored preset.
     */
    private void updatePreferences() {
        // Read once so the username, sign-in entry and cloud entries all reflect the same state.
        boolean signedIn = SettingsUtility.isSignedIn(this);

        if (signedIn) {
            mUsername.setSummary(getString(R.string.dmusic_setting_username_desc,
                    SettingsUtility.getAccountUsername(this)));
            mSignInOut.setTitle(R.string.dmusic_setting_sign_out_title);
            mSignInOut.setSummary(R.string.dmusic_setting_sign_out_enabled_desc);
        } else {
            mUsername.setSummary(R.string.dmusic_setting_sign_out_disabled_desc);
            mSignInOut.setTitle(R.string.dmusic_setting_sign_in_title);
            // A non-null mPurchasePreference means the cloud category exists, so the sign-in text
            // can mention its features.
            mSignInOut.setSummary(mPurchasePreference != null
                    ? R.string.dmusic_setting_sign_in_desc
                    : R.string.dmusic_setting_sign_in_noncirrus_desc);
        }

        if (mPurchasePreference != null) {
            // The cloud and local values pick their own summaries; any other value, including
            // null, shows the none text.
            String fulfillment = SettingsUtility.getFulfillmentPreference(this);
            if (FulfillmentPreferenceActivity.FULFILLMENT_CIRRUS.equals(fulfillment)) {
                mPurchasePreference.setSummary(R.string.dmusic_setting_purchase_preferences_desc_cirrus);
            } else if (FulfillmentPreferenceActivity.FULFILLMENT_LOCAL.equals(fulfillment)) {
                mPurchasePreference.setSummary(R.string.dmusic_setting_purchase_preferences_desc_local);
            } else {
                mPurchasePreference.setSummary(R.string.dmusic_setting_purchase_preferences_desc_none);
            }
            // Purchase preference and re-sync need an account, so they are disabled while signed
            // out.
            mPurchasePreference.setEnabled(signedIn);
            mResync.setEnabled(signedIn);
            // Brings the check box in line with the value SettingsUtility reports, which may have
            // changed on another screen.
            mAutoDownload.setChecked(SettingsUtility.getCirrusDownloadPreference(this));

            String network = SettingsUtility.getStreamingNetworkPreference(this);
            // Unknown or missing network values fall through to the summary for all networks.
            if (StreamingNetworkPreferenceActivity.STREAMING_NETWORK_WIFI_ONLY.equals(network)) {
                mStreamingNetwork.setSummary(R.string.dmusic_setting_streaming_network_desc_wifi_only);
            } else if (StreamingNetworkPreferenceActivity.STREAMING_NETWORK_WIFI_OR_3G4G.equals(network)) {
                mStreamingNetwork.setSummary(R.string.dmusic_setting_streaming_network_desc_wifi_or_3g4g);
            } else {
                mStreamingNetwork.setSummary(R.string.dmusic_setting_streaming_network_desc_all);
            }
        }

        // Uses the stored preset rather than the list's value, so the summary matches what
        // SettingsUtility reads.
        updateEqSummary(SettingsUtility.getEqPreset(this));
    }

    private void updateEqSummary(int preset) {
        // When no presets exist the list is disabled, and getPresetNameAt is not called with the
        // stored index.
        if (mEqPreset.isEnabled()) {
            mEqPreset.setSummary(getString(R.string.dmusic_setting_eq_subtext_preset,
                    PlaybackEqualizer.getInstance().getPresetNameAt(preset)));
        } else {
            mEqPreset.setSummary(R.string.dmusic_setting_eq_subtext_no_preset);
        }
    }

    /**
     * Gives the category a key from resources, unlike the info category built inline in onCreate.
     */
    private PreferenceCategory addCategory(PreferenceScreen screen, int keyId, int titleId) {
        PreferenceCategory category = new PreferenceCategory(this);
        category.setKey(getString(keyId));
        category.setTitle(titleId);
        screen.addPreference(category);
        return category;
    }

    /**
     * Adds a preference with the key and title given. Only CheckBoxPreference and
     * ListPreference entries store a value; the others are marked not persistent.
     */
    private Preference addPreference(PreferenceCategory category, Preference preference, int keyId,
            int titleId) {
        preference.setKey(getString(keyId));
        preference.setTitle(titleId);
        // Plain entries only show state or start screens, so they must not write anything under
        // their keys.
        if (!(preference instanceof CheckBoxPreference) && !(preference instanceof ListPreference)) {
            preference.setPersistent(false);
        }
        category.addPreference(preference);
        return preference;
    }

    /**
     * Adds a check box whose default is the one its reader uses for a missing key.
     */
    private CheckBoxPreference addCheckBox(PreferenceCategory category, int keyId, int titleId,
            int summaryId, boolean defaultValue) {
        CheckBoxPreference checkBox = new CheckBoxPreference(this);
        checkBox.setSummary(summaryId);
        // The default is set before addPreference attaches the entry, so it is in place when the
        // entry first loads its value.
        checkBox.setDefaultValue(defaultValue);
        addPreference(category, checkBox, keyId, titleId);
        return checkBox;
    }

    private final Preference.OnPreferenceClickListener mOnClickListener =
            new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Identity comparison. mResync may be null, which simply never matches a clicked
            // preference.
            if (preference == mSignInOut) {
                if (SettingsUtility.isSignedIn(SettingsActivity.this)) {
                    Log.info(TAG, "Signing out from settings");
                    SettingsUtility.signOut(SettingsActivity.this);
                    // No other activity comes and goes here, so onResume will not refresh the
                    // screen; the refresh is done directly.
                    updatePreferences();
                } else {
                    Intent intent = new Intent(SettingsActivity.this, StoreSignInActivity.class);
                    intent.putExtra(StoreSignInActivity.EXTRA_START_FROM_SETTING, true);
                    // On return this activity resumes, and onResume refreshes the account entries
                    // whatever the outcome.
                    startActivityForResult(intent, SignInBaseActivity.REQUEST_CODE);
                }
                return true;
            } else if (preference == mResync) {
                // Queues a full re-sync with RESYNC_FLAGS; the toast only tells the user it was
                // requested.
                SyncService.startSync(SettingsActivity.this, RESYNC_FLAGS);
                Toast.makeText(SettingsActivity.this, R.string.dmusic_setting_resync_toast,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            // Other preferences are not handled here, so the default click handling goes on.
            return false;
        }
    };

    /**
     * Turning auto-download on or off also switches the purchase receiver, as the post-purchase
     * dialog does; turning it on only downloads purchases made from now on.
     */
    private final Preference.OnPreferenceChangeListener mOnAutoDownloadChangeListener =
            new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Boolean.TRUE.equals treats a null or non-Boolean value as off.
            boolean enabled = Boolean.TRUE.equals(newValue);
            AutoDownloadPurchaseReceiver.setComponentEnabled(SettingsActivity.this, enabled);
            if (enabled) {
                SettingsUtility.setLastAutoDownloadDateToLastPurchaseDate(SettingsActivity.this);
            }
            // Returning true lets the check box store the new state.
            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener mOnEqChangeListener =
            new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is one of the entry values, e.g. "2", so parsing gives the preset index
            // whose name the summary shows; returning true stores the value.
            updateEqSummary(Integer.parseInt((String) newValue));
            return true;
        }
    };
}
