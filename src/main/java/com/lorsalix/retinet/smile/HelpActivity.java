/*
 * Shows bundled HTML help from the app assets in a WebView and always loads main.html. An anchor
 * chosen from the menu item id in the launching Intent is stored, with a hasAnchor flag, in public
 * fields that the HelpWebViewClient is given. The search action adds Next, Close and a search
 * field to the layout, and their listeners receive this activity. Back steps through the web
 * history before leaving.
 */
package com.lorsalix.retinet.smile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import unnamed.HelpClearListener;
import unnamed.HelpFindKeyListener;
import unnamed.HelpFindNextListener;
import unnamed.HelpWebViewClient;
import unnamed.StringUtils;

public class HelpActivity extends ActionBarActivity {
	
	protected final String tag = "HelpActivity";
	/**
	 * Base of the asset help pages; onCreate builds the same main-page URL as a literal.
	 */
	protected final String baseUrl = "file:///android_asset/www/help/";
	protected String currentPage = null;

	protected final String mainPage = "main.html";
	protected final String mediaViewAnchor = "#Media_View_and_Edit_Mode";
	protected final String galleryViewAnchor = "#Gallery_View";
	protected final String nicknamesAnchor = "#Nicknames_View";
	
	public WebView webView;
	
	/** anchor used in help page navigation; e.g., #Media_View_and_Edit_Mode */
    public String anchor = "";
    
    public boolean hasAnchor = false;
    
    /** selects the help anchor matching the requesting menu item */
	protected void selectAnchorFromIntent(Intent intent) {
    	// A missing extra yields -1, which matches no case and falls to the default: the main page
    	// with an empty anchor.
    	int resId = intent.getIntExtra("help_res_id", -1);
    	switch (resId) {
		case R.id.action_help_gallery_view:
			anchor = galleryViewAnchor;
			break;
		case R.id.action_help_main:
			// The main-page item behaves like the default case.
			anchor = "";
			break;
		case R.id.action_help_media_view:
			anchor = mediaViewAnchor;
			break;
		case R.id.action_help_nicknames_view:
			anchor = nicknamesAnchor;
			break;
		default:
			anchor = "";
			break;
    	}
    }
    
    // search controls added on demand
    public LinearLayout helpLayout;
    
    public EditText searchEditText;
    protected Button nextButton;
    protected Button closeButton;
    
	/**
	 * Each call creates and appends three new views, so selecting search again adds another set.
	 */
	public void addSearchControls() {
		
		helpLayout = (LinearLayout) findViewById(R.id.linearlayout_help);

        // The views are added in order: the Next button, the Close button, then the search field.
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(new HelpFindNextListener(this));
        
        helpLayout.addView(nextButton);
        
        closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new HelpClearListener(this));
        
        helpLayout.addView(closeButton);
		
		searchEditText = new EditText(this);
        searchEditText.setMinEms(30);
        searchEditText.setSingleLine(true);
        searchEditText.setHint("Search");
        searchEditText.setOnKeyListener(new HelpFindKeyListener(this));
		
        helpLayout.addView(searchEditText);
        
	}
	
	@Override
	public void onBackPressed() {
		// Walks back through the visited help pages first and leaves the activity only when the
		// history is empty.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Static, shared by all instances, and true only between onResume and onPause.
	 */
	private static boolean resumed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
        // The anchor is cleared before the Intent is read, so an unknown menu id still leaves an
        // empty anchor.
        anchor = "";
        setContentView(R.layout.help);
        
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
		webView = (WebView) findViewById(R.id.webview_help);
		
		// select help anchor from Intent
		selectAnchorFromIntent(this.getIntent());
		
        if (StringUtils.isNotBlank(anchor))
        	hasAnchor = true;
        else
        	hasAnchor = false;
        
        // URL loading will be handled in the HelpWebViewClient class
        currentPage = "file:///android_asset/www/help/main.html";
        // History is cleared first, so canGoBack in onBackPressed only counts pages visited from
        // here.
        webView.clearHistory();
    	webView.loadUrl(currentPage);
        webView.setWebViewClient(new HelpWebViewClient(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
		case android.R.id.home:
			onBackPressed();
			break;
	
		case R.id.action_search:
			addSearchControls();
	
		}
		
		// Returns true for every item, including ids handled by neither case.
		return true;
		
	}
	
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
	
	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}
	
	public static boolean isInForeground() {
	    return resumed;
	}
	
}
