/*
 * Reasons for cancelling a download item, each with a fixed integer id; that id is what travels
 * through a Parcel.
 */
package com.amazon.mp3.service.download.types.downloaditem;

import android.os.Parcel;
import android.os.Parcelable;

public enum DownloadItemCancelType implements Parcelable
{
    NONE(0),
    DOWNLOAD_NOW(1),
    REMOVE(2),
    STOP(3),
    ;

    public final int mId;

    DownloadItemCancelType(int id)
    {
        mId = id;
    }

    /**
     * Maps an id back to its constant, for example 3 to STOP; any id outside 0 to 3 returns null.
     */
    public static DownloadItemCancelType getType(final int id)
    {
        DownloadItemCancelType type = null;
        switch (id)
        {
            case 0:
            {
                type = DownloadItemCancelType.NONE;
                break;
            }
            case 1:
            {
                type = DownloadItemCancelType.DOWNLOAD_NOW;
                break;
            }
            case 2:
            {
                type = DownloadItemCancelType.REMOVE;
                break;
            }
            case 3:
            {
                type = DownloadItemCancelType.STOP;
                break;
            }
        }
        return type;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getId()
    {
        return mId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the id is written, so createFromParcel must read one int and map it back through
        // getType.
        dest.writeInt(mId);
    }

    public static final Parcelable.Creator<DownloadItemCancelType> CREATOR = new Parcelable.Creator<DownloadItemCancelType>()
    {
        @Override
        public DownloadItemCancelType createFromParcel(Parcel source)
        {
            // An unrecognised id read from the parcel yields null rather than an exception.
            return DownloadItemCancelType.getType(source.readInt());
        }

        @Override
        public DownloadItemCancelType[] newArray(int size)
        {
            return new DownloadItemCancelType[size];
        }
    };
}
