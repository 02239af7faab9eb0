/*
 * Keeps one process-wide table from source names to ProviderSource objects. The first getInstance
 * call builds it and registers the cirrus, local and nowplaying sources. MediaProvider looks
 * sources up by name through getSource, addSource can add more, and registering a name twice
 * throws IllegalArgumentException.
 */
package com.amazon.mp3.amp.provider;

import android.app.Application;
import android.content.Context;

import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlayingSource;

import java.util.HashMap;

/*
 * Data source's factory. The central location for instantiating a
 * data source of the specified type.
 **/
public final class ProviderSourceFactory {

    private static ProviderSourceFactory sInstance;

    private HashMap<String, ProviderSource> mSources;
    private Application mContext;

    private ProviderSourceFactory(Application context) {
        mContext = context;
        mSources = new HashMap<String, ProviderSource>();

        // Register the App's sources.
        registerSource("cirrus", new CirrusMediaSource());
        registerSource("local", new LocalMediaSource());
        registerSource("nowplaying", new NowPlayingSource());
    }

    public static ProviderSourceFactory getInstance(Context context) {
        synchronized (ProviderSourceFactory.class) {
            // Creating the instance under the class lock means calls that arrive together still
            // share one instance, and it keeps the application context rather than the caller's.
            if (sInstance == null)
                sInstance = new ProviderSourceFactory((Application)context.getApplicationContext());
            return sInstance;
        }
    }

    private void registerSource(String sourceName, ProviderSource prov) {
        if (mSources.containsKey(sourceName))
            throw new IllegalArgumentException("Source with ID: " + sourceName + " already registered");
        mSources.put(sourceName, prov);
        // This runs only after the duplicate check and the insert, so a rejected source never gets
        // onRegistered.
        prov.onRegistered(mContext);
    }

    public void addSource(String sourceName, ProviderSource prov) {
        // Locking here and in getSource stops additions and lookups from clashing on the
        // unsynchronized HashMap.
        synchronized (this) {
            registerSource(sourceName, prov);
        }
    }

    public ProviderSource getSource(String sourceName) {
        synchronized (this) {
            return mSources.get(sourceName);
        }
    }
}
