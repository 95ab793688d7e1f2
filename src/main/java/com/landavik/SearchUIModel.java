/*
 * Adapts a list of items for a RecyclerView with filtering. allItems keeps the full list, while
 * filteredItems holds what is shown. Rows are built by reflection from rowClazz's View constructor
 * around an inflated cardLayout. Binding and filtering are delegated to a prototype row, and a
 * click reports the row's item to the search UI.
 */
package com.landavik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.landavik.model.Identifiable;

import java.util.ArrayList;
import java.util.List;

public class SearchUIModel extends RecyclerView.Adapter<AbstractSearchUIRow> implements Filterable{
	private AbstractSearchUI searchUI;
	private List allItems;
	/**
	 * Final and refilled in place, so the list returned by getFilteredItems stays the same object
	 * across updates.
	 */
	private final List filteredItems = new  ArrayList(100);
	private Class<? extends AbstractSearchUIRow> rowClazz;
	private Context context;
	private View view;
	private AbstractSearchUIRow rowObject;
	private int cardLayout;
	@SuppressWarnings("unchecked")
	public <T extends AbstractSearchUIRow> SearchUIModel(AbstractSearchUI searchUIParent, int rowCardLayout, Class<T> rowClazz) {
		super();
		searchUI = searchUIParent;
		// rowObject is a prototype row used for binding and filtering, never displayed itself.
		view = searchUI.getView();
		this.rowClazz = rowClazz;
		this.cardLayout = rowCardLayout;
		try {
			// rowClazz must declare a constructor that takes a single View; any reflection failure
			// is rethrown as a RuntimeException.
			rowObject = rowClazz.getDeclaredConstructor(View.class).newInstance(view);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public <T extends Identifiable> void setItems(List<T> items) {
	    this.allItems = items;
	    filteredItems.clear();
	    filteredItems.addAll(items);
	    this.notifyDataSetChanged();
	}
	@Override
	public AbstractSearchUIRow onCreateViewHolder(final ViewGroup parent, int viewType) {
		try {
			View cardView = LayoutInflater.from(parent.getContext())
	                .inflate(cardLayout, parent, false);
			return rowClazz.getDeclaredConstructor(View.class).newInstance(cardView);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public void onBindViewHolder(AbstractSearchUIRow holder, final int position) {
		 //has to have dynamic typing at runtime in order to execute my overridden method...
	 try {
     RecyclerView.ViewHolder boundRow = rowObject.bindRowView(holder, position, filteredItems);
     boundRow.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The item is read from filteredItems at click time, at the position captured
                	// when the row was bound.
                	searchUI.selectActionPerformed(filteredItems.get(position));//remember to override
                }
            });
	 } catch (Exception e) {
		throw new RuntimeException(e);
	}
}
	@Override
	public int getItemCount() {
		// Reports zero until setItems has been called.
		if (allItems != null) {
			return filteredItems.size();
		} else {
			return 0;
		}
	}
	@Override
	public Filter getFilter() {
		return rowObject.getFilter(this);
	}
	public List getAllItems() {
		return allItems;
	}
	public List getFilteredItems() {
		return filteredItems;
	}
	/**
	 * Changes only the shown list; allItems is left as it is.
	 */
	public void resetFilteredItems(List objects) {
		this.filteredItems.clear();
		this.filteredItems.addAll(objects);
		this.notifyDataSetChanged();
	}
	
	

}
