/*
 * Decides whether a newer or mandatory client update is advertised, using version strings and
 * store links from the loaded remote configuration. check returns null while the remote endpoint
 * is unloaded, when either version fails to parse, or when both links are empty. Otherwise it
 * wraps both versions, both links and the running client's own parsed version in a Result. Callers
 * then compare these with the methods of Version.
 */
package com.amazon.mp3.config;

public class UpdateCheck {
    static public class Version {
        private int mMajor;
        private int mMinor;
        private int mPatch;

        public Version(int major, int minor, int patch) {
            mMajor = major;
            mMinor = minor;
            mPatch = patch;
        }
        
        static public Version parse(String versionStr) {
            if (versionStr == null)
                return null;
            
            String digits[] = versionStr.split("\\.");

            // Cut the patch part at its first space, unless the part starts with one.
            if (digits.length > 2 && digits[2].indexOf(" ") > 0) {
                digits[2] = digits[2].substring(0, digits[2].indexOf(" "));
            }
            
            if (digits.length == 3) {
                int major = Integer.parseInt(digits[0]);
                int minor = Integer.parseInt(digits[1]);
                int patch = Integer.parseInt(digits[2]);
                return new Version(major, minor, patch);
            }

            return null;
        }

        public boolean equalTo(Version compare) {
            if (mMajor == compare.mMajor &&
                mMinor == compare.mMinor &&
                mPatch == compare.mPatch) 
            {
                return true;
            }
            
            return false;
        }
        
        public boolean lessThan(Version compare) {
            // This is derived from the other two comparisons, so for any pair exactly one of the
            // three methods is true.
            return !greaterThan(compare) && !equalTo(compare);
        }

        public boolean greaterThan(Version compare) {
            // Compares major, then minor, then patch. For example, 2.0.0 beats 1.9.9 on major
            // alone, and 1.4.2 beats 1.4.1 only at the patch step.
            if (mMajor > compare.mMajor)
                return true;
                
            if (mMajor == compare.mMajor) {
                if (mMinor > compare.mMinor)
                    return true;
    
                // Minor is exactly equal
                if (mMinor == compare.mMinor) {
                    if (mPatch > compare.mPatch)
                        return true;
                    
                    // Patch is not greater; equal (which we know from
                    // above) or less than.
                    return false;
                }

                // Minor is less than; greater was covered above.
                return false;
            }

            // Major is less than compare.Major; we've covered that above.
            return false;
        }
        
        @Override
        public String toString() {
            return String.format("%d.%d.%d", mMajor, mMinor, mPatch);
        }
    }
    
    static public class Result {
        private Version mLatestVersion;
        private Version mCriticalVersion;
        private String mWebsiteUrl;
        private String mMarketUrl;
        
        private Version mClientVersion;

        public Result(Version latest, Version critical, String websiteUrl, String marketUrl) {
            mLatestVersion = latest;
            mCriticalVersion = critical;
            mWebsiteUrl = websiteUrl;
            mMarketUrl = marketUrl;

            Configuration config = Configuration.getInstance();
            // Parsed from the running client's version string, this is null when that string isn't
            // three dot-separated numbers.
            mClientVersion = Version.parse(config.getVersion());
        }

        public Version getLatestVersion() {
            return mLatestVersion;
        }

        public Version getCriticalVersion() {
            return mCriticalVersion;
        }

        public String getWebsiteUrl() {
            return mWebsiteUrl;
        }

        public String getMarketUrl() {
            return mMarketUrl;
        }

        public Version getClientVersion() {
            return mClientVersion;
        }
    }

    public static Result check() {
        Configuration config = Configuration.getInstance();
        // Returns early, before any update keys are read, while the remote endpoint has not
        // loaded.
        if (!config.isRemoteEndpointLoaded())
            return null;

        Version latest = Version.parse(config.getString("update_check_latest_version"));
        Version critical = Version.parse(config.getString("update_check_critical_version"));
        String websiteUrl = config.getString("update_check_website_url");
        String marketUrl = config.getString("update_check_market_url");
        
        // && binds tighter than ||, so this rejects a missing version, or the case where both
        // links are empty. One usable link is enough.
        if (latest == null || critical == null || 
            (websiteUrl == null || websiteUrl.length() == 0) &&
            (marketUrl == null || marketUrl.length() == 0)) 
        {
            return null;
        }

        return new Result(latest, critical, websiteUrl, marketUrl);
    }
}
