/*
 * Incoming ChatKit image-message holder that adds the sender's name in the message's per-user
 * color; onBind lets ChatKit bind the image first and then fills in the name.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.view.View;
import android.widget.TextView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

public class IncomingImageViewHolder extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    private TextView tvName;

    public IncomingImageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        // R.id.tvName must exist in the layout this holder is registered with.
        tvName = itemView.findViewById(R.id.tvName);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        tvName.setText(message.getUser().getName());
        tvName.setTextColor(message.getUserColor());
    }
}
