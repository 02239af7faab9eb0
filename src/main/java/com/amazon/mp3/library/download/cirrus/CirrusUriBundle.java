package com.amazon.mp3.library.download.cirrus;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.library.download.item.DownloadItemType;

import java.util.List;

/**
 * This class holds the key elements needed when filling in individual track items or adding
 * new queued download items: the local uri, its main bundle and type, an optional list of
 * item bundles and the tracks LUID hash.
 */
public class CirrusUriBundle {

    /**
     * Fields are set only in the constructor and there are no setters. The list and the main
     * bundle are held by reference, not copied.
     */
    private List<Bundle> mBundleList;

    private Uri mLocalUri;

    /**
     * Computed once from localUri at construction.
     */
    private int mLocalUriHash;

    private DownloadItemType mMainBundleType;

    private Bundle mMainBundle;

    private DownloadItemType mBundleListType;

    private int mTracksLUIDHash;

    /**
     * These strings are used only by toString to format the dump.
     */
    private static final String sSTR_LIST_SEPARATOR = "\n-------------------------------------\n\n";
    private static final String sSTR_KV_SPACER = " = ";
    private static final String sSTR_LIST_BUNDLES = "List bundles key/values; total count: ";
    private static final String sSTR_MAIN_BUNDLES = "Main bundle key/values: ";
    private static final String sSTR_MAIN_URI_TYPE = "Main Uri bundle type: ";
    private static final String sSTR_URI_LIST_TYPE = " list Uri bundle type: ";
    private static final String sSTR_URI = "CirrusUriBundle - uri: ";

    /**
     * Creates a Uri bundle without a list of item bundles.
     * @param localUri the item's local uri
     * @param mainBundleType the type of the main bundle
     * @param tracksLuidHashCode the hash code of the tracks LUIDs
     * @param localBundle the main bundle
     */
    public CirrusUriBundle(Uri localUri, DownloadItemType mainBundleType, int tracksLuidHashCode, Bundle localBundle) {
        //default method that takes in only the item's local uri and its bundle
        this(localUri, mainBundleType, tracksLuidHashCode, localBundle, null, null);
    }

	/**
	 * Creates a Uri bundle.
	 * @param localUri the item's local uri
	 * @param mainBundleType the type of the main bundle
	 * @param tracksLuidHashCode the hash code of the tracks LUIDs
	 * @param localBundle the main bundle
	 * @param itemListUriType the type of the list items
	 * @param itemListBundle the list of item bundles
	 */
    public CirrusUriBundle(Uri localUri, DownloadItemType mainBundleType, int tracksLuidHashCode,
                    Bundle localBundle, DownloadItemType itemListUriType, List<Bundle> itemListBundle) {

        //set the main Uri's info
        mLocalUri = localUri;
        // localUri must be non-null, because hashCode() here throws NullPointerException
        // otherwise.
        mLocalUriHash = localUri.hashCode();
        mMainBundleType = mainBundleType;
        mMainBundle = localBundle;

        // The caller's own bundle gains a "local_uri" entry, since it is stored by reference. A
        // null main bundle is allowed and left as is.
        if(mMainBundle != null) {
            //add the extra local uri of the main bundle to the bundle
            mMainBundle.putString("local_uri", localUri.toString());
        }

        //set any of the list Uri's info that was passed
        mBundleListType = itemListUriType;
        // Both list values stay null when the shorter constructor is used.
        mBundleList = itemListBundle;

        mTracksLUIDHash = tracksLuidHashCode;
    }

    /**
     * This method returns the Uri bundle list for this object.
     *
     * @return Returns the Uri bundle list for this object. This result may be null if not present.
     */
    public List<Bundle> getBundleList() {
        return mBundleList;
    }

    /**
     * This method returns the type of all the list items for this Uri bundle, if available.
     *
     * @return Returns the type of all the list items of the Uri Bundle. This result may be null if not present.
     */
    public DownloadItemType getBundleListType() {
        return mBundleListType;
    }

    /**
     * This method retrieves the appropriate message that ui should display in a download toast.
     * The message is built from resource strings and varies based on the item type. The generic
     * item strings are used only as back up for other types.
     *
     * @param context  used to get access to the resource strings
     * @param isItemAlreadyQueued  whether the item was already queued for download
     * @return returns the ui string that details the download operation
     */
    public String getDownloadToastMessage (Context context, boolean isItemAlreadyQueued) {
        //initialize the fixed backup strings
        String defaultToastMessage = context.getString(
                        (isItemAlreadyQueued
                                         ? R.string.dmusic_download_cirrus_already_queued_item
                                         : R.string.dmusic_download_cirrus_adding_queued_item));

        // mMainBundleType must be non-null, because switching on a null enum throws
        // NullPointerException. Types without their own string fall back to the generic item
        // message.
        if (isItemAlreadyQueued) {
            switch (mMainBundleType) {
            case ALBUM :
                return context.getString(R.string.dmusic_download_cirrus_already_queued_album);

            case TRACK:
                return context.getString(R.string.dmusic_download_cirrus_already_queued_track);

            case ARTIST:
                return context.getString(R.string.dmusic_download_cirrus_already_queued_artist);
            case PLAYLIST:
                return context.getString(R.string.dmusic_download_cirrus_already_queued_playlist);

            default:
                return defaultToastMessage;
            }

        } else {
            switch(mMainBundleType) {
            case ALBUM :
                return context.getString(R.string.dmusic_download_cirrus_adding_queued_album);

            case TRACK:
                return context.getString(R.string.dmusic_download_cirrus_adding_queued_track);

            case ARTIST:
                return context.getString(R.string.dmusic_download_cirrus_adding_queued_artist);

            case PLAYLIST:
                return context.getString(R.string.dmusic_download_cirrus_adding_queued_playlist);

            default:
                return defaultToastMessage;
            }
        }
    }

    /**
     * This method retrieves the appropriate message that ui should display in a download toast.
     * The message will build directly from resource strings and can vary based on different item
     * types. This public method is used specifically to inform the end user there is no available
     * tracks to download.
     *
     * @param context  used to get access to the resource strings
     * @return returns the ui string that should inform the user why there are no tracks
     */
    public String getEmptyGroupToastMessage (Context context) {
        //initialize the fixed backup string
        String defaultToastMessage =
                        context.getString(R.string.dmusic_download_cirrus_empty_queued_item);

        // TRACK has no empty-group string, so like any unlisted type it gets the generic item
        // message. The same non-null type rule applies to this switch.
        switch(mMainBundleType) {
        case ALBUM:
            defaultToastMessage = context.getString(R.string.dmusic_download_cirrus_empty_queued_album);
            break;

        case ARTIST:
            defaultToastMessage = context.getString(R.string.dmusic_download_cirrus_empty_queued_artist);
            break;

        case PLAYLIST:
            defaultToastMessage = context.getString(R.string.dmusic_download_cirrus_empty_queued_playlist);
            break;

        default:
            break;
        }

        return defaultToastMessage;
    }

    /**
     * This method returns the local Uri for this bundle item.
     *
     * @return Returns the local Uri of this bundle item
     */
    public Uri getLocalUri() {
        return mLocalUri;
    }

    /**
     * This method returns the local Uri hash code for this bundle item.
     *
     * @return Returns the local Uri hash code of this bundle item
     */
    public int getLocalUriHash() {
        return mLocalUriHash;
    }

    /**
     * This method returns the local Uri as a string for this bundle item.
     *
     * @return Returns the local Uri as a string, or null if there is none
     */
    public String getLocalUriString() {
        return (mLocalUri != null ? mLocalUri.toString() : null);
    }

    /**
     * This method returns the main Uri bundle for this bundle item.
     *
     * @return Returns the main Uri bundle of this bundle item
     */
    public Bundle getMainBundle() {
        return mMainBundle;
    }

    /**
     * This method returns the main type for this bundle item.
     *
     * @return Returns the DownloadItemType of the main bundle
     */
    public DownloadItemType getMainBundleType() {
        return mMainBundleType;
    }

    /**
     * This method returns the LUIDs hash code for this bundle item.
     *
     * @return Returns the tracks LUIDs hash code of this bundle item
     */
    public int getTracksLUIDHash() {
        return mTracksLUIDHash;
    }

    /**
     * This method constructs a representative string of the UriBundles contents.
     *
     * @return Returns a string that iterates through both the main bundle and list (if available)
     * and adds the key/values in a readable format.
     */
    @Override
    public String toString() {
        StringBuilder bundleInfoBuilder = new StringBuilder();

        //first add the known and informative "meta" info to the builder
        bundleInfoBuilder.append(sSTR_URI).append(mLocalUri).append('\n');
        // A null type or uri prints as "null".
        bundleInfoBuilder.append(sSTR_MAIN_URI_TYPE).append(mMainBundleType);
        bundleInfoBuilder.append(sSTR_URI_LIST_TYPE).append(mBundleListType).append('\n');

        //add the main bundle's key/values
        if(mMainBundle != null && !mMainBundle.isEmpty()) {
            bundleInfoBuilder.append(sSTR_MAIN_BUNDLES).append('\n');

            // Keys come out in the bundle's key set order, unsorted, and values are printed
            // through their toString.
            for (String currentKey : mMainBundle.keySet()) {
                //add the raw key values
                bundleInfoBuilder.append(currentKey).append(sSTR_KV_SPACER)
                                .append(mMainBundle.get(currentKey)).append('\n');
            }
            //separate each block
            bundleInfoBuilder.append(sSTR_LIST_SEPARATOR);
        }
        // An empty list still prints its header with a count of 0.
        if(mBundleList != null) {
            bundleInfoBuilder.append(sSTR_LIST_BUNDLES).append(mBundleList.size()).append('\n');

            for (Bundle currentBundle : mBundleList) {
                //add a visual padding so that the nested bundle list objects are easier to read
                bundleInfoBuilder.append('\n');

                // Null or empty entries still get their padding line and separator, so every list
                // entry yields exactly one block.
                if(currentBundle != null && !currentBundle.isEmpty()) {
                    for(String currentKey : currentBundle.keySet()) {
                        //add the raw key values
                        bundleInfoBuilder.append(currentKey).append(sSTR_KV_SPACER)
                                        .append(currentBundle.get(currentKey)).append('\n');
                    }
                }
                //separate each block
                bundleInfoBuilder.append(sSTR_LIST_SEPARATOR);
            }
        }

        //return the final compilation of the bundle contents once finished
        return bundleInfoBuilder.toString();
    }
}
