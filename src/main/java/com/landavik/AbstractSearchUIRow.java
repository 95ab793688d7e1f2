package com.landavik;

import android.view.View;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to specify the functionality required to show and filter a
 * searchable RecyclerView.
 */
public abstract class AbstractSearchUIRow extends RecyclerView.ViewHolder {

    /**
     * The filter text at the previous filtering.
     */
    private String lastText = "";

    /**
     * makeRowView runs from this constructor, before the subclass constructor body and field
     * initialisers, so it must not rely on subclass fields.
     */
    public AbstractSearchUIRow(View itemView) {
        super(itemView);
        makeRowView(itemView);
    }


    /**
     * Inflates a row view.
     * @param view
     */
    public abstract void makeRowView(View view);
    
    /**
     * Returns true if the row data matches the given text.
     * @param rowData Row data
     * @param text Pattern with which declared fields are matched
     * @return 
     */
    public abstract boolean match(Object rowData, String text);
    
    /**
     * Binds the row data to the row view.
     * @param mainUIModel
     * @param position
     * @param rowData
     * @return 
     * @throws java.lang.Exception
     */
    public abstract AbstractSearchUIRow bindRowView(AbstractSearchUIRow mainUIModel, int position, List rowData)
        throws Exception;

    
    /**
    * Essential to implement pattern search.
    * @return Filter used to match pattern.
    */
    public Filter getFilter(SearchUIModel searchUIModel) {
        // A new Filter is made on every call, but the last text lives in this row, so filters
        // from the same row share it.
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint must not be null, since toString is called on it directly.
                String text = constraint.toString();

                // This runs on the Filter's worker thread, so the result is built in a list of its
                // own; publishResults hands it to the model's filtered list on the UI thread.
                List filteredItems = new ArrayList(searchUIModel.getFilteredItems());

                int textLength = text.length();
                // Empty text restores every item, for example when the search box is cleared.
                if (textLength == 0) {
                    filteredItems.clear();
                    filteredItems.addAll(searchUIModel.getAllItems());
                }
                else {
                    //if text is extended
                    if(lastText.length() < textLength && text.startsWith(lastText)) {
                        // A text that extends the last one re-tests only the rows still in the
                        // list; rows dropped earlier cannot match it.
                        for (int i = 0; i < filteredItems.size(); i++) {
                            Object md = filteredItems.get(i);
                            if(!match(md, text)) {
                                filteredItems.remove(i);
                                // Step back so the element shifted into the removed slot is
                                // tested; without this it would be skipped.
                                i--;
                            }
                        }
                    }
                    else {
                        // Any other text rebuilds from all items, because rows removed earlier
                        // may match again.
                        filteredItems.clear();
                        for (Object model : searchUIModel.getAllItems()) {
                            if(match(model, text))
                                filteredItems.add(model);
                        }
                    }

                }
                // Stored so the next call can choose narrowing or rebuilding.
                lastText = text;

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;
                return filterResults;
            }

            // Filter calls this on the UI thread, where the model's list is replaced and the view
            // refreshed.
            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                searchUIModel.resetFilteredItems((List) results.values);
            }
        };

        return filter;
    }

}
