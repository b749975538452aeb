/*
 * Tests AnnotationEntry's save, update and delete through AnnotationContentProvider under
 * Robolectric. ShadowContentResolver records every notified URI, and last() takes the newest to
 * check which URI each change notified. Row counts come from plain queries on the table URI.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsalix.retinet.annotation.contentprovider.AnnotationContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Changes to the annotation index are announced on the row's URI, which the viewers and the media
 * hunter watch; a second save of an entry updates its row.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * The uuid comes from nameUUIDFromBytes on the path, so the same path always gives the same
     * uuid. The last-modified value is 1000 plus the id, "1011" for id 11.
     */
    private static AnnotationEntry entry(String file, long mediastoreId, String album, String userText) {
        AnnotationEntry entry = new AnnotationEntry();
        entry.setUuid(java.util.UUID.nameUUIDFromBytes(file.getBytes()).toString());
        entry.setMediaFilename(file).setMediastoreId(mediastoreId).setMediastoreAlbumName(album);
        entry.setUserText(userText).setMediaDateLastModified("" + (1000 + mediastoreId));
        return entry;
    }

    /**
     * Closes the cursor itself, so callers can pass a query result straight in.
     */
    private static List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void changesAreAnnouncedOnTheRowUri() {
        ShadowContentResolver shadow = shadowOf(resolver);
        AnnotationEntry cat = entry("/p/cat.jpg", 11, "Retinet", "Tom");
        assertTrue(cat.saveToDatabase(context));
        Uri row = cat.getAnnotationUri();
        // The row URI is the table URI plus "/" plus the database id assigned on save.
        assertEquals(row, Uri.parse(AnnotationContentProvider.contentUri + "/" + cat.getDatabaseId()));
        assertEquals(row, last(shadow));

        Cursor watched = resolver.query(AnnotationContentProvider.CONTENT_URI, null, null, null, null);
        // A query on the table URI registers that URI for notifications on the returned cursor.
        assertEquals(AnnotationContentProvider.CONTENT_URI, watched.getNotificationUri());
        watched.close();

        // a second save updates the same row (caption edit)
        long id = cat.getDatabaseId();
        cat.setUserText("Tom the cat");
        assertTrue(cat.saveToDatabase(context));
        assertEquals(id, cat.getDatabaseId());
        assertEquals(row, last(shadow));
        assertEquals(1, ids(resolver.query(AnnotationContentProvider.CONTENT_URI, null, null, null, null)).size());

        // Deletes by file path, not through the entry object.
        AnnotationEntry.deleteAnnotationForFile(context, new File("/p/cat.jpg"));
        assertEquals(row, last(shadow));
        assertEquals(0, ids(resolver.query(AnnotationContentProvider.CONTENT_URI, null, null, null, null)).size());
        assertFalse(cat.loadFromDatabase(context));
    }

    private static Uri last(ShadowContentResolver shadow) {
        List<ShadowContentResolver.NotifiedUri> uris = shadow.getNotifiedUris();
        // Throws IndexOutOfBoundsException if nothing was notified yet.
        return uris.get(uris.size() - 1).uri;
    }
}
