package com.amazon.mp3.amp.service.player;

import android.os.RemoteException;

/**
 * Binder interface of the playback service. The service runs in the app's own process, so a bound
 * client gets the service's Stub itself and calls it directly.
 */
public interface IPlaybackService extends android.os.IInterface
{
    /** Local-side implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IPlaybackService
    {
        private static final String DESCRIPTOR = "com.amazon.mp3.amp.service.player.IPlaybackService";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPlaybackService interface: the local object when the
         * binder lives in this process, otherwise null.
         */
        public static IPlaybackService asInterface(android.os.IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPlaybackService)))
            {
                return ((IPlaybackService)iin);
            }
            return null;
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }
    }

    public long getAlbumArtId() throws RemoteException;

    public long getAlbumId() throws RemoteException;

    public String getAlbumName() throws RemoteException;

    public String getArtistName() throws RemoteException;

    public long getDuration() throws RemoteException;

    public String getLuid() throws RemoteException;

    public int getPlayState() throws RemoteException;

    public long getPosition() throws RemoteException;

    public int getPositionAsPercent() throws RemoteException;

    public int getRepeatMode() throws RemoteException;

    /** @return the id of the playing track's source, for example "cirrus" */
    public String getSource() throws RemoteException;

    public int getStreamDownloadProgressAsPercent() throws RemoteException;

    public int getTrackCount() throws RemoteException;

    public long getTrackId() throws RemoteException;

    public String getTrackName() throws RemoteException;

    public int getTrackPosition() throws RemoteException;

    public boolean isLoading() throws RemoteException;

    public boolean isPlaying() throws RemoteException;

    public boolean isShuffleEnabled() throws RemoteException;

    public void moveToFirstAndPause() throws RemoteException;

    public void next() throws RemoteException;

    public boolean nowPlayingHasSongs() throws RemoteException;

    public void playOrPause() throws RemoteException;

    public void prev() throws RemoteException;

    public int seekToPercent(int pct) throws RemoteException;

    public long seekToTime(long millis) throws RemoteException;

    public void setRepeatMode(int mode) throws RemoteException;

    public void setShuffleEnabled(boolean enabled) throws RemoteException;

    public void showPlayingNotification() throws RemoteException;
}
