/*
 * Checks that an album whose folder holds a cover image shows it as a FastBitmapDrawable in the
 * Albums list and in album detail, and that an album without one does not. It also checks that the
 * art lands as a single PNG in a disk cache under the music folder, in a subfolder named after the
 * list art size in pixels.
 */
package com.amazon.mp3.amp.cache.albumart;

import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.clickRow;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.list;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.musicDir;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.open;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.tab;
import static com.amazon.mp3.amp.provider.source.local.LocalLibrary.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ListView;

import com.amazon.mp3.R;
import com.amazon.mp3.util.FastBitmapDrawable;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Device source: album art from the media store, kept in the disk cache. */
@RunWith(HostRunner.class)
public class LocalAlbumArtTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void albumsShowTheirDeviceArtAndCacheIt() throws Exception {
        track("Alpha", "First", 1, "One");
        track("Beta", "Second", 1, "Three");
        // A 200 by 200 bitmap, written as PNG data under the name AlbumArt.jpg, goes into First's
        // folder; Second gets no image.
        Bitmap art = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(
                new File(musicDir(), "Alpha/First/AlbumArt.jpg"))) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();
        tab("Albums");
        // Lets a second of clock pass before the rows are inspected.
        Host.advance(1000);
        ListView albums = list();
        // Albums sort by title, so row 0 is First and row 1 is Second.
        assertTrue(albums.getChildAt(0).findViewById(R.id.AlbumItemImage).getBackground()
                instanceof FastBitmapDrawable);
        assertFalse(albums.getChildAt(1).findViewById(R.id.AlbumItemImage).getBackground()
                instanceof FastBitmapDrawable);
        int size = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.listview_album_art_size);
        // The cache path is built from the list art dimension read from resources; only First's
        // art is cached, as one PNG file.
        String[] cached = new File(musicDir(), ".imagecache/" + size + "/local").list();
        assertEquals(1, cached.length);
        assertTrue(cached[0].endsWith(".png"));

        // Opening First's detail shows the same art in the large artwork view.
        clickRow(0);
        Host.advance(1000);
        assertTrue(((ImageView) Host.top().findViewById(R.id.AlbumDetailArtwork)).getDrawable()
                instanceof FastBitmapDrawable);
    }
}
