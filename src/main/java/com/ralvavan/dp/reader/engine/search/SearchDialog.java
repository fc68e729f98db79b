/*
 * Builds the search dialog in code: a one-line field, prefilled with the last search text, above a
 * list whose rows come from the results list through AFGenAdapter. The field's editor action
 * refills results from SearchEngine and refreshes the adapter. A row tap reads the same list by
 * row position, sends the reader to that result's location and closes the dialog. The results list
 * is the state these two steps share.
 */
package com.ralvavan.dp.reader.engine.search;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's search: a field, and the pages of the document that hold its words as SearchItemView rows. A tap on a
 * row shows its page in the reader.
 */
public class SearchDialog extends Dialog implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener
{
    private final ReaderView readerView;
    private final SearchEngine searchEngine;
    private final List<SearchResult> results = new ArrayList<SearchResult>();
    private final AFGenAdapter<SearchResult> adapter;

    public SearchDialog(Activity activity, ReaderView readerView)
    {
        super(activity);
        this.readerView = readerView;
        // The engine is built on the reader's document and its index is opened before the field
        // can start a search.
        searchEngine = new SearchEngine(readerView.getAVEDocument());
        searchEngine.openIndex(activity);

        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setHint(R.string.afdpreader_search_hint);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // getLastSearchText is static, so the field starts with text kept by SearchEngine, not by
        // this dialog.
        field.setText(SearchEngine.getLastSearchText());
        field.setOnEditorActionListener(this);
        ListView list = new ListView(activity);
        adapter = new AFGenAdapter<SearchResult>(activity, results, SearchItemView.class);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setTitle(R.string.afdpreader_search_title);
        setContentView(layout);
    }

    /** The field's search key lists the pages holding the words typed (none for an empty field). */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        String text = v.getText().toString().trim();
        results.clear();
        // Text that is empty after trimming skips the search, so blanks alone list nothing. A null
        // result from the engine also leaves the list empty.
        List<SearchResult> found = text.length() > 0 ? searchEngine.search(getContext(), readerView.getAVEDocument(), text) : null;
        if (found != null)
        {
            results.addAll(found);
        }
        // This runs even when nothing was found, so rows from the previous search disappear.
        adapter.notifyDataSetChanged();
        // actionId is not checked, so any editor action searches, and returning true consumes it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes results directly, which holds because the list rows are those same
        // entries in the same order.
        readerView.goToLocation(results.get(position).getLocation(), true);
        dismiss();
    }
}
