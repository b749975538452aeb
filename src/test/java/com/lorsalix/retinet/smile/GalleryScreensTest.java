/*
 * Tests the gallery, search, pager and single-viewer screens under Robolectric against real JPEGs.
 * setUp writes three annotated pictures into an Alpha folder and one into Beta and scans them into
 * the installed MediaStore provider. index() then saves an annotation database row for each
 * picture. Activities are started through start(), which records their controllers so tearDown can
 * destroy any still alive and restore both album settings. Loaders query off the main thread, so
 * tests poll with waitFor, which keeps idling the main looper until a condition holds or ten
 * seconds pass. They call layout() so that list, grid and album-strip children exist before they
 * are read.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.retinet.app.utils.HorizontalListView;
import com.lorsalix.retinet.share.SharePictureActivity;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaStoreProvider;
import unnamed.AnnotationEntry;
import unnamed.AnnotationParser;
import unnamed.FragmentListPagerAdapter;
import unnamed.ImageUtils;
import unnamed.MediaStoreAlbums;
import unnamed.MediaStoreHelper;
import unnamed.MediaViewDetailFragment;
import unnamed.RuntimeSettings;
import unnamed.XmpImageFile;

/**
 * The gallery, the search, the swipe pager and the single viewer, on JPEGs written into two album
 * folders and indexed as the service indexes them.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryScreensTest {

    /**
     * Gives each test fresh Alpha, Beta and Download folders, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Base modification time in milliseconds; the pictures sit whole minutes (60000 ms) after it,
     * giving modification order a1, a2, a3, b1.
     */
    private static final long T0 = 1700000000000L;

    private ContentResolver resolver;
    private File a1;
    private File a2;
    private File a3;
    /**
     * Every controller started by a test, in start order; viewersShowARowUpdatedMeanwhile relies
     * on index 1 being the viewer opened right after the gallery.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The MediaStore provider must be installed before any scan, and clearAlbums resets
        // MediaStoreAlbums before this test's pictures are added.
        MediaStoreProvider.install();
        MediaStoreAlbums.clearAlbums();
        // Both album settings start on Alpha, so the gallery opens on Alpha's three pictures; the
        // album tests check captureAlbumName against this.
        RuntimeSettings.captureAlbumName = "Alpha";
        RuntimeSettings.viewAlbumName = "Alpha";
        File alpha = folder.newFolder("Alpha");
        File beta = folder.newFolder("Beta");
        // Taken a1, a2, a3, then b1; a3 is captioned a second before a1; a2 has a voice note only.
        a3 = jpeg(alpha, "a3.jpg", 0xFF3030, T0 + 120000, "Beach walk", "2026-01-01 10:00:00", null);
        a1 = jpeg(alpha, "a1.jpg", 0x30C030, T0, "Beach party", "2026-01-01 10:00:01", null);
        // Null caption arguments leave a2 uncaptioned, while the tone(1) bytes become its voice
        // note; the colours only tell the pictures apart.
        a2 = jpeg(alpha, "a2.jpg", 0x3030FF, T0 + 60000, null, null, VoiceNoteTest.tone(1));
        // b1 is Beta's only picture and the newest file; its caption is what the "mount" search
        // finds.
        jpeg(beta, "b1.jpg", 0xE0E030, T0 + 180000, "Mountain view", "2026-01-01 10:00:02", null);
        // Runs only after all four scans, so every annotation row exists before any screen opens.
        index();
    }

    @After
    public void tearDown() {
        // Only controllers whose activity is not yet destroyed are torn down, because some tests
        // destroy an activity themselves.
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Puts both album names back to "Smile", so the Alpha choice made in setUp does not carry
        // into later tests.
        RuntimeSettings.captureAlbumName = "Smile";
        RuntimeSettings.viewAlbumName = "Smile";
        MediaStoreAlbums.clearAlbums();
    }

    /** A JPEG with its UUID, optional caption and optional voice note in its XMP, then scanned. */
    private File jpeg(File dir, String name, int rgb, long time, String caption, String captionTime,
                      byte[] note) throws Exception {
        File file = new File(dir, name);
        // A 64x48 RGB image filled with one colour and written as JPEG by ImageIO, whose write
        // returns false when no writer is found; that fails here.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 48);
        assertTrue(ImageIO.write(image, "jpg", file));
        // Derived from the file name, so a picture gets the same UUID on every run.
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes("UTF-8"));
        XmpImageFile xmp = new XmpImageFile(file);
        xmp.setUuid(uuid);
        // The speech stream is attached only when note bytes are given.
        if (note != null) {
            xmp.setSpeechStream(new ByteArrayInputStream(note));
        }
        AnnotationParser parser = new AnnotationParser();
        parser.setUuid(uuid.toString());
        // Caption, caption timestamp and annotation status 1 are set together or not at all.
        if (caption != null) {
            parser.setUserText(caption);
            parser.setUserTextTimestamp(captionTime);
            parser.setAnnotationStatus(1);
        }
        // The speech file name is "speech-<uuid>.wav" only when there is a note; otherwise it is
        // empty.
        xmp.setXmlStream(ImageUtils.buildRequestStream(parser, "me@example.com",
                note != null ? "speech-" + uuid + ".wav" : "", "Smile", 3));
        assertTrue(xmp.close());
        // Set before the scan that follows; the expected orders in the tests follow these times.
        assertTrue(file.setLastModified(time));
        MediaStoreProvider.scan(resolver, file);
        return file;
    }

    /** What the service's check-in does for each new MediaStore JPEG. */
    private void index() {
        // Every scanned image is read oldest first; calling index() again, as the caption-edit
        // test does, saves rows again from the files' current XMP.
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " ASC");
        while (c.moveToNext()) {
            AnnotationEntry entry = new AnnotationEntry();
            entry.populateFromMediaStoreCursor(c, 0);
            // The entry is filled first from the MediaStore columns, then from the annotation in
            // the JPEG itself, before it is saved.
            entry.loadFromFile(entry.getMediaFilename());
            assertTrue(entry.saveToDatabase(RuntimeEnvironment.getApplication()));
        }
        c.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; loaders query on their own threads. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, not the looper's clock, because the loader threads
        // run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets results already posted by loader threads reach the adapter before
            // the condition is checked.
            idle();
            if (condition.call()) {
                return;
            }
            // Past the deadline the assertion fails with the label; otherwise the loop sleeps 20
            // ms and checks again.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the controller is kept so tearDown can destroy
        // it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    private GalleryViewActivity gallery() throws Exception {
        final GalleryViewActivity activity = start(GalleryViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryViewActivity.class));
        waitFor("the current album's pictures", new Callable<Boolean>() {
            public Boolean call() {
                // Alpha holds three pictures, so a count of 3 means the current album's cursor has
                // arrived.
                return activity.galleryAdapter.getCursor() != null
                        && activity.galleryAdapter.getCount() == 3;
            }
        });
        layout(activity);
        return activity;
    }

    private static void layout(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measures and lays the whole window out at exactly 480x800, so that list, grid and
        // album-strip children can be read with getChildAt.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    /** The file names in the order the list shows them. */
    private static List<String> shown(AbstractGalleryViewActivity activity) {
        List<String> names = new ArrayList<String>();
        Cursor c = activity.galleryAdapter.getCursor();
        for (int i = 0; i < activity.galleryAdapter.getCount(); i++) {
            // Rows are read straight from the adapter's cursor in adapter order, keeping only the
            // file name from the media_filename column.
            c.moveToPosition(i);
            names.add(new File(c.getString(c.getColumnIndexOrThrow("media_filename"))).getName());
        }
        return names;
    }

    private static List<String> albumLabels(HorizontalListView albums) {
        List<String> labels = new ArrayList<String>();
        // Only children currently in the strip are read, so the labels are those of albums laid
        // out on screen.
        for (int i = 0; i < albums.getChildCount(); i++) {
            labels.add(((TextView) albums.getChildAt(i).findViewById(R.id.textview_album_title)).getText().toString());
        }
        return labels;
    }

    /** Touches the album strip at the centre of the child showing the album. */
    private static void touchAlbum(HorizontalListView albums, String label, long holdMs) {
        // An unknown label gives indexOf -1, and getChildAt(-1) returns null, so the test fails on
        // the next line.
        View child = albums.getChildAt(albumLabels(albums).indexOf(label));
        int[] at = new int[2];
        child.getLocationOnScreen(at);
        float x = at[0] + child.getWidth() / 2f;
        float y = at[1] + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        albums.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // How long the looper clock runs between down and up decides the gesture: the tests use 50
        // ms as a tap and 700 ms as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        albums.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A further 400 ms lets delayed click handling, and the reload it starts, run before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** J14: both albums with their counts over the current album's pictures, as a list and a grid. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryShowsAlbumsAndTheCurrentAlbumAsListAndGrid() throws Exception {
        GalleryViewActivity activity = gallery();
        HorizontalListView albums = (HorizontalListView) activity.findViewById(R.id.albums_horizontal_listview);
        // Both albums are in the adapter; the labels come in strip order, Beta first, each
        // followed by its picture count.
        assertEquals(2, albums.adapter.getCount());
        assertEquals(java.util.Arrays.asList("Beta (1)", "Alpha (3)"), albumLabels(albums));
        // The default order is newest modification first: a3 (T0 + 2 min), a2 (T0 + 1 min), a1
        // (T0).
        assertEquals(java.util.Arrays.asList("a3.jpg", "a2.jpg", "a1.jpg"), shown(activity));
        View row = activity.listView.getChildAt(0);
        assertEquals("Beach walk", ((TextView) row.findViewById(R.id.annotation_text_view)).getText().toString());
        assertEquals("a3.jpg", ((TextView) row.findViewById(R.id.media_filename_text_view)).getText().toString());
        assertEquals(View.VISIBLE, activity.listView.getVisibility());

        // viewToggleItem switches from list to grid; layout runs again so the grid's three cells
        // exist.
        activity.onOptionsItemSelected(activity.viewToggleItem);
        layout(activity);
        assertEquals(View.VISIBLE, activity.gridView.getVisibility());
        assertEquals(View.GONE, activity.listView.getVisibility());
        assertEquals(3, activity.gridView.getChildCount());
        assertNotNull(activity.gridView.getChildAt(0).findViewById(R.id.gridview_image_view));

        // J34: the gallery's help opens at the gallery's section.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help_gallery_view));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // help_res_id carries the id of the menu item that was chosen.
        assertEquals(R.id.action_help_gallery_view, help.getIntExtra("help_res_id", 0));
    }

    /** J15: each sort button puts its column first and turns its direction round. */
    @Test
    public void eachSortButtonChangesTheOrder() throws Exception {
        final GalleryViewActivity activity = gallery();
        // Entry 0 is the default order and entry i+1 the order after the i-th button. The date
        // button gives oldest first. Both caption orders put uncaptioned a2 first. One then puts
        // a1 (captioned 10:00:01) before a3 (10:00:00); the other puts a3 before a1.
        final List<List<String>> orders = new ArrayList<List<String>>();
        orders.add(java.util.Arrays.asList("a3.jpg", "a2.jpg", "a1.jpg"));
        orders.add(java.util.Arrays.asList("a1.jpg", "a2.jpg", "a3.jpg"));
        orders.add(java.util.Arrays.asList("a2.jpg", "a1.jpg", "a3.jpg"));
        orders.add(java.util.Arrays.asList("a2.jpg", "a3.jpg", "a1.jpg"));
        assertEquals(orders.get(0), shown(activity));
        int[] buttons = {R.id.date_order_button, R.id.annotated_order_button, R.id.date_annotated_order_button};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            final List<String> expected = orders.get(i + 1);
            // Each click starts a new query, so the test waits for the expected list instead of
            // reading it at once.
            waitFor("order " + expected, new Callable<Boolean>() {
                public Boolean call() {
                    return activity.galleryAdapter.getCursor() != null && expected.equals(shown(activity));
                }
            });
        }
    }

    /** J16: a tap on an album shows its pictures; a long press makes it the capture album. */
    @Test
    public void tapFiltersByAlbumAndLongPressSetsTheCaptureAlbum() throws Exception {
        final GalleryViewActivity activity = gallery();
        HorizontalListView albums = (HorizontalListView) activity.findViewById(R.id.albums_horizontal_listview);

        // A 50 ms touch on Beta filters the list down to b1 and leaves the capture album on Alpha.
        touchAlbum(albums, "Beta (1)", 50);
        waitFor("Beta's picture", new Callable<Boolean>() {
            public Boolean call() {
                return java.util.Arrays.asList("b1.jpg").equals(shown(activity));
            }
        });
        assertEquals("Alpha", RuntimeSettings.captureAlbumName);

        // A 700 ms hold opens a menu whose first item makes Beta the capture album, both in
        // RuntimeSettings and in the default shared preferences.
        touchAlbum(albums, "Beta (1)", 700);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        shadowOf(menu).clickOnItem(0);
        assertEquals("Beta", RuntimeSettings.captureAlbumName);
        assertEquals("Beta", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("current_capture_album_name", null));
        idle();
        View marker = albums.getChildAt(albumLabels(albums).indexOf("Beta (1)"))
                .findViewById(R.id.imagebutton_current_capture_album);
        // Once Beta is the capture album, its child's marker has the opaque colour 0xFFADFF2F as
        // background.
        assertEquals(0xFFADFF2F, ((android.graphics.drawable.ColorDrawable) marker.getBackground()).getColor());

        // The menu item makes the shown album the capture album too.
        touchAlbum(albums, "Alpha (3)", 50);
        waitFor("Alpha's pictures", new Callable<Boolean>() {
            public Boolean call() {
                return shown(activity).size() == 3;
            }
        });
        // With Alpha shown again, this menu item sets the capture album to the album on screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_capture_album));
        assertEquals("Alpha", RuntimeSettings.captureAlbumName);
    }

    /** J17: a checked picture is shared, then deleted after the confirmation. */
    @Test
    public void selectedPictureIsSharedAndDeleted() throws Exception {
        final GalleryViewActivity activity = gallery();
        // MediaStore id of a2, the second row in the default order.
        long a2Id = MediaStoreHelper.getMediaId(resolver, a2);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // Share with nothing checked shows this toast and starts no activity.
        assertEquals("Select at least one picture to share.", ShadowToast.getTextOfLatestToast());

        // Row 1 is a2; ticking its checkbox puts a2's id in the selection.
        CheckBox box = (CheckBox) activity.listView.getChildAt(1).findViewById(R.id.media_check_box_view);
        box.performClick();
        assertEquals(java.util.Arrays.asList(a2Id), activity.getSelectedIds());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharePictureActivity.class.getName(), share.getComponent().getClassName());
        // The share activity receives the checked MediaStore ids as a serializable list under this
        // key.
        assertEquals(java.util.Arrays.asList(a2Id), share.getSerializableExtra("com.lorsalix.smile.media_id_list"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks first; after the positive button the file, its annotation row and the
        // selection are all gone, as the checks below show.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Delete 1 picture?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list without a2", new Callable<Boolean>() {
            public Boolean call() {
                return java.util.Arrays.asList("a3.jpg", "a1.jpg").equals(shown(activity));
            }
        });
        assertFalse(a2.exists());
        Cursor row = AnnotationEntry.queryAnnotationByColumn(activity, "media_filename", a2.getAbsolutePath());
        assertEquals(0, row.getCount());
        row.close();
        assertTrue(activity.getSelectedIds().isEmpty());

        // Select all, then share both remaining pictures.
        ((CheckBox) activity.findViewById(R.id.select_unselect_all_check_box)).performClick();
        // Lays the list out again after the select-all click, so that both remaining ids are
        // shared.
        layout(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, ((List<?>) share.getSerializableExtra("com.lorsalix.smile.media_id_list")).size());
    }

    private Intent search(String query) {
        // An ACTION_SEARCH intent with the query under SearchManager.QUERY, in the form the system
        // search delivers it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchViewActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        return intent;
    }

    /** J18: a caption prefix lists just its pictures; a second search replaces them. */
    @Test
    public void searchListsMatchesAndANewSearchReplacesThem() throws Exception {
        // Built here rather than through start() so the controller is at hand for newIntent below;
        // it is still recorded for tearDown.
        ActivityController<SearchViewActivity> controller =
                Robolectric.buildActivity(SearchViewActivity.class, search("Bea")).setup();
        controllers.add(controller);
        final SearchViewActivity activity = controller.get();
        final TextView message = (TextView) activity.findViewById(R.id.gallery_search_view_message_text);
        waitFor("two results", new Callable<Boolean>() {
            public Boolean call() {
                // "Bea" starts both Alpha captions, "Beach walk" and "Beach party", and the
                // results keep newest-first order, a3 then a1.
                return "2 results for \"Bea\"".equals(message.getText().toString());
            }
        });
        assertEquals(java.util.Arrays.asList("a3.jpg", "a1.jpg"), shown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.albums_drawer).getVisibility());

        // newIntent delivers a second search to the same activity; the lower-case "mount" finding
        // "Mountain view" shows the match ignores case.
        controller.newIntent(search("mount"));
        waitFor("one result", new Callable<Boolean>() {
            public Boolean call() {
                return "1 result for \"mount\"".equals(message.getText().toString());
            }
        });
        assertEquals(java.util.Arrays.asList("b1.jpg"), shown(activity));

        // Both queries end up in the recent-suggestions provider, read through its content URI; a
        // null cursor counts as zero rows.
        waitFor("the queries saved as suggestions", new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = resolver.query(Uri.parse("content://com.lorsalix.retinet.recentsearchprovider/suggestions"),
                        null, null, null, null);
                int n = c == null ? 0 : c.getCount();
                if (c != null) {
                    c.close();
                }
                return n == 2;
            }
        });
    }

    /** J18: quotes typed round the words are no search syntax; the words are still found. */
    @Test
    public void searchFindsQuotedWords() throws Exception {
        // Only a3's caption holds both quoted words; a1's "Beach party" shares just "Beach", so a3
        // alone is expected.
        final SearchViewActivity activity = start(SearchViewActivity.class, search("\"Beach walk\""));
        waitFor("a3 alone", new Callable<Boolean>() {
            public Boolean call() {
                return activity.galleryAdapter.getCursor() != null
                        && java.util.Arrays.asList("a3.jpg").equals(shown(activity));
            }
        });
    }

    private MediaViewPagerActivity pagerAt(GalleryViewActivity gallery, int position) {
        View row = gallery.listView.getChildAt(position);
        // An item click opens the pager for a result; the started intent is replayed into a real
        // pager activity, which is then laid out.
        gallery.listView.performItemClick(row, position, gallery.listView.getItemIdAtPosition(position));
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        MediaViewPagerActivity pager = start(MediaViewPagerActivity.class, intent);
        layout(pager);
        return pager;
    }

    @SuppressWarnings("unchecked")
    private static MediaViewDetailFragment page(MediaViewPagerActivity pager, int position) {
        // Returns the fragment the pager's adapter holds at that position.
        return ((FragmentListPagerAdapter<MediaViewDetailFragment>) pager.pager.getAdapter()).getItemAt(position);
    }

    /** J19: the pager opens at the tapped picture, swipes on, and taps toggle the controls. */
    @Test
    public void pagerSwipesThroughTheAlbum() throws Exception {
        MediaViewPagerActivity pager = pagerAt(gallery(), 1);
        // Opened from row 1, the pager starts at page 1, which shows a2.
        assertEquals(1, pager.pager.getCurrentItem());
        assertEquals(a2.getAbsolutePath(), page(pager, 1).annotation.getMediaFilename());

        // Jumps to page 2 without animation; layout runs again so that page's fragment has views.
        pager.pager.setCurrentItem(2, false);
        layout(pager);
        assertEquals(a1.getAbsolutePath(), page(pager, 2).annotation.getMediaFilename());
        assertEquals("Beach party", page(pager, 2).annotationText.getText().toString());

        View top = pager.findViewById(R.id.linearlayout_media_view_top_buttons);
        View picture = page(pager, 2).getView().findViewById(R.id.imageview_capture);
        // The top buttons start hidden, and each tap on the picture toggles them.
        assertEquals(View.INVISIBLE, top.getVisibility());
        picture.performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        picture.performClick();
        assertEquals(View.INVISIBLE, top.getVisibility());

        // The annotation toggle hides, then shows again, the caption layout of the current page.
        pager.onClickAnnotationToggle(null);
        assertEquals(View.INVISIBLE, page(pager, 2).annotationLayout.getVisibility());
        pager.onClickAnnotationToggle(null);
        assertEquals(View.VISIBLE, page(pager, 2).annotationLayout.getVisibility());
    }

    private static long rowId(File file) {
        Cursor c = AnnotationEntry.queryAnnotationByColumn(RuntimeEnvironment.getApplication(), "media_filename",
                file.getAbsolutePath());
        assertTrue(c.moveToFirst());
        // Database _ID of the file's annotation row, found by media_filename; the test fails if no
        // row exists.
        long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
        c.close();
        return id;
    }

    private static void assertCaption(File file, String caption) {
        AnnotationEntry inFile = new AnnotationEntry();
        // The caption is checked in two places: in the JPEG's XMP read back by loadFromFile, and
        // in the user_text column of the file's row.
        assertTrue(inFile.loadFromFile(file.getAbsolutePath()));
        assertEquals(caption, inFile.getUserText());
        Cursor row = AnnotationEntry.queryAnnotationByColumn(RuntimeEnvironment.getApplication(), "media_filename",
                file.getAbsolutePath());
        assertTrue(row.moveToFirst());
        assertEquals(caption, row.getString(row.getColumnIndexOrThrow("user_text")));
        row.close();
    }

    /**
     * J20: in the pager a suggested name fills the caption and Save writes it into the JPEG and its
     * row (the picture stays in its album while another is the capture album), Cancel restores it;
     * the single viewer opened by a long press saves and closes.
     */
    @Test
    public void editedCaptionIsSavedIntoTheJpegAndItsRow() throws Exception {
        // Stores "Alice" as a recognised name in a3's row before the gallery opens, so the pager
        // offers it as a suggestion.
        recognised(rowId(a3), "Alice");
        GalleryViewActivity gallery = gallery();
        MediaViewPagerActivity pager = pagerAt(gallery, 0);
        pager.onClickAnnotationEdit(null);
        // Editing puts the pager in selectionMode, and the suggestions view becomes visible.
        assertTrue(pager.selectionMode);
        MediaViewDetailFragment page = page(pager, 0);
        assertEquals(View.VISIBLE, page.suggestionsView.getVisibility());
        page.suggestionsView.performClick();
        idle();
        assertTrue(page.suggestionPopup.isShowing());
        // Clicking list position 1 of the popup fills the caption with the recognised name.
        page.suggestionPopup.getListView().performItemClick(null, 1, 1);
        assertEquals("Alice", page.annotationText.getText().toString());
        // The capture album is switched to Beta before saving, so the test can show the save does
        // not move a3 out of Alpha.
        RuntimeSettings.captureAlbumName = "Beta";
        pager.onClickAnnotationTextSave(null);
        assertFalse(pager.selectionMode);
        assertCaption(a3, "Alice");
        // Indexes again from the files, then counts Alpha's rows; a count of 3 means a3 is still
        // counted in Alpha.
        index();
        Cursor alpha = AnnotationEntry.queryAnnotationByColumn(RuntimeEnvironment.getApplication(),
                "mediastore_album_name", "Alpha");
        assertEquals("a3 stays in Alpha outside the capture album", 3, alpha.getCount());
        alpha.close();

        pager.onClickAnnotationEdit(null);
        page.annotationText.setText("Scribble");
        // Cancel drops the typed text, restores the saved caption and leaves selection mode.
        pager.onClickCancel(null);
        assertEquals("Alice", page.annotationText.getText().toString());
        assertFalse(pager.selectionMode);

        // A long press on row 2 opens the single viewer on a1, which starts in selection mode.
        MediaViewActivity viewer = viewerFor(gallery, 2);
        assertTrue(viewer.selectionMode);
        ((EditText) viewer.findViewById(R.id.textview_annotation_text)).setText("Picnic");
        viewer.onClickAnnotationTextSave(null);
        assertCaption(a1, "Picnic");
        // Saving in the single viewer finishes it with RESULT_OK.
        assertTrue(viewer.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    /**
     * J21: after a delete in the pager each page shows the picture that now sits there, and Share
     * sends the picture on the page; a delete in the single viewer is done by the gallery.
     */
    @Test
    public void deleteInThePagerShowsTheRightNextPicture() throws Exception {
        GalleryViewActivity gallery = gallery();
        MediaViewPagerActivity pager = pagerAt(gallery, 0);
        assertEquals(a3.getAbsolutePath(), page(pager, 0).annotation.getMediaFilename());
        // Deletes a3 from page 0 through the confirmation dialog.
        pager.onClickDelete(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout(pager);

        // The pager now has two pages and stays at index 0, which shows a2; page 1 shows a1 with
        // its own caption, so each page matches the shortened list.
        assertEquals(2, pager.pager.getAdapter().getCount());
        assertEquals(0, pager.pager.getCurrentItem());
        assertEquals(a2.getAbsolutePath(), page(pager, 0).annotation.getMediaFilename());
        assertEquals(a1.getAbsolutePath(), page(pager, 1).annotation.getMediaFilename());
        assertEquals("Beach party", page(pager, 1).annotationText.getText().toString());
        assertFalse(a3.exists());
        Cursor row = AnnotationEntry.queryAnnotationByColumn(pager, "media_filename", a3.getAbsolutePath());
        assertEquals(0, row.getCount());
        row.close();
        // Share now sends the picture on the page.
        pager.onClickAnnotationShare(null);
        Intent share = shadowOf(pager).getNextStartedActivity();
        assertEquals(java.util.Arrays.asList(MediaStoreHelper.getMediaId(resolver, a2)),
                share.getSerializableExtra("com.lorsalix.smile.media_id_list"));

        // Final copy of the gallery, for use inside the anonymous Callable.
        final GalleryViewActivity shown = gallery;
        waitFor("the gallery without a3", new Callable<Boolean>() {
            public Boolean call() {
                return java.util.Arrays.asList("a2.jpg", "a1.jpg").equals(shown(shown));
            }
        });
        layout(gallery);
        // Calls the long-click listener directly on row 0, which is now a2, so the single viewer
        // opens for a result.
        gallery.listView.getOnItemLongClickListener().onItemLongClick(gallery.listView,
                gallery.listView.getChildAt(0), 0, gallery.listView.getItemIdAtPosition(0));
        Intent request = shadowOf(gallery).getNextStartedActivityForResult().intent;
        MediaViewActivity viewer = start(MediaViewActivity.class, request);
        assertEquals(a2.getAbsolutePath(), viewer.annotationRecord.getMediaFilename());
        viewer.onClickDelete(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(viewer.isFinishing());
        // Robolectric does not deliver activity results by itself, so the viewer's result code and
        // intent are handed to the gallery before a2's deletion is checked.
        shadowOf(gallery).receiveResult(request, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertFalse(a2.exists());
    }

    private static void noteLasts(final int ms) {
        // ShadowMediaPlayer reports a duration of ms for every data source, which fixes the
        // playback length the tests step through.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(ms, 0);
            }
        });
    }

    /** J12: Play on a picture without a note says so and stays usable; a note plays to the end. */
    @Test
    public void pagerPlaysANoteAfterAPictureWithout() throws Exception {
        noteLasts(400);
        // Page 0 is a3, which has a caption but no voice note.
        MediaViewPagerActivity pager = pagerAt(gallery(), 0);
        pager.onClickAnnotationPlay(null);
        assertEquals("No speech in picture file", ShadowToast.getTextOfLatestToast());
        // The busy flag stays clear after the refused play, so the next play is not blocked.
        assertFalse(pager.busyFlag.get());

        pager.pager.setCurrentItem(1, false);
        layout(pager);
        pager.onClickAnnotationPlay(null);
        // Page 1 is a2, which has a note: playing sets the busy flag and sets the progress bar's
        // max to the 400 ms duration.
        assertTrue(pager.busyFlag.get());
        assertEquals(400, page(pager, 1).progressBar.getMax());
        // Advancing 500 ms, past the 400 ms duration, lets playback finish; the flag clears and
        // progress ends at 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(pager.busyFlag.get());
        assertEquals(400, page(pager, 1).progressBar.getProgress());
    }

    private MediaViewActivity viewerFor(GalleryViewActivity gallery, int position) {
        View row = gallery.listView.getChildAt(position);
        // A long click, unlike an item click, opens MediaViewActivity for a result.
        gallery.listView.getOnItemLongClickListener().onItemLongClick(gallery.listView, row, position,
                gallery.listView.getItemIdAtPosition(position));
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaViewActivity.class.getName(), intent.getComponent().getClassName());
        return start(MediaViewActivity.class, intent);
    }

    /** J13: Record checks the picture's UUID, confirms over an existing caption, then records. */
    @Test
    public void viewerReRecordsAfterTheUuidCheckAndConfirmation() throws Exception {
        MediaViewActivity viewer = viewerFor(gallery(), 0);
        String uuid = viewer.annotationRecord.getUuid();

        // A random UUID no longer matches the one in the file, so Record refuses with a toast and
        // starts nothing.
        viewer.annotationRecord.setUuid(UUID.randomUUID().toString());
        viewer.onClickAnnotationRecord(null);
        idle();
        assertEquals("File data error. Cannot record.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(viewer).getNextStartedActivityForResult());

        // With the file's UUID restored, Record reaches the confirmation step.
        viewer.annotationRecord.setUuid(uuid);
        viewer.onClickAnnotationRecord(null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Record a new voice note for this picture?\nThe new note replaces the existing note and caption.",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent record = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(AudioRecordActivity.class.getName(), record.getComponent().getClassName());
        // The recorder receives a3's UUID and path and is told not to offer deleting the media.
        assertEquals(uuid, record.getStringExtra("annotation_media_uuid"));
        assertEquals(a3.getAbsolutePath(), record.getStringExtra("annotation_media_file"));
        assertFalse(record.getBooleanExtra("has_delete_media_control", true));
    }

    /** J22: a JPEG sent with VIEW opens with its caption, and its note plays. */
    @Test
    public void viewerOpensASentJpegAndPlaysItsNote() throws Exception {
        noteLasts(300);
        // A captioned JPEG with a one-second tone, in a Download folder outside both albums; it is
        // scanned but never passed through index().
        File sent = jpeg(folder.newFolder("Download"), "sent.jpg", 0x808080, T0, "Harbour", "2026-01-02 09:00:00", VoiceNoteTest.tone(1));
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setClassName(RuntimeEnvironment.getApplication(), MediaViewActivity.class.getName());
        // A file URI typed image/jpeg, in the form another app would send it.
        view.setDataAndType(Uri.fromFile(sent), "image/jpeg");
        MediaViewActivity viewer = start(MediaViewActivity.class, view);

        EditText caption = (EditText) viewer.findViewById(R.id.textview_annotation_text);
        assertEquals("Harbour", caption.getText().toString());
        // The note is found from the file itself, which makes the play button visible.
        assertTrue(viewer.annotationRecord.isAudioAvailable());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imagebutton_annot_play).getVisibility());

        viewer.onClickAnnotationPlay(null);
        assertTrue(viewer.busyFlag.get());
        // The 400 ms run covers the 300 ms duration set by noteLasts, so the bar ends at 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(viewer.busyFlag.get());
        assertEquals(300, ((android.widget.ProgressBar) viewer.findViewById(R.id.progressbar_play)).getProgress());

        // J21: Share sends the picture shown; J34: Help opens at the viewer's section.
        viewer.onClickAnnotationShare(null);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SharePictureActivity.class.getName(), share.getComponent().getClassName());
        // Unlike the gallery and the pager, which share MediaStore ids, the viewer shares by file
        // path under the media_file_path_list key.
        assertEquals(java.util.Arrays.asList(viewer.annotationRecord.getMediaFilename()),
                share.getSerializableExtra("com.lorsalix.smile.media_file_path_list"));
        viewer.onClickHelp(null);
        assertEquals(R.id.action_help_media_view, shadowOf(viewer).getNextStartedActivity().getIntExtra("help_res_id", 0));
    }

    /** As the service stores a recognised name in a picture's row. */
    private static void recognised(long rowId, String name) {
        AnnotationEntry entry = new AnnotationEntry();
        // Looks the row up by _ID given as text and loads it into the entry; only utterance1 is
        // changed before saving.
        Cursor c = AnnotationEntry.queryAnnotationByColumn(RuntimeEnvironment.getApplication(), BaseColumns._ID, "" + rowId);
        assertTrue(c.moveToFirst());
        entry.populateFromCursor(c);
        c.close();
        entry.setUtterance1(name);
        assertTrue(entry.saveToDatabase(RuntimeEnvironment.getApplication()));
    }

    /** J23: when the service updates the open picture's row, the viewer and the pager show it. */
    @Test
    public void viewersShowARowUpdatedMeanwhile() throws Exception {
        GalleryViewActivity gallery = gallery();
        final MediaViewActivity viewer = viewerFor(gallery, 1);
        // Leaves the selection mode the viewer opens in; a2 has no caption, so the field starts
        // empty.
        viewer.onClickCancel(null);
        final EditText caption = (EditText) viewer.findViewById(R.id.textview_annotation_text);
        assertEquals("", caption.getText().toString());
        // currentRowId is the static id of the row the viewer shows; updating that row while the
        // viewer is open must reach its caption field.
        recognised(MediaViewActivity.currentRowId, "Alice");
        waitFor("the name in the viewer", new Callable<Boolean>() {
            public Boolean call() {
                return "Alice".equals(caption.getText().toString());
            }
        });
        // Controller 0 is the gallery and controller 1 this viewer, which is destroyed before the
        // pager is opened.
        controllers.get(1).pause().stop().destroy();

        final MediaViewPagerActivity pager = pagerAt(gallery, 1);
        // Updates a2's row through the page's database id while the pager shows it.
        recognised(page(pager, 1).annotation.getDatabaseId(), "Bob");
        waitFor("the name in the pager", new Callable<Boolean>() {
            public Boolean call() {
                return "Bob".equals(page(pager, 1).annotationText.getText().toString());
            }
        });
    }
}
