/*
 * Provides a searchable grid list screen whose layout, menu and row settings are registered per
 * tag. registerSearchUI stores each tag's parameters and also overwrites shared static fields.
 * Because every search screen shares those statics, onCreateView and onShow copy the current tag's
 * parameters back into them before use. The subclass's setup supplies searchUIModel, whose filter
 * receives the search field's text, and reload refreshes the list each time the screen becomes
 * visible again.
 */
package com.landavik;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This Fragment Class is responsible for defining the layout for the search view if one is used
 */
public abstract class AbstractSearchUI extends Fragmentx {
    /**
     * Must be assigned by setup() before the user types a query or setItems is called.
     */
    public SearchUIModel searchUIModel;    
    public RecyclerView recyclerView;
    private SearchView searchView;
    private Fragmentx nextUI;
    
    private static int searchUIId;
    private static int searchMenuId;
    private static int searchFieldId;
    private static int columns = 1;
    private static Class nextUIClazz;
    public static int rowHolderId;
    public static int cardLayoutId;
    public static Class rowClazz;
    
    /**
     * Maps each tag to its parameter map, filled by registerSearchUI.
     */
    public static Map<String, Map> allCreateParams = new HashMap(5);
    public String thisUITag;
    /**
     * Written by AbstractMainActivity.navigate before each screen switch.
     */
    public static String lastUITag;
    public static String currentUITag = null;
    
    public static void registerSearchUI(String uiTag,
    int searchUIId ,
    int searchMenuId ,
    int searchFieldId ,
    int rowHolderId ,
    int cardLayoutId  ,
    Class rowClazz,
    Class nextUIClazz,
    int columns) {
        Map createParams = new HashMap(10);
        createParams.put("searchUIId", searchUIId);
        createParams.put("searchMenuId", searchMenuId);
        createParams.put("searchFieldId", searchFieldId);
        createParams.put("rowHolderId", rowHolderId);
        createParams.put("cardLayoutId", cardLayoutId);
        createParams.put("rowClazz", rowClazz);
        createParams.put("nextUIClazz", nextUIClazz);
        createParams.put("columns", columns);
        allCreateParams.put(uiTag, createParams);
        
        // The statics keep the last registration, which is the fallback when a screen's tag has no
        // entry.
        AbstractSearchUI.searchUIId = searchUIId;
        AbstractSearchUI.searchMenuId = searchMenuId;
        AbstractSearchUI.searchFieldId = searchFieldId;
        AbstractSearchUI.rowHolderId = rowHolderId;
        AbstractSearchUI.cardLayoutId = cardLayoutId;
        AbstractSearchUI.rowClazz = rowClazz;
        AbstractSearchUI.nextUIClazz = nextUIClazz;
        AbstractSearchUI.columns = columns;
    }
    
    public AbstractSearchUI() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * When restored or forward to the fragment, reload the list
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads whenever the screen becomes visible again, for example after going back to it.
        if (hidden == false) {
            reload();
        }
    }

    //Search UI
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(searchMenuId, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Reads the shared static ids, which onCreateView and onShow set from the current screen's
        // tag.
        MenuItem searchMenu = menu.findItem(searchFieldId);
        searchView = (SearchView) searchMenu.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Both a submit and each keystroke filter the list; returning false leaves the
            // SearchView's default handling in place.
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchUIModel.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycle view list
                searchUIModel.getFilter().filter(query);
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Map cp = null;
        // This is the tag navigate set just before this fragment was added, kept so that onShow
        // can reload this screen's parameters later.
        thisUITag = currentUITag;
        if((cp = allCreateParams.get(currentUITag)) != null){
            searchUIId = (Integer) cp.get("searchUIId");
            searchMenuId = (Integer) cp.get("searchMenuId");
            searchFieldId = (Integer)  cp.get("searchFieldId");
            rowHolderId = (Integer)  cp.get("rowHolderId");
            cardLayoutId = (Integer) cp.get("cardLayoutId");
            rowClazz = (Class) cp.get("rowClazz");
            nextUIClazz = (Class) cp.get("nextUIClazz");
            columns = (Integer) cp.get("columns");
        }
        // Without a registered tag, the statics left by the last registration or the last shown
        // screen are used.
        return inflater.inflate(searchUIId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(rowHolderId);
        // columns is the grid span count; 1 gives a single-column list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        // Called after recyclerView is set, so setup can attach an adapter to it.
        setup();
    }

    /**
     * This will be implemented by subclass to define the parameters like rowViewHolder, card, and searchUIModel
     */
    public abstract void setup();
    
    public abstract void reload();

    public void selectActionPerformed(Object selection) {
        // Stored under the row class's simple name plus "Selection" for the next screen to read;
        // for example, row class Customer gives the key CustomerSelection.
        AbstractMainActivity.putToAppContext(rowClazz.getSimpleName() + "Selection", selection);
        if (nextUIClazz != null) {
            // Navigates under the default tag with back enabled.
            AbstractMainActivity.mainActivity.navigate(nextUIClazz);
        }
    }

    public void setItems(List items) {
        searchUIModel.setItems(items);
    }

    public void notifyDataChaged() {
        searchUIModel.notifyDataSetChanged();
    }

    @Override
    public void onShow() {
        Map cp = null;
        // Restores this screen's parameters into the shared statics before super.onShow, undoing
        // any overwrite by another search screen.
        if((cp = allCreateParams.get(thisUITag)) != null){
            searchUIId = (Integer) cp.get("searchUIId");
            searchMenuId = (Integer) cp.get("searchMenuId");
            searchFieldId = (Integer)  cp.get("searchFieldId");
            rowHolderId = (Integer)  cp.get("rowHolderId");
            cardLayoutId = (Integer) cp.get("cardLayoutId");
            rowClazz = (Class) cp.get("rowClazz");
            nextUIClazz = (Class) cp.get("nextUIClazz");
            columns = (Integer) cp.get("columns");
        }
        super.onShow();
    }
}
