/*
 * Binds comments into rows that show the author, the comment's age, its like state and count, and
 * a nested list of replies, all read from Firebase Realtime Database under
 * "postComments/{postId}/{commentId}" and "commentReplies/{commentId}". The author and like-count
 * listeners stay live and are tracked per row view by listen, so rebinding a recycled row detaches
 * the old listener before attaching a new one. Like state, reply count and replies are read once
 * per bind. Tapping reply records the chosen comment, its reply adapter and list, and puts
 * COMMENT_ID in the shared bundle. These are exposed through getters alongside the shared
 * EditText. Long-press offers delete, which removes the comment and its replies from the database
 * and from the local list.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.UserProfileActivity;
import com.cylatra.abdur.bridgepocket.object.Comment;
import com.cylatra.abdur.bridgepocket.object.NotifSender;
import com.cylatra.abdur.bridgepocket.object.Reply;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CommentListAdapter extends RecyclerView.Adapter<CommentListAdapter.ViewHolder> {

    private Context context;
    private List<Comment> commentList;
    /**
     * Reply list of the row whose reply button was last tapped; this class never fills it through
     * this field, it only stores the list created in setRecyclerView.
     */
    private List<Reply> replyList;
    private EditText etComment;
    /**
     * Null until a reply button is tapped; after that it points at the comment of the last row
     * tapped.
     */
    private Comment selectedComment;
    private ReplyListAdapter selectedAdapter;
    /**
     * The same bundle is passed to every ReplyListAdapter created here, and a reply tap writes
     * COMMENT_ID into it.
     */
    private Bundle bundle;
    private DatabaseReference databaseReference;
    private FirebaseAuth auth;
    /**
     * Maps a row's view to a Runnable that detaches the listener last attached for it. tvName keys
     * the author listener and tvLikes the like-count listener, so each bound row holds at most one
     * of each.
     */
    private final Map<View, Runnable> listenerRemovers = new HashMap<>();

    public CommentListAdapter(Context context, List<Comment> commentList, EditText etComment, Bundle bundle) {
        this.context = context;
        this.commentList = commentList;
        this.etComment = etComment;
        this.bundle = bundle;

        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_comment, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Comment comment = commentList.get(position);

        holder.tvText.setText(comment.getText());
        // Rows are recycled, so visibility is reset on every bind. The reply list stays hidden
        // until a view or reply button is tapped, and the view-replies button reappears only if
        // countReplies finds replies.
        holder.recyclerView.setVisibility(View.GONE);
        holder.btnViewReply.setVisibility(View.GONE);

        Calendar mCalender = Calendar.getInstance();
        mCalender.setTimeInMillis(comment.getTimeMillis());
        // Elapsed milliseconds since the comment. For example, 5,400,000 ms gives minute 90 and
        // hour 1, so the label is "1h". Ten days gives day 10 and week 1, so "1w". A timestamp in
        // the future makes the value negative, which falls into "now".
        long time = Calendar.getInstance().getTimeInMillis() - mCalender.getTimeInMillis();

        long second = TimeUnit.MILLISECONDS.toSeconds(time);
        long minute = TimeUnit.MILLISECONDS.toMinutes(time);
        long hour = TimeUnit.MILLISECONDS.toHours(time);
        long day = TimeUnit.MILLISECONDS.toDays(time);
        long week = day / 7;

        String summary;
        if (second < 60) {
            summary = "now";
        } else if (minute < 60) {
            summary = minute + "m";
        } else if (hour < 24) {
            summary = hour + "h";
        } else if (day < 7) {
            summary = day + "d";
        } else {
            summary = week + "w";
        }

        holder.tvTime.setText(summary);

        // loadUser and countLikes keep listening, while isLiked and countReplies read once, so a
        // like count updates live but the icon state only refreshes on rebind.
        loadUser(comment, holder);
        isLiked(comment, holder.btnLike);
        countLikes(comment, holder.tvLikes);
        countReplies(comment, holder);
        setRecyclerView(comment, holder);

        holder.btnLike.setOnClickListener(v -> {
            // The liked state is read back from the button's tint, which isLiked and this handler
            // set: blue means liked. The icon flips at once, then likes/{uid} is written or
            // removed, and the live countLikes listener updates the number.
            if (holder.btnLike.getImageTintList().equals(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)))) {
                holder.btnLike.setImageResource(R.drawable.ic_outline_thumb_up_24);
                holder.btnLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
                databaseReference.child("postComments").child(comment.getPostId()).child(comment.getId()).child("likes").child(auth.getUid()).removeValue();
            } else {
                holder.btnLike.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                holder.btnLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));
                databaseReference.child("postComments").child(comment.getPostId()).child(comment.getId()).child("likes").child(auth.getUid()).setValue(true);

                // A notification is sent only when liking someone else's comment. Unliking never
                // sends one.
                if (!auth.getUid().equals(comment.getUserId())) {
                    // Send like comment notification
                    new NotifSender().sendNotification(
                            auth.getUid(),
                            comment.getUserId(),
                            "like comment", "Liked Your Comment",
                            auth.getCurrentUser().getDisplayName() + " liked your comment",
                            "postId:" + comment.getPostId() + "|commentId:" + comment.getId()
                    );
                }
            }
        });

        holder.btnViewReply.setOnClickListener(v -> {
            holder.recyclerView.setVisibility(View.VISIBLE);
            holder.btnViewReply.setVisibility(View.GONE);
        });

        holder.itemView.setOnLongClickListener(v -> {
            PopupMenu popup = new PopupMenu(context, holder.itemView);
            popup.inflate(R.menu.list_comment);

            popup.setOnMenuItemClickListener(menuItem -> {
                int id = menuItem.getItemId();
                if (id == R.id.menuDelete) {
                    // The comment node and its whole replies subtree are both removed. The local
                    // list is then edited and fully refreshed, because positions after the deleted
                    // row shift.
                    databaseReference.child("postComments").child(comment.getPostId()).child(comment.getId()).removeValue();
                    databaseReference.child("commentReplies").child(comment.getId()).removeValue();

                    commentList.remove(comment);
                    notifyDataSetChanged();

                    return true;
                }
                return false;
            });

            popup.show();
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return commentList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgProfile, btnLike;
        private TextView tvText, tvName, tvUsername, tvLikes, tvTime, btnReply, btnViewReply;
        private RecyclerView recyclerView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imgProfile = itemView.findViewById(R.id.imgProfile);
            btnLike = itemView.findViewById(R.id.btnLike);
            tvText = itemView.findViewById(R.id.tvText);
            tvName = itemView.findViewById(R.id.tvName);
            tvUsername = itemView.findViewById(R.id.tvUsername);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvLikes = itemView.findViewById(R.id.tvLikes);
            btnReply = itemView.findViewById(R.id.btnReply);
            btnViewReply = itemView.findViewById(R.id.btnViewReply);
            recyclerView = itemView.findViewById(R.id.rv);

        }
    }

    /**
     * Live listener on users/{userId}. The loaded user is stored on the comment so the reply hint
     * in setRecyclerView can show the username. If no user exists, the name, username and photo
     * fields are left as they were.
     */
    private void loadUser(Comment comment, ViewHolder holder) {
        listen(holder.tvName, databaseReference.child("users").child(comment.getUserId()), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user == null) {
                    return;
                }
                comment.setUser(user);

                holder.tvName.setText(user.getName());
                holder.tvUsername.setText("@" + user.getUsername());

                // With no photo, the default icon is set explicitly, otherwise a recycled row
                // would keep the previous author's image.
                if (user.getPhoto() != null) {
                    Glide.with(context).load(user.getPhoto()).into(holder.imgProfile);
                } else {
                    holder.imgProfile.setImageResource(R.drawable.ic_baseline_account_circle_24);
                }

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("ID", user.getUserId());
                        context.startActivity(intent);
                    }
                };

                holder.imgProfile.setOnClickListener(listener);
                holder.tvName.setOnClickListener(listener);
                holder.tvUsername.setOnClickListener(listener);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * One-shot read of this user's entry under the comment's likes; any non-null value counts as
     * liked.
     */
    private void isLiked(Comment comment, ImageView btnLike) {
        databaseReference.child("postComments").child(comment.getPostId()).child(comment.getId()).child("likes").child(auth.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.getValue() == null) {
                            btnLike.setImageResource(R.drawable.ic_outline_thumb_up_24);
                            btnLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
                        } else {
                            btnLike.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                            btnLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Live count of children under likes. Zero likes shows empty text because formatCount returns
     * "" for counts of 0 or less.
     */
    private void countLikes(Comment comment, TextView tvLikes) {
        listen(tvLikes, databaseReference.child("postComments").child(comment.getPostId()).child(comment.getId()).child("likes"),
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        long count = snapshot.getChildrenCount();
                        tvLikes.setText(formatCount(count));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * One-shot read of the reply count. For example, 1,500 replies gives "--- View 1.5K replies",
     * while zero hides the button.
     */
    private void countReplies(Comment comment, ViewHolder holder) {
        databaseReference.child("commentReplies").child(comment.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long count = snapshot.getChildrenCount();
                if (count > 0) {
                    String text = "--- View " + formatCount(count) + " replies";
                    holder.btnViewReply.setText(text);
                    holder.btnViewReply.setVisibility(View.VISIBLE);
                } else {
                    holder.btnViewReply.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Each bind builds a fresh reply list and ReplyListAdapter for the row, passing this adapter
     * so replies can reach the selection state kept here.
     */
    private void setRecyclerView(Comment comment, ViewHolder holder) {
        holder.recyclerView.setHasFixedSize(true);
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context));

        List<Reply> list = new ArrayList<>();
        ReplyListAdapter adapter = new ReplyListAdapter(context, list, this, bundle);
        holder.recyclerView.setAdapter(adapter);

        loadReplies(comment, list, adapter);

        holder.btnReply.setOnClickListener(v -> {
            holder.recyclerView.setVisibility(View.VISIBLE);
            holder.btnViewReply.setVisibility(View.GONE);

            // The username appears in the hint only if loadUser has already stored the user on the
            // comment; otherwise the hint is just "Add reply".
            etComment.setHint("Add reply" + (comment.getUser() != null ? " to " + comment.getUser().getUsername() : ""));
            bundle.putString("COMMENT_ID", comment.getId());
            setReplyAdapter(adapter);
            setReplyList(list);
            setSelectedComment(comment);

            InputMethodManager inputManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * One-shot read of the replies ordered by timeMillis, oldest first. The list is cleared before
     * refilling, and each reply gets its key as id plus the parent comment id and object.
     */
    private void loadReplies(Comment comment, List<Reply> replyList, ReplyListAdapter adapter) {
        databaseReference.child("commentReplies").child(comment.getId())
                .orderByChild("timeMillis")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        replyList.clear();
                        for (DataSnapshot ds : snapshot.getChildren()) {
                            Reply reply = ds.getValue(Reply.class);
                            reply.setId(ds.getKey());
                            reply.setCommentId(comment.getId());
                            reply.setComment(comment);

                            replyList.add(reply);
                        }

                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    public void setReplyAdapter(ReplyListAdapter adapter) {
        selectedAdapter = adapter;
    }

    public ReplyListAdapter getReplyAdapter() {
        return selectedAdapter;
    }

    public Comment getSelectedComment() {
        return selectedComment;
    }

    public void setSelectedComment(Comment selectedComment) {
        this.selectedComment = selectedComment;
    }

    public List<Reply> getReplyList() {
        return replyList;
    }

    public void setReplyList(List<Reply> replyList) {
        this.replyList = replyList;
    }

    /**
     * put returns the remover stored for the same view, if any. Running it detaches the listener
     * from the comment this row showed before, so a recycled holder bound to a new comment stops
     * receiving the old comment's updates.
     */
    private void listen(View key, DatabaseReference ref, ValueEventListener listener) {
        Runnable old = listenerRemovers.put(key, () -> ref.removeEventListener(listener));
        if (old != null) {
            old.run();
        }
        ref.addValueEventListener(listener);
    }

    /**
     * Counts at or above 1000 are scaled to one decimal with the default locale's separator. For
     * example, 1234 gives "1.2K" and 2,500,000 gives "2.5M"; 999 stays "999".
     */
    private String formatCount(long count) {
        String format;

        if (count <= 0) {
            format = "";
        } else if (count < 1000) {
            format = String.valueOf(count);
        } else if (count < 1000000) {
            format = String.format(Locale.getDefault(), "%.1fK", count / 1e3f);
        } else if (count < 1000000000) {
            format = String.format(Locale.getDefault(), "%.1fM", count / 1e6f);
        } else {
            format = String.format(Locale.getDefault(), "%.1fB", count / 1e9f);
        }

        return format;
    }

    public EditText getEtComment() {
        return etComment;
    }
}
