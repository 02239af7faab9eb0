package com.amazon.mp3.amp.activity.nowplaying;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.amazon.mp3.util.ActivityUtil;

/**
 * When the rotation ends, swaps to the counterpart screen: NowPlayingActivity opens
 * NowPlayingListActivity, and the list opens NowPlayingActivity.
 */
class DisplayOtherNowPlayingActivity implements Animation.AnimationListener {
    private Activity mActivity;
    private ViewGroup mViewRoot;

    public DisplayOtherNowPlayingActivity(final Activity activity, final ViewGroup viewRoot) {
        mActivity = activity;
        mViewRoot = viewRoot;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Need to end this activity so that Android doesn't put this one in the backstack and
        // then pop "us" (this activity) back up to user when the next activity finishes
        mViewRoot.setVisibility(View.INVISIBLE);
        final Intent intent;
        if (mActivity instanceof NowPlayingActivity) {
            final NowPlayingActivity currentActivity = (NowPlayingActivity)mActivity;
            intent = NowPlayingListActivity.getStartIntent(mActivity, currentActivity.getContentUri());
        } else if (mActivity instanceof NowPlayingListActivity) {
            intent = new Intent(mActivity, NowPlayingActivity.class);
            // SINGLE_TOP reuses NowPlayingActivity when it is already on top instead of stacking
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            // Any other activity type is rejected before anything is started or finished.
            throw new IllegalArgumentException("Invalid activity class");
        }
        intent.putExtra(NowPlayingUtil.EXTRA_START_VIEW_FROM_ROTATED_POSITION, true);
        mActivity.startActivity(intent);

        // No transition because we handle the animation ourselves
        ActivityUtil.overridePendingTransition(mActivity, 0, 0);
        mActivity.finish();
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }
};
