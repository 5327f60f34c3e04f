/*
 * Incoming ChatKit text-message holder that groups runs of messages. When the next list entry is a
 * text from the same sender on the same calendar day, it hides the sender's name and tightens the
 * top margin. It finds neighbouring messages by looking the bound message up in the shared message
 * list passed in through the ChatKit payload.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncomingTextViewHolder extends MessageHolders.IncomingTextMessageViewHolder<Message> {

    private TextView tvName;
    private View container;
    private Context context;
    private Map<String, Object> map;
    private List<Message> messageList;

    @SuppressWarnings("unchecked")
    public IncomingTextViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        tvName = itemView.findViewById(R.id.tvName);
        container = itemView.findViewById(R.id.container);
        map = (HashMap<String, Object>) payload;
        messageList = (ArrayList<Message>) map.get("MESSAGE_LIST");
        context = (Context) map.get("CONTEXT");
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        // indexOf matches by equals and scans the whole list on every bind.
        int currentIndex = messageList.indexOf(message);
        int nextIndex = currentIndex + 1;

        Message nextMessage;
        Message prevMessage;

        nextMessage = nextIndex > messageList.size() - 1 ? null : messageList.get(nextIndex);

        int prevIndex = currentIndex - 1;
        prevMessage = prevIndex >= 0 ? messageList.get(prevIndex) : null;

        // The container's params are changed in place and set back at the end so that the new
        // margins take effect in layout.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) container.getLayoutParams();

        // Hide the sender name when the next message is a text from the same user on the same day
        if (nextMessage != null && nextMessage.getUser().getId().equals(message.getUser().getId()) &&
                nextMessage.getImageUrl() == null && nextMessage.getCreatedAt().getDate() == message.getCreatedAt().getDate() &&
                nextMessage.getCreatedAt().getMonth() == message.getCreatedAt().getMonth() &&
                nextMessage.getCreatedAt().getYear() == message.getCreatedAt().getYear()) {
            // Reached only when every check holds. A null imageUrl marks the next message as text,
            // so an image from the same sender still ends the run. getDate, getMonth and getYear
            // compare the local calendar day, month and year.
            tvName.setVisibility(View.GONE);
            params.setMargins(convertDpToPixel(16), convertDpToPixel(3), convertDpToPixel(16), convertDpToPixel(0));
        }
        else {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(message.getUser().getName());
            tvName.setTextColor(message.getUserColor());
            params.setMargins(convertDpToPixel(16), convertDpToPixel(10), convertDpToPixel(16), convertDpToPixel(0));
        }

        container.setLayoutParams(params);
    }

    public int convertDpToPixel(float dp) {
        // densityDpi/160 is the dp scale: at 480 dpi, 10dp becomes 30px and 3dp becomes 9px.
        // Math.round keeps fractional scales at the nearest pixel.
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }
}
