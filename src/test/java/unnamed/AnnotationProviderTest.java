package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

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
 * The annotation index as the gallery, search, viewer and media hunter use it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static AnnotationEntry entry(String file, long mediastoreId, String album, String userText) {
        AnnotationEntry entry = new AnnotationEntry();
        entry.setUuid(java.util.UUID.nameUUIDFromBytes(file.getBytes()).toString());
        entry.setMediaFilename(file).setMediastoreId(mediastoreId).setMediastoreAlbumName(album);
        entry.setUserText(userText).setMediaDateLastModified("" + (1000 + mediastoreId));
        return entry;
    }

    private static List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void servesTheAppsQueries() {
        AnnotationEntry cat = entry("/p/cat.jpg", 11, "Retinet", "Tom the cat");
        AnnotationEntry dog = entry("/p/dog.jpg", 12, "Retinet", "");
        AnnotationEntry far = entry("/q/far.jpg", 13, "Trips", "catalina island");
        assertTrue(cat.saveToDatabase(context));
        assertTrue(dog.saveToDatabase(context));
        assertTrue(far.saveToDatabase(context));

        // gallery album, newest first (GalleryViewActivity)
        Cursor album = resolver.query(AnnotationContentProvider.CONTENT_URI, null, "mediastore_album_name=?",
                new String[] { "Retinet" }, "media_date_last_modified DESC");
        assertEquals(java.util.Arrays.asList(dog.getDatabaseId(), cat.getDatabaseId()), ids(album));

        // album details with an _id projection (MediaStoreAlbums)
        Cursor details = resolver.query(AnnotationContentProvider.CONTENT_URI, MediaStoreAlbums.getAlbumColumns(),
                "mediastore_album_name=?", new String[] { "Trips" }, "media_date_last_modified DESC");
        assertTrue(details.moveToFirst());
        assertEquals(far.getDatabaseId(), details.getLong(details.getColumnIndexOrThrow("_id")));
        assertEquals("/q/far.jpg", details.getString(details.getColumnIndexOrThrow("media_filename")));
        details.close();

        // prefix search (SearchViewActivity)
        String query = "cat";
        Cursor found = resolver.query(AnnotationContentProvider.CONTENT_URI, null, "Annotations MATCH ?",
                new String[] { String.format("%s:%s* OR %s:%s* OR %s:%s*", "user_text", query, "utterance1", query,
                        "utterance2", query) }, "mediastore_id DESC");
        assertEquals(java.util.Arrays.asList(far.getDatabaseId(), cat.getDatabaseId()), ids(found));

        // one row by _id (MediaViewActivity), read back whole
        Cursor one = resolver.query(AnnotationContentProvider.CONTENT_URI, null, "_id=?",
                new String[] { "" + cat.getDatabaseId() }, null);
        assertTrue(one.moveToFirst());
        AnnotationEntry read = new AnnotationEntry();
        read.populateFromCursor(one);
        one.close();
        assertEquals(cat.getUuid(), read.getUuid());
        assertEquals("Tom the cat", read.getUserText());
        assertEquals(cat.getDatabaseId(), read.getDatabaseId());

        // item URI and the uuid lookup (AnnotationEntry.loadFromDatabase)
        assertEquals(1, ids(resolver.query(cat.getAnnotationUri(), null, null, null, null)).size());
        AnnotationEntry byUuid = new AnnotationEntry().setUuid(far.getUuid());
        assertTrue(byUuid.loadFromDatabase(context));
        assertEquals(far.getDatabaseId(), byUuid.getDatabaseId());

        // About: photos with a name (annotation_status 1)
        assertEquals(2, AnnotationContentProvider.getAnnotatedImageCount(context));
    }

    @Test
    public void changesAreAnnouncedOnTheRowUri() {
        ShadowContentResolver shadow = shadowOf(resolver);
        AnnotationEntry cat = entry("/p/cat.jpg", 11, "Retinet", "Tom");
        assertTrue(cat.saveToDatabase(context));
        Uri row = cat.getAnnotationUri();
        assertEquals(row, Uri.parse(AnnotationContentProvider.contentUri + "/" + cat.getDatabaseId()));
        assertEquals(row, last(shadow));

        Cursor watched = resolver.query(AnnotationContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(AnnotationContentProvider.CONTENT_URI, watched.getNotificationUri());
        watched.close();

        // a second save updates the same row (caption edit)
        long id = cat.getDatabaseId();
        cat.setUserText("Tom the cat");
        assertTrue(cat.saveToDatabase(context));
        assertEquals(id, cat.getDatabaseId());
        assertEquals(row, last(shadow));
        assertEquals(1, ids(resolver.query(AnnotationContentProvider.CONTENT_URI, null, null, null, null)).size());

        AnnotationEntry.deleteAnnotationForFile(context, new File("/p/cat.jpg"));
        assertEquals(row, last(shadow));
        assertEquals(0, ids(resolver.query(AnnotationContentProvider.CONTENT_URI, null, null, null, null)).size());
        assertFalse(cat.loadFromDatabase(context));
    }

    @Test
    public void searchesAreKeptAsSuggestions() throws Exception {
        new SearchRecentSuggestions(context, "com.lorsalix.retinet.recentsearchprovider", 1).saveRecentQuery("lake", null);
        Uri suggestions = Uri.parse("content://com.lorsalix.retinet.recentsearchprovider/suggestions");
        int count = 0;
        for (int i = 0; i < 100 && count == 0; i++) {
            Thread.sleep(20);
            Cursor cursor = resolver.query(suggestions, null, "query=?", new String[] { "lake" }, null);
            count = cursor.getCount();
            cursor.close();
        }
        assertEquals(1, count);
    }

    private static Uri last(ShadowContentResolver shadow) {
        List<ShadowContentResolver.NotifiedUri> uris = shadow.getNotifiedUris();
        return uris.get(uris.size() - 1).uri;
    }
}
