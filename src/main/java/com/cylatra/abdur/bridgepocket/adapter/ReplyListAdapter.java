/*
 * Shows the replies under one comment, keeping each row live against the Firebase Realtime
 * Database. onBindViewHolder sets the text and a relative age, then attaches listeners for the
 * author's profile and the like count and reads once whether the current user liked the reply.
 * Likes are toggled under commentReplies/<commentId>/<replyId>/likes/<uid>, and liking someone
 * else's reply also sends a notification. Tapping reply hands the shared comment input, the bundle
 * and this adapter's list back to the owning CommentListAdapter. Each holder stores the listener
 * it attached, and that listener is detached before the row is rebound, so recycled rows stop
 * receiving updates for their old reply.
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
import com.cylatra.abdur.bridgepocket.object.NotifSender;
import com.cylatra.abdur.bridgepocket.object.Reply;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ReplyListAdapter extends RecyclerView.Adapter<ReplyListAdapter.ViewHolder> {

    private Context context;
    private List<Reply> replyList;
    /**
     * The comment input box is owned by the CommentListAdapter and shared across rows; the reply
     * buttons prefill it.
     */
    private EditText etComment;
    /**
     * Shared with the caller; the reply button writes COMMENT_ID into it to mark which comment the
     * next input replies to.
     */
    private Bundle bundle;
    private CommentListAdapter commentListAdapter;
    private DatabaseReference databaseReference;
    private FirebaseAuth auth;

    public ReplyListAdapter(Context context, List<Reply> replyList, CommentListAdapter commentListAdapter, Bundle bundle) {
        this.context= context;
        this.replyList= replyList;
        this.etComment= commentListAdapter.getEtComment();
        this.bundle= bundle;
        this.commentListAdapter= commentListAdapter;
        this.databaseReference= FirebaseDatabase.getInstance().getReference();
        this.auth= FirebaseAuth.getInstance();
    }

    @Override
    public ReplyListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.list_reply, parent, false);

        return new ReplyListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ReplyListAdapter.ViewHolder holder, int position) {
        final Reply reply= replyList.get(position);

        holder.tvText.setText(reply.getText());

        // set time
        Calendar calendar= Calendar.getInstance();
        // Relative age is measured from the current clock to the reply's timestamp, and each unit
        // is a truncated whole count.
        calendar.setTimeInMillis(reply.getTimeMillis());
        long now= Calendar.getInstance().getTimeInMillis();
        long timeDiff= now - calendar.getTimeInMillis();
        long hours= TimeUnit.MILLISECONDS.toHours(timeDiff);
        long minutes= TimeUnit.MILLISECONDS.toMinutes(timeDiff);
        long seconds= TimeUnit.MILLISECONDS.toSeconds(timeDiff);
        long days= TimeUnit.MILLISECONDS.toDays(timeDiff);

        String timeStr= "now";
        // Tried from smallest to largest unit: 90 minutes gives 5400 seconds, then 90 minutes,
        // then 1 hour, so it shows "1h".
        if(seconds < 60) {
            timeStr= "now";
        } else if(minutes < 60) {
            timeStr= minutes + "m";
        } else if(hours < 24) {
            timeStr= hours + "h";
        } else if(days < 7) {
            timeStr= days + "d";
        } else {
            // Whole weeks by integer division, so 10 days shows "1w" and 13 days still "1w".
            timeStr= (days / 7) + "w";
        }

        holder.tvTime.setText(timeStr);

        // Runs on each bind; loadUser and countLikes detach the holder's previous listeners
        // themselves, while isLiked is a one-shot read.
        loadUser(reply, holder);
        isLiked(reply, holder.btnLike);
        countLikes(reply, holder.tvLikes);

        holder.btnLike.setOnClickListener(v -> {
            // The current like state is read from the button's tint, which isLiked or an earlier
            // click set. A tap before isLiked answers therefore treats the reply as not liked.
            if(holder.btnLike.getImageTintList().equals(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)))) {
                holder.btnLike.setImageResource(R.drawable.ic_outline_thumb_up_24);
                holder.btnLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));

                // Unliking deletes the user's flag. The live listener from countLikes then
                // refreshes the count without a manual update.
                databaseReference.child("commentReplies")
                        .child(reply.getCommentId())
                        .child(reply.getId())
                        .child("likes")
                        .child(auth.getUid())
                        .removeValue();

            } else {
                holder.btnLike.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                holder.btnLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));

                databaseReference.child("commentReplies")
                        .child(reply.getCommentId())
                        .child(reply.getId())
                        .child("likes")
                        .child(auth.getUid())
                        .setValue(true);

                // No notification is sent for liking one's own reply.
                if (!auth.getUid().equals(reply.getUserId())) {
                    // The last argument packs the post, comment and reply ids as pipe-separated
                    // key:value pairs.
                    new NotifSender().sendNotification(auth.getUid(), reply.getUserId(),
                            "like reply", "Liked Your Reply",
                            auth.getCurrentUser().getDisplayName() + " liked your reply",
                            "postId:" + reply.getComment().getPostId() + "|commentId:" + reply.getCommentId() + "|replyId:" + reply.getId());
                }
            }
        });

        // A long press offers the comment menu. Only the delete item is handled here; any other
        // item returns false.
        holder.itemView.setOnLongClickListener(v -> {
            PopupMenu popupMenu= new PopupMenu(context, holder.itemView);
            popupMenu.inflate(R.menu.list_comment);
            popupMenu.setOnMenuItemClickListener(item -> {
               if(item.getItemId() == R.id.menuDelete) {
                   databaseReference.child("commentReplies")
                           .child(reply.getCommentId())
                           .child(reply.getId())
                           .removeValue();
                   // The database node is removed and the reply is dropped from the local list,
                   // then the whole list is redrawn.
                   replyList.remove(reply);
                   notifyDataSetChanged();
                   return true;
               }
               return false;
            });
            popupMenu.show();

            // Returning false leaves the long press unconsumed after the menu is shown.
            return false;
        });
    }

    /**
     * The listener is kept on the holder so a recycled row first detaches the listener for the
     * user it showed before. Without this, a slow update for the old author could overwrite the
     * new row.
     */
    private void loadUser(final Reply reply, final ReplyListAdapter.ViewHolder holder) {
        if(holder.userListener != null) {
            holder.userRef.removeEventListener(holder.userListener);
        }
        holder.userRef= databaseReference.child("users").child(reply.getUserId());
        // A continuous listener, so profile changes update the row live. A missing user record
        // returns early and leaves whatever the row showed before.
        holder.userListener= holder.userRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        User user= dataSnapshot.getValue(User.class);

                        if(user == null) {
                            return;
                        }

                        holder.tvName.setText(user.getName());
                        holder.tvUsername.setText("@" + user.getUsername());

                        if (user.getPhoto() != null) {
                            Glide.with(context).load(user.getPhoto()).into(holder.imgProfile);
                        } else {
                            holder.imgProfile.setImageResource(R.drawable.ic_baseline_account_circle_24);
                        }

                        // Avatar, name and username all open the author's profile, passing the
                        // user id as the ID extra.
                        View.OnClickListener onClickListener = v -> {
                            Intent intent= new Intent(context, UserProfileActivity.class);
                            intent.putExtra("ID", user.getUserId());
                            context.startActivity(intent);
                        };

                        holder.imgProfile.setOnClickListener(onClickListener);
                        holder.tvName.setOnClickListener(onClickListener);
                        holder.tvUsername.setOnClickListener(onClickListener);

                        // Reply prefills the shared input with the author's handle and a hint
                        // naming the parent comment's author. It stores the comment id in the
                        // bundle and gives this adapter, its list and the parent comment to the
                        // CommentListAdapter. It then puts the cursor at the end and asks for the
                        // soft keyboard.
                        holder.btnReply.setOnClickListener(v -> {
                            String username= "@" + user.getUsername() + " ";
                            String hint= "Add reply" + (reply.getComment().getUser() != null ? " to " + reply.getComment().getUser().getUsername() : "");
                            etComment.setHint(hint);
                            etComment.setText(username);
                            bundle.putString("COMMENT_ID", reply.getCommentId());
                            commentListAdapter.setReplyAdapter(ReplyListAdapter.this);
                            commentListAdapter.setReplyList(replyList);
                            commentListAdapter.setSelectedComment(reply.getComment());
                            etComment.setSelection(etComment.getText().length());
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
                        });

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * A single read, so the icon reflects the like state at bind time only and is later kept in
     * step by the click handler.
     */
    private void isLiked(final Reply reply, final ImageView likeImage) {
        databaseReference.child("commentReplies")
                .child(reply.getCommentId())
                .child(reply.getId())
                .child("likes")
                .child(auth.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // An absent flag means not liked: outline icon in grey. Any stored value
                        // shows the filled icon tinted blue.
                        if(dataSnapshot.getValue() == null) {
                            likeImage.setImageResource(R.drawable.ic_outline_thumb_up_24);
                            likeImage.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
                        } else {
                            likeImage.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                            likeImage.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    private void countLikes(Reply reply, final TextView tvLikes) {
        // The view's tag holds a Runnable that detaches the listener attached on the previous
        // bind, and it runs before a new one is added.
        Object previous= tvLikes.getTag();
        if(previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        final DatabaseReference likesRef= databaseReference.child("commentReplies")
                .child(reply.getCommentId())
                .child(reply.getId())
                .child("likes");
        final ValueEventListener likesListener= likesRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The count is the number of user ids under likes, so each user counts
                        // once however often they tap.
                        String count= formatCount(dataSnapshot.getChildrenCount());
                        tvLikes.setText(count);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
        // Stores the detach action for the next bind of this view to call.
        tvLikes.setTag((Runnable) () -> likesRef.removeEventListener(likesListener));
    }

    /**
     * Zero or less shows nothing. Up to 999 shows as is. Above that, one decimal with a K, M or B
     * suffix in the default locale: 1500 gives "1.5K" and 2,500,000 gives "2.5M".
     */
    private String formatCount(long count) {
        if(count <= 0) {
            return "";
        } else if(count < 1_000) {
            return String.valueOf(count);
        } else if(count < 1_000_000) {
            return String.format(Locale.getDefault(), "%.1fK", count / 1_000f);
        } else if(count < 1_000_000_000) {
            return String.format(Locale.getDefault(), "%.1fM", count / 1_000_000f);
        } else {
            return String.format(Locale.getDefault(), "%.1fB", count / 1_000_000_000f);
        }
    }

    @Override
    public int getItemCount() {
        return replyList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgProfile, btnLike;
        private TextView tvUsername, tvName, tvText, tvTime, tvLikes;
        private TextView btnReply;
        /**
         * Reference and listener of the author lookup this holder last started, kept so loadUser
         * can detach it on rebind.
         */
        private DatabaseReference userRef;
        private ValueEventListener userListener;

        public ViewHolder(View itemView) {
            super(itemView);

            imgProfile= itemView.findViewById(R.id.imgProfile);
            tvUsername= itemView.findViewById(R.id.tvUsername);
            tvName= itemView.findViewById(R.id.tvName);
            tvText= itemView.findViewById(R.id.tvText);
            tvTime= itemView.findViewById(R.id.tvTime);
            tvLikes= itemView.findViewById(R.id.tvLikes);
            btnLike= itemView.findViewById(R.id.btnLike);
            btnReply= itemView.findViewById(R.id.btnReply);
        }
    }
}
