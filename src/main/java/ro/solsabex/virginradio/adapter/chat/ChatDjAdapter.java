/*
 * Lists DJs in a RecyclerView, one row per item, dimming rows for offline DJs and handing a tapped
 * row's DJ to the listener given at construction. The list is null until insert replaces it, and
 * each insert redraws all rows.
 */
package ro.solsabex.virginradio.adapter.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.chat.ChatDjItem;

public class ChatDjAdapter extends RecyclerView.Adapter<ChatDjAdapter.ChatDjViewHolder> {
    private List<ChatDjItem> djItems;
    private OnDjItemSelected mListener;

    public ChatDjAdapter(OnDjItemSelected listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ChatDjViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dj, parent, false);
        return new ChatDjViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatDjViewHolder holder, int position) {
        holder.bindItem(djItems.get(position));
    }

    @Override
    public int getItemCount() {
        // No rows are shown until insert has been called.
        return djItems != null ? djItems.size() : 0;
    }

    public void insert(List<ChatDjItem> djItems) {
        // Keeps the caller's list itself and redraws everything rather than working out which
        // entries changed.
        this.djItems = djItems;
        notifyDataSetChanged();
    }

    class ChatDjViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView djName;
        final ImageView djImage;
        private ChatDjItem chatDjItem;

        ChatDjViewHolder(View itemView) {
            super(itemView);
            djName = itemView.findViewById(R.id.dj_name);
            djImage = itemView.findViewById(R.id.dj_image);
            // The whole row is the tap target; onClick reads the item stored by the latest bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row tapped before its first bind has no item and the tap is ignored.
            if (chatDjItem != null) {
                mListener.onDjItemSelected(chatDjItem);
            }
        }

        void bindItem(ChatDjItem chatDjItem) {
            this.chatDjItem = chatDjItem;

            // Alpha is set on both branches because rows are recycled; an online DJ shown in a row
            // that last held an offline one would otherwise stay at half opacity.
            if (chatDjItem.online_status == 0) {
                //gray out the layout for disabled dj's
                itemView.setAlpha(0.5f);
            } else {
                itemView.setAlpha(1f);
            }

            djName.setText(chatDjItem.dj_name);
            // Only null falls back to the placeholder directly; any other image value goes to
            // Glide, whose error drawable covers a failed load.
            if (chatDjItem.image != null) {
                Glide.with(djImage.getContext())
                        .load(chatDjItem.image)
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.photo_placeholder)
                        .into(djImage);
            } else
                djImage.setImageResource(R.drawable.photo_placeholder);
        }
    }

    public interface OnDjItemSelected {
        void onDjItemSelected(ChatDjItem djItem);
    }
}
