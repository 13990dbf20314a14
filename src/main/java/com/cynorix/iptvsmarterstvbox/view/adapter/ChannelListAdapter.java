/*
 * Shows the stored live channels by name in a RecyclerView and narrows them by a search text. The
 * constructor reads ChannelDatabase once, so channels loaded afterwards appear only in a new
 * adapter. The full list stays in channels; the Filter builds a fresh list of matches off the main
 * thread, and publishResults swaps it into shownChannels, which the binding methods read.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.Channel;
import com.cynorix.iptvsmarterstvbox.model.database.ChannelDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The live channels of ChannelDatabase in the player screens' side panel; its filter matches names. */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ViewHolder> implements Filterable {
    private final List<Channel> channels;
    private List<Channel> shownChannels;

    public ChannelListAdapter(Context context) {
        ChannelDatabase database = new ChannelDatabase(context);
        channels = database.getChannels("live");
        database.close();
        // This starts as the same list as channels; the filter never changes either list and only
        // points this field at a new one.
        shownChannels = channels;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform's simple_list_item_1 layout has a TextView as its root, which is why
        // onBindViewHolder can cast itemView.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(shownChannels.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return shownChannels.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // Both sides are lowercased with Locale.ROOT, so "bbc" matches "BBC One"; an empty
                // query matches every name and brings back the full list.
                String text = query.toString().toLowerCase(Locale.ROOT);
                List<Channel> matches = new ArrayList<>();
                for (Channel channel : channels) {
                    if (channel.getName().toLowerCase(Locale.ROOT).contains(text)) {
                        matches.add(channel);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                // Every position can change with the new list, so all rows are rebound.
                shownChannels = (List<Channel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
