/*
 * Maps store metadata onto a BuyButton. A purchasable item becomes a free button or a price
 * button, and any other item gets a restriction message taken from string resources.
 * setFromMetadata picks setFromTrack, setFromAlbum or setFromXspf by runtime type. Each of those
 * setters makes exactly one call on the button: setFree, setPrice or setDeliveryRestriction.
 */
package com.amazon.mp3.store.util;

import com.amazon.mp3.R;
import com.amazon.mp3.store.metadata.Album;
import com.amazon.mp3.store.metadata.MetadataMap;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.Xspf;
import com.amazon.mp3.store.view.BuyButton;
import com.amazon.mp3.util.Log;

public class BuyButtonUtility {

    private static final String TAG = "BuyButtonUtility";

    /**
     * The deluxe flag is checked only when the album can't be bought, and it swaps the generic
     * not-available message for the website-only one.
     */
    public static void setFromAlbum(BuyButton button, Album album) {
        if (album.isPurchasable()) {
            if (album.isFree()) {
                button.setFree();
            } else {
                button.setPrice(album.getPrice());
            }
        } else {
            int messageResource = R.string.dmusic_purchasable_not_available;
            if(album.isDeluxe()) {
                messageResource = R.string.dmusic_purchasable_website_only;
            }
            button.setDeliveryRestriction(button.getContext().getString(messageResource));
        }
    }

    public static void setFromMetadata(BuyButton button, MetadataMap metadata) {
        // A null or unrecognised metadata object fails every instanceof test, so the button is
        // left unchanged and the case is only logged.
        if (metadata instanceof Track) {
            setFromTrack(button, (Track) metadata);
        } else if (metadata instanceof Album) {
            setFromAlbum(button, (Album) metadata);
        } else if (metadata instanceof Xspf) {
            setFromXspf(button, (Xspf) metadata);
        } else {
            Log.debug(TAG, "setFromMetadataMap: unknown type");
        }
    }

    public static void setFromTrack(BuyButton button, Track track) {
        if (track.isPurchasable()) {
            if (track.isFree()) {
                button.setFree();
            } else {
                button.setPrice(track.getPrice());
            }
        } else {
            // Message precedence: deluxe wins over album-only, and the empty number-and-title
            // check below overrides both. For example, a deluxe track with no number and no title
            // ends up with the album-only message.
            int messageResource = R.string.dmusic_purchasable_not_available;

            // discern between multiple genuine reasons for not being purchasable
            if (track.isDeluxe()) {
                messageResource = R.string.dmusic_purchasable_website_only;
            } else if (track.isAlbumOnly()) {
                messageResource = R.string.dmusic_purchasable_album_only;
            }

            // a track with neither a track number nor a title is treated as album-only
            if ((track.getTrackNum() == null || track.getTrackNum().length() == 0)
                     && (track.getTitle() == null || track.getTitle().length() == 0)) {
                messageResource = R.string.dmusic_purchasable_album_only;
            }

            button.setDeliveryRestriction(button.getContext().getString(messageResource));

        }
    }

    public static void setFromXspf(BuyButton button, Xspf xspf) {
        if (xspf.isPurchasable()) {
            if (xspf.isFree()) {
                button.setFree();
            } else {
                button.setPrice(xspf.getPrice());
            }
        } else {
            // Same rule as setFromAlbum: deluxe gives the website-only message, anything else the
            // generic one.
            int messageResource = R.string.dmusic_purchasable_not_available;
            if(xspf.isDeluxe()) {
                messageResource = R.string.dmusic_purchasable_website_only;
            }
            button.setDeliveryRestriction(button.getContext().getString(messageResource));
        }
    }

}
