// Stand-in for ChatKit's MessageInput: attachment button, text field and send button, built in code.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Send is enabled only while the text is not blank; pressing it calls onSubmit and clears the text
 * when that returns true. Typing calls onStartTyping once, and onStopTyping after 1.5 s without
 * changes or on send.
 */
public class MessageInput extends LinearLayout {
    private final EditText input;
    private final ImageButton send, attachment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTyping = this::stopTyping;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean typing;

    public interface InputListener { boolean onSubmit(CharSequence input); }
    public interface AttachmentsListener { void onAddAttachments(); }

    public interface TypingListener {
        void onStartTyping();
        void onStopTyping();
    }

    public MessageInput(Context context) { this(context, null); }

    public MessageInput(Context context, AttributeSet attrs) {
        // Style attributes are ignored, so the attachment button always shows and the typing delay
        // is fixed at 1.5 s, whereas ChatKit reads both from attributes and hides the attachment
        // button by default.
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(attachment = new ImageButton(context));
        addView(input = new EditText(context), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(send = new ImageButton(context));
        attachment.setImageResource(android.R.drawable.ic_input_add);
        attachment.setContentDescription("Add attachment");
        attachment.setOnClickListener(v -> { if (attachmentsListener != null) attachmentsListener.onAddAttachments(); });
        input.setHint("Enter a message");
        input.setMaxLines(5);
        send.setImageResource(android.R.drawable.ic_menu_send);
        send.setContentDescription("Send");
        send.setEnabled(false);
        send.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(input.getText().toString())) input.setText("");
            handler.removeCallbacks(stopTyping);
            stopTyping();
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                send.setEnabled(s.toString().trim().length() > 0);
                if (s.length() == 0) return;
                if (!typing && typingListener != null) typingListener.onStartTyping();
                typing = true;
                handler.removeCallbacks(stopTyping);
                handler.postDelayed(stopTyping, 1500);
            }
        });
    }

    private void stopTyping() {
        if (typing && typingListener != null) typingListener.onStopTyping();
        typing = false;
    }

    public void setInputListener(InputListener listener) { inputListener = listener; }
    public void setAttachmentsListener(AttachmentsListener listener) { attachmentsListener = listener; }
    public void setTypingListener(TypingListener listener) { typingListener = listener; }
    public EditText getInputEditText() { return input; }
    public ImageButton getButton() { return send; }
}
