/*
 * Outgoing text bubble for the ChatKit message list that sets its top margin by looking at the
 * message after it in a shared list. The constructor pulls that list and a Context out of the
 * payload map. onBind then finds the bound message's neighbour and picks a 10dp or 3dp top margin.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutcomingTextViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<Message>{
    private View container;
    private List<Message> messageList;
    private Context context;
    private Map<String, Object> map;

    /**
     * The payload must be a HashMap holding an ArrayList of Message under "MESSAGE_LIST" and a
     * Context under "CONTEXT", or the casts fail.
     */
    public OutcomingTextViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        container = itemView.findViewById(R.id.container);
        map = (HashMap<String, Object>) payload;
        messageList = (ArrayList<Message>) map.get("MESSAGE_LIST");
        context = (Context) map.get("CONTEXT");
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);

        Message previous;
        Message next;
        // indexOf relies on Message.equals to find the bound message in the shared list.
        int currentIndex = messageList.indexOf(message);

        int nextIndex = currentIndex + 1;
        // The last message in the list has no next one, which forces the larger margin.
        if (nextIndex > messageList.size() - 1) {
            next = null;
        } else {
            next = messageList.get(nextIndex);
        }

        int previousIndex = currentIndex - 1;
        if (previousIndex >= 0) {
            previous = messageList.get(previousIndex);
        }

        // Messages grouped with the next one (same sender, no image, same day) get a smaller top margin
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) container.getLayoutParams();
        // A break in the chain gives a 10dp top margin. That is the case when the next message is
        // missing, has another sender, carries an image, or falls on another calendar day.
        // Otherwise the margin is 3dp. Sides stay 16dp and the bottom stays 0.
        if (next == null || !next.getUser().getId().equals(message.getUser().getId()) || next.getImageUrl() != null || next.getCreatedAt().getDate() != message.getCreatedAt().getDate()
                || next.getCreatedAt().getMonth() != message.getCreatedAt().getMonth() || next.getCreatedAt().getYear() != message.getCreatedAt().getYear()) {
            params.setMargins(convertDpToPixel(16), convertDpToPixel(10), convertDpToPixel(16), convertDpToPixel(0));
        } else {
            params.setMargins(convertDpToPixel(16), convertDpToPixel(3), convertDpToPixel(16), convertDpToPixel(0));
        }

        // Setting the params back makes the view apply the changed margins.
        container.setLayoutParams(params);
    }

    /**
     * Scales dp by densityDpi/160 and rounds: at 480 dpi, 10dp gives 30px and 3dp gives 9px.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = dp * (displayMetrics.densityDpi / 160f);
        return Math.round(px);
    }
}
