/*
 * Shows the DJs that already have messages as conversation threads, each row giving the DJ name
 * and a preview of the last message as text or as an image. insert filters the incoming DJ list
 * down to those threads and redraws the list, and a tap on a row hands that row's DJ to the
 * listener given at construction.
 */
package ro.solsabex.virginradio.adapter.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.chat.ChatDjItem;

public class ChatDjThreadsAdapter extends RecyclerView.Adapter<ChatDjThreadsAdapter.ChatDjThreadViewHolder> {

    private final OnThreadSelectedListener callback;
    /**
     * Null until insert runs; afterwards holds only DJs with at least one message.
     */
    private List<ChatDjItem> djThreadItems;

    public ChatDjThreadsAdapter(OnThreadSelectedListener callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ChatDjThreadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dj_thread, parent, false);
        return new ChatDjThreadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatDjThreadViewHolder holder, int position) {
        ChatDjItem item = djThreadItems.get(position);
        holder.bindItem(item);

        // The listener is reattached on every bind so the lambda captures the item now shown; a
        // recycled row therefore never reports the DJ it displayed earlier.
        holder.itemView.setOnClickListener(view -> callback.onDjThreadSelected(item));
    }

    @Override
    public int getItemCount() {
        return djThreadItems != null ? djThreadItems.size() : 0;
    }

    public void insert(List<ChatDjItem> djItems) {
        // A new list is built, so the caller's list is left unchanged. For DJs with message counts
        // 0, 3 and 1, only the last two become rows, in their original order.
        List<ChatDjItem> threads = new ArrayList<>();

        for (ChatDjItem chatDjItem : djItems) {
            if (chatDjItem.total_messages > 0) threads.add(chatDjItem);
        }

        this.djThreadItems = threads;
        notifyDataSetChanged();
    }

    class ChatDjThreadViewHolder extends RecyclerView.ViewHolder {
        final TextView threadName;
        final TextView conversation;
        final ImageView imageConversation;

        ChatDjThreadViewHolder(View itemView) {
            super(itemView);
            threadName = itemView.findViewById(R.id.thread_name);
            conversation = itemView.findViewById(R.id.conversation);
            imageConversation = itemView.findViewById(R.id.image_conversation);
        }

        void bindItem(ChatDjItem item) {
            threadName.setText(item.dj_name);
            // Text wins over image, so a last message with both shows only the text. Every branch
            // resets both views, because a recycled row would otherwise keep the previous thread's
            // text or picture.
            if (item.last_message != null) {
                if (!TextUtils.isEmpty(item.last_message.message)) {
                    conversation.setText(item.last_message.message);
                    imageConversation.setImageDrawable(null);
                } else if (!TextUtils.isEmpty(item.last_message.image)) {
                    conversation.setText("");
                    Glide.with(itemView.getContext())
                            .load(item.last_message.image)
                            .into(imageConversation);
                } else {
                    conversation.setText("");
                    imageConversation.setImageDrawable(null);
                }
            } else {
                conversation.setText("");
                imageConversation.setImageDrawable(null);
            }
        }
    }

    public interface OnThreadSelectedListener {
        void onDjThreadSelected(ChatDjItem item);
    }
}
