/*
 * RecyclerView adapter that lists DownloadItem rows with name, size, progress, status and time
 * left. In onBindViewHolder each ViewHolder registers itself as the progress listener of its item,
 * and in onViewRecycled it unregisters, so an item's progress events refresh only the row now
 * showing it. Progress callbacks hand the redraw to the fragment listener's postRunnable, and
 * setDownloadDataToHolder then copies the item's fields into the row. Each row's overflow button
 * opens a popup to start, pause, delete or open details. Delete asks for confirmation, removes the
 * row, tells the listener and can also remove the file from disk.
 */
package com.zenbera.videodownloader.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenbera.videodownloader.R;
import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.fragments.DownloadItemFragment;
import com.zenbera.videodownloader.threads.IDownloadProgressListner;
import com.zenbera.videodownloader.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadItemRecyclerViewAdapter extends RecyclerView.Adapter<DownloadItemRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, and the delete dialog removes entries from this same
     * list.
     */
    private List<DownloadItem> mValues;
    /**
     * May be null and is checked before most uses. The delete dialog, however, casts it to
     * Context, so deletion needs it to be a Context.
     */
    private final DownloadItemFragment.OnListFragmentInteractionListener mListener;

    public DownloadItemRecyclerViewAdapter(List<DownloadItem> items, DownloadItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.download_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Detaching the listener before reuse stops the old item from pushing its progress into a row
     * that now shows another item.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        DownloadItem item = holder.mItem;
        if ( item != null) {
            item.removeProgressListner(holder);
        }
        holder.mItem = null;

        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A null entry leaves the row without an item or a progress listener.
        DownloadItem item = mValues.get(position);
        if( item != null) {
            item.setProgressListner(holder);
            holder.mItem = item;

            holder.mItemIconView.setImageResource(item.getmIconFileResource());

            // Reads holder.mItem when the click happens rather than capturing the item, so it
            // follows later rebinds.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });

            setDownloadDataToHolder(holder, item);
        }



    }

    private void setDownloadDataToHolder(ViewHolder holder, DownloadItem item) {
        Utility.setText(holder.mItemNameView, item.getmFileName());

        Utility.setText(holder.mItemSizeView, item.getmUISizeStr());

        Utility.setTextWithVisibility(holder.mItemStatusView, item.getmUIProgressStr());


        // The progress bar is shown only while a progress string exists, and visibility changes
        // only when it differs from the current state.
        String uiProgressStr = item.getmUIProgressStr();
        if (uiProgressStr != null) {
            if(holder.mItemProgressBar.getVisibility() == View.GONE) {
                holder.mItemProgressBar.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(holder.mItemProgressBar.getVisibility() == View.VISIBLE) {
                holder.mItemProgressBar.setVisibility(View.GONE);
            }
        }

        holder.mItemProgressBar.setProgress(item.getMiProgress());

        Utility.setText(holder.mItemStrStatus, item.getmStrStatus());

        // Writes the same view as the earlier size line, so getmSizeInfoDisplay is the text that
        // remains.
        Utility.setText(holder.mItemSizeView, item.getmSizeInfoDisplay());

        Utility.setTextWithVisibility(holder.mItemTimeLeftView, item.getmStrTimeLeft());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mValues != null ? mValues.size() : 0;
    }

    /**
     * Null input is ignored and keeps the current list; otherwise every row is rebound.
     */
    public void setData(ArrayList<DownloadItem> data) {
        if (data != null) {
            mValues = data;
            notifyDataSetChanged();
        }

    }

    /**
     * A row's views plus its bound item; it is also the item's progress listener and handles the
     * overflow popup.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements IDownloadProgressListner, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        public final View mView;
        private final TextView mItemStatusView;
        private final TextView mItemNameView;
        private final TextView mItemSizeView;
        private final ImageView mItemIconView;
        private final ProgressBar mItemProgressBar;
        private final View mPopUpButton;
        private final TextView mItemStrStatus;
        private final TextView mItemTimeLeftView;

        /**
         * Null between recycling and the next bind.
         */
        public DownloadItem mItem;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mItemStatusView = (TextView) view.findViewById(R.id.item_status_percent);
            mItemNameView = (TextView) view.findViewById(R.id.item_name);
            mItemSizeView = (TextView) view.findViewById(R.id.item_size);
            mItemIconView = (ImageView)view.findViewById(R.id.item_icon);
            mItemProgressBar = (ProgressBar)view.findViewById(R.id.item_progressbar);
            mPopUpButton = view.findViewById(R.id.item_more);
            mItemStrStatus = (TextView) view.findViewById(R.id.item_status);
            mItemTimeLeftView = (TextView) view.findViewById(R.id.item_time_left);

            mPopUpButton.setOnClickListener(this);
        }

        /**
         * Views are changed inside a Runnable handed to mListener.postRunnable, never from the
         * callback itself. mItem is read when the Runnable runs, so a row recycled in between
         * (mItem null) throws inside the try, and the exception is printed and dropped. With no
         * listener the row is not refreshed.
         */
        @Override
        public void onDownloadProgress() {
            if ( mListener != null) {
                mListener.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setDownloadDataToHolder(ViewHolder.this, mItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            showPopUp(v, this);


        }

        /**
         * Anchored on the overflow button. For an unfinished item, Start is made visible when it
         * is stopped or in error, and Pause otherwise; finished items get neither.
         */
        private void showPopUp(View v, final ViewHolder viewHolder) {

            if (viewHolder != null) {
                PopupMenu popup = new PopupMenu(v.getContext(), viewHolder.mPopUpButton);
                popup.inflate(R.menu.download_item_options);


                Menu menu = popup.getMenu();
                MenuItem startMenuItem = menu.findItem(R.id.popup_action_start);
                MenuItem pauseMenuItem = menu.findItem(R.id.popup_action_pause);
                DownloadItem item = viewHolder.mItem;
                if (item != null) {
                    if ( !item.ismIsFinished()) {

                        if (item.isStopped() || item.ismError()) {
                            if (startMenuItem != null) {
                                startMenuItem.setVisible(true);
                            }
                        } else {
                            if ( pauseMenuItem != null) {
                                pauseMenuItem.setVisible(true);
                            }
                        }
                    }
                }

                popup.setOnMenuItemClickListener(this);
                popup.show();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean retVal = false;
            final DownloadItem downloadItem = this.mItem;
            switch (item.getItemId()) {
                case R.id.popup_action_start:
                    downloadItem.startDownload();
                    retVal = true;
                    break;
                case R.id.popup_action_pause:
                    downloadItem.setPauseDownloadFromUI();
                    retVal = true;
                    break;
                case R.id.popup_action_delete:
                    showDeleteConfirmDialog(downloadItem);
                    retVal = true;
                    break;

                case R.id.popup_action_details:
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(downloadItem);
                    }

                    retVal = true;
                    break;
                default:
                    break;

            }
            return retVal;
        }

        /**
         * Both the inflater and the dialog need mListener to be a Context.
         */
        private void showDeleteConfirmDialog(final DownloadItem inItem) {

            LayoutInflater myLayout =
                    LayoutInflater.from((Context) mListener);

            final View dialogView = myLayout.inflate(R.layout.delete_dialog_layout, null);
            final CheckBox switchView = (CheckBox) dialogView.findViewById(R.id.checkBox);

            new AlertDialog.Builder((Context)mListener)
                    .setTitle("Confirm")
                    .setMessage("Do you really want to delete download info?")
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The row index is found with indexOf at confirm time, so positions
                            // changed since binding are still honored.
                            List<DownloadItem> values = mValues;
                            int index = values.indexOf(inItem);
                            values.remove(index);

                            // notifyItemRemoved at that index updates only the removed row instead
                            // of redrawing the whole list.
                            notifyItemRemoved(index);

                            // The item is marked deleted before the listener is told about it.
                            inItem.setDeleted();

                            mListener.onItemDeleted(inItem);

                            // The checkbox decides whether the file at location + "/" + file name
                            // is removed as well; the result of delete() is not checked.
                            if (switchView.isChecked()) {
                                File file = new File(inItem.getmLocation() + "/" + inItem.getmFileName());
                                file.delete();
                            }
                        }
                    }).setView(dialogView)
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }
}
