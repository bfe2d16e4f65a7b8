/*
 * Feeds a RecyclerView with a list of voting songs, optionally preceded by a single header row
 * that shows the placeholder description. A header exists only when placeholder data was passed to
 * the constructor, and it then takes position 0, so every later position maps to a song index
 * shifted back by one. Song rows report up-votes, down-votes and notification requests through the
 * callback given at construction, and open the song's buy link themselves. The song list starts as
 * null and is set through update, which redraws every row.
 */
package ro.solsabex.virginradio.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.VotesPlaceholdersData;
import ro.solsabex.virginradio.model.voting.VotingSong;
import ro.solsabex.virginradio.util.Utils;

public class VotingSongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder treats any value other than the
     * header type as a song row.
     */
    private static final int VIEW_TYPE_VOTING_SONG = 1;
    private static final int VIEW_TYPE_VOTING_HEADER = 2;

    private final OnVoteActionCallback callback;
    /**
     * May be null, and whether it is null alone decides if a header row exists.
     */
    private final VotesPlaceholdersData votesPlaceholdersData;
    /**
     * Null until update is called, and while null the list shows no rows at all, header included.
     */
    private List<VotingSong> songs;

    public VotingSongAdapter(OnVoteActionCallback callback, @Nullable VotesPlaceholdersData votesPlaceholdersData) {
        this.callback = callback;
        this.votesPlaceholdersData = votesPlaceholdersData;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_VOTING_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vote_header, parent, false);
                return new VotingHeaderViewHolder(view);
            }
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vote, parent, false);
                return new VotingSongViewHolder(view, callback);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VotingSongViewHolder) {
            // Shifts past the header: with placeholder data, position 3 reads song 2; without it
            // the offset is 0 and position 3 reads song 3. A negative result falls back to the raw
            // position.
            final int pos = position - offsetByPlaceholders();
            final VotingSong song = songs.get(pos >= 0 ? pos : position);

            ((VotingSongViewHolder) holder).bindItem(song);
        } else if (holder instanceof VotingHeaderViewHolder) {
            ((VotingHeaderViewHolder) holder).bind(votesPlaceholdersData);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (votesPlaceholdersData != null && position == 0) {
            return VIEW_TYPE_VOTING_HEADER;
        }

        return VIEW_TYPE_VOTING_SONG;
    }

    @Override
    public int getItemCount() {
        // For 5 songs with placeholder data this returns 6; an empty song list with placeholder
        // data yields 1, the header alone.
        return songs != null ? (songs.size() + offsetByPlaceholders()) : 0;
    }

    // The header row takes position 0 when placeholder data is present
    private int offsetByPlaceholders() {
        return votesPlaceholdersData != null ? 1 : 0;
    }

    public void update(List<VotingSong> songs) {
        this.songs = songs;
        // Redraws every row, since the adapter keeps no record of which songs changed.
        notifyDataSetChanged();
    }

    class VotingSongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView artistName;
        final TextView songName;
        final ImageView artwork;
        final ImageView songItunes;
        final OnVoteActionCallback callback;

        /**
         * Stays null until the first bindItem, so clicks on a freshly created row are ignored.
         */
        VotingSong song = null;

        VotingSongViewHolder(View itemView, OnVoteActionCallback callback) {
            super(itemView);
            this.callback = callback;
            this.artistName = itemView.findViewById(R.id.artist_name);
            this.songName = itemView.findViewById(R.id.song_name);
            this.songItunes = itemView.findViewById(R.id.song_buy_itunes);
            // The holder itself handles clicks on all four buttons and tells them apart by view id
            // in onClick.
            songItunes.setOnClickListener(this);
            itemView.findViewById(R.id.up_vote).setOnClickListener(this);
            Utils.setClickBackground(itemView.findViewById(R.id.up_vote));
            itemView.findViewById(R.id.down_vote).setOnClickListener(this);
            Utils.setClickBackground(itemView.findViewById(R.id.down_vote));
            itemView.findViewById(R.id.register_notification).setOnClickListener(this);
            Utils.setClickBackground(itemView.findViewById(R.id.register_notification));
            this.artwork = itemView.findViewById(R.id.artwork);
        }

        void bindItem(VotingSong song) {
            artistName.setText(song.artist);
            songName.setText(song.title);

            // Visibility is set on both branches because holders are reused, and the buy button
            // can only be tapped when the song has a buy link.
            if (!TextUtils.isEmpty(song.itunes_buy_url)) {
                songItunes.setVisibility(View.VISIBLE);
            } else {
                songItunes.setVisibility(View.GONE);
            }

            // Without the else branch a recycled row would keep the previous song's artwork when
            // the new song has none.
            if (!TextUtils.isEmpty(song.album_art)) {
                Glide.with(itemView.getContext())
                        .load(song.album_art)
                        .error(R.drawable.shutterstock_small)
                        .placeholder(R.drawable.shutterstock_small)
                        .into(artwork);
            } else
                artwork.setImageResource(R.drawable.shutterstock_small);

            // Stored at the end of binding so onClick acts on the song currently shown in this
            // row.
            this.song = song;
        }

        @Override
        public void onClick(View view) {
            if (song == null) return;

            switch (view.getId()) {
                case R.id.up_vote:
                    callback.onUpVote(song.id);
                    break;
                case R.id.down_vote:
                    callback.onDownVote(song.id);
                    break;
                case R.id.register_notification:
                    callback.onRegisterNotification(song);
                    break;
                case R.id.song_buy_itunes:
                    Utils.openUrl(view.getContext(), song.itunes_buy_url);
                    break;
                default:
                    break;
            }
        }
    }

    class VotingHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView message;

        VotingHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.message);
        }

        void bind(VotesPlaceholdersData data) {
            // Clearing the text for null data keeps a reused header row from showing a stale
            // description.
            if (data == null) {
                message.setText(null);
            } else {
                message.setText(data.description);
            }
        }
    }

    /**
     * Implemented by the screen hosting the list; votes pass only the song id, while notification
     * requests pass the whole song.
     */
    public interface OnVoteActionCallback {
        void onUpVote(String songId);

        void onDownVote(String songId);

        void onRegisterNotification(VotingSong song);
    }
}
