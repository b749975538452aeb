/*
 * Narrows the nickname list to rows matching a search query by overriding queryNicknames with an
 * FTS MATCH. The query text comes from ACTION_SEARCH intents, both the one that starts the screen
 * and any later one delivered to the running screen. Each later query clears the checks and
 * reloads the list.
 */
package com.lorsalix.retinet.nicknames;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.smile.R;

/**
 * Lists the nicknames whose name or category starts with the words of the search query.
 */
public class NicknamesSearchActivity extends NicknamesBaseViewActivity {

    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate but before onResume, so the first refreshList already uses the
        // query.
        readQuery(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readQuery(intent);
        // Old checks are dropped so that a delete acts only on rows chosen from the new results.
        checkedIds.clear();
        refreshList();
    }

    private void readQuery(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String q = intent.getStringExtra(SearchManager.QUERY);
            query = q == null ? "" : q;
            setTitle(getString(R.string.nicknames_search_title, query));
        }
    }

    /** Each word of the query as an FTS prefix term: "ann lis" gives "ann* lis*". */
    static String toMatchExpression(String query) {
        StringBuilder match = new StringBuilder();
        for (String word : query.split("\\s+")) {
            // Everything except letters and digits is stripped, so punctuation never becomes FTS
            // syntax: "o'neil" becomes "oneil*".
            String term = word.replaceAll("[^\\p{L}\\p{N}]", "");
            if (term.length() > 0) {
                match.append(match.length() > 0 ? " " : "").append(term).append('*');
            }
        }
        return match.toString();
    }

    @Override
    protected Cursor queryNicknames() {
        String match = toMatchExpression(query);
        // A query made only of spaces or punctuation gives an empty expression, and the unfiltered
        // list is shown instead.
        if (match.length() == 0) {
            return super.queryNicknames();
        }
        return getContentResolver().query(NicknamesContentProvider.CONTENT_URI, null,
                "FTSNicknames MATCH ?", new String[] { match }, "nickname COLLATE NOCASE");
    }
}
