package com.lorsalix.retinet.smile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lorsalix.retinet.annotation.contentprovider.AnnotationContentProvider;
import com.lorsalix.retinet.app.utils.HorizontalListView;
import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;

import unnamed.AlbumAdapter;
import unnamed.GalleryAlbumLongClickListener;
import unnamed.GalleryAlbumSelectionListener;
import unnamed.MediaStoreAlbums;
import unnamed.RuntimeSettings;
import unnamed.StringUtils;
import unnamed.SyncRecord;

/**
 * Implements a local gallery view of media annotation objects, organized in albums
 * shown in a horizontal list at the top.
 */
public class GalleryViewActivity extends AbstractGalleryViewActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/** album entries shown in the horizontal list view at the top */
	private AlbumAdapter albumAdapter = null;
	
	/** horizontal list of albums */
	private HorizontalListView albumListView;

	private static boolean resumed = false;

	/** most recent album view remembered from the horizontal album list */
	private static View lastAlbumView = null;

	public static boolean isInForeground() {
		return resumed;
	}
	
	public static View getSelectedView() {
		return lastAlbumView;
	}
	
	/**
	 * Null, blank or unchanged names are ignored. A new name becomes the default capture album, is
	 * saved and redraws the album list.
	 */
	private void onAlbumChanged(SyncRecord currentAlbum) {
		if (currentAlbum != null && currentAlbum.getName() != null) {
			if (StringUtils.isNotBlank(currentAlbum.getName())) {
				if (!currentAlbum.getName().equals(RuntimeSettings.captureAlbumName)) {
					RuntimeSettings.captureAlbumName = currentAlbum.getName();
					SettingsActivity.saveCaptureAlbumName(this);
					albumAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public static void setSelectedView(View albumView) {
		lastAlbumView = albumView;
	}

	/** start the loader querying the albums */
	public void initAlbumLoader() {
		// Loader id 4 is the album query and id 3 the media query, as branched in onCreateLoader.
		getSupportLoaderManager().initLoader(4, null, this);
	}

	/** start the loader querying the media files of the current album */
	public void initMediaLoader() {
		getSupportLoaderManager().initLoader(3, null, this);
	}

	/** restart the loader querying the albums */
	public void restartAlbumLoader() {
		getSupportLoaderManager().restartLoader(4, null, this);
	}
	
	public void refreshGallery() {
		
		initAdapter();
		initAlbumLoader();
		
	}
	
	/** set current album as default capture album */
	public void setCaptureAlbum() {
		onAlbumChanged(MediaStoreAlbums.getCurrentAlbum());
	}
	

	/**
	 * Id 3 queries the media of the default album; any other id queries album columns, newest
	 * modified first.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		CursorLoader loader = null;
		
		String selection = null;
		String[] selectArgs = null;
		String[] projection = null;
		String orderBy = null;
		
		if (id == 3) {
			orderBy = getSortOrder();
			String defaultAlbumName = MediaStoreAlbums.selectDefaultAlbum();
			// With no default album name, null is returned and no media query runs.
			if (!StringUtils.isNotEmpty(defaultAlbumName))
				return loader;
			selection = "mediastore_album_name=?";
			selectArgs = new String[] { defaultAlbumName };
		} else {
			projection = MediaStoreAlbums.getAlbumColumns();
			orderBy = "media_date_last_modified DESC";
		}
		
		loader = new CursorLoader(this,
					AnnotationContentProvider.CONTENT_URI,
					projection, selection, selectArgs, orderBy);
		
		return loader;
	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader != null) {
			int loaderID = loader.getId();
			// Id 3 drops the gallery cursor; any other id clears the cached albums.
			if (loaderID == 3) {
				galleryAdapter.swapCursor(null);
				setCursor(null);
			} else {
				MediaStoreAlbums.clearAlbums();
				albumAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {

		int loaderID = loader.getId();
		
		if (loaderID == 3) {
		
			// Media results are dropped while no album is current.
			if (MediaStoreAlbums.getCurrentAlbum() == null) {
				return;
			}
			
			countRows(newCursor);
			setCursor(newCursor);
			onListChanged();
		
			galleryAdapter.swapCursor(newCursor);

		} else {
			
			MediaStoreAlbums.loadAlbums(newCursor);
			MediaStoreAlbums.selectDefaultAlbum();
			
			// The media query starts only after albums have loaded and at least one exists, since
			// it filters by the album chosen just above.
			if (MediaStoreAlbums.getAlbums().size() > 0) {
				initMediaLoader();
				albumAdapter.notifyDataSetChanged();
			}
			
		}
		
		// Runs after either loader and checks the cursor currently held by the activity.
		int removed = deleteMissingFiles(getCursor());
		if (removed > 0) {
			SyncRecord currentAlbum = MediaStoreAlbums.getCurrentAlbum();
			String album = "(null)";
			if (currentAlbum != null)
				album = currentAlbum.getName();
			Log.d("GalleryViewActivity", 
				 String.format("%d non-existing media files removed from Album %s", 
					   removed, album));
		}

	}

	/** select the {@code MediaStoreAlbums} album at index {@code position} as default capture album
	 * @param	position the index entry within the current set of albums
	 * */
	public void selectAlbum(int position) {
		
		onAlbumChanged(MediaStoreAlbums.getAlbum(position));
		
	}

	/** offer the album actions for the album at index {@code position} of the album list */
	public void showAlbumMenu(final int position) {
		SyncRecord album = MediaStoreAlbums.getAlbum(position);
		if (album == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(album.getName());
		builder.setItems(new String[] { getString(R.string.gallery_menu_capture_album) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectAlbum(position);
					}
				});
		builder.create().show();
	}
	
	@Override
	public void refreshData() {
		// Albums are cleared before the restart so stale entries are not shown while the query
		// runs.
		MediaStoreAlbums.clearAlbums();
		initAdapter();
		restartAlbumLoader();
	}

	@Override
	public void refreshView() {
		initAlbumLoader();
		initMediaLoader();
	}

	@Override
	public void refreshLayout() {
		getSupportLoaderManager().restartLoader(3, null, this);
	}

	@Override
	protected void initAdapter() {
		super.initAdapter();
		// Created once; later calls keep the same adapter and list binding.
		if (albumAdapter == null) {
			albumAdapter = new AlbumAdapter(this);
			albumListView.setAdapter(albumAdapter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle(getResources().getString(R.string.app_name));
		
        albumListView = (HorizontalListView) findViewById(R.id.albums_horizontal_listview);
        albumListView.setOnItemSelectedListener(new GalleryAlbumSelectionListener(this));
        albumListView.setOnItemLongClickListener(new GalleryAlbumLongClickListener(this));
        albumListView.setLongClickable(true);
				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu; this adds items to the action bar if it is present. */
		getMenuInflater().inflate(R.menu.gallery_menu, menu);
		
		// used to determine which menu item to update
		viewToggleItem = menu.findItem(R.id.action_switch_list_grid_view);
		deleteMenuItem = menu.findItem(R.id.action_delete);
		shareMenuItem = menu.findItem(R.id.action_share);
		updateMenuState();
		
		applyViewMode();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view,
			int position, long rowId) {

		return false;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		switch (item.getItemId()) {

		case R.id.action_share:
			shareSelected();
			break;
			
		case android.R.id.home:
			onBackPressed();
			break;
			
		case R.id.action_search:
			onSearchRequested();
			break;
			
		// toggle between gallery GridView and ListView
		case R.id.action_switch_list_grid_view:
			toggleViewMode();
			break;
			
		case R.id.action_nicknames:
			NicknamesBaseViewActivity.start(this.getAppContext());
			break;
			
		case R.id.action_delete:
			requestDelete();
			break;

		case R.id.action_set_capture_album:
			setCaptureAlbum();
			break;

		case R.id.action_help_gallery_view:
			Intent helpGalleryIntent = new Intent(getApplicationContext(), HelpActivity.class);
			helpGalleryIntent.putExtra("help_res_id", R.id.action_help_gallery_view);
			startActivity(helpGalleryIntent);
			break;
			
		default:
			handled = false;
			break;
		}
		
		return handled;
		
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
		// The gallery reloads on every resume.
		refreshGallery();
	}
	
	/**
	 * Same effect as setSelectedView; both write the one static field.
	 */
	public void setLastAlbumView(View albumTextView) {
		lastAlbumView = albumTextView;
	}
	
}
