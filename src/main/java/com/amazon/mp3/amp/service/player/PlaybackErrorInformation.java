/*
 * Holds the resolved texts for one playback error, namely the toast, the notification header and
 * detail, the dialog header and body and the button text, plus an integer button runnable id that
 * is stored without any lookup. The resource-id constructor resolves each id through getString,
 * turning ids of zero or less into null, then delegates to the string constructor. Fields are set
 * only in the constructors. handleNotification treats a null notification header as meaning no
 * notification.
 */
package com.amazon.mp3.amp.service.player;

import android.content.Context;

class PlaybackErrorInformation
{
    private int mButtonRunnableId;
    private String mButtonText;
    private String mDialogBody;
    private String mDialogHeader;
    private String mNotificationDetail;
    private String mNotificationHeader;
    private String mToastMessage;

    /**
     * Resolves each message id against context. buttonRunnableId is not a resource id and passes
     * through unchanged, so a NO_ID of -1 stays -1.
     */
    public PlaybackErrorInformation(Context context, 
                                    int toastMessageId,
                                    int notificationHeaderId,
                                    int notificationDetailId,
                                    int dialogHeaderId,
                                    int dialogBodyId,
                                    int buttonTextId,
                                    int buttonRunnableId)
    {
        this(getString(context, toastMessageId),
             getString(context, notificationHeaderId),
             getString(context, notificationDetailId),
             getString(context, dialogHeaderId),
             getString(context, dialogBodyId),
             getString(context, buttonTextId),
             buttonRunnableId);
    }

    public PlaybackErrorInformation(String toastMessage,
                                    String notificationHeader,
                                    String notificationDetail,
                                    String dialogHeader,
                                    String dialogBody,
                                    String buttonText,
                                    int buttonRunnableId)
    {
        mToastMessage = toastMessage;
        mNotificationHeader = notificationHeader;
        mNotificationDetail = notificationDetail;
        mDialogHeader = dialogHeader;
        mDialogBody = dialogBody;
        mButtonText = buttonText;
        mButtonRunnableId = buttonRunnableId;
    }

    /**
     * Ids of zero or less, such as the -1 NO_ID, yield null without touching context. Any positive
     * id goes to Context.getString, which throws if no such string resource exists.
     */
    private static String getString(Context context, int resourceId)
    {
        return (resourceId <= 0) ? null : context.getString(resourceId);
    }

    ///////////////////// GETTERS //////////////////////////

    public int getButtonRunnableId()
    {
        return mButtonRunnableId;
    }

    public String getButtonText()
    {
        return mButtonText;
    }

    public String getDialogBody()
    {
        return mDialogBody;
    }

    public String getDialogHeader()
    {
        return mDialogHeader;
    }

    public String getNotificationDetail()
    {
        return mNotificationDetail;
    }

    public String getNotificationHeader()
    {
        return mNotificationHeader;
    }

    public String getToastMessage()
    {
        return mToastMessage;
    }
}
