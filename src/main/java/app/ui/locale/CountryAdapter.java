/*
 * Uses the platform single-choice row, a CheckedTextView, and ticks rows itself from
 * selectedPosition rather than from the ListView's choice state.
 */
package app.ui.locale;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import app.alsavio.FeedLocalizations;

/**
 * The supported languages or countries, as FeedLocalizations lists them; the selected one is
 * shown ticked.
 */
public class CountryAdapter extends ArrayAdapter<String> {
    /**
     * -1 matches no position, so no row is ticked.
     */
    private int selectedPosition = -1;

    public CountryAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice, new FeedLocalizations(context).languages);
    }

    /**
     * Does not notify the list; visible rows change only when they are next bound.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Set on every bind, so a recycled row that was ticked is cleared.
        row.setChecked(position == selectedPosition);
        return row;
    }
}
