/*
 * Binds a Playlist to RecyclerView rows and reads each row's download state from an AudioCacheApi
 * when the row is bound. Either source can be replaced later through the setters, which redraw
 * every row. While the playlist is null the list is empty, and while the cache is null the status
 * is blank. Taps and long presses go back to the screen's two listener interfaces as adapter
 * positions, and the screen carries out the actions.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a podcast list screen: each episode's title, date, duration and download state. A tap
 * opens the episode; a long press builds the row's context menu through the screen.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {
    /**
     * Receives the adapter position of a tapped row; getItem turns that position back into the
     * episode.
     */
    public interface EpisodeClickListener {
        void openEpisode (int index);
    }

    /**
     * Lets the screen fill in the menu for the long-pressed row, given by its adapter position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu (ContextMenu menu, int index);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; the layout must contain the title_text, date_text, duration_text and
     * status_text views that RowHolder looks up.
     */
    private final int rowLayoutId;
    private Playlist playlist;
    private AudioCacheApi audioCache;

    public EpisodeAdapter (Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, AudioCacheApi audioCache, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged redraws every row, because the old and new lists are not compared.
     */
    public void setPlaylist (Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged ();
    }

    public void setAudioCache (AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged ();
    }

    /**
     * Returns null when no playlist is set.
     */
    public AudioItem getItem (int index) {
        return playlist != null ? playlist.getItem (index) : null;
    }

    @Override
    public int getItemCount () {
        return playlist != null ? playlist.size () : 0;
    }

    @Override
    public RowHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        return new RowHolder (LayoutInflater.from (context).inflate (rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder (RowHolder holder, int position) {
        AudioItem item = getItem (position);

        // If the item is missing, the recycled row keeps the texts it showed before.
        if (item == null) {
            return;
        }

        holder.title.setText (item.title);

        // A missing or unparsable pubDate shows as an empty date rather than the raw feed text.
        String date = "";
        Date parsed = DateParser.parse (item.pubDate);

        if (parsed != null) {
            // Formats the date in the device's locale, abbreviated and without a time.
            date = DateUtils.formatDateTime (context, parsed.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }

        holder.date.setText (date);
        // A duration of zero or less is left blank rather than shown as zero.
        holder.duration.setText (item.duration > 0 ? TimeFormatter.formatSeconds (item.duration) : "");

        // The status is looked up on each bind, so a row shows a changed state only after it is
        // bound again, for example through setAudioCache or a notify call.
        CacheItem.CacheState state = audioCache != null ? audioCache.getStatus (item.uri) : null;

        holder.status.setText (state != null ? state.getLabel (context) : "");
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;

        RowHolder (View row) {
            super (row);

            title = (TextView) row.findViewById (R.id.title_text);
            date = (TextView) row.findViewById (R.id.date_text);
            duration = (TextView) row.findViewById (R.id.duration_text);
            status = (TextView) row.findViewById (R.id.status_text);

            row.setOnClickListener (this);
            row.setOnCreateContextMenuListener (this);
        }

        @Override
        public void onClick (View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and the listener receives that value unchanged.
            clickListener.openEpisode (getAdapterPosition ());
        }

        @Override
        public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu (menu, getAdapterPosition ());
        }
    }
}
