// Stand-in for ChatKit's MessageHolders: which layout and holder class shows each kind of message.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.lang.reflect.InvocationTargetException;

/**
 * One configuration per view type (incoming/outgoing x text/image). A configured holder is made by
 * reflection through its (View, Object payload) constructor from the inflated layout, whose views
 * are found by the ids bubble, messageText, messageTime, messageUserAvatar, image and
 * imageOverlay. A kind with no configuration (e.g. an outgoing image) gets a plain row built in code.
 */
public class MessageHolders {
    static final int IN_TEXT = 0, IN_IMAGE = 1, OUT_TEXT = 2, OUT_IMAGE = 3;
    private final Config[] configs = new Config[4];

    private record Config(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {}

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        configs[IN_TEXT] = new Config(holder, layout, payload);
        return this;
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        configs[IN_IMAGE] = new Config(holder, layout, null);
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        configs[OUT_TEXT] = new Config(holder, layout, payload);
        return this;
    }

    static int viewType(IMessage message, String senderId) {
        boolean out = message.getUser() != null && senderId != null && senderId.equals(message.getUser().getId());
        return (out ? OUT_TEXT : IN_TEXT) + (imageUrl(message) != null ? 1 : 0);
    }

    static String imageUrl(IMessage m) { return m instanceof MessageContentType.Image ? ((MessageContentType.Image) m).getImageUrl() : null; }

    BaseMessageViewHolder<?> create(ViewGroup parent, int viewType) {
        Config c = configs[viewType];
        // Unconfigured kinds get a plain row built in code, and that includes outgoing pictures
        // because this stub has no setOutcomingImageConfig; ChatKit falls back to its own default
        // layouts and holders instead.
        if (c == null) return new DefaultViewHolder(parent.getContext(), viewType >= OUT_TEXT);
        View view = LayoutInflater.from(parent.getContext()).inflate(c.layout(), parent, false);
        try {
            // Only a (View, Object) constructor is accepted, so a holder with just a (View)
            // constructor fails here with IllegalStateException, while ChatKit falls back to that
            // constructor.
            var constructor = c.holder().getDeclaredConstructor(View.class, Object.class);
            constructor.setAccessible(true);
            return constructor.newInstance(view, c.payload());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No (View, Object) constructor in " + c.holder().getName(), e);
        }
    }

    /** Base of every message row; the adapter sets imageLoader and isSelected before each onBind. */
    public abstract static class BaseMessageViewHolder<M extends IMessage> extends RecyclerView.ViewHolder {
        protected final Object payload;
        protected ImageLoader imageLoader;
        protected boolean isSelected;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public abstract void onBind(M message);

        /** Sets the text, time and selection; shows the author's avatar through the image loader, or hides it when there is none. */
        protected void bindCommon(IMessage m, View bubble, TextView text, TextView time, ImageView avatar) {
            if (bubble != null) bubble.setSelected(isSelected);
            if (text != null) text.setText(m.getText());
            if (time != null) time.setText(DateFormatter.format(m.getCreatedAt(), DateFormatter.Template.TIME));
            if (avatar == null) return;
            String url = m.getUser() == null ? null : m.getUser().getAvatar();
            boolean show = imageLoader != null && url != null && !url.isEmpty();
            avatar.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) imageLoader.loadImage(avatar, url, null);
        }
    }

    public static class IncomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {
        protected final View bubble;
        protected final TextView text, time;
        protected final ImageView userAvatar;

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
            time = itemView.findViewById(R.id.messageTime);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
        }

        @Override
        public void onBind(M message) { bindCommon(message, bubble, text, time, userAvatar); }
    }

    public static class IncomingImageMessageViewHolder<M extends MessageContentType.Image> extends BaseMessageViewHolder<M> {
        protected final ImageView image, userAvatar;
        protected final View imageOverlay;
        protected final TextView time;

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
            time = itemView.findViewById(R.id.messageTime);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
        }

        @Override
        public void onBind(M message) {
            if (image != null && imageLoader != null) imageLoader.loadImage(image, message.getImageUrl(), null);
            bindCommon(message, imageOverlay, null, time, userAvatar);
        }
    }

    public static class OutcomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {
        protected final View bubble;
        protected final TextView text, time;

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
            time = itemView.findViewById(R.id.messageTime);
        }

        @Override
        public void onBind(M message) { bindCommon(message, bubble, text, time, null); }
    }

    /** A row built in code for kinds the host did not configure: picture or text, then the time. */
    static final class DefaultViewHolder extends BaseMessageViewHolder<IMessage> {
        private final ImageView image;
        private final TextView text, time;

        DefaultViewHolder(Context context, boolean outgoing) {
            super(new FrameLayout(context), null);
            int dp = Math.round(context.getResources().getDisplayMetrics().density);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setPadding(16 * dp, 4 * dp, 16 * dp, 4 * dp);
            column.addView(image = new ImageView(context), new LinearLayout.LayoutParams(200 * dp, 150 * dp));
            column.addView(text = new TextView(context));
            column.addView(time = new TextView(context));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((FrameLayout) itemView).addView(column, new FrameLayout.LayoutParams(-2, -2, outgoing ? Gravity.END : Gravity.START));
        }

        @Override
        public void onBind(IMessage message) {
            String url = imageUrl(message);
            image.setVisibility(url != null ? View.VISIBLE : View.GONE);
            text.setVisibility(url != null ? View.GONE : View.VISIBLE);
            if (url != null && imageLoader != null) imageLoader.loadImage(image, url, null);
            bindCommon(message, null, text, time, null);
        }
    }
}
