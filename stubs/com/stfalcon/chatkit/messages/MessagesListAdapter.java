// Stand-in for ChatKit's MessagesListAdapter: newest message at position 0, date headers, selection, copy and load-more.
package com.stfalcon.chatkit.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders.BaseMessageViewHolder;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Rows are the messages, newest first, each day's messages followed (shown above them) by a date
 * header with the date of that day's oldest message, as the headers formatter writes it (default
 * d MMMM yyyy). With selection mode enabled, a long press selects or unselects a message and, while
 * any is selected, so does a tap. Load-more is called (posted) once per number of messages when the
 * last row comes into view.
 */
public class MessagesListAdapter<M extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER = -1;
    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<M> items = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>();
    private final Set<String> selectedIds = new HashSet<>();
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private RecyclerView recyclerView;
    private int page, loadMoreAtCount = -1;

    public interface SelectionListener { void onSelectionChanged(int count); }
    public interface OnLoadMoreListener { void onLoadMore(int page, int totalItemsCount); }
    public interface Formatter<M> { String format(M message); }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            int count = items.size();
            if (loadMoreListener == null || count == 0 || count == loadMoreAtCount || !(rv.getLayoutManager() instanceof LinearLayoutManager)) return;
            // Load-more fires only once the last row is on screen, whereas ChatKit's scroll
            // listener calls it while the last visible row is still a few rows short of the end.
            if (((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition() < rows.size() - 1) return;
            loadMoreAtCount = count;
            int next = ++page;
            // Posted: RecyclerView also reports scrolls from its layout pass, when the host may not add items.
            rv.post(() -> { if (loadMoreListener != null) loadMoreListener.onLoadMore(next, count); });
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        recyclerView = rv;
        rv.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        rv.removeOnScrollListener(scrollListener);
        recyclerView = null;
    }

    @Override public int getItemCount() { return rows.size(); }

    @Override
    @SuppressWarnings("unchecked")
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        return row instanceof Date ? HEADER : MessageHolders.viewType((M) row, senderId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != HEADER) return holders.create(parent, viewType);
        TextView header = new TextView(parent.getContext());
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 24, 0, 24);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(header) {};
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (rows.get(position) instanceof Date date) {
            ((TextView) viewHolder.itemView).setText(dateHeadersFormatter != null ? dateHeadersFormatter.format(date)
                    : DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
            return;
        }
        BaseMessageViewHolder<?> holder = (BaseMessageViewHolder<?>) viewHolder;
        M message = (M) rows.get(position);
        holder.imageLoader = imageLoader;
        holder.isSelected = selectedIds.contains(message.getId());
        holder.itemView.setForeground(holder.isSelected ? new ColorDrawable(0x332196F3) : null);
        ((BaseMessageViewHolder<M>) holder).onBind(message);
        for (View v : new View[]{holder.itemView, holder.itemView.findViewById(R.id.bubble)}) {
            if (v == null) continue;
            v.setOnLongClickListener(x -> selectionListener != null && toggle(holder));
            v.setOnClickListener(x -> { if (selectionListener != null && !selectedIds.isEmpty()) toggle(holder); });
        }
    }

    private boolean toggle(RecyclerView.ViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return false;
        String id = ((IMessage) rows.get(position)).getId();
        if (!selectedIds.remove(id)) selectedIds.add(id);
        notifyItemChanged(position);
        selectionListener.onSelectionChanged(selectedIds.size());
        return true;
    }

    public void addToStart(M message, boolean scroll) {
        items.add(0, message);
        changed();
        if (scroll && recyclerView != null) recyclerView.scrollToPosition(0);
    }

    /** Appends older messages; with reverse, in the opposite order to the list given. */
    public void addToEnd(List<M> messages, boolean reverse) {
        List<M> older = new ArrayList<>(messages);
        // The given list is copied before it is reversed, so the caller's list keeps its order;
        // ChatKit reverses the list passed in.
        if (reverse) Collections.reverse(older);
        items.addAll(older);
        changed();
    }

    /** Rebuilds the rows: a header after the last (oldest) message of each day. */
    private void changed() {
        rows.clear();
        for (int i = 0; i < items.size(); i++) {
            Date date = items.get(i).getCreatedAt();
            rows.add(items.get(i));
            if (i == items.size() - 1 || !DateFormatter.isSameDay(date, items.get(i + 1).getCreatedAt())) rows.add(date);
        }
        notifyDataSetChanged();
    }

    public boolean update(M message) {
        int position = indexOf(message.getId());
        if (position >= 0) {
            items.set(position, message);
            changed();
        }
        return position >= 0;
    }

    public void delete(M message) { deleteById(message.getId()); }

    public void deleteById(String id) {
        int position = indexOf(id);
        if (position < 0) return;
        items.remove(position);
        changed();
        if (selectedIds.remove(id) && selectionListener != null) selectionListener.onSelectionChanged(selectedIds.size());
    }

    private int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) if (Objects.equals(items.get(i).getId(), id)) return i;
        return -1;
    }

    /**
     * A null listener simply turns selection off in this stub, while ChatKit throws
     * IllegalArgumentException for null and offers disableSelectionMode for that.
     */
    public void enableSelectionMode(SelectionListener listener) { selectionListener = listener; }

    /** Selected messages, newest first. */
    public ArrayList<M> getSelectedMessages() {
        ArrayList<M> selected = new ArrayList<>();
        for (M m : items) if (selectedIds.contains(m.getId())) selected.add(m);
        return selected;
    }

    public void unselectAllItems() {
        selectedIds.clear();
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionChanged(0);
    }

    /** Puts the selected messages on the clipboard, one a line (oldest first with reverse), then unselects them. */
    public void copySelectedMessagesText(Context context, Formatter<M> formatter, boolean reverse) {
        List<M> selected = getSelectedMessages();
        if (reverse) Collections.reverse(selected);
        List<String> lines = new ArrayList<>();
        for (M m : selected) lines.add(formatter != null ? formatter.format(m) : m.getText());
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("messages", String.join("\n", lines)));
        unselectAllItems();
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) { loadMoreListener = listener; }
    public void setDateHeadersFormatter(DateFormatter.Formatter formatter) { dateHeadersFormatter = formatter; }
}
