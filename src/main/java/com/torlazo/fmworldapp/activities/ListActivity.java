/*
 * Generic list screen built on the activity_list layout, with a header, a search box, a subheader
 * and a RecyclerView. onCreate inflates the layout, binds the views with ButterKnife and starts
 * with a vertical linear list. Subclasses fill the list and may switch it to horizontal or grid
 * layout, or hide the subheader.
 */
package com.torlazo.fmworldapp.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.LocationSource;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;
import com.torlazo.fmworldapp.views.HeaderItem;

public class ListActivity extends SwipeActivity implements NetworkStateReceiver.OnNetworkStateChange, LocationSource.OnLocationChangedListener {


    @BindView(R.id.listpage_header)
    public HeaderItem header;
    @BindView(R.id.listpage_list)
    public RecyclerView list;
    @BindView(R.id.listpage_search)
    public SearchView search;
    @BindView(R.id.listpage_subheader)
    public View subHeader;

    /**
     * Holds the most recent linear manager. setGridType does not change it, so after a switch to
     * grid it still points to the earlier linear manager.
     */
    private LinearLayoutManager listManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // Must come after setContentView, since binding looks the views up in the inflated layout,
        // and before setLinearVerticalType, which uses list.
        ButterKnife.bind(this);

        setLinearVerticalType();

    }

    public void hideSubHeader(){
        // GONE also frees the space the subheader took, so the list moves up, unlike INVISIBLE.
        subHeader.setVisibility(View.GONE);
    }


    public void setLinearVerticalType(){
        // Tells RecyclerView that item changes will not alter its own size, so it can skip a full
        // relayout on adapter updates.
        list.setHasFixedSize(true);

        listManager = new LinearLayoutManager(this);
        listManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(listManager);
    }

    public void setLinearHorizontallType(){
        list.setHasFixedSize(true);

        listManager = new LinearLayoutManager(this);
        listManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        list.setLayoutManager(listManager);
    }

    public void setGridType(int column){
        // GridLayoutManager requires a column count of at least 1. setHasFixedSize is not called
        // here, so it keeps whatever a linear setup set earlier.
        list.setLayoutManager(new GridLayoutManager(this, column));
    }



    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onNetworkChange(NetworkStateReceiver.State state) {

    }

}
