/*
 * Displays a chat conversation in a RecyclerView, choosing among four row layouts by whether a
 * message belongs to the current chat user and whether it carries an image. insertLastMessage puts
 * a message at index 0, update adds entries at the end, and binding the second-to-last row asks
 * the listener for another page. The user's own rows can be long-pressed to request deletion,
 * image rows request a photo preview on tap, and delete removes a given message from the list.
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
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.chat.ChatMessageItem;
import ro.solsabex.virginradio.model.chat.ChatUser;

public class ChatMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_USER_TEXT_MESSAGE = 1;
    private static final int VIEW_TYPE_DJ_TEXT_MESSAGE = 2;
    private static final int VIEW_TYPE_USER_IMAGE_MESSAGE = 3;
    private static final int VIEW_TYPE_DJ_IMAGE_MESSAGE = 4;
    private final OnChatMessageListener listener;
    private List<ChatMessageItem> messageItems = new ArrayList<>();
    /**
     * Decides which messages count as the user's own; replaced through updateChatUser.
     */
    private ChatUser chatUser;

    public ChatMessagesAdapter(ChatUser chatUser, OnChatMessageListener listener) {
        this.chatUser = chatUser;
        this.listener = listener;
    }

    private static int layoutId(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DJ_IMAGE_MESSAGE:
                return R.layout.list_item_chat_dj_image_message;
            case VIEW_TYPE_DJ_TEXT_MESSAGE:
                return R.layout.list_item_chat_dj_text_message;
            case VIEW_TYPE_USER_IMAGE_MESSAGE:
                return R.layout.list_item_chat_user_image_message;
            case VIEW_TYPE_USER_TEXT_MESSAGE:
                return R.layout.list_item_chat_user_text_message;
        }

        // Any unknown type yields 0, though getItemViewType only produces the four types above.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId(viewType), parent, false);
        switch (viewType) {
            case VIEW_TYPE_DJ_IMAGE_MESSAGE:
                return new ImageMessageViewHolder(view, listener, false);
            case VIEW_TYPE_DJ_TEXT_MESSAGE:
                return new TextMessageViewHolder(view, listener, false);
            case VIEW_TYPE_USER_IMAGE_MESSAGE:
                return new ImageMessageViewHolder(view, listener, true);
            case VIEW_TYPE_USER_TEXT_MESSAGE:
            default:
                return new TextMessageViewHolder(view, listener, true);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessageItem item = messageItems.get(position);
        // Image holders extend the text holder, so this branch binds every row. The user's own
        // messages show the current profile name and picture, others show those stored on the
        // message.
        if (holder instanceof TextMessageViewHolder) {
            if (item.user_id.equals(chatUser.user_id))
                ((TextMessageViewHolder) holder).bindItem(item, chatUser.nickname, chatUser.image);
            else
                ((TextMessageViewHolder) holder).bindItem(item, item.nickname, item.avatar);
        }
        // Checked on every bind, so scrolling to the row before the end triggers paging.
        maybeMakeNextPageRequest(position);
    }

    private void maybeMakeNextPageRequest(int position) {
        final int size = messageItems.size();
        // Fires only when the second-to-last row binds, passing the last message: with 20
        // messages, binding position 18 sends message 19. A list of one never matches, since the
        // target position would be -1.
        if (size - 2 == position) listener.onMakeNewPageRequest(messageItems.get(size - 1));
    }

    @Override
    public int getItemViewType(int position) {
        final ChatMessageItem item = messageItems.get(position);
        // user_id on the item must be non-null, since equals is called on it. A non-null image
        // selects an image layout even when text is present.
        if (item.user_id.equals(chatUser.user_id)) {
            if (item.image != null) return VIEW_TYPE_USER_IMAGE_MESSAGE;

            return VIEW_TYPE_USER_TEXT_MESSAGE;
        } else {
            if (item.image != null) return VIEW_TYPE_DJ_IMAGE_MESSAGE;

            return VIEW_TYPE_DJ_TEXT_MESSAGE;
        }
    }

    @Override
    public int getItemCount() {
        return messageItems.size();
    }

    public void updateChatUser(ChatUser chatUser) {
        this.chatUser = chatUser;
        // Rebinds every row because ownership, names and avatars all depend on the chat user.
        notifyItemRangeChanged(0, messageItems.size());
    }

    public void update(List<ChatMessageItem> messageItems) {
        final int size = this.messageItems.size();

        // A list at least as long as the current one replaces it and only the extra tail is
        // announced, e.g. 20 held and 30 given inserts 10 at 20, which assumes the leading entries
        // match. A shorter list is appended: 20 held and 10 given also inserts 10 at 20. The first
        // call on an empty adapter always takes the first branch.
        if (messageItems.size() >= size) {
            // The caller's list becomes the adapter's own, so later inserts and deletes change it
            // too.
            this.messageItems = messageItems;
            notifyItemRangeInserted(size, messageItems.size() - size);
        } else {
            this.messageItems.addAll(messageItems);
            notifyItemRangeInserted(size, messageItems.size());
        }
    }

    public void insertLastMessage(ChatMessageItem message) {
        // Only the current first entry is compared, using ChatMessageItem.equals, so a message
        // already shown at the top is not added twice.
        boolean exists = messageItems.size() > 0 && messageItems.get(0).equals(message);
        if (!exists) {
            messageItems.add(0, message);
            notifyItemInserted(0);
        }
    }

    public void delete(ChatMessageItem message) {
        // Matches by equals; a message not in the list is ignored.
        final int pos = messageItems.indexOf(message);
        if (pos != -1) {
            messageItems.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    public interface OnChatMessageListener {
        void onDeleteRequested(ChatMessageItem item);

        void onMakeNewPageRequest(ChatMessageItem item);

        void onPhotoPreviewRequested(ChatMessageItem item);
    }

    static class ImageMessageViewHolder extends TextMessageViewHolder {
        final ImageView image;

        public ImageMessageViewHolder(View itemView, OnChatMessageListener listener, boolean deletable) {
            super(itemView, listener, deletable);
            this.image = itemView.findViewById(R.id.image);

            image.setOnClickListener(view -> {
                // item is null until the first bind, so early taps do nothing.
                if (item != null) listener.onPhotoPreviewRequested(item);
            });

            // Deletable holders, the user's own messages, get the long press on the image as well
            // as on the row.
            if (deletable) image.setOnLongClickListener(view -> requestDelete(listener));
        }

        @Override
        protected void bindItem(ChatMessageItem item, String nickname, String avatarUrl) {
            super.bindItem(item, nickname, avatarUrl);
            // The caption is hidden when empty so image-only messages show no blank text line.
            if (TextUtils.isEmpty(item.message))
                textMessage.setVisibility(View.GONE);
            else
                textMessage.setVisibility(View.VISIBLE);

            if (item.image != null) {
                Glide.with(image.getContext())
                        .load(item.image)
                        .error(R.drawable.photo_placeholder)
                        .into(image);
            } else {
                image.setImageResource(R.drawable.photo_placeholder);
            }
        }
    }

    static class TextMessageViewHolder extends RecyclerView.ViewHolder {
        final TextView textMessage;
        final TextView messageTime;
        final TextView name;
        final ImageView avatar;
        protected ChatMessageItem item;

        TextMessageViewHolder(View itemView, OnChatMessageListener listener, boolean deletable) {
            super(itemView);
            // Rows for the user's own messages are created deletable; other rows get no long-press
            // handler.
            if (deletable) itemView.setOnLongClickListener(view -> requestDelete(listener));

            this.textMessage = itemView.findViewById(R.id.text_message);
            this.messageTime = itemView.findViewById(R.id.message_time);
            this.name = itemView.findViewById(R.id.name);
            this.avatar = itemView.findViewById(R.id.avatar);
        }

        protected boolean requestDelete(OnChatMessageListener listener) {
            // Returning true consumes the long press; before a bind there is nothing to delete, so
            // the press is left unhandled.
            if (item == null) return false;

            listener.onDeleteRequested(item);
            return true;
        }

        protected void bindItem(ChatMessageItem item, String nickname, String avatarUrl) {
            this.item = item;
            name.setText(nickname);

            textMessage.setText(item.message);
            // created must be non-null for every message, since it is formatted without a check.
            messageTime.setText(item.created.getHourMinuteFormat());

            if (!TextUtils.isEmpty(avatarUrl)) {
                Glide.with(avatar.getContext())
                        .load(avatarUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.photo_placeholder)
                        .into(avatar);
            } else {
                avatar.setImageResource(R.drawable.photo_placeholder);
            }
        }
    }
}
