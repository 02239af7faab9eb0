/*
 * Displays a star image for a rating rounded to the nearest half star, chosen from a static table
 * of eleven drawables keyed by twice the rating. The last key is cached so repeated values skip
 * reloading the image.
 */
package com.amazon.mp3.store.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.amazon.mp3.R;

import java.util.HashMap;

public class RatingView extends ImageView {
    /**
     * Keys 0 to 10 are half-star steps, from zero stars up to five.
     */
    private static HashMap<Integer, Integer> sRatingToImageMap = new HashMap<Integer, Integer>();
    private double mCurrentRating;
    /**
     * Starts at -1 so the `setRating(0)` call in `initialize` always loads an image.
     */
    private int mCurrentMapKey;

    static {
        sRatingToImageMap.put(0, R.drawable.stars_zero);
        sRatingToImageMap.put(1, R.drawable.stars_zero_point_five);
        sRatingToImageMap.put(2, R.drawable.stars_one);
        sRatingToImageMap.put(3, R.drawable.stars_one_point_five);
        sRatingToImageMap.put(4, R.drawable.stars_two);
        sRatingToImageMap.put(5, R.drawable.stars_two_point_five);
        sRatingToImageMap.put(6, R.drawable.stars_three);
        sRatingToImageMap.put(7, R.drawable.stars_three_point_five);
        sRatingToImageMap.put(8, R.drawable.stars_four);
        sRatingToImageMap.put(9, R.drawable.stars_four_point_five);
        sRatingToImageMap.put(10, R.drawable.stars_five);
    }

    public RatingView(Context context) {
        super(context);
        mCurrentRating = 0;
        mCurrentMapKey = -1;
        initialize();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCurrentRating = 0;
        mCurrentMapKey = -1;
        initialize();
    }

    public RatingView(Context context, AttributeSet aSet) {
        super(context, aSet);
        mCurrentRating = 0;
        mCurrentMapKey = -1;
        initialize();
    }

    private void initialize() {
        setRating(0);
    }

    public double getRating() {
        return mCurrentRating;
    }

    public void setRating(double rating) {
        // For example, 3.7 becomes 7.4 and rounds to 7 (three and a half stars); 1.25 becomes 2.5,
        // which `Math.round` rounds up to 3.
        int mapKey = (int) Math.round(rating * 2);

        // When the key is unchanged, `mCurrentRating` is also left as it was: `setRating(3.6)`
        // after `setRating(3.7)` keeps `getRating()` returning 3.7.
        if (mCurrentMapKey != mapKey) {
            if (mapKey < 0)
                mapKey = 0;
            else if (mapKey > 10)
                mapKey = 10;

            // After clamping, the key is always in 0 to 10, so the lookup never returns null.
            setImageResource(sRatingToImageMap.get(mapKey));

            mCurrentRating = rating;
            mCurrentMapKey = mapKey;
        }
    }
}
