/*
 * Wraps the platform audio equalizer for media playback through one shared instance.
 * attachEqualizerToPlayer puts an Equalizer on the player's audio session, records it in a map
 * keyed by session id, and applies the preset stored in the settings. It also registers a
 * preference listener once, so that a later change to the preset setting is applied to the current
 * session. Preset display names are read once from a temporary Equalizer and cached. Instance
 * methods lock on the instance; the nested helper locks on its own class.
 */
package com.amazon.mp3.amp.service.player;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.R;
import com.amazon.mp3.store.util.SettingsUtility;

import java.util.HashMap;

/**
 * Handles interacting with the audiofx equalizer framework for Android forward
 */
public final class PlaybackEqualizer {
    /**
     * Maps audio session id to the Equalizer attached to that session; it is only read and changed
     * by the nested helper.
     */
    private HashMap<Integer, Object> mEqualizerMap;
    /**
     * Static, yet it is set by the constructor, so it holds its final value once getInstance has
     * run.
     */
    private static boolean sSupported;
    /**
     * Session id of the most recently attached player, or 0 after that session's equalizer is
     * released.
     */
    private int mCurrentAudioSessionId;
    /**
     * Created on the first attach; the field keeps a strong reference, since SharedPreferences
     * keeps only a weak one to registered listeners.
     */
    private OnSharedPreferenceChangeListener mListener;
    /**
     * Cached preset names; null until first queried, empty when unsupported or when the query
     * failed.
     */
    private String[] mPresetNames;

    // Our preset mappings: translate the names hardcoded in the AOSP code to our resource IDs
    private static HashMap<String, Integer> sPresetMappings;

    static {
        // Framework preset names with no entry here are shown exactly as the framework returns
        // them.
        sPresetMappings = new HashMap<String, Integer>();
        sPresetMappings.put("Normal", R.string.dmusic_eq_preset_normal);
        sPresetMappings.put("Classical", R.string.dmusic_eq_preset_classical);
        sPresetMappings.put("Dance", R.string.dmusic_eq_preset_dance);
        sPresetMappings.put("Flat", R.string.dmusic_eq_preset_flat);
        sPresetMappings.put("Folk", R.string.dmusic_eq_preset_folk);
        sPresetMappings.put("Heavy Metal", R.string.dmusic_eq_preset_heavy_metal);
        sPresetMappings.put("Hip Hop", R.string.dmusic_eq_preset_hip_hop);
        sPresetMappings.put("Jazz", R.string.dmusic_eq_preset_jazz);
        sPresetMappings.put("Pop", R.string.dmusic_eq_preset_pop);
        sPresetMappings.put("Rock", R.string.dmusic_eq_preset_rock);
    }

    private static PlaybackEqualizer sInstance = null;

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still get
     * one object.
     */
    public static PlaybackEqualizer getInstance() {
        synchronized (PlaybackEqualizer.class) {
            if (sInstance == null) {
                sInstance = new PlaybackEqualizer();
            }
            return sInstance;
        }
    }

    private PlaybackEqualizer() {
        sSupported = false;
        mCurrentAudioSessionId = 0;
        mEqualizerMap = new HashMap<Integer, Object>();
        mListener = null;

        try {
            // Class.forName throws ClassNotFoundException when the class is absent, which leaves
            // support false.
            if (Class.forName("android.media.audiofx.Equalizer") != null) {
                setEqualizerSupported(true);
            }
        } catch (ClassNotFoundException noeq) {
            // No equalizer
        }
    }

    private void requeryCurrentEqPreset() {
        synchronized(this) {
            // A non-empty cache returns at once; an empty one is queried again on each call while
            // the equalizer is supported.
            if (mPresetNames != null && mPresetNames.length != 0) {
                // Terminate early to avoid re-initializing
                return;
            } else if (sSupported) {
                mPresetNames = PlaybackEqualizerInternal.requeryEqPresetNames();
            } else {
                mPresetNames = new String[0];
            }
        }
    }

    private static void setEqualizerSupported(boolean supported) {
        sSupported = supported;
    }

    private void updatePreset() {
        synchronized(this) {
            updatePreset(mCurrentAudioSessionId);
        }
    }

    private void updatePreset(int sessionId) {
        synchronized(this) {
            if (sSupported) {
                PlaybackEqualizerInternal.updatePreset(mEqualizerMap, sessionId);
            }
        }
    }

    /**
     * Any earlier equalizer on this player's session is released before a new one is made, and the
     * current id becomes the player's session id.
     */
    public void attachEqualizerToPlayer(MediaPlayer player) {
        synchronized(this) {
            if (sSupported) {
                if (mListener == null) {
                    // We need to lazy start our listener
                    mListener = new OnSharedPreferenceChangeListener() {
                            public void onSharedPreferenceChanged(
                                    SharedPreferences sharedPreferences,
                                    String key) {
                                // Only the equalizer preset key matters; the preset is reapplied
                                // to the session stored in mCurrentAudioSessionId.
                                if (key.equals(AmazonApplication.getContext().getString(
                                                R.string.setting_key_eq_preset))) {
                                    updatePreset();
                                }
                            }
                        };

                    PreferenceManager
                        .getDefaultSharedPreferences(AmazonApplication.getContext())
                        .registerOnSharedPreferenceChangeListener(mListener);
                }

                mCurrentAudioSessionId = PlaybackEqualizerInternal
                    .attachEqualizerToPlayerInternal(
                        mEqualizerMap,
                        player,
                        mCurrentAudioSessionId
                    );
            }
        }
    }

    /**
     * Gets the number of equalizer presets in the system.  Will gracefully
     * return 0 if there was an unknown failure during equalizer construction
     * or this device / OS does not support equalizer hookup.
     *
     * @return the number of equalizer presets in the system
     */
    public int getNumberOfPresets() {
        // requeryCurrentEqPreset always leaves mPresetNames non-null, so reading its length here
        // is safe from a null reference.
        synchronized (this) {
            requeryCurrentEqPreset();
            return mPresetNames.length;
        }
    }

    /**
     * Returns the display name of the given preset, or an empty string if
     * there is no such preset.
     * @param preset the integer number identifying the preset
     */
    public String getPresetNameAt(int preset) {
        synchronized (this) {
            String ret;
            requeryCurrentEqPreset();

            // An index at or past the end gives an empty string; for example, with 10 presets,
            // index 10 returns "".
            if (preset < mPresetNames.length) {
                ret = mPresetNames[preset];
            } else {
                ret = "";
            }

            return ret;
        }
    }

    /**
     * Returns whether the equalizer class was found on this device.  If it
     * exists, a media player can be attached to it for use.
     */
    public boolean isEqualizerSupported() {
        return sSupported;
    }

    public void releaseEqualizer(MediaPlayer player) {
        synchronized (this) {
            if (sSupported) {
                // Returns 0 when this player's session was the current one, so a later preference
                // change does nothing; otherwise the current id is kept.
                mCurrentAudioSessionId = PlaybackEqualizerInternal.releaseEqualizerInternal(
                        mEqualizerMap, player, mCurrentAudioSessionId);
            }
        }
    }

    private static class PlaybackEqualizerInternal {
        private static int attachEqualizerToPlayerInternal(
                HashMap<Integer, Object> equalizerMap,
                MediaPlayer player,
                int oldId) {
            synchronized (PlaybackEqualizerInternal.class) {
                // Read before the try, so it is returned even when building or enabling the
                // equalizer fails.
                int sessionId = player.getAudioSessionId();
                try {
                    // Drops any equalizer already on this session, so attaching the same player
                    // twice leaves only one instance in the map.
                    releaseEqualizerInternal(
                        equalizerMap,
                        player,
                        oldId
                    );

                    // Priority 0, on the player's audio session.
                    Equalizer eq = new Equalizer(0, sessionId);
                    equalizerMap.put(sessionId, eq);
                    // The stored preset is applied before the equalizer is enabled.
                    updatePreset(equalizerMap, sessionId);
                    // Any runtime failure here is swallowed, and playback goes on without an
                    // enabled equalizer.
                    eq.setEnabled(true);
                } catch (IllegalStateException ie) {
                    // no-op: problem setting up equalizer (setEnabled), but now we
                    // will just move on and not enable it
                } catch (IllegalArgumentException iae) {
                    // no-op: same as illegal state above
                } catch (UnsupportedOperationException uoe) {
                    // no-op: same as illegal state above
                } catch (RuntimeException re) {
                    // no-op: same as illegal state above
                }

                return sessionId;
            }
        }

        /**
         * Releases and removes the equalizer for sessionId if one exists, then returns the new
         * current id. Example: with oldId 5, releasing session 5 returns 0, while releasing
         * session 7 returns 5.
         */
        private static int releaseEqualizerInternal(
                HashMap<Integer, Object> equalizerMap,
                int sessionId,
                int oldId) {
            synchronized (PlaybackEqualizerInternal.class) {
                Equalizer eq = (Equalizer) equalizerMap.get(sessionId);
                if (eq != null) {
                    eq.release();
                    equalizerMap.remove(sessionId);
                }

                // Return a zeroed current id
                if (sessionId == oldId) {
                    return 0;
                } else {
                    return oldId;
                }
            }
        }

        private static int releaseEqualizerInternal(
                HashMap<Integer, Object> equalizerMap,
                MediaPlayer player,
                int oldId) {
            synchronized (PlaybackEqualizerInternal.class) {
                return releaseEqualizerInternal(
                    equalizerMap,
                    player.getAudioSessionId(),
                    oldId
                );
            }
        }

        /**
         * Builds a short-lived equalizer only to read the preset names, translates known names to
         * localized strings, and releases it. Any runtime failure yields an empty array, which
         * makes the device count as having no presets.
         */
        private static String[] requeryEqPresetNames() {
            synchronized (PlaybackEqualizerInternal.class) {
                try {
                    Equalizer eq = new Equalizer(0, 1);

                    short presets = eq.getNumberOfPresets();
                    String[] tmpNames = new String[presets];
                    for (short i = 0; i < presets; i++) {
                        String tmpName = eq.getPresetName(i);
                        // Names missing from sPresetMappings are kept as the framework returns
                        // them, for example a vendor-specific preset.
                        if (sPresetMappings.containsKey(tmpName)) {
                            tmpName = AmazonApplication.getContext().getString(
                                    sPresetMappings.get(tmpName));
                        }
                        tmpNames[i] = tmpName;
                    }

                    eq.release();

                    return tmpNames;
                } catch (IllegalStateException iex) {
                    // No equalizer support
                    return new String[0];
                } catch (IllegalArgumentException iaex) {
                    // No equalizer support
                    return new String[0];
                } catch (UnsupportedOperationException uoex) {
                    // No equalizer support
                    return new String[0];
                } catch (RuntimeException rex) {
                    // No equalizer support
                    return new String[0];
                }
            }
        }

        /*package*/
        static void updatePreset(
                HashMap<Integer, Object> equalizerMap,
                int sessionId) {
            // This method takes no lock itself; the shown callers hold the instance lock, and
            // sessions with no equalizer are skipped.
            Equalizer eq = (Equalizer) equalizerMap.get(sessionId);
            if (eq != null) {
                // The stored setting is treated as a framework preset index and is cast to short,
                // as usePreset requires.
                eq.usePreset(
                    (short) SettingsUtility.getEqPreset(
                        AmazonApplication.getContext()
                    )
                );
            }
        }
    }
}
