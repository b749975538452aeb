package com.lorsalix.retinet.smile;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the photo search's recent queries (saved by SearchViewActivity, cleared from the
 * settings) and offers them as search suggestions.
 */
public class RecentSearchProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.lorsalix.retinet.recentsearchprovider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public RecentSearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
