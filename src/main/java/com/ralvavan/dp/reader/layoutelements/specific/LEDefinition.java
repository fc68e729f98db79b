/*
 * Fills a padded, black-on-white TextView with the description's term in bold, a line break and
 * then the definition, all during loading. The other lifecycle hooks do nothing, the text stays in
 * the view after unloading, and the element has no gesture listener.
 */
package com.ralvavan.dp.reader.layoutelements.specific;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;

/**
 * Layout element showing a word in bold and its definition below it (the content of definition popups).
 */
public class LEDefinition extends LayoutElement<LEDefinitionDescription>
{
    private final TextView textView;

    public LEDefinition(Context context)
    {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.WHITE);
        // Converts 8 dp to pixels; the cast truncates. A density of 2.0 gives 16 px, and 1.5 gives
        // 12 px.
        int padding = (int)(8 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void loadElementContent()
    {
        SpannableStringBuilder text = new SpannableStringBuilder(layoutElementDescription.getTerm());
        // The span is set before anything is appended, so it covers only the term: for "atom" that
        // is 0 to 4. Because it is exclusive at both ends, the appended text does not turn bold.
        text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each load builds a new builder, so loading again replaces the text instead of adding to
        // it.
        text.append('\n').append(layoutElementDescription.getDefinition());
        textView.setText(text);
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public EventWellListener<?> getEventWellListener()
    {
        return null;
    }

    @Override
    public void onShowContent()
    {
    }

    @Override
    public void playContent()
    {
    }

    @Override
    public void pauseElementContent()
    {
    }

    @Override
    public void releaseElementContent()
    {
    }

    @Override
    public void unloadElementContent()
    {
    }
}
