// Stand-in for ChatKit's DialogsListAdapter: one row per dialog with photo, name, last message and unread count.
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** setItems keeps the list it is given, so a host that changes that list and calls notifyDataSetChanged() sees the change. */
public class DialogsListAdapter<D extends IDialog<?>> extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {
    private final ImageLoader imageLoader;
    private List<D> items = new ArrayList<>();
    private OnDialogClickListener<D> clickListener;
    private OnDialogViewLongClickListener<D> longClickListener;

    public interface OnDialogClickListener<D> { void onDialogClick(D dialog); }
    public interface OnDialogViewLongClickListener<D> { void onDialogViewLongClick(View view, D dialog); }

    public DialogsListAdapter(ImageLoader imageLoader) { this.imageLoader = imageLoader; }

    public void setItems(List<D> items) {
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    public void addItem(D dialog) {
        items.add(dialog);
        notifyItemInserted(items.size() - 1);
    }

    public void deleteById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).getId(), id)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void setOnDialogClickListener(OnDialogClickListener<D> listener) { clickListener = listener; }
    public void setOnDialogViewLongClickListener(OnDialogViewLongClickListener<D> listener) { longClickListener = listener; }
    @Override public int getItemCount() { return items.size(); }
    @Override public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new DialogViewHolder(parent.getContext()); }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {
        D dialog = items.get(position);
        IMessage last = dialog.getLastMessage();
        holder.name.setText(dialog.getDialogName());
        // The row shows no last-message date, whereas ChatKit's dialog row shows one.
        holder.text.setText(last == null ? "" : last.getText());
        holder.unread.setText(String.valueOf(dialog.getUnreadCount()));
        holder.unread.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        if (imageLoader != null) imageLoader.loadImage(holder.photo, dialog.getDialogPhoto(), null);
        holder.itemView.setOnClickListener(v -> { if (clickListener != null) clickListener.onDialogClick(dialog); });
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) longClickListener.onDialogViewLongClick(v, dialog);
            return longClickListener != null;
        });
    }

    public static class DialogViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name, text, unread;

        /**
         * The row is built in code with fixed sizes, whereas ChatKit inflates its dialog layout
         * and styles it from the list's attributes.
         */
        DialogViewHolder(Context context) {
            super(new LinearLayout(context));
            int dp = Math.round(context.getResources().getDisplayMetrics().density);
            LinearLayout row = (LinearLayout) itemView, column = new LinearLayout(context);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(16 * dp, 8 * dp, 16 * dp, 8 * dp);
            row.addView(photo = new ImageView(context), new LinearLayout.LayoutParams(48 * dp, 48 * dp));
            row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(unread = new TextView(context));
            column.setOrientation(LinearLayout.VERTICAL);
            column.setPadding(12 * dp, 0, 12 * dp, 0);
            column.addView(name = new TextView(context));
            column.addView(text = new TextView(context));
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setSingleLine(true);
            text.setSingleLine(true);
            unread.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
}
