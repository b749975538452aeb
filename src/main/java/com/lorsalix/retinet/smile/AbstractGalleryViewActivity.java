/*
 * Base activity for a media gallery that shows one cursor-backed adapter either as a list or as a
 * grid, tracks a set of selected media ids, and leaves data loading to subclasses through
 * refreshData, refreshView and refreshLayout. onCreate wires up the layout, the sort buttons and
 * the select-all checkbox. applyViewMode must run after viewToggleItem is assigned, as it sets
 * that item's icon and attaches click listeners to whichever view is visible. The selection drives
 * the delete and share menu items, and deletion goes through a confirmation dialog whose listeners
 * call back into this class. Several fields are static, so the cursor, context, image loader,
 * selection count and active position are shared across instances.
 */
package com.lorsalix.retinet.smile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorsalix.retinet.share.SharePictureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnnotationEditState;
import unnamed.GalleryConfirmListener;
import unnamed.GalleryCursorAdapter;
import unnamed.GalleryDismissListener;
import unnamed.GalleryHandlerCallback;
import unnamed.GalleryItemClickListener;
import unnamed.GalleryItemLongClickListener;
import unnamed.GalleryViewToggleListener;
import unnamed.ImageLoader;
import unnamed.ImageUtils;
import unnamed.MainMessageType;
import unnamed.MenuItemUtils;
import unnamed.OrderButtons;
import unnamed.RequestCode;

/**
 * An activity that uses the {@link android.widget.ListView} /{@link android.widget.GridView} views.
 *
 */
public abstract class AbstractGalleryViewActivity extends ActionBarActivity
        implements AdapterView.OnItemLongClickListener {

    /**
     * Set to the activity itself in onCreate and used for cache clearing and sharing.
     */
    protected static Context appContext;
    /**
     * Static cursor shared by all instances through getCursor and setCursor.
     */
    protected static Cursor c;

    protected MenuItem deleteMenuItem = null;
    protected MenuItem shareMenuItem = null;
    protected MenuItem viewToggleItem;

    protected ListView listView;
    protected GridView gridView;
    protected CheckBox selectAllCheckBox;
    protected boolean listMode = true;

    public GalleryCursorAdapter galleryAdapter;

    public boolean selectAll = false;
    public boolean keepSelection = false;
    /**
     * Static count read by requestDelete; it is kept apart from selectedIds, which holds the
     * actual ids.
     */
    protected static int selectionCount = 0;

    /**
     * Media store ids of the selected rows; the list is created in onCreate, so selection methods
     * must not run before it.
     */
    public List<Long> selectedIds;

    protected String filterText = null;
    protected OrderButtons sortController = null;
    protected LinearLayout controlsLayout;
    protected AbsListView activeView; //list or grid


    /**
     * Replaced with a new loader in each onCreate; its memory cache is cleared on pause and it is
     * shut down on destroy.
     */
    public static ImageLoader mediaCache;
    /**
     * Static position, -1 until set.
     */
    public static int activeItemPosition = -1;

    private void openMediaPager(int position, long id) {
        Log.d("AbstractGalleryViewActivity", String.format("Clicked at position %d with id %d", position, id));

        Intent myIntent = new Intent(getApplicationContext(), MediaViewPagerActivity.class);
        myIntent.putExtra("annotation_adapter_position", position);
        // Action code 1 marks the pager; the viewer below uses 2 and also passes the row id. Both
        // use the MEDIA_VIEW request code, so onActivityResult handles their results the same way.
        myIntent.putExtra("annotation_action", 1);

        startActivityForResult(myIntent, RequestCode.MEDIA_VIEW.ordinal());
    }

    /**
     * Static entry point so helpers holding an activity reference can reach the private launcher.
     */
    public static void openMediaPagerFrom(AbstractGalleryViewActivity master, int position, long id) {
        master.openMediaPager(position, id);
    }

    private void openMediaViewer(int position, long id) {
        Log.d("AbstractGalleryViewActivity", String.format("Clicked at position %d with id %d", position, id));

        Intent myIntent = new Intent(getApplicationContext(), MediaViewActivity.class);
        myIntent.putExtra("annotation_adapter_position", position);
        myIntent.putExtra("row_id", id);
        myIntent.putExtra("annotation_action", 2);

        startActivityForResult(myIntent, RequestCode.MEDIA_VIEW.ordinal());
    }

    public static void openMediaViewerFrom(AbstractGalleryViewActivity master, int position, long id) {
        master.openMediaViewer(position, id);
    }

    protected static Cursor getCursor() {
        return c;
    }

    protected static void setCursor(Cursor newCursor) {
        c = newCursor;
    }

    public static Context getAppContext() {
        return AbstractGalleryViewActivity.appContext;
    }

    public void onListChanged() {
    }

    public void updateMenuState() {
        // Delete and share are enabled when at least one id is selected or select-all is on, even
        // if selectedIds is still empty.
        if (selectedIds.size() > 0 || isSelectAll()) {
            MenuItemUtils.enableMenuItem(deleteMenuItem);
            MenuItemUtils.enableMenuItem(shareMenuItem);
        }
        else {
            MenuItemUtils.disableMenuItem(deleteMenuItem);
            MenuItemUtils.disableMenuItem(shareMenuItem);
        }
    }

    /**
     * Walks every row from the first, and for each row whose media_filename no longer exists on
     * disk clears the caches for its mediastore_id; returns how many were cleared, e.g. 2 for five
     * rows with two missing files. Rows lacking the filename column are skipped, and the cursor is
     * left past the last row.
     */
    protected int deleteMissingFiles(Cursor c) {
        int count = 0;

        if (c != null && c.moveToFirst()) {
            do {
                int ind = c.getColumnIndex("media_filename");
                if (ind >= 0) {
                    String fileName = c.getString(ind);
                    File theFile = new File(fileName);
                    if (!theFile.exists()) {
                        long mediaId = c.getLong(c.getColumnIndex("mediastore_id"));
                        ImageUtils.clearCaches(appContext, mediaId);
                        count++;
                    }
                }
            }
            while (c.moveToNext());
        }
        return count;
    }

    /**
     * Counts the rows after the cursor's current position; when everything is
     * selected, their ids are added to the selection as well.
     */
    protected int countRows(Cursor c) {
        int count = 0;
        if (c != null && c.getCount() > 0) {
            // The position is saved and restored at the end so the caller's cursor stays where it
            // was. For example, at position -1 with 4 rows and selectAll set, all 4 ids are added
            // once each and 4 is returned.
            int oldPos = c.getPosition();
            if (selectAll) {
                while (c.moveToNext()) {
                    int ind = c.getColumnIndex("mediastore_id");
                    if (ind >= 0) {
                        long rowid = c.getLong(ind);
                        // Checked first so repeated calls do not add the same id twice.
                        if (!selectedIds.contains(rowid))
                            selectedIds.add(rowid);
                        count++;
                    }
                }
            }
            else {
                while (c.moveToNext()) {
                    count++;
                }
            }
            c.moveToPosition(oldPos);
        }
        return count;
    }

    protected void setSelectionCount(int count) {
        selectionCount = count;
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void resetSelection(boolean keepSelection) {
        selectAll = false;
        this.keepSelection = keepSelection;
        // Unchecking the box notifies the select-all listener registered in onCreate if the box
        // was checked.
        selectAllCheckBox.setChecked(false);
    }

    /**
     * Refresh view
     */
    public abstract void refreshData();

    public abstract void refreshView();

    public abstract void refreshLayout();

    protected void initAdapter() {
        // The adapter is built once with no cursor and shared by both views, so switching modes
        // needs no reload.
        if (galleryAdapter == null) {
            galleryAdapter = new GalleryCursorAdapter(this, null, 0);
            galleryAdapter.setListMode(listMode);
            listView.setAdapter(galleryAdapter);
            gridView.setAdapter(galleryAdapter);
        }
    }

    protected void toggleViewMode() {
        listMode = !listMode;
        applyViewMode();
        // The selection is cleared on each switch, and notifyDataSetChanged makes the rows rebind
        // in the new mode.
        clearSelection();
        galleryAdapter.notifyDataSetChanged();
    }

    protected void applyViewMode() {
        if (listMode) {
            // The icon shows the layout a toggle would switch to: grid while in list mode, and
            // list while in grid mode.
            viewToggleItem.setIcon(R.drawable.ic_action_view_as_grid);
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            activeView = listView;
        }
        else {
            viewToggleItem.setIcon(R.drawable.ic_action_view_as_list);
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            activeView = gridView;
        }

        // Listeners are attached to the now visible view each time it becomes active.
        activeView.setOnItemClickListener(new GalleryItemClickListener(this));
        activeView.setOnItemLongClickListener(new GalleryItemLongClickListener(this));
        if (galleryAdapter != null)
            galleryAdapter.setListMode(listMode);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is mapped back to its RequestCode by ordinal, matching the ordinal
        // passed to startActivityForResult.
        RequestCode reqCode = RequestCode.values()[requestCode];
        Log.d("AbstractGalleryViewActivity", String.format("Activity result gets code %s with result %d", reqCode.name(), resultCode));
        switch (reqCode) {
            case MEDIA_VIEW:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    long edited_row_id = data.getExtras().getLong("mediastore_id");
                    int action_reason = data.getExtras().getInt("annotation_action");
                    // The returned action is likewise an AnnotationEditState ordinal. Only a
                    // delete clears caches here, an edit is only logged, and ids below 0 are
                    // ignored; a missing mediastore_id extra reads as 0.
                    AnnotationEditState edit_state = AnnotationEditState.values()[action_reason];
                    switch (edit_state) {
                        default:
                        case NONE:
                            break;
                        case ANNOTATION_ENTRY_EDITED:
                            if (edited_row_id >= 0) {
                                Log.i("AbstractGalleryViewActivity", "onActivityResult: Media Id " + edited_row_id + " was edited.");
                            }
                            break;
                        case ANNOTATION_ENTRY_DELETE:
                            if (edited_row_id >= 0) {
                                Log.i("AbstractGalleryViewActivity", "onActivityResult: Media Id " + edited_row_id + " to be deleted.");
                                ImageUtils.clearCaches(appContext, edited_row_id);
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Triggered when the user switches orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_view);

        mediaCache = new ImageLoader();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        appContext = this;
        selectedIds = new ArrayList<Long>();

        controlsLayout = (LinearLayout) this.findViewById(R.id.linearlayout_gallery_view_controls);
        initSortButtons();
        listView = (ListView) this.findViewById(R.id.gallery_listview);
        gridView = (GridView) this.findViewById(R.id.gallery_gridview);
        selectAllCheckBox = (CheckBox) this.findViewById(R.id.select_unselect_all_check_box);
        // The checkbox drawable is looked up by name in the platform resources.
        int drawableID = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
        selectAllCheckBox.setButtonDrawable(drawableID);

        // Listen for selecting all in page/view
        selectAllCheckBox.setOnCheckedChangeListener(new GalleryViewToggleListener(this));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        if (mediaCache != null)
            mediaCache.shutdown();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        if (mediaCache != null)
            mediaCache.clearMemoryCache();
        // Menu items are enabled on pause, and onResume recomputes them from the selection.
        MenuItemUtils.enableMenuItem(deleteMenuItem);
        MenuItemUtils.enableMenuItem(shareMenuItem);
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateMenuState();
    }

    /**
     * Initialized with the instance, before onCreate runs, so initSortButtons can hand it to the
     * sort controller.
     */
    protected final Handler messageHandler = new Handler(
            new GalleryHandlerCallback(this));

    /**
     * Request to share files (send Intent)
     */
    public void shareSelected() {
        // Check for some selection. There should be at least one thumbnail tapped!
        if (selectedIds != null && selectedIds.size() > 0) {
            Log.i("AbstractGalleryViewActivity", "Sharing " + selectedIds.size() + " items: " + selectedIds.toString());
            // Shares through the static context field that onCreate sets to this activity.
            SharePictureActivity.shareMediaIds(getAppContext(), selectedIds);
        }
        else {
            showToast(getString(R.string.select_1_item_share));
        }
    }

    public void deleteSelected() {

        // Null ids are logged and skipped, and every other id has its caches cleared; then the
        // selection is emptied and the subclass reloads its data.
        for (int i = 0; i < selectedIds.size(); i++) {
            Long rowId = selectedIds.get(i);
            if (rowId == null) {
                // failed
                Log.e("AbstractGalleryViewActivity", "confirmedDeleteItem: row id was NULL.");
                continue;
            }
            ImageUtils.clearCaches(appContext, rowId);
        }
        selectedIds.clear();
        refreshData();
    }

    public void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_dialog_title));

        int cnt = selectedIds.size();
        String delete_media_str = getString(R.string.delete_media_extra_message);
        // cnt picks the plural form and is also the first format argument, with the extra message
        // as the second; for 3 ids, the plural entry for 3 is formatted with 3 and that message.
        String msg = getResources().getQuantityString(R.plurals.delete_count_message, cnt, cnt, delete_media_str);

        builder.setMessage(msg);
        // Not cancelable, so the back key does not dismiss it and the user has to answer yes or
        // no.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes),
                new GalleryConfirmListener(this));
        builder.setNegativeButton(getString(R.string.no),
                new GalleryDismissListener(this));

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request to delete files
     */
    protected void requestDelete() {
        // Check for some selection. There should be at least one thumbnail tapped!
        if (selectedIds != null && selectedIds.size() > 0) {
            Log.i("AbstractGalleryViewActivity", "Deleting " + selectedIds.size() + " items: " + selectedIds.toString());
            confirmDelete();
        }
        else if (getSelectionCount() > 0) {
            showToast(getString(R.string.select_1_item_delete));
        }
    }

    /**
     * Get selected rows
     */
    protected int getSelectionCount() {
        return selectionCount;
    }

    protected void initSortButtons() {
        // Built only once; later calls only redraw the arrows.
        if (sortController == null) {
            sortController =
                    new OrderButtons(messageHandler, MainMessageType.ORDER_CHANGED.ordinal());
            Button dateOrderButton =
                    (Button) findViewById(R.id.date_order_button);
            ImageView dateArrow =
                    (ImageView) findViewById(R.id.imageview_date_modified_arrow);
            // Each button is bound to a sort column, the DESC and ASC direction strings, and an
            // arrow view; the controller was given messageHandler and the ORDER_CHANGED ordinal
            // for its messages.
            sortController.addButton(
                    dateOrderButton,
                    "media_date_last_modified",
                    new String[]{"DESC", "ASC"}, dateArrow);

            Button annotationStatusOrderButton =
                    (Button) findViewById(R.id.annotated_order_button);
            ImageView annotationArrow =
                    (ImageView) findViewById(R.id.imageview_annotation_status_arrow);
            sortController.addButton(
                    annotationStatusOrderButton,
                    "annotation_status",
                    new String[]{"DESC", "ASC"}, annotationArrow);

            Button annotationDateOrderButton =
                    (Button) findViewById(R.id.date_annotated_order_button);
            ImageView annotationDateArrow =
                    (ImageView) findViewById(R.id.imageview_date_annotated_arrow);
            sortController.addButton(
                    annotationDateOrderButton,
                    "aggregate_timestamp",
                    new String[]{"DESC", "ASC"}, annotationDateArrow);

        }

        sortController.refreshArrows();
    }

    protected String getSortOrder() {
        // Null until initSortButtons has run.
        return (sortController != null) ? sortController.getOrder() : null;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void clearSelection() {
        selectedIds.clear();
        // Empties the ids and also turns off select-all and keepSelection.
        resetSelection(false);
    }
}
