/*
 * Hosts a RecyclerView of downloads. Its adapter is made on attach, with the host activity as its
 * listener, so setData works any time after attach, even before a view exists. The view is a
 * single vertical list created in code.
 */
package com.zenbera.videodownloader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbera.videodownloader.adapters.DownloadItemRecyclerViewAdapter;
import com.zenbera.videodownloader.entity.DownloadItem;

import java.util.ArrayList;

/**
 * The list of downloads. Its activity must implement OnListFragmentInteractionListener.
 */
public class DownloadItemFragment extends Fragment {
    private DownloadItemRecyclerViewAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement the listener.
        mAdapter = new DownloadItemRecyclerViewAdapter(new ArrayList<DownloadItem>(), (OnListFragmentInteractionListener) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    /**
     * Items reach the list only through here; DownloaderMainNavActivity calls it on binding and on
     * each resume.
     */
    public void setData(ArrayList<DownloadItem> inItems) {
        mAdapter.setData(inItems);
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DownloadItem item);

        /**
         * DownloaderMainNavActivity implements this with runOnUiThread.
         */
        void postRunnable(Runnable runnable);

        void onItemDeleted(DownloadItem item);
    }
}
