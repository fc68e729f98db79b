/*
 * Provides the view for the subscriptions panel: it inflates a layout with a ListView backed by a
 * SectionedAdapter. The adapter's header rows are TextViews built in code. setProducts replaces
 * all sections from two maps keyed by parent product, with the product label as the header caption
 * and the mapped adapter supplying the rows. It then notifies the adapter and invalidates the
 * list.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.subscriptions;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.adapter.SectionedAdapter;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tr.bimeks.bihaber.R;

public class SubscriptionLayout extends LinearLayout {

    private ListView listView;
    private SectionedAdapter sectionAdapter;

    public SubscriptionLayout(Context context) {
        super(context);
        initViews();
    }
    
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_subscription, this, true);
        listView = (ListView) findViewById(R.id.settings_subscription_content_listview);

        listView.setDivider(null);

        sectionAdapter = new SectionedAdapter() {
            @Override
            protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
                // A recycled TextView is reused as is. Otherwise a header is built 46dp tall with
                // 25dp horizontal padding, a background at alpha 100 out of 255, and bold 14sp
                // vertically centred text. The caption is set in both cases.
                TextView textView = null;
                if( convertView != null && convertView instanceof TextView )
                    textView = (TextView) convertView;
                else {
                    int textViewMargin = Pixels.convertDipsToPixels(SubscriptionLayout.this.getContext(), 25);
                    textView = new TextView(SubscriptionLayout.this.getContext());
                    textView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(SubscriptionLayout.this.getContext(), 46)));
                    textView.setBackgroundResource(R.drawable.subscription_section_background);

                    textView.getBackground().setAlpha(100);
                    textView.setPadding(textViewMargin , 0, textViewMargin, 0);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setTextSize(14);
                }

                textView.setText(caption);
                return (textView);
            }
            
        };

        listView.setAdapter(sectionAdapter);
    }

    /**
     * While disabled, the list view is set to not enabled, which is how the fragment blocks new
     * selections during a purchase.
     */
    protected void setListEnabled(boolean listEnabled) {
        listView.setEnabled(listEnabled);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Sections are cleared first so repeated calls don't pile up. Keys are visited in TreeMap
     * order, and each key needs a matching entry in sectionAdapters, because its adapter is looked
     * up by the same key.
     */
    public void setProducts(TreeMap<Product, List<Product>> sections, TreeMap<Product, AFGenAdapter<Product>> sectionAdapters) {
        sectionAdapter.clearSections();

        for( Map.Entry<Product, List<Product>> entry : sections.entrySet() )
        {
            sectionAdapter.addSection(entry.getKey().getLabel(), sectionAdapters.get(entry.getKey()));
        }

        sectionAdapter.notifyDataSetChanged();

        listView.invalidate();
    }
}
