/*
 * Builds a cached list of promotion items that all instances share. Holding the class lock, run
 * rebuilds the static cache only when it is empty or older than the expiry. It fetches campaigns,
 * takes up to three items from each, attaches album art, stamps the lookup time and then copies
 * the items into the cache. getPromotions hands callers a read-only view of the cached list, and
 * promoItemListsEqual compares two lists by ASIN and price.
 */
package com.amazon.mp3.store.job;

import android.graphics.drawable.Drawable;

import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.media.ImageCache;
import com.amazon.mp3.store.metadata.Album;
import com.amazon.mp3.store.metadata.Campaign;
import com.amazon.mp3.store.metadata.CampaignList;
import com.amazon.mp3.store.metadata.MetadataMap;
import com.amazon.mp3.store.metadata.MixedItemList;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.provider.PromotionsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromotionsJob extends Job {
    // Maximum number of items taken from each campaign
    private static final int MAX_PROMO_VIEWS = 3;
    /**
     * In milliseconds: 600 * 1000 = 600000, which is ten minutes after the last lookup.
     */
    public static final int PROMO_CACHE_EXPIRY = 600 * 1000;
    private ImageCache mImageCache;
    /**
     * Starts at 0, so the first isValid check finds the cache expired.
     */
    private static long sLastPromoLookupTime = 0L;
    private static PromoCache sPromoCache = new PromoCache();

    public static class PromoItem {
	public String mPromoTitle;
	public MetadataMap mMetadata;
	public Drawable mAlbumArt;
    }

    private static class PromoCache {
	/**
	 * Static list that clear replaces with a new ArrayList rather than emptying, so a view
	 * returned earlier by getPromotions keeps the old items.
	 */
	private static ArrayList<PromoItem> sItems;

	public PromoCache() {
	    clear();
	}

	private void clear() {
	    sItems = new ArrayList<PromoItem>();
	}

	private static boolean expired() {
	    return (System.currentTimeMillis() - sLastPromoLookupTime) >= PromotionsJob.PROMO_CACHE_EXPIRY; 
	}

	private List<PromoItem> get() {
	    return sItems;
	}
	
	/**
	 * Shallow copy: the clone shares the metadata and drawable references with the input.
	 */
	private PromoItem cloneItem(PromoItem input) {
	    PromoItem output = new PromoItem();
	    output.mPromoTitle = input.mPromoTitle;
	    output.mMetadata = input.mMetadata;
	    output.mAlbumArt = input.mAlbumArt;

	    return output;
	}

	public void cache(ArrayList<PromoItem> items) {
	    synchronized(this) {
		// A null list, or the cached list itself, is ignored and the cache is left as it was.
		if (items != null && items != sItems) {
		    clear();

		    for (PromoItem item : items) {
			sItems.add(cloneItem(item));
		    }
		}
	    }
	}

	public boolean isValid() {
	    boolean valid = false;
	    synchronized(this) {
		// An empty list counts as invalid, so a lookup that found no items is retried on the next
		// run even within the expiry window.
		valid = !expired() && sItems != null && sItems.size() > 0; 
	    }
	    return valid;
	}
    }

    public static void clearCache() {
	synchronized(PromotionsJob.class) {
	    if (sPromoCache != null) {
		sPromoCache.clear();
	    }
	}
    }

    public static List<PromoItem> getPromotions() {
	List<PromoItem> promotions = sPromoCache.get();
	if (promotions != null) {
	    return Collections.unmodifiableList(promotions);
	} else {
	    return Collections.unmodifiableList(new ArrayList<PromoItem>());
	}
    }

    private Drawable loadAlbumArt(String albumArtUrl) {
	Drawable art = null;

	if (albumArtUrl != null) {
	    art = mImageCache.cacheOnCurrentThread(albumArtUrl);
	}

	if (art == null) {
	    art = mImageCache.getDefaultImage();
	}

	return art;
    }

    private void mergePromoItems(ArrayList<PromoItem> promoItemList, Campaign campaign) {
	MixedItemList items = campaign.getItemList();
	// A campaign with five items adds three, and one with two items adds both.
	for (int i=0, size = Math.min(items.size(), MAX_PROMO_VIEWS);i < size;++i) {
	    PromoItem item = new PromoItem();
	    item.mPromoTitle = campaign.getTitle();
	    item.mMetadata = items.get(i);

	    promoItemList.add(item);
	}
    }

    public static boolean promoItemListsEqual(List<PromoItem> listOne, List<PromoItem> listTwo) {
	// Two null lists are reported as unequal.
	if (listOne == null || listTwo == null) {
	    return false;
	}

	if (listOne == listTwo) {
	    return true;
	}

	if (listOne.size() != listTwo.size()) {
	    return false;
	}

	for (int i=0;i<listOne.size();i++) {
	    // The lists match only if every position holds the same non-empty ASIN and the same
	    // non-empty price. An empty value in the first list makes them unequal even when the
	    // second is also empty.
	    String asinOne = listOne.get(i).mMetadata.getValue("ASIN");
	    String asinTwo = listTwo.get(i).mMetadata.getValue("ASIN");

	    // make sure we have valid asins
	    if (asinOne.length() == 0 || !asinOne.equals(asinTwo)) {
		return false;
	    }

	    // and that they're on the same price point
	    String priceOne = listOne.get(i).mMetadata.getValue("price");
	    String priceTwo = listTwo.get(i).mMetadata.getValue("price");

	    if (priceOne.length() == 0 || !priceOne.equals(priceTwo)) {
		return false;
	    }
	}

	return true;
    }
	
    private static void setLastPromoTime(long time) {
	synchronized(PromotionsJob.class) {
	    sLastPromoLookupTime = time;
	}
    }

    @Override
    public void cancel() { }

    @Override
    public boolean restartable() {
	return true;
    }

    @Override
    public int run() throws Exception {
	synchronized(PromotionsJob.class) {
	    if (!sPromoCache.isValid()) {
		mImageCache = new ImageCache(getContext());

		ArrayList<PromoItem> items = new ArrayList<PromoItem>();

                CampaignList campaigns = PromotionsProvider.getPromotions();
                // When no campaign list comes back, the lookup time and the cache stay untouched,
                // so the next run tries again.
                if (campaigns != null) {
                    for (Campaign campaign : campaigns) {
                        mergePromoItems(items, campaign);
                    }

                    // After merging the items, go and grab the album art for each one
                    for (PromoItem item : items) {
                        String albumArtUrl = null;

                        if (item.mMetadata instanceof Album) {
                            albumArtUrl = ((Album)item.mMetadata).getImageURL();
                        } else if (item.mMetadata instanceof Track) {
                            albumArtUrl = ((Track)item.mMetadata).getImageURL();
                        }

                        item.mAlbumArt = loadAlbumArt(albumArtUrl);
                    }

                    setLastPromoTime(System.currentTimeMillis());
                    sPromoCache.cache(items);
                }
            }
	}

	return Job.RESULT_SUCCESS;
    }

    @Override
    public String toString() {
	return "Promotions";
    }    
}
