/*
 * Keeps job sessions of embedded tab activities alive while tabs are switched and child activities
 * are destroyed. When a tab is shown, onTabChanged reads the child's session id, attaches the
 * shared null connection to that session and records the id in a set. The set is written to the
 * instance bundle, and on recreation each session still in the registry is attached again.
 * onDestroy detaches the null connection from every recorded session, so a session left with no
 * connections stops after its delayed check.
 */
package com.amazon.mp3.service.job;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.mp3.activity.TabActivity;

import java.util.HashSet;

/**
 * Keeps the sessions of the tab activities alive by connecting the null connection to each of
 * them, and disconnects from those sessions when this activity is destroyed.
 */
public abstract class JobServiceTabActivity extends TabActivity {

    /**
     * Bundle key under which the recorded session ids are saved as a long array.
     */
    private static final String EXTRA_TAB_SESSIONS = "com.amazon.mp3.amp.TabActivity.EXTRA_TAB_SESSIONS";

    private boolean mPaused;
    /**
     * Ids of sessions on which this activity holds the null connection; onDestroy releases each of
     * them.
     */
    private final HashSet<Long> mTabSessions = new HashSet<Long>();

    private void restoreInstanceState(Bundle savedInstance) {
        if (savedInstance != null) {
            restoreTabSessions(savedInstance.getLongArray(EXTRA_TAB_SESSIONS));
        }
    }

    private void restoreTabSessions(long[] savedSessions) {
        // Cleared first so that only sessions still found in the registry are tracked. For
        // example, saved ids {3, 7} where session 7 has already stopped and left the registry
        // yield {3}.
        mTabSessions.clear();
        if (savedSessions != null) {
            for (long sessionId : savedSessions) {
                Session session = Session.get(sessionId);
                if (session != null) {
                    session.connect(Session.getNullConnection());
                    mTabSessions.add(sessionId);
                }
            }
        }
    }

    private long[] tabSessionsToArray() {
        long[] sessions = new long[mTabSessions.size()];
        int i = 0;
        for (long sessionId : mTabSessions) {
            sessions[i++] = sessionId;
        }
        return sessions;
    }

    protected boolean isPaused() {
        return mPaused;
    }

    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        restoreInstanceState(savedInstance);
    }

    public void onDestroy() {
        for (long sessionId : mTabSessions) {
            Session session = Session.get(sessionId);
            if (session != null) {
                session.disconnect(Session.getNullConnection());
            }
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray(EXTRA_TAB_SESSIONS, tabSessionsToArray());
    }

    public void onTabChanged(int index) {
        super.onTabChanged(index);
        // Maps the tab index to its tag and looks up the child hosted under it; any child that is
        // not a JobSessionActivity is ignored.
        Activity current = getLocalActivityManager().getActivity(getTabHost().tabIdToTag(index));
        if (current instanceof JobSessionActivity) {
            long sessionId = ((JobSessionActivity) current).getSessionId();
            // INVALID means the child has not created its session yet. Ids already in the set are
            // skipped, so each session is attached and recorded only once.
            if (sessionId != Session.INVALID && !mTabSessions.contains(sessionId)) {
                Session session = Session.get(sessionId);
                if (session != null) {
                    session.connect(Session.getNullConnection());
                    mTabSessions.add(sessionId);
                }
            }
        }
    }
}
