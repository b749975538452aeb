package com.lorsalix.retinet.smile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;
import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.share.SharePictureActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.AnnotationEntry;
import unnamed.AnnotationUtils;
import unnamed.ImageUtils;
import unnamed.RequestCode;
import unnamed.MenuItemUtils;
import unnamed.AudioPlayer;
import unnamed.RuntimeSettings;
import unnamed.AnnotationEditState;
import unnamed.MediaViewDetailFragment;
import unnamed.MediaViewPagerPageListener;
import unnamed.PagerRefreshRunnable;
import unnamed.PagerControlClickListener;
import unnamed.PagerClickListener;
import unnamed.PagerDeleteDialogListener;
import unnamed.PagerDismissDialogListener;
import unnamed.PagerCallback;
import unnamed.DetailPagerAdapter;
import unnamed.PagerSuggestionClickListener;
import unnamed.SuggestionAdapter;
import unnamed.StringUtils;
import unnamed.ImageCache;
import unnamed.PagerItem;
import unnamed.PagerItemImpl;
import unnamed.FragmentListPagerAdapter;

/**
 * A media photo/video viewer activity with a pager swiper.  Limitation -- 
 * This activity only works when {@link AbstractGalleryViewActivity} has a 
 * non-NULL media cursor.
 */
public class MediaViewPagerActivity extends AbstractMediaViewActivity
{
    private static final String TAG = "MediaViewPagerActivity";
    /**
     * These static fields are shared by all instances, so the static helpers can reach them. They
     * are nulled in onDestroy.
     */
    protected static List<AnnotationEntry> mediaList = null;
    private FragmentListPagerAdapter<MediaViewDetailFragment> pagerAdapter = null;
    /**
     * This is a static flag, so it reflects whichever instance was last paused or resumed.
     */
    private static boolean resumed = false;
    public ViewPager pager = null;
    protected static int currentPosition = 0;
    protected static Map<Long, Object> annotationMap = null;
    protected static Context appContext = null;
    protected long lastPlayTime;
    
    // creation
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // load list of media
        if( !loadMediaList() ){
            // NO cursor is available with this activity
            finish();
            return;
        }
        // The annotation map is only built below Jelly Bean. onActivityResult adds to it under the
        // same version check.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
            rebuildAnnotationMap();
        }
        setContentView(R.layout.activity_media_view_pager);
        // The static context is set only after a successful load. Before that, getAppContext() may
        // return a previous instance or null.
        appContext = this;
        
        getSupportActionBar().hide();
        nicknameCount = NicknamesContentProvider.countNicknames(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The cache size is half the longer screen side. For example, 1920x1080 gives 960.
        int cacheSize = ((height > width) ? height : width) / 2;
        // Construct image loader
        ImageCache cache = new ImageCache(this, "images");
        cache.setScale(0.25f);
        // This must run before createPagerAdapter() and setCurrentItem(). It sets currentPosition,
        // which chooses annotationRecord and the first page shown.
        readIntentExtras();
        
        topLayout = (LinearLayout)findViewById(R.id.linearlayout_media_view_top_buttons);
        bottomLayout = (LinearLayout)findViewById(R.id.linearlayout_media_view_bottom_buttons);
        audioButton = (ImageButton)findViewById(R.id.imagebutton_annot_play);
        infoButton = (ImageButton)findViewById(R.id.imagebutton_nicknames);
        captionToggleButton = (ImageButton)findViewById(R.id.imagebutton_annot_display);
        shareButton = (ImageButton)findViewById(R.id.imagebutton_annot_share);
        helpButton = (ImageButton)findViewById(R.id.imagebutton_help_top);
        cancelButton = (ImageButton)findViewById(R.id.imagebutton_annot_cancel);
        saveButton = (ImageButton)findViewById(R.id.imagebutton_annot_text_save);
        pagerAdapter = createPagerAdapter();
        pager = (ViewPager)findViewById(R.id.activity_media_view_pager);
        pager.setAdapter(pagerAdapter);
        pager.setBackgroundColor(getResources().getColor(R.color.background_holo_dark));
        pager.setCurrentItem(currentPosition, true);
        pager.setOnPageChangeListener(new MediaViewPagerPageListener(this));
        // updates the state of the audio recording button
        updateRecordButton();
        // hides all layouts in default behavior
        hideAllLayouts();
    }

    @Override
    public void onBackPressed()
    {
        // hides keyboard
        if(selectedIndex==2){
            ImageUtils.hideKeyboard(this);
            finish();
        }else if(selectedIndex==1){
            finish();
        }
        super.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        optionsMenu = menu;
        // Load the options menu from resource
        getMenuInflater().inflate(R.menu.media_view_menu, menu);
        updatePlayMenu(menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        saveMenuItem = menu.findItem(R.id.action_save);
        shareMenuItem = menu.findItem(R.id.action_share);
        cancelMenuItem = menu.findItem(R.id.action_cancel);
        updateEditMenuState();
        updateShareMenuState();
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Every handled item reports TRUE, and only unknown items fall through to the superclass.
        boolean returned = true;
        // Handle action bar actions.
        switch (item.getItemId()) {
        case R.id.action_delete:
            confirmDelete();
            break;
        case R.id.action_help_media_view:
            showHelp();
            break;
        case R.id.action_share:
            // Share is ignored while editing text.
            if( !selectionMode ){
                shareCurrentMedia();
            }
            break;
        case R.id.action_nicknames:
            NicknamesBaseViewActivity.launch(getAppContext());
            break;
        case R.id.action_record:
            // While editing, the page references are already current and are not reloaded.
            if( !selectionMode ){
                // load current pager
                loadCurrentPage();
            }
            tryStartAudioRecording();
            break;
        case R.id.action_play:
            playAnnotationAudio();
            break;
        case R.id.action_save:
            saveAnnotationText();
            break;
        case R.id.action_cancel:
            if( selectionMode ){
                applyAnnotationText();
            }
            break;
        case R.id.action_edit:
            startEditing();
            break;
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            returned = super.onOptionsItemSelected(item);
            break;
        }
        return returned;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d(TAG, "On configuration changed...");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d(TAG, "On new intent...");
        super.onNewIntent(intent);
        setIntent(intent);
    }
    
    /** 
     * Generates a brand new media pager adapter based on the current media 
     * list and media view detail fragment.
     * 
     * @return The newly built pager adapter.
     * 
     * @see
     * MediaViewDetailFragment
     */
    private FragmentListPagerAdapter<MediaViewDetailFragment> createPagerAdapter(){
        List<PagerItem> pagerItems = new ArrayList<PagerItem>();
        for(int i=0;i<mediaList.size();++i){
            AnnotationEntry media = mediaList.get(i);
            // Each page item stores its list index i, so page order matches mediaList order.
            pagerItems.add(new PagerItemImpl(describeMediaFragment(media.getMediaStoreId()), i));
            // If currentPosition is outside the list, annotationRecord keeps its previous value.
            if( i == currentPosition ){
                // set current position in the list
                annotationRecord = media;
            }
        }
        
        // Send page list to adapter, adapter will create the pages.
        return new DetailPagerAdapter(getSupportFragmentManager(),pagerItems);
    }
    
    /**
     * Deletes the current media clip from the pager list as well as the 
     * database.
     */
    private void deleteCurrentMedia()
    {
        // always delete the current item 
        if( (annotationRecord != null) && (pagerAdapter.getPageCount() >= 1) ){
            // Remove from list first: the pages that removeItem rebuilds read their media from it
            mediaList.remove(annotationRecord);
            //remove current view
            pagerAdapter.removeItem(currentPosition);
            // annotationRecord is still referenced after its removal from the list, so its media
            // ID can be read here.
            long mediaId = annotationRecord.getMediaStoreId();
            // clear out the thumbnail and scaled image from file cache
            ImageUtils.clearCaches(getAppContext(), mediaId); 
            // When no pages are left, the viewer closes.
            if( pagerAdapter.getPageCount() <= 0){
                // All items are deleted -- back to the gallery view
                finish();
            }
        }
    }
    
    /**
     * Reads the intent given and will handle it as necessary.
     */
    private void readIntentExtras()
    {
        // Need to check and grab the Intent's extras (if there are any)
        Intent intent = getIntent();
        if (intent != null) {
          Cursor newcursor = AbstractGalleryViewActivity.getCursor();
          if ( (newcursor == null) || (newcursor.getCount() <= 0) ) {
              Log.e(TAG, "Cursor NULL.");
              // finish() does not return from the caller, so the rest of onCreate still runs after
              // this.
              finish();
          }else{
              // Valid cursor
              currentPosition = intent.getIntExtra("annotation_adapter_position", 0);
              Log.d(TAG, "Cursor position is "+currentPosition);
              selectedIndex = intent.getIntExtra("annotation_action", -1); 
          }
        }
    }

    /**
     * Clears out the annotation IDs that are no longer updating from the 
     * global annotation map.
     */
    private void clearStaleAnnotations(){
        // At most 10 map entries are checked per call. Entries not yet reached stay in the map and
        // keep the signal raised.
        int counter = 10; // only refresh changes for max values
        Iterator<Map.Entry<Long, Object>> iterator = annotationMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Long, Object> entry = iterator.next();
            long currentId = entry.getKey();
            Log.d(TAG, String.format("Checking annotation change for invalidation need. "+
                    "(current ID %d)", currentId));
            AnnotationEntry refreshed = refreshAnnotationById(currentId);
            // A null result means the id is not in the current media list. Such ids are kept, so
            // they are checked again on every pass.
            if( (refreshed != null) && !refreshed.isUpdating() ){
                // the annotation is no longer updating and needs no further invalidation
                iterator.remove();
            }
            counter--;
            if( counter <= 0){
                break;
            }
        }
        // A non-empty map raises the signal, which requests another invalidation pass.
        if( annotationMap.size() > 0 ){
            // still has stale annotation(s)
            synchronized(invalidateSignal){
                invalidateSignal.set(true);
            }
        }
    }

    /**
     * Static interface for updating all annotations (for thread)
     * @param context The activity whose annotations are refreshed.
     */
    public static void refreshAnnotations(MediaViewPagerActivity context)
    {
        context.clearStaleAnnotations();
    }
    
    /**
     * Static interface to get the media at a certain location of the media 
     * list.
     * @param loca The specified location.
     * @return The annotation entry at that location.
     */
    public static AnnotationEntry getMediaAt(int loca){
        // Out-of-range positions and an unloaded list give null instead of an exception.
        if( (mediaList != null) && (loca >= 0) && (loca < mediaList.size()) ){
            return mediaList.get(loca);
        }
        return null;
    }

    /**
     * Static interface to delete the media currently in focus at the client
     * activity.  This interface is to be called by the delete dialog. 
     * @param self The activity which holds the media.
     */
    public static void deleteMediaFor(MediaViewPagerActivity self){
        self.deleteCurrentMedia();
    }
    
    /**
     * Static interface to know what the current index is for a specific media 
     * identified by the media ID.
     * @param mediaId The Android media store database ID. 
     * @return The index of the item or -1 if not present.
     */
    public static int indexOfMediaId(long mediaId){
        // The list is null before loading and after onDestroy, so -1 is returned then.
        if( (mediaList == null) || (mediaId < 0) ){
            return -1;
        }
        int loca = -1;
        for(AnnotationEntry entry : mediaList){
            // The index is incremented before the comparison, so the first entry yields 0.
            loca++;
            // This compares against getId(), not getMediaStoreId(). Callers must pass the
            // annotation's database ID.
            if( entry.getId() == mediaId ){
                return loca;
            }
        }
        // not found
        return -1;
    }
    
    /**
     * Creates a description for a media fragment.
     * @param mediaId The media store ID of the media.
     * @return The description of the fragment.
     */
    private String describeMediaFragment(long mediaId){ 
        return "MediaViewDetailFragment: MediaId: "+String.valueOf(mediaId);
    }
    
    /**
     * @return Whether the activity is being resumed.
     */
    public static boolean isInForeground(){
        return resumed;
    }

    protected static Context getAppContext() {
        return appContext;
    }
    
    /** 
     * Loads the media clips from the gallery cursor.
     * @return TRUE if successful; FALSE otherwise.
     */
    protected boolean loadMediaList()
    {
        boolean success = false;
        Cursor newcursor = AbstractGalleryViewActivity.getCursor();
        if( newcursor != null ){
            if(null == mediaList){
                mediaList = new ArrayList<AnnotationEntry>();
            }else{
                // empty media list
                mediaList.clear();
            }
            // remember the old position and restore it afterwards
            int pos = AbstractGalleryViewActivity.getCursor().getPosition();
            if(newcursor.moveToFirst()){
                do{
                    // build a new media clip item and append to array list
                    AnnotationEntry entry = new AnnotationEntry();
                    entry.loadFromCursor(newcursor);
                    mediaList.add(entry);
                }while(newcursor.moveToNext());
            }
            AbstractGalleryViewActivity.getCursor().moveToPosition(pos);
            
            // An empty cursor yields FALSE, and onCreate then finishes the activity.
            if( mediaList.size() > 0 ){
                success = true;
            }
        }
        return success;
    }

    /** 
     * Rebuilds the global annotation map so that it contains all annotations 
     * that are still updating.
     */
    protected void rebuildAnnotationMap()
    {
        // The map is used as a set of IDs that are still updating. The values are always null.
        if( annotationMap != null ){
            annotationMap.clear();
            annotationMap = null;
        }
        // create a new one
        annotationMap = new HashMap<Long, Object>();
        // add annotation from current media list
        for(AnnotationEntry annotation : mediaList){
            if( annotation.isUpdating() ){
                annotationMap.put(annotation.getId(), null);
            }
        }
    }

    /** 
     * Enters the annotation text edit mode on the current page.  Public 
     * context, used by menu strip.
     */
    public void startEditing()
    {
        if( !selectionMode ){
            enterEditMode();
        }
    }

    /** 
     * Function invoked when showing edit menu/edit controls in edit state.
     */
    @SuppressLint("Recycle")
    private void enterEditMode(){
        if (selectionMode == false) {
            // load current pager
            loadCurrentPage();
            if (annotationText != null) {
                // show all bottom menu
                extraLayout.setVisibility(View.VISIBLE);
                // This snapshot is what saveEditedText() compares against to detect an edit.
                pendingText = currentText;
                annotationText.setBackgroundColor(Color.parseColor(getString(R.color.background_holo_light)));
                annotationText.setTextColor(Color.parseColor(getString(R.color.black)));
                annotationText.setFocusable(true);
                annotationText.setClickable(true);
                annotationText.setFocusableInTouchMode(true);
                // shows a soft keyboard for text editing
                ImageUtils.showKeyboard(this);
                // show as much as suggestions possible
                this.showNicknameSuggestions();
                // selectionMode must be TRUE before the menu updates below, so they show
                // Save/Cancel instead of Edit/Share.
                selectionMode = true;
                // refreshes menu item sets in action bar
                updateEditMenuState();
                updateShareMenuState();
                cancelControlsHide();
                showLayouts();
                updateSelectionMode();
            }
        }
    }

    /**
     * Shows a few annotation nickname suggestions.
     */
    private void showNicknameSuggestions(){
        if( annotationRecord != null ){
            List<String> textList = annotationRecord.getAnnotationTexts(nicknameCount);
            // The popup is skipped when there are no texts, or when the only text equals the one
            // already shown.
            if( (textList.size() != 0) && !((textList.size() == 1) && 
                    (currentText != null) && (currentText.equals(textList.get(0)))) ){
                // only needed when the list is non-empty and does not just repeat 
                // the current text
                suggestionPopup.setAnchorView(anchorView);
                suggestionPopup.setModal(true);
                anchorView.setVisibility(View.VISIBLE);
                ArrayAdapter<String> phrases = new SuggestionAdapter(this, 
                        android.R.layout.simple_list_item_1, textList);
                suggestionPopup.setAdapter(phrases);
                // notify this
                phrases.notifyDataSetChanged();
                // click on this should send an item selection triggering the update 
                // of annotation edit text
                suggestionPopup.setOnItemClickListener(new PagerSuggestionClickListener(this, null));
                anchorView.setOnClickListener(new PagerControlClickListener(this));
            }
        }
    }
    /** 
     * Saves the edited annotation text when in edit mode.
     */
    protected void saveAnnotationText()
    {
        if( selectionMode ){
            saveEditedText();
        }
    }

    protected void refreshAnnotationToggle()
    {
        refreshAnnotationTextVisibility(false);
    }

    /** 
     * Refresh the annotation text visibility of the current page.
     * @param all Setting TRUE will also affect the neighbouring pages.
     */
    public void refreshAnnotationTextVisibility(boolean all){
        extraLayout.setVisibility(interactive ? View.VISIBLE : View.INVISIBLE);
        if( all ){
            // Check annotation text of the left and right page only.
            int position = pager.getCurrentItem();
            // The pager is the source of truth, so a stale stored position is overwritten.
            if( position != currentPosition ){
                Log.w(TAG,String.format("Unexpected item position %d.  Expecting %d"+
                        ".  Maybe out of sync.  Just sync to up-to-date position.", 
                        position, currentPosition));
                currentPosition = position;
            }
            Log.d(TAG,String.format("in refreshAnnotationTextVisibility. Current "+
                    "item is %d", currentPosition));
            // check left and right pager
            int[] positions = {currentPosition - 1, currentPosition + 1};
            for(int pagePosition : positions){
                if( (pagePosition >= 0) && (pagePosition < pagerAdapter.getPageCount()) ){
                    MediaViewDetailFragment page = pagerAdapter.getItemAt(pagePosition);
                    if( page != null ){
                        // show or hide the annotation text of this page layout
                        page.annotationLayout.setVisibility(interactive ? 
                                View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        }
    }
    
    /**
     * <p>The passed in database ID is looked up in the current media list.</p>
     * <p>
     * If the annotation is not in current list, the function will NOT attempt 
     * to update the annotation.
     * </p> 
     * @param databaseId The database ID of the annotation.
     * @return The annotation entry for the current ID.  NULL if no annotation 
     * entry was found in the current list.
     */
    protected AnnotationEntry refreshAnnotationById(long databaseId){
        int loca = indexOfMediaId(databaseId);
        if( loca < 0 ){
            Log.d(TAG,String.format("Annotation change not in current annotation page "+
                    "list. Skip invalidation. (Database ID %d)", databaseId));
            return null;
        }
        // this is an annotation to be invalidated
        AnnotationEntry entry = MediaViewPagerActivity.getMediaAt(loca);
        Log.d(TAG,String.format("Annotation list position for annotation change is "+
                "%d. (Database ID %d, ID from annotation %d)", 
                loca, databaseId, (entry != null) ? entry.getId() : -1L));
        // query the particular item
        Cursor cursor = AnnotationEntry.queryAnnotationByColumn(this, 
                BaseColumns._ID, ""+databaseId);
        if( (cursor != null) && cursor.moveToFirst() ){
            // If the query finds no row, the entry is returned with its old field values.
            entry.loadFromCursor(cursor);
        }
        if( cursor != null ){
            cursor.close();
        }
        if( (pagerAdapter == null) || (pagerAdapter.getPageCount() <= 0) ){
            Log.d(TAG,String.format("Current annotation page list is empty. Skip "+
                    "invalidation. (Database ID %d)", databaseId));
        }else{
            MediaViewDetailFragment page = pagerAdapter.getItemAt(loca);
            if( page == null ){
                Log.d(TAG,String.format("Current annotation page list does not have "+
                        "associated annotation change. Skip invalidation. (Database "+
                        "ID %d)", databaseId));
            }else{
                // save current text in global state
                loadCurrentPage();
                // loadCurrentPage() rebinds the current page and overwrites currentText and
                // pendingText. They are saved here and put back below when the change belongs to
                // another page.
                String savedCurrentText = currentText;
                String savedPendingText = pendingText;
                try{
                    // The edit in progress is kept only when the changed entry is the visible page
                    // and edit mode is on. Every other page is rebound from the database text.
                    bindAnnotationText(entry, page.annotationText, 
                            (currentPosition != loca) ? false : selectionMode);
                    page.updatingTextView.setVisibility(
                            entry.isUpdating() ? View.VISIBLE : View.GONE);
                    showSuggestions(entry, null, page.suggestionsView, page.suggestionPopup);
                    page.annotationText.invalidate();
                    page.updatingTextView.invalidate();
                    if( page.suggestionPopup.getListView() != null ){
                        page.suggestionPopup.getListView().invalidate();
                    }
                }catch(NullPointerException e){
                    // suppress the exception because the fragment has probably
                    // been destroyed
                    Log.w(TAG, String.format("Page fragment is lost when invalidating"+
                            " ID %d (position %d). Ignored.", databaseId, loca)); 
                }
                // The current page's references are reloaded after binding the other page, so the
                // activity fields point at the visible fragment again.
                loadCurrentPage();
                if( (currentPosition == loca) && (annotationRecord != null) ){
                    // current index matches annotation change index
                    bindAnnotationText(annotationRecord, annotationText, selectionMode);
                    statusView.setVisibility(annotationRecord.isUpdating() ? View.VISIBLE : View.GONE);
                    refreshSuggestions();
                    annotationText.invalidate();
                    statusView.invalidate();
                    if( this.suggestionPopup.getListView() != null ){
                        this.suggestionPopup.getListView().invalidate();
                    }
                    if( this.suggestionPopup.isShowing() ){
                        this.suggestionPopup.show();
                    }
                }else{
                    Log.d(TAG,String.format("Annotation change not for current annotation"+
                            " page. Done. (Database ID %d)", databaseId));
                    currentText = savedCurrentText;
                    pendingText = savedPendingText;
                }
            }
        }
        return entry;
    }


    /** 
     * When an activity result is done, perform invalidation of current list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // requestCode must be an ordinal of RequestCode. Any other value throws
        // ArrayIndexOutOfBoundsException here.
        RequestCode reqCode = RequestCode.values()[requestCode];
        Log.d(TAG,String.format("Activity result gets code %s with result %d.", 
                reqCode.name(), resultCode));
        switch(reqCode){
        case AUDIO_ANNOTATION_RECORD:
            if( (resultCode == Activity.RESULT_OK) && (Build.VERSION.SDK_INT < 
                    Build.VERSION_CODES.JELLY_BEAN)){
                // add a new entry into the annotation map
                annotationMap.put(annotationRecord.getId(), null);
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 
     * Loads the current pager view of media.
     */
    public void loadCurrentPage(){
        if(pager != null){
            // The pager's own current item takes precedence over the stored position.
            currentPosition = pager.getCurrentItem();
            Log.d(TAG,String.format("in loadPagerView(). Current item is %d",currentPosition));
            MediaViewDetailFragment fragment = pagerAdapter.getItemAt(currentPosition); // get current view
            // When the fragment is not available, the fields keep referring to the previously
            // loaded page.
            if(fragment != null){
                // Set up the proper references in this object.
                annotationText = fragment.annotationText;
                statusView = fragment.updatingTextView;
                suggestionPopup = fragment.suggestionPopup;
                anchorView = fragment.suggestionsView;
                progressBar = fragment.progressBar;
                extraLayout = fragment.annotationLayout;
                annotationRecord = fragment.annotation;
                bindAnnotationText(annotationRecord, annotationText, selectionMode);
                // refresh current annotation state
                refreshAnnotationToggle();
            }
        }
    }

    /**
     * Given the current media and context, shares it. 
     */
    public void shareCurrentMedia(){
        // get the media
        loadCurrentPage();
        if( annotationRecord != null ){
            SharePictureActivity.shareMediaId(getAppContext(), annotationRecord.getMediaStoreId());
        }
    }
    
    /**
     * Updates the global options menu so that its state becomes consistent 
     * with current internal state for "Share/Cancel" in the context of share- 
     * play option item set. 
     */
    protected void updateShareMenuState(){
        // The menu is null until onCreateOptionsMenu runs, so early calls are ignored.
        if( optionsMenu == null ){
            Log.d(TAG,"Menu handle is not yet ready when attempting to switch "+
                    "in between share and cancel menu state. Ignored.");
        }else{
            // update share menu
            shareMenuItem = optionsMenu.findItem(R.id.action_share);
            shareMenuItem.setVisible(!selectionMode);
            // update cancel menu
            cancelMenuItem = optionsMenu.findItem(R.id.action_cancel);
            cancelMenuItem.setVisible(selectionMode);
        }
    }

    /**
     * Updates the global options menu so that its state becomes consistent 
     * with current internal state for "Edit/Save" in the context of share- 
     * play option item set.
     */
    protected void updateEditMenuState(){
        // The menu is null until onCreateOptionsMenu runs, so early calls are ignored.
        if( optionsMenu == null ){
            Log.d(TAG,"Menu handle is not yet ready when attempting to switch "+
                    "in between edit and save menu state. Ignored.");
        }else{
            // update edit menu
            editMenuItem = optionsMenu.findItem(R.id.action_edit);
            editMenuItem.setVisible(!selectionMode);
            // update save menu
            saveMenuItem = optionsMenu.findItem(R.id.action_save);
            saveMenuItem.setVisible(selectionMode);
        }
    }

    /**
     * Pops up a confirmation dialog and deletes the media file when 
     * applicable.
     */
    protected void confirmDelete(){
        loadCurrentPage();
        // Edit mode is left before the dialog shows, so the keyboard and edit controls do not
        // remain behind it.
        refreshTextState();//exit the edit state before popping the dialog
        showDeleteDialog(getAppContext());
    }

    protected void saveEditedText(){
        // Edit mode is left first, which hides the keyboard and restores the menus before saving.
        refreshTextState();
        // save the edited text
        String editedText = annotationText.getEditableText().toString();
        // The text is written only when it differs from the text seen on entering edit mode and
        // the database update succeeds.
        if( (editedText != null) && !editedText.equals(pendingText) && 
                AnnotationUtils.updateAnnotationText(getAppContext(), editedText, annotationRecord, 
                        RuntimeSettings.getStatusText(),
                        RuntimeSettings.getStatusCode())){
            annotationRecord.reload(getAppContext());
            // pending and current text are made equal, so saving the same text again does nothing.
            pendingText = editedText;
            currentText = pendingText;
            annotationText.setText(currentText);
            setAnnotationResult(AnnotationEditState.ANNOTATION_ENTRY_EDITED);
        }
    }
    @Override
    protected void onBeforeRecord(){
        // disable current extra layout
        extraLayout.setVisibility(View.INVISIBLE);
        ImageUtils.hideKeyboard(this);
    }
    @Override
    public void onRecordingFinished(){
        updateSelectionMode();
        refreshAnnotationToggle();
        statusView.setVisibility(annotationRecord.isUpdating() ? View.VISIBLE : View.GONE);
        if( suggestionPopup.isShowing() ){
            suggestionPopup.show();
        }
        // The keyboard returns only if recording started while editing text.
        if( selectionMode ){
            ImageUtils.showKeyboard(this);
        }
    }

    @Override
    protected void onInvalidate()
    {
        synchronized(invalidateSignal){
            invalidateSignal.set(false);
        }
        PagerRefreshRunnable refreshRunnable = new PagerRefreshRunnable(this);
        try{
            // posts the refresh operation on the UI thread and waits for it
            synchronized(refreshRunnable){
                // Posting while holding the runnable's monitor means the UI thread can only enter
                // that monitor after wait() below has released it. An interrupt ends the wait
                // silently.
                runOnUiThread(refreshRunnable);
                refreshRunnable.wait();
            }
        }catch(InterruptedException e){
        }
    }

    @Override
    public void onDestroy()
    {
        // Clearing the static state makes getMediaAt() return null and indexOfMediaId() return -1
        // after destruction.
        if( annotationMap != null ){
            annotationMap.clear();
            annotationMap = null;
        }
        if( mediaList != null ){
            mediaList.clear();
            mediaList = null;
        }
        super.onDestroy();
    }

    @Override
    public void refreshTextState()
    {
        // disable edit text field for text edit
        if( selectionMode && (annotationText != null) ){
            annotationText.setBackgroundColor(Color.parseColor(
                    getString(R.color.mild_opaque_medium_dull_white)));
            annotationText.setTextColor(Color.parseColor(
                    getString(R.color.medium_bright_white)));
            annotationText.setFocusable(false);
            annotationText.setFocusableInTouchMode(false);
            annotationText.setClickable(false);
            // dismiss possibly existing suggestions
            if (suggestionPopup != null) {
                suggestionPopup.dismiss();
            }
            selectionMode = false;
            ImageUtils.hideKeyboard(this);
            updateEditMenuState();
            updateShareMenuState();
            updateSelectionMode();
            scheduleControlsHide();
            // Suggestion clicks go back to the non-edit listener.
            anchorView.setOnClickListener(new PagerClickListener(this));
        }
    }

    public void updatePlayMenu(Menu menu){
        if( menu == null ){
            Log.w(TAG,"Menu handle is null when attempting to update Play menu "+
                    "state. Ignored.");
        }else{
            MenuItem playItem = menu.findItem(R.id.action_play);
            if((annotationRecord!=null) && annotationRecord.hasAudio() ){
                // current media has a non-empty annotation audio 
                MenuItemUtils.enableMenuItem(playItem);
            }else{
                MenuItemUtils.disableMenuItem(playItem);
            }
        }
    }


    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }
    
    /**
     * Passes back to the parent activity the annotation state change -- 
     * either just annotation change or the edit information change. 
     * @param editState The kind of annotation change.
     */
    protected void setAnnotationResult(AnnotationEditState editState){
        Intent intent = new Intent();
        intent.putExtra("mediastore_id", annotationRecord.getMediaStoreId());
        intent.putExtra("annotation_action", editState.ordinal());
        // When embedded in a parent activity, the result is set on the parent.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
    }

    public void showDeleteDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(getString(R.string.delete_dialog_title));
        builder.setMessage(getString(R.string.delete_confirm)+"\n"+
                getString(R.string.delete_media_extra_message));

        builder.setCancelable(false);

        // Set the action buttons
        builder.setPositiveButton(getString(R.string.yes), new PagerDeleteDialogListener(this));
        builder.setNegativeButton(getString(R.string.no), new PagerDismissDialogListener(this));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();

        alert.show();
    }

    public void playAnnotationAudio(){
        // play the annotation
        if( !selectionMode ){
            loadCurrentPage();
        }
        long triggerTimestamp = new Date().getTime();
        // busyFlag admits one playback at a time. A tap during playback does nothing.
        if ((annotationRecord!=null) && !busyFlag.get()) {
          // Mark the player busy
          busyFlag.set(true);
          lastPlayTime = triggerTimestamp;
          AudioPlayer player = new AudioPlayer(this, progressBar);
          player.setListener(new PagerCallback(this));
          progressBar.setVisibility(View.VISIBLE);
          progressBar.bringToFront();
          player.playAnnotation(annotationRecord);
        }
    }
    @Override
    public void onInvalidateTick(long mediaId)
    {
        refreshAnnotationById(mediaId);
    }
    protected void bindAnnotationText(AnnotationEntry annotation, EditText annotationText, boolean keepPendingText){
        if( annotation != null ){
            List<String> annotationTexts =  annotation.getAnnotationTexts(nicknameCount);
            // With keepPendingText the field keeps what the user typed and pendingText becomes
            // null. The next save then treats any text as changed.
            if( keepPendingText ){
                pendingText = null;
            }else{
                String text = "";
                // With no annotation texts the field is emptied, and the hint tells whether audio
                // exists.
                if (annotationTexts.size() > 0) {
                    text = annotationTexts.get(0);
                }
                annotationText.setText(text);
                currentText = text;
                if (StringUtils.isEmpty(text)) {
                    if (annotation.hasAudio()) {
                        annotationText.setHint(R.string.no_annotation_text);
                    } else {
                        annotationText.setHint(R.string.no_annotation_text_or_audio);
                    }
                }
                // pendingText equals the shown text, so an unchanged save is skipped.
                pendingText = currentText;
            }
        }
    }

    public void onClickAnnotationShare(View args){
        if( !selectionMode ){
            shareCurrentMedia();
        }
        scheduleControlsHide();
    }

    public void onClickAnnotationNicknames(View args){
        NicknamesBaseViewActivity.launch(getAppContext());
        scheduleControlsHide();
    }

    public void onClickHelp(View args){
        showHelp();
        scheduleControlsHide();
    }

    public void onClickAnnotationRecord(View args){
        // does record
        if( !selectionMode ){
            // load current pager
            loadCurrentPage();
        }
        // hides current extra combo layout
        hideAllLayouts();
        if( !tryStartAudioRecording() ){
            // recording did not start, recover the layouts
            showLayouts();
            scheduleControlsHide();
        }
    }

    public void onClickAnnotationEdit(View args){
        startEditing();
        scheduleControlsHide();
    }

    public void onClickAnnotationToggle(View args){
        // respond display toggle
        if( !selectionMode ){
            loadCurrentPage();
        }
        // toggle
        interactive = !interactive;
        refreshAnnotationToggle();
        scheduleControlsHide();
    }

    public void onClickAnnotationPlay(View args){
        playAnnotationAudio();
        scheduleControlsHide();
    }

    public void onClickCancel(View args){
        if( selectionMode ){
            applyAnnotationText();
        }
        scheduleControlsHide();
    }

    public void onClickDelete(View args){
        confirmDelete();
        scheduleControlsHide();
    }

    public void onClickAnnotationTextSave(View args){
        saveAnnotationText();
        scheduleControlsHide();
    }
}
