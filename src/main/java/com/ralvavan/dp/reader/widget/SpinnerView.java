package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner that also reports every programmatic setSelection, even when the position does not
 * change. OnItemSelectedListener fires only on a change.
 */
public class SpinnerView extends Spinner {

	private OnEachItemSelectedListener listener;

	public SpinnerView(Context context) {
		super(context);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Needs an adapter already set; the id comes from the adapter for the requested position.
		dispatchItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
	}

	public void setOnEachItemSelectedListener(OnEachItemSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls the item selected listener for this spinner with the given parentView, selectedView, position and id as parameters
	 *
	 * @param parentView
	 * @param selectedView
	 * @param position
	 * @param id
	 */
	public void dispatchItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
		// With no listener registered, dispatch does nothing.
		if (listener != null) {
			listener.onItemSelected(parentView, selectedView, position, id);
		}
	}

	public static interface OnEachItemSelectedListener {

		/**
		 * Callback method to be invoked each time an item in this view is selected.
		 *
		 * Implementers can call getItemAtPosition(position) if they need to access the data associated with the selected item.
		 *
		 * @param parentView The view where the selection happened
		 * @param selectedView The view within the current AdapterView that was selected
		 * @param position the position of the view in the adapter
		 * @param id the row id of the item that is selected
		 */
		void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id);
	}
}
