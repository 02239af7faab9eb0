package com.amazon.mp3.util;

import com.amazon.mp3.config.Configuration;

/**
 * Provides various methods for OTA operations
 */
public final class OtaUtil {

    /**
     * Do not allow the constructor to be used
     */
    private OtaUtil() {
        // Do nothing.
    }

    /**
     * @return true if OTA is enabled in the current endpoint's configuration,
     *         or if no endpoint configuration is loaded.
     */
    public static boolean isEnabled() {
        Configuration config = Configuration.getInstance();
        // With no endpoint configuration loaded, OTA counts as enabled, matching the default for a
        // missing ota_enabled key.
        if (!config.isCurrentEndpointLoaded()) {
            return true;
        }

        return config.getBoolean("ota_enabled",
                true);
    }
}
