/*
 * Maps between the two download provider kinds and the integer ids they are stored as.
 */
package com.amazon.mp3.library.download.item;

public enum DownloadProviderType {
    DIRECT(0),
    CIRRUS(1);
    
    public final int mId;
    
    DownloadProviderType(int id) {
        mId = id;
    }

    /**
     * Returns null for any id other than 0 or 1.
     */
    public static DownloadProviderType getType(int type) {
        DownloadProviderType t = null;
        
        switch (type) {
        case 0:
            t = DIRECT;
            break;
        case 1:
            t = CIRRUS;
            break;
        }
        
        return t;
    }

    /**
     * @return the mId
     */
    public int getId() {
        return mId;
    }
}
