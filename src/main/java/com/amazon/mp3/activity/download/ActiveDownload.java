/*
 * Holds the identity and up to four status strings of one download entry as a mutable, reusable
 * record. A library id of -1 marks an empty record: the constructor and reset both start there.
 * The set method overwrites every field at once, while the single-field setters change one value
 * each. There is no setter for the item type or the fourth status text, so those two change only
 * through set or reset.
 */
package com.amazon.mp3.activity.download;

import com.amazon.mp3.library.download.item.DownloadItemType;

class ActiveDownload 
{
    private long     mId;
    private String   mASIN;
    private DownloadItemType mItemType;
    private String   mStatusText1;
    private String   mStatusText2;
    private String   mStatusText3;
    private String   mStatusText4;
    
    ActiveDownload()
    {
        // Starts at -1, the same empty marker that reset uses.
        mId = -1;
    }

    String getASIN()
    {
        return(mASIN);
    }

    DownloadItemType getItemType()
    {
        return(mItemType);
    }

    long getLibraryID()
    {
        return(mId);
    }

    String getStatusText1()
    {
        return(mStatusText1);
    }

    String getStatusText2()
    {
        return(mStatusText2);
    }

    String getStatusText3()
    {
        return(mStatusText3);
    }

    String getStatusText4()
    {
        return(mStatusText4);
    }
    
    void reset()
    {
        mId          = -1;
        mItemType    = null;
        mASIN        = null;
        mStatusText1 = null;
        mStatusText2 = null;
        mStatusText3 = null;
        mStatusText4 = null;
    }

    void set(long id, DownloadItemType itemType, String ASIN, String statusText1, String statusText2, String statusText3, String statusText4)
    {
        mId          = id;
        mItemType    = itemType;
        mASIN        = ASIN;
        mStatusText1 = statusText1;
        mStatusText2 = statusText2;
        mStatusText3 = statusText3;
        mStatusText4 = statusText4;
    }

    void setASIN(String ASIN)
    {
        mASIN = ASIN;
    }

    void setLibraryID(long id)
    {
        mId = id;
    }

    void setStatusText1(String statusText)
    {
        mStatusText1 = statusText;
    }

    void setStatusText2(String statusText)
    {
        mStatusText2 = statusText;
    }

    void setStatusText3(String statusText)
    {
        mStatusText3 = statusText;
    }

}
