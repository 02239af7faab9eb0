package com.amazon.mp3.library.download.item;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.mp3.R;
import com.amazon.mp3.library.download.DownloadLibraryType;

public enum DownloadItemType implements Parcelable {
    ALBUM(1, R.string.dmusic_download_album),
    ARTIST(2, R.string.dmusic_download_artist),
    PLAYLIST(3, R.string.dmusic_download_playlist),
    TRACK(4, R.string.dmusic_download_song);

    public static final Parcelable.Creator<DownloadItemType> CREATOR = new Parcelable.Creator<DownloadItemType>() {
        @Override
        public DownloadItemType createFromParcel(Parcel in) {
            // Inverse of writeToParcel: an id that getType does not know comes back as null.
            return DownloadItemType.getType(in.readInt());
        }

        @Override
        public DownloadItemType[] newArray(int size) {
            return new DownloadItemType[size];
        }
    };

    /**
     * The ids 1 to 4 are what gets written to a Parcel and matched in getType, so they must stay
     * in step with its cases.
     */
    public final int mId;
    private final int mTypeStringResId;

    DownloadItemType(int id, int resId) {
        mId = id;
        mTypeStringResId = resId;
    }

    /**
     * Given the integer id of a download item,
     * return the downloads item type enumeration object.
     *
     * @param type Integer representing the id of the download item type.
     * @return The download type enum object.
     */
    public static DownloadItemType getType(int type) {
        DownloadItemType ret;

        // Any id other than 1 to 4 gives null, so callers must handle a null result.
        switch (type) {
            case 1:
                ret = ALBUM;
                break;
            case 2:
                ret = ARTIST;
                break;
            case 3:
                ret = PLAYLIST;
                break;
            case 4:
                ret = TRACK;
                break;
            default:
                ret = null;
                break;
        }

        return ret;
    }

    /**
     * Given a resources object for a context and the download item type,
     * return the string for that download item type.
     *
     * @param r The resources used to look up the string.
     * @param type the download item type
     * @return A string representing the download item type value.
     */
    public static String getTypeString(Resources r, DownloadItemType type) {
        String ret = null;

        // A null type gives the generic unknown string instead of throwing.
        if (null == type) {
            ret = r.getString(R.string.dmusic_download_unknown);
        } else {
            switch (type) {
            case ALBUM:
            case ARTIST:
            case PLAYLIST:
            case TRACK:
                ret = r.getString(type.mTypeStringResId);
                break;
            default:
                ret = r.getString(R.string.dmusic_download_unknown);
                break;
            }
        }

        return ret;
    }

    /**
     * A null group gives false; otherwise the group's item type decides.
     */
    public static boolean isGroupedItem(DownloadLibraryType.DownloadItems group) {
        if (null != group) {
            return isGroupedItem(group.getItemType());
        }

        return false;
    }

    /**
     * Only ALBUM, ARTIST and PLAYLIST group tracks; TRACK and null both give false.
     */
    public static boolean isGroupedItem(DownloadItemType groups) {
        if (null != groups) {
            switch (groups) {
            case ALBUM:
            case ARTIST:
            case PLAYLIST:
                return true;
            case TRACK:
                return false;
            }
        }

        return false;
    }

    public int getId() {
        return mId;
    }

    public String getTypeString(Resources resources) {
        return resources.getString(mTypeStringResId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the id; createFromParcel maps it back through getType.
        dest.writeInt(getId());
    }
}
