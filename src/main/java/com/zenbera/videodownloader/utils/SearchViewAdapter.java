/*
 * Feeds an autocomplete dropdown with one suggestion, the text the user typed, trimmed. When the
 * widget runs the filter, SearchFilter turns the text into a one-item list, or an empty list for
 * blank text. publishResults stores that list in mFilteredData and refreshes the view. getCount,
 * getItem and getView read only that list, not the ArrayAdapter's own items. Each row uses the
 * two_line_autocomplete layout, with a holder cached in the view's tag.
 */
package com.zenbera.videodownloader.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbera.videodownloader.R;

import java.util.ArrayList;

public class SearchViewAdapter extends ArrayAdapter<String>{
    /**
     * The current suggestion list. It is null before the first filter run, and getCount treats
     * that as zero rows.
     */
    private ArrayList<String> mFilteredData;
    private Context mContext;

    public SearchViewAdapter(Context context, int resource) {
        super(context, resource);
        this.mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        String data = getItem(position);

        // getItem returns null past the end of the list, and in that case the row view is returned
        // untouched.
        if(data != null) {
            final SuggestionHolder holder;

            // A recycled row already carries its holder in the tag, so the view lookups and icon
            // setup run once per inflated view.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.two_line_autocomplete, parent, false);
                holder = new SuggestionHolder(convertView, mContext);
                convertView.setTag(holder);
            } else {
                holder = (SuggestionHolder) convertView.getTag();
            }

            holder.mTitle.setText(data);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return mFilteredData != null ? mFilteredData.size() : 0;
    }

    @Override
    @Nullable
    public String getItem(int position) {
        // The bounds check makes a position from a stale count return null instead of throwing.
        return mFilteredData != null && mFilteredData.size() >position ? mFilteredData.get(position) : null;
    }

    private void setDropDowndata(ArrayList<String> dropDowndata) {
        mFilteredData = dropDowndata;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // A new filter is created on each call, and its only lasting state is what it writes into
        // mFilteredData.
        return new SearchFilter();
    }

    private class SearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<String> filterResult = new ArrayList<>();
            // Typing "  cat " yields ["cat"]. Blank or null input yields an empty list, so the
            // dropdown shows no rows.
            if (constraint != null && constraint.toString().trim().length() >0) {
                filterResult.add(constraint.toString().trim());
            }
            FilterResults result = new FilterResults();
            result.values = filterResult;
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs publishResults on the UI thread, so the list swap and
            // notifyDataSetChanged cannot race with getView.
            setDropDowndata((ArrayList)results.values);
        }
    }

    private static class SuggestionHolder {
        final TextView mTitle;

        SuggestionHolder(@NonNull View view, Context inContext) {
            mTitle = (TextView) view.findViewById(R.id.title);

            ImageView imageView = (ImageView) view.findViewById(R.id.suggestionIcon);
            // Every row shows the same arrow icon, which is set once when its holder is created.
            imageView.setImageDrawable(Utility.getVectorDrawable(inContext, R.drawable.ic_arrow_forward_black_24dp));
        }
    }
}
