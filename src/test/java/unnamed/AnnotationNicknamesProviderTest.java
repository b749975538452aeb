package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The nicknames the recognizer is taught, as the nicknames screens and ContactsExporter use them.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationNicknamesProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private Uri add(String nickname, String category) {
        ContentValues values = new ContentValues();
        values.put("nickname", nickname);
        values.put("category", category);
        return resolver.insert(NicknamesContentProvider.contentUri, values);
    }

    private Uri lastNotified() {
        List<ShadowContentResolver.NotifiedUri> uris = shadowOf(resolver).getNotifiedUris();
        return uris.get(uris.size() - 1).uri;
    }

    @Test
    public void listSearchEditAndDelete() {
        Uri anna = add("Annabel", "Person");
        assertEquals(anna, lastNotified());
        Uri lake = add("Lake Annecy", "Location");
        add("Bob", "Person");
        assertEquals(3, NicknamesContentProvider.countNicknames(context));

        // one row through its item URI (ContactsExporter)
        Cursor one = resolver.query(anna, new String[] { "_id", "nickname", "category" }, null, null, null);
        assertTrue(one.moveToFirst());
        assertEquals(1, one.getCount());
        assertEquals(Long.parseLong(anna.getLastPathSegment()), one.getLong(0));
        assertEquals("Annabel", one.getString(one.getColumnIndex("nickname")));
        assertEquals(NicknamesContentProvider.contentUri, one.getNotificationUri());
        one.close();

        // prefix search (search screen)
        Cursor found = resolver.query(NicknamesContentProvider.contentUri, null, "FTSNicknames MATCH ?",
                new String[] { "ann*" }, "nickname");
        assertEquals(2, found.getCount());
        assertTrue(found.moveToFirst());
        assertEquals(Long.parseLong(anna.getLastPathSegment()), found.getLong(found.getColumnIndexOrThrow("_id")));
        found.close();

        // edit screen
        ContentValues values = new ContentValues();
        values.put("nickname", "Annecy");
        assertEquals(1, resolver.update(lake, values, null, null));
        assertEquals(lake, lastNotified());
        Cursor edited = resolver.query(lake, null, null, null, null);
        assertTrue(edited.moveToFirst());
        assertEquals("Annecy", edited.getString(edited.getColumnIndex("nickname")));
        assertEquals("Location", edited.getString(edited.getColumnIndex("category")));
        edited.close();

        // delete checked rows (list screen)
        assertEquals(1, resolver.delete(anna, null, null));
        assertEquals(anna, lastNotified());
        assertEquals(0, resolver.query(anna, null, null, null, null).getCount());
        assertEquals(2, NicknamesContentProvider.countNicknames(context));
    }
}
