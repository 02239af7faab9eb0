/*
 * Maps the device's current locale to one of four store regions and remembers the last detected
 * region in settings. Detection runs in the constructor and again on each onConfigurationChanged
 * call. When the result differs from the stored value, the cached genre hierarchy is cleared and
 * the user is signed out, and only then is the new region saved. get, isDetectedLocaleSupported
 * and onConfigurationChanged synchronize on the instance.
 */
package com.amazon.mp3.config;

import android.app.Application;

import com.amazon.mp3.store.metadata.GenreHierarchy;
import com.amazon.mp3.store.util.SettingsUtility;

import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Region {
    private static final String DEFAULT_REGION = "en_US";

    private static final String LOCALE_DE_AT = "de_AT".toLowerCase(Locale.GERMANY);
    private static final String LOCALE_DE_CH = "de_CH".toLowerCase(Locale.GERMANY);
    /**
     * Keys are lowercased locale strings, so Locale.UK gives "en_gb". That key maps to REGION_UK
     * "en_UK", which means keys and region codes need not match.
     */
    private static final String LOCALE_DE_DE = Locale.GERMANY.toString().toLowerCase(Locale.GERMANY);
    private static final String LOCALE_EN_UK = Locale.UK.toString().toLowerCase(Locale.UK);
    private static final String LOCALE_EN_US = Locale.US.toString().toLowerCase(Locale.US);
    private static final String LOCALE_FR_FR = Locale.FRANCE.toString().toLowerCase(Locale.FRANCE);
    /**
     * This must stay a sorted map, because the prefix fallback in detectRegion relies on headMap
     * ordering.
     */
    private static final TreeMap<String, String> LOCALE_TO_REGION_MAP = new TreeMap<String, String>();

    public static final String REGION_DE = "de_DE";
    public static final String REGION_FR = "fr_FR";
    public static final String REGION_UK = "en_UK";
    public static final String REGION_US = "en_US";

    static {
        LOCALE_TO_REGION_MAP.put(LOCALE_EN_US, REGION_US);
        LOCALE_TO_REGION_MAP.put(LOCALE_EN_UK, REGION_UK);
        LOCALE_TO_REGION_MAP.put(LOCALE_FR_FR, REGION_FR);
        LOCALE_TO_REGION_MAP.put(LOCALE_DE_DE, REGION_DE);
        LOCALE_TO_REGION_MAP.put(LOCALE_DE_AT, REGION_DE);
        LOCALE_TO_REGION_MAP.put(LOCALE_DE_CH, REGION_DE);
    }

    private Application mApplication;
    private String mRegion;

    protected Region(Application application) {
        mApplication = application;
        detectRegion();
    }

    /**
     * Purges the settings that depend on the region: the cached genre hierarchy
     * and the signed-in state.
     */
    private void clearRegionSpecificSettings() {
        GenreHierarchy.getInstance(mApplication).clearCache();
        SettingsUtility.signOut(mApplication);
    }

    private void detectRegion() {
        String lowercaseLocale = mApplication.getResources()
                                         .getConfiguration()
                                         .locale
                                         .toString()
                                         .toLowerCase(Locale.US);
        mRegion = LOCALE_TO_REGION_MAP.get(lowercaseLocale);
        if (mRegion == null) {
            // Fall back to the closest known locale that prefixes the device locale
            SortedMap<String, String> map = LOCALE_TO_REGION_MAP.headMap(lowercaseLocale);
            if (map.size() > 0) {
                String lastKey = map.lastKey();
                // headMap holds the keys that sort strictly before the device locale, so its last
                // key is the nearest candidate. For "de_de_posix" that key is "de_de", which is a
                // prefix, giving REGION_DE. For "en_ie" it is "en_gb", which is not a prefix, so
                // mRegion stays null.
                if (lowercaseLocale.startsWith(lastKey)) {
                    mRegion = LOCALE_TO_REGION_MAP.get(lastKey);
                }
            }
        }

        // An unsupported locale (a null region) is stored as absent, which reads back as "", so it
        // counts as a change only on its first detection.
        if (hasRegionChanged()) {
            clearRegionSpecificSettings();
            SettingsUtility.setLastDetectedRegion(mApplication, mRegion);
        }
    }

    private boolean hasRegionChanged() {
        String region = (mRegion != null) ? mRegion : "";
        return !SettingsUtility.getLastDetectedRegion(mApplication).equals(region);
    }

    public String get() {
        synchronized (this) {
            if (mRegion != null) {
                return mRegion;
            } else {
                // Unsupported locales still read as en_US here, so use isDetectedLocaleSupported
                // to tell the two cases apart.
                return DEFAULT_REGION;
            }
        }
    }

    public boolean isCirrusSupportedLocaleDetected() {
        String cirrusSupportedLocalesCsv = Configuration.getInstance()
                                                       .getString("cirrus_supported_locales",
                                                                  "");
        // Entries are compared exactly and are not trimmed, so a space after a comma prevents a
        // match. An empty value or a null mRegion yields false.
        String[] cirrusSupportedLocales = cirrusSupportedLocalesCsv.split(",");
        for (String locale : cirrusSupportedLocales) {
            if (locale.equals(mRegion)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDetectedLocaleSupported() {
        synchronized (this) {
            return mRegion != null;
        }
    }

    public void onConfigurationChanged() {
        synchronized (this) {
            // This runs under the same lock as get, so readers never see mRegion between its exact
            // lookup and its prefix fallback.
            detectRegion();
        }
    }
}
