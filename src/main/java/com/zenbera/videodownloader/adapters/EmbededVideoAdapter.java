/*
 * RecyclerView adapter listing EmbededVideoUrl entries by name and size. Tapping a row, or
 * choosing download in its overflow popup, opens DialogUtils' download dialog; mDialogEventListner
 * is passed as both the Activity and the event listener. Choosing play passes the URL and
 * mActivity to LauncherUtils.playVideo. setData swaps the list and refreshes the view only when
 * asked.
 */
package com.zenbera.videodownloader.adapters;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbera.videodownloader.R;
import com.zenbera.videodownloader.entity.EmbededVideoUrl;
import com.zenbera.videodownloader.utils.DialogUtils;
import com.zenbera.videodownloader.utils.IDownloadDialogEventListner;
import com.zenbera.videodownloader.utils.LauncherUtils;
import com.zenbera.videodownloader.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class EmbededVideoAdapter extends RecyclerView.Adapter<EmbededVideoAdapter.ViewHolder> {

    /**
     * Must also be an Activity, because downloadItem casts it to one.
     */
    private final IDownloadDialogEventListner mDialogEventListner;
    private List<EmbededVideoUrl> mUrlList;
    private final Activity mActivity;

    public EmbededVideoAdapter(IDownloadDialogEventListner inListner, ArrayList<EmbededVideoUrl> vids, Activity inActivity) {
        mDialogEventListner = inListner;
        mUrlList = vids;
        mActivity = inActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.embeded_video_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        EmbededVideoUrl item = mUrlList.get(position);
        if (item != null) {
            holder.mItem = item;
            String itemName = item.getmName();
            Utility.setText(holder.mTxtEmbedVideoUrl, itemName);
            // A size not yet known clears what an earlier binding of this holder showed.
            Utility.setText(holder.mTxtMediaSize, item.getmSizeStr());

            // The row click uses the URL captured at bind time, while the popup reads mItem when
            // the menu is used.
            final String url2 = item.getmUrl();

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadItem(url2);
                }
            });
        }


    }

    private void downloadItem(String url2) {
        DialogUtils.showDownloadDialog((Activity) mDialogEventListner, mDialogEventListner, url2);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mUrlList != null ? mUrlList.size() : 0;
    }

    /**
     * With flag false the list is swapped without notifying, so rows keep their old content until
     * a later notify.
     */
    public void setData(ArrayList<EmbededVideoUrl> data, boolean flag) {
        mUrlList = data;
        if (flag) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's live list, not a copy.
     */
    public List<EmbededVideoUrl> getmUrlList() {
        return mUrlList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        private final View mView;
        private final TextView mTxtEmbedVideoUrl;
        private final TextView mTxtMediaSize;
        private final ImageView mImgViewMore;

        private EmbededVideoUrl mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mTxtEmbedVideoUrl = (TextView) view.findViewById(R.id.txt_embed_video_url);
            mTxtMediaSize = (TextView) view.findViewById(R.id.item_size);
            mImgViewMore = (ImageView) view.findViewById(R.id.item_more);

            mImgViewMore.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            showPopUp(v);

        }

        private void showPopUp(View v) {
            // Anchored on the clicked overflow image.
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.inflate(R.menu.browser_video_embed_options);
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final EmbededVideoUrl downloadItem = this.mItem;
            switch (item.getItemId()) {
                case R.id.popup_action_download:
                    downloadItem(downloadItem.getmUrl());
                    break;
                case R.id.popup_action_play:
                    LauncherUtils.playVideo(mActivity, downloadItem.getmUrl());
                    break;
                default:
                    break;

            }
            // Returns false even for the handled download and play actions.
            return false;
        }
    }


}
