package com.lorsalix.retinet.smile;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.retinet.annotation.contentprovider.AnnotationContentProvider;
import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;

import unnamed.MediaStoreAlbums;
import unnamed.SyncRecord;

/**
 * Search for all media files matching search string in the AnnotationContentProvider. Searchable activity
 */
public class SearchViewActivity extends AbstractGalleryViewActivity implements LoaderCallbacks<Cursor> {

    /**
     * Static, so it reflects whichever instance was last paused or resumed.
     */
    private static boolean resumed = false;

    /**
     * The albums drawer, hidden while showing search results
     */
    private ViewGroup albumsDrawer;

    /**
     * The text to show number of media found
     */
    protected TextView searchMessage;

    /**
     * The search string
     */
    protected String query = null;

    public static boolean isInForeground() {
        return resumed;
    }

    /**
     * Handles a search Intent:
     * starts the query for the search string and records it as a recent search.
     *
     * @param intent Cannot be null
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Toast.makeText(getApplicationContext(), "Searching for " + query, Toast.LENGTH_SHORT).show();
            // The field must be set before the loader starts, because onCreateLoader reads it to
            // build the search. A later search restarts the loader, so it runs the new query.
            this.query = query;
            refreshData();

            // Record recently issued search
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    RecentSearchProvider.AUTHORITY, RecentSearchProvider.MODE);
            suggestions.saveRecentQuery(query, null);
        }
    }

    /**
     * Creates a loader running a full text search for the search string
     * on the user text and both utterances.
     *
     * @param id     The ID of the loader
     * @param bundle Bundle object
     * @return CursorLoader object
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri contentUri = AnnotationContentProvider.CONTENT_URI;
        String selection = "Annotations MATCH ?";
        // Full-text prefix search over three columns, each word of the query in any of them; e.g.
        // query "cat" gives "user_text:cat* OR utterance1:cat* OR utterance2:cat*". Characters other
        // than letters and digits only separate words, so they never act as full-text syntax.
        StringBuilder match = new StringBuilder();
        for (String word : String.valueOf(query).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 0) {
                match.append(match.length() > 0 ? " " : "").append(String.format("%s:%s* OR %s:%s* OR %s:%s*", "user_text", word, "utterance1", word, "utterance2", word));
            }
        }
        String[] selectionArgs = {match.toString()};
        String order = getSortOrder();
        return new CursorLoader(this, contentUri, null, selection, selectionArgs, order);
    }

    /**
     * Mutator method for the searchMessage instance variable
     *
     * @param msg The message to display
     */
    protected void setMessage(String msg) {
        searchMessage.setText(msg);
    }

    /**
     * Display the number of results
     *
     * @param totalRows The total number of results
     * @param resId     The string ID
     * @param query     The search string
     */
    protected void showResultCount(int totalRows, int resId, String query) {
        setSelectionCount(totalRows);
        // A non-positive resource ID updates the selection count but leaves the message unchanged.
        if (resId > 0) { // Show message
            // totalRows both picks the plural form and fills the message, followed by the query;
            // e.g. 3 results for "cat" pass (3, 3, "cat").
            setMessage(getResources().getQuantityString(resId, totalRows, totalRows, query));
        }
    }

    /**
     * Refreshes the adapter, or initializes it if there is none yet
     */
    @Override
    public void refreshData() {
        if (galleryAdapter == null) {
            initAdapter();
        } else {
            galleryAdapter.notifyDataSetChanged();
            refreshLayout();
        }
    }

    @Override
    public void refreshView() {
        // Loader ID 5 is the same in refreshView, refreshLayout and initAdapter, so all three
        // refer to one loader.
        getSupportLoaderManager().initLoader(5, null, this);
    }

    @Override
    public void refreshLayout() {
        getSupportLoaderManager().restartLoader(5, null, this);
    }

    /**
     * Initializes the search loader after the supertype's initialization
     */
    @Override
    protected void initAdapter() {
        super.initAdapter();
        getSupportLoaderManager().initLoader(5, null, this);
    }

    /**
     * Creates the SearchViewActivity object
     * Hides the albums drawer, shows the TextView for the number of results
     * and handles the intent
     *
     * @param savedInstanceState The saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        albumsDrawer = (ViewGroup) findViewById(R.id.albums_drawer);
        // Search results are shown without the albums drawer.
        albumsDrawer.setVisibility(View.GONE);

        searchMessage = (TextView) findViewById(R.id.gallery_search_view_message_text);
        searchMessage.setVisibility(View.VISIBLE);

        // Handle intent of searching
        Intent intent = getIntent();
        handleSearchIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Switch between list view and grid view
        viewToggleItem = menu.findItem(R.id.action_switch_list_grid_view);
        applyViewMode();

        return true;
    }


    /**
     * Long clicks are not handled in the search results
     *
     * @param parent   The parent AdapterView
     * @param view     The layout in the clicked item
     * @param position The position of the clicked item
     * @param id       The ID of the clicked item
     * @return false, the event is not consumed
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Handles menu item selections
     *
     * @param item The selected menu item
     * @return true if the event is consumed, false if not consumed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_share:
                shareSelected();
                break;
            case R.id.action_switch_list_grid_view:
                toggleViewMode();
                break;
            case R.id.action_nicknames:
                NicknamesBaseViewActivity.launch(getAppContext());
                break;
            case R.id.action_delete:
                requestDelete();
                break;
            default:
                // Unlisted items are reported as not consumed instead of going to the superclass.
                consumed = false; // Do not consume the event
                break;
        }

        return consumed;
    }

    /**
     * Handles a new search intent
     *
     * @param launchIntent The new intent
     */
    @Override
    protected void onNewIntent(Intent launchIntent) {
        super.onNewIntent(launchIntent);
        // The new intent replaces the old one, so a later getIntent() returns the latest search.
        setIntent(launchIntent);
        handleSearchIntent(launchIntent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int totalRows = countRows(data);

        showResultCount(totalRows, R.plurals.search_results, query);

        // The new cursor reaches the adapter before setCursor and onListChanged, so listeners see
        // the new results.
        galleryAdapter.swapCursor(data);

        setCursor(data);

        onListChanged();

        int deletedFiles = deleteMissingFiles(getCursor());
        if(deletedFiles > 0) {
            SyncRecord album = MediaStoreAlbums.getCurrentAlbum();
            // The placeholder is only for the log line, for when no album is current.
            String name = (album != null) ? album.getName() : "(null)";
            Log.d("SearchViewActivity", String.format("%d non-existing media files removed from Album %s", deletedFiles, name));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter and the activity both drop the old cursor, so neither keeps a reference to
        // it after reset.
        galleryAdapter.swapCursor(null);
        setCursor(null);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

}
