/*
 * Lists the library-service operations, each with the lower-camel name that RequestUtil puts in
 * the Operation field. RequestUtil also capitalizes that name and adds a Request suffix to form
 * the input type.
 */
package com.amazon.mp3.net.cirrus;

public enum CirrusRequest {
    CreatePlaylist("createPlaylist"),
    FulfillOrder("fulfillOrder"),
    GetAccountDetails("getAccountDetails"),
    GetDownloadUrl("getDownloadUrl"),
    GetPlaylists("getPlaylists"),
    GetTermsOfUse("getTermsOfUse"),
    Purchase("purchase"),
    SelectTrackMetadata("selectTrackMetadata"),
    SetFulfillmentPreference("setFulfillmentPreference"),
    RemoveFiles("removeFiles"),
    ReportClientActions("reportClientActions"),
    ReportEvent("reportEvent"),
    UpdatePlaylist("updatePlaylist");

    private String mName;

    private CirrusRequest(final String name) {
        mName = name;
    }

    String getRequestName() {
        return mName;
    }
}
