/*
 * Shows a feed of posts read from Firebase Realtime Database in a RecyclerView, with one banner ad
 * placed at adapter position 1. Each bind maps the adapter position to a list index and calls
 * loadPost, which keeps a live listener on the post's node; every update copies the stored fields
 * into the shared Post object, then fills the user header, the card, bidding and image sections,
 * the like and save icons and the recap counters, and rebinds the buttons. A holder's post
 * listener and a recap TextView's comment listener are both replaced, not stacked, when a recycled
 * view is bound again. The like and save icons' tints double as the current state that the next
 * click reads back. The comments sheet shares one Bundle with its CommentListAdapter: a COMMENT_ID
 * entry in it switches the send button from adding a comment to adding a reply.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView;
import com.cylatra.abdur.bridgepocket.PostEditActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.SignInActivity;
import com.cylatra.abdur.bridgepocket.UserProfileActivity;
import com.cylatra.abdur.bridgepocket.layout.ExpandableHeightGridView;
import com.cylatra.abdur.bridgepocket.layout.ExpandableTextView;
import com.cylatra.abdur.bridgepocket.object.Comment;
import com.cylatra.abdur.bridgepocket.object.NotifSender;
import com.cylatra.abdur.bridgepocket.object.Post;
import com.cylatra.abdur.bridgepocket.object.Reply;
import com.cylatra.abdur.bridgepocket.object.User;
import com.cylatra.abdur.bridgepocket.pageradapter.ImagePagerAdapter;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType; AD is used only for adapter position 1, CONTENT for
     * every other position.
     */
    private final static int CONTENT = 0;
    private final static int AD = 1;

    /**
     * Must be an Activity, because the comments sheet and keyboard hiding cast it to Activity.
     */
    private final Context context;
    /**
     * Shared with the caller; the adapter removes posts from it when one is deleted, blocked or
     * found missing in the database.
     */
    private final List<Post> postList;

    private final DatabaseReference databaseReference;
    private final FirebaseAuth auth;

    /**
     * Built once and reused for every ad bind.
     */
    AdRequest adRequest = new AdRequest.Builder().build();

    /**
     * Shared with each CommentListAdapter created in setCommentView; its COMMENT_ID entry chooses
     * reply mode for the send button, and it is cleared when a sheet opens and after each send.
     */
    private final Bundle bundle = new Bundle();

    /**
     * Keyed by recap TextView, so a recycled view has at most one live comment-count listener;
     * countComments swaps the pair and detaches the old listener.
     */
    private final Map<TextView, Pair<DatabaseReference, ValueEventListener>> commentListeners = new HashMap<>();

    public PostListAdapter(Context context, List<Post> postList) {
        this.context = context;
        this.postList = postList;
        // Root reference; every path in this class is built from it.
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if(viewType == AD) {
            view = new AdView(context);
            ((AdView) view).setAdSize(AdSize.BANNER);
            ((AdView) view).setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        } else
            view = LayoutInflater.from(context).inflate(R.layout.list_post, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The ad is requested again on each bind of position 1, with the shared request.
        if(getItemViewType(position) == AD) {
            ((AdView) holder.itemView).loadAd(adRequest);
        } else {
            // Example with three posts: positions 0, 1, 2, 3 map to post 0, the ad, post 1 and
            // post 2.
            Post post = postList.get(getRealPosition(position));
            loadPost(post, holder);
        }
    }

    /**
     * Starts or replaces the live listener that drives everything shown in a content row.
     */
    private void loadPost(Post post, ViewHolder holder) {
        // Registered with addValueEventListener, so it fires for the first read and again on every
        // later change to posts/<id>.
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Post rPost = snapshot.getValue(Post.class);
                if (rPost == null) {
                    // A post that no longer exists is taken out of the list and its "trending"
                    // entry is deleted, and the list is refreshed.
                    postList.remove(post);
                    // A full refresh is used because, with the ad row inserted, list indices and
                    // adapter positions differ.
                    notifyDataSetChanged();
                    databaseReference.child("trending").child(post.getId()).removeValue();
                    return;
                }

                // Fields are written into the same Post instance held in postList, so the click
                // handlers and counters that close over it see the new values.
                post.setUserId(rPost.getUserId());
                post.setLanguage(rPost.getLanguage());
                post.setTimeMillis(rPost.getTimeMillis());
                post.setText(rPost.getText());
                post.setDistribution(rPost.getDistribution());
                post.setBidding(rPost.getBidding());

                List<String> images = new ArrayList<>();
                // Each non-null child of "images" becomes one URL string, in snapshot order.
                for(DataSnapshot dataSnapshot : snapshot.child("images").getChildren()) {
                    if(dataSnapshot.getValue() != null)
                        images.add(dataSnapshot.getValue().toString());
                }
                // Images are overwritten from the snapshot. With none, the post has no images
                // value, and that value decides whether loadContent shows the pager.
                post.setImages(images.size() > 0 ? images : null);

                // Without an owner id, nothing else is drawn and vBlank keeps its current
                // visibility; later steps such as the owner menu and loadUser need this id.
                if(post.getUserId() == null)
                    return;

                // Hides the placeholder once the post has real data.
                holder.vBlank.setVisibility(View.GONE);

                holder.tvText.setTextContent(post.getText(), View.GONE);

                // Hidden until countLikes, countComments or countReplies decide there is something
                // to show.
                holder.tvRecap.setVisibility(View.GONE);

                loadUser(post, holder);

                loadContent(post, holder);

                // Like and save state can only be read for a signed-in user; otherwise the icons
                // are left as they are.
                if(auth.getCurrentUser() != null) {
                    isLiked(post, holder.imgLike);
                    isSaved(post, holder.btnSave);
                }

                // countLikes and countComments run independently and each writes the recap from
                // whatever the other count holds on the Post when it finishes.
                countLikes(post, holder.tvRecap);

                countComments(post, holder.tvRecap);

                countSaves(post);

                // Handlers are set again on every update so they act on this post with its latest
                // fields.
                setButtonClick(post, holder);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        // Detaches the listener this holder had for the post it showed before, so a recycled row
        // stops reacting to that post's changes.
        if(holder.postRef != null)
            holder.postRef.removeEventListener(holder.postListener);
        holder.postRef = databaseReference.child("posts").child(post.getId());
        holder.postListener = postListener;
        holder.postRef.addValueEventListener(postListener);
    }

    /**
     * Attaches the row's like, comment, more, save and share actions; every action except share
     * first sends a signed-out user to sign in.
     */
    private void setButtonClick(Post post, ViewHolder holder) {
        holder.btnLike.setOnClickListener(view -> {
            if(auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
                return;
            }

            // The current like state is read from the icon tint: blue_a700, as set here or by
            // isLiked, means liked.
            boolean isLike = holder.imgLike.getImageTintList() != null && holder.imgLike.getImageTintList().equals(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));
            if(isLike) {
                holder.imgLike.setImageResource(R.drawable.ic_outline_thumb_up_24);
                // The icon flips at once, before the database write completes, and the tint
                // becomes the new state for the next click.
                holder.imgLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
                if (auth.getUid() != null)
                    databaseReference.child("posts").child(post.getId()).child("likes").child(auth.getUid()).removeValue();
            } else {
                holder.imgLike.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                holder.imgLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));
                if (auth.getUid() != null)
                    databaseReference.child("posts").child(post.getId()).child("likes").child(auth.getUid()).setValue(true);

                // Only a new like notifies, and never when users like their own post.
                if(auth.getUid() != null && !auth.getUid().equals(post.getUserId())) {
                    NotifSender notifSender = new NotifSender();
                    notifSender.sendNotification(auth.getUid(), post.getUserId(), "like post",
                            "Liked Your Post",
                            auth.getCurrentUser().getDisplayName() + " liked your post",
                            post.getId());
                }
            }
        });


        // One handler serves both the comment button and the recap text.
        View.OnClickListener commentListener = view -> {
            if(auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
                return;
            }

            View sheetView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_comments, null);

            ConstraintLayout layout = sheetView.findViewById(R.id.container);
            BottomSheetDialog dialog = new BottomSheetDialog(context);
            dialog.setContentView(sheetView);
            ViewGroup.LayoutParams params = layout.getLayoutParams();

            // Sizes the sheet to the screen height minus 100dp; example: 2000px high at density
            // 2.5 gives 800dp, then (800-100)*2.5 = 1750px.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float dpHeight = (metrics.heightPixels) / metrics.density;
            params.height = (int)((dpHeight-100) * metrics.density);
            // Must come after setContentView, since the sheet view's parent is the bottom sheet
            // container that the dialog creates there; the peek height equals the layout height,
            // so the sheet opens at full size.
            BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(params.height);

            setCommentView(post, sheetView, dialog);
            dialog.show();
        };
        holder.btnComment.setOnClickListener(commentListener);
        holder.tvRecap.setOnClickListener(commentListener);


        holder.btnMore.setOnClickListener(view -> {
            if(auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
                return;
            }

            PopupMenu popupMenu = new PopupMenu(context, holder.btnMore);
            // The owner id is non-null here because loadPost returns before setButtonClick when it
            // is null; owners get the menu from list_post_owner, others the one from list_post.
            if(post.getUserId().equals(auth.getUid()))
                popupMenu.inflate(R.menu.list_post_owner);
            else
                popupMenu.inflate(R.menu.list_post);
            popupMenu.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if(id == R.id.menuEdit) {
                    Intent intent = new Intent(context, PostEditActivity.class);
                    // The whole Post object travels to the edit screen as the "POST" extra.
                    intent.putExtra("POST", post);
                    context.startActivity(intent);
                    return true;
                } else if(id == R.id.menuDelete) {
                    new AlertDialog.Builder(context)
                            .setTitle("Delete this post?")
                            .setPositiveButton("DELETE", (dialogInterface, i) -> {
                                // Removes the owner's index entry and the post node; while this
                                // holder's live listener is still on that node, its null snapshot
                                // also triggers loadPost's missing-post branch.
                                databaseReference.child("users").child(post.getUserId()).child("posts").child(post.getId()).removeValue();
                                databaseReference.child("posts").child(post.getId()).removeValue();
                                postList.remove(post);
                                notifyDataSetChanged();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    return true;
                } else if(id == R.id.menuReport) {
                    // Both fields are required; once filled, a confirmation dialog appears whose
                    // OK button closes the report dialog.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    final AlertDialog dialog = dialogBuilder.create();
                    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_report, null);
                    final EditText etTitle = dialogView.findViewById(R.id.etTitle);
                    final EditText etDesc = dialogView.findViewById(R.id.etDesc);

                    final Button btnReport = dialogView.findViewById(R.id.btnReport);
                    btnReport.setOnClickListener(v -> {
                        String title = etTitle.getText().toString().trim();
                        String desc = etDesc.getText().toString().trim();

                        if(title.equals("")) {
                            etTitle.setError("Required");
                            return;
                        }
                        if(desc.equals("")) {
                            etDesc.setError("Required");
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Your report has been sent!");
                        // dialog1 is the confirmation itself; the call dismisses the outer report
                        // dialog captured above.
                        builder.setPositiveButton("OK", (dialog1, which) -> dialog.dismiss());
                        builder.create().show();
                    });

                    dialog.setView(dialogView);
                    dialog.show();

                    return true;
                } else if(id==R.id.menuBlockPost) {
                    new AlertDialog.Builder(context)
                            .setTitle("Block this post?")
                            .setMessage("You will not see this post again")
                            .setPositiveButton("BLOCK", (dialogInterface, i) -> {
                                // The block time is stored under userBlockedPosts/<uid>/<postId>;
                                // the uid is non-null because of the sign-in check at the top of
                                // the menu handler.
                                long timeMillis = Calendar.getInstance().getTimeInMillis();
                                databaseReference.child("userBlockedPosts").child(auth.getUid()).child(post.getId()).setValue(timeMillis);
                                postList.remove(post);
                                notifyDataSetChanged();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    return true;
                }
                // Unknown menu items are left unhandled.
                return false;
            });
            popupMenu.show();
        });


        holder.btnSave.setOnClickListener(view -> {
            if(auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
                return;
            }

            // Saved state is read from the tint: colorPrimary, as set here or by isSaved, means
            // saved.
            boolean isSave = holder.btnSave.getImageTintList() != null && holder.btnSave.getImageTintList().equals(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
            if(isSave) {
                holder.btnSave.setImageResource(R.drawable.ic_baseline_bookmark_border_24);
                holder.btnSave.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
                // Two entries are kept in step: the user's savedPosts index and the post's saves
                // set that countSaves counts.
                if (auth.getUid() != null) {
                    databaseReference.child("users").child(auth.getUid()).child("savedPosts").child(post.getId()).removeValue();
                    databaseReference.child("posts").child(post.getId()).child("saves").child(auth.getUid()).removeValue();
                }
            } else {
                holder.btnSave.setImageResource(R.drawable.ic_baseline_bookmark_24);
                holder.btnSave.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
                if (auth.getUid() != null) {
                    // The saved-post index stores the post's own timestamp, not the time of
                    // saving.
                    databaseReference.child("users").child(auth.getUid()).child("savedPosts").child(post.getId()).setValue(post.getTimeMillis());
                    databaseReference.child("posts").child(post.getId()).child("saves").child(auth.getUid()).setValue(true);
                }
            }
        });

        // Renders the row through its drawing cache into a bitmap, inserts it into MediaStore
        // titled with the post time, and shares the returned URI as image/jpeg through a chooser.
        holder.btnShare.setOnClickListener(view -> {
            try {
                holder.itemView.setDrawingCacheEnabled(true);
                Bitmap bm = holder.itemView.getDrawingCache();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bm, String.valueOf(post.getTimeMillis()), null);
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                context.startActivity(Intent.createChooser(share, "Select"));
            } catch (Exception e) {
                Log.e("Share Post", e.getLocalizedMessage());
                Toast.makeText(context, "Failed to Share", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void loadUser(Post post, ViewHolder holder) {
        ValueEventListener userListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user == null)
                    return;

                if(user.getName() == null) {
                    // Fallback name built from the first four characters of the user id, e.g.
                    // "abcd1234" gives "User abcd"; this needs an id of at least four characters,
                    // or substring throws.
                    user.setName("User " + user.getUserId().substring(0, 4));
                }
                holder.tvName.setText(user.getName());

                if (user.getPhoto() != null)
                    Glide.with(holder.itemView).load(user.getPhoto()).into(holder.imgProfile);
                else
                    holder.imgProfile.setImageResource(R.drawable.ic_baseline_account_circle_24);

                if(user.getUsername() == null) {
                    user.setUsername("user" + user.getUserId().substring(0, 4));
                }
                // Builds "@name • " and then appends the age of the post.
                String username = "@" + user.getUsername() + " \u2022 ";

                Calendar calendarPost = Calendar.getInstance();
                calendarPost.setTimeInMillis(post.getTimeMillis());
                // Age in milliseconds from the post time to now.
                long difference = Calendar.getInstance().getTimeInMillis() - calendarPost.getTimeInMillis();

                long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                long hours = TimeUnit.MILLISECONDS.toHours(difference);
                // Examples: 30s gives "Just now", 90s gives "1 minutes ago", 3h gives "3 hours
                // ago", 30h gives the date in "MMMM dd, yyyy" form; a future timestamp makes a
                // negative difference and so "Just now".
                if (seconds < 60)
                    username += "Just now";
                else if (minutes < 60)
                    username += minutes + " minutes ago";
                else if (hours < 24)
                    username += hours + " hours ago";
                else
                    username += new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(calendarPost.getTime());

                holder.tvUsername.setText(username);


                // Profile links are only attached for signed-in users looking at someone else's
                // post. Otherwise listeners set by earlier binds of the same holder are cleared.
                if(auth.getCurrentUser() != null && !user.getUserId().equals(auth.getUid())) {
                    View.OnClickListener userProfileListener = v -> {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("ID", user.getUserId());
                        context.startActivity(intent);
                    };

                    holder.imgProfile.setOnClickListener(userProfileListener);
                    holder.tvName.setOnClickListener(userProfileListener);
                    holder.tvUsername.setOnClickListener(userProfileListener);
                } else {
                    holder.imgProfile.setOnClickListener(null);
                    holder.tvName.setOnClickListener(null);
                    holder.tvUsername.setOnClickListener(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        // Single read, unlike the post itself, so later profile changes show only after the next
        // post update.
        databaseReference.child("users").child(post.getUserId()).addListenerForSingleValueEvent(userListener);
    }


    /**
     * Hides the four content sections first, because the row may be recycled, then shows only
     * those present on this post.
     */
    private void loadContent(Post post, ViewHolder holder) {
        holder.vDistribution.setVisibility(View.GONE);
        holder.vBidding.setVisibility(View.GONE);
        holder.vPhoto.setVisibility(View.GONE);
        holder.tvPage.setVisibility(View.GONE);

        if(post.getDistribution() != null) {
            // Distribution and bidding are drawn into views found in the row's layout.
            setPostDistribution(holder.itemView, post.getDistribution());
            holder.vDistribution.setVisibility(View.VISIBLE);
        }

        if(post.getBidding() != null) {
            setPostBidding(holder.itemView, post.getBidding());
            holder.vBidding.setVisibility(View.VISIBLE);
        }

        if(post.getImages() != null) {
            // A new pager adapter is created on every post update, carrying the current image
            // list.
            ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(context, post.getImages());
            holder.vPhoto.setAdapter(pagerAdapter);
            // Old page listeners from earlier binds are removed so they don't keep writing other
            // posts' counts.
            holder.vPhoto.clearOnPageChangeListeners();
            if (post.getImages().size() > 1) {
                holder.tvPage.setText("1/" + post.getImages().size());

                holder.vPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // position is the page at the left edge, so with 3 images a drag back from
                        // page 2 shows "1/3" as soon as page 1 comes into view.
                        holder.tvPage.setText(position + 1 + "/" + post.getImages().size());
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                holder.tvPage.setVisibility(View.VISIBLE);
            } else {
                // A single image needs no page counter.
                holder.tvPage.setVisibility(View.GONE);
            }
            holder.vPhoto.setVisibility(View.VISIBLE);
        }
    }





    /**
     * One-time read of posts/<id>/likes/<uid>; any value there means liked, and the tint set here
     * is what the like click reads back.
     */
    private void isLiked(Post post, ImageView imgLike) {
        if (auth.getUid() == null)
            return;
        ValueEventListener likedListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    imgLike.setImageResource(R.drawable.ic_outline_thumb_up_24);
                    imgLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
                } else {
                    imgLike.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                    imgLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        databaseReference.child("posts").child(post.getId()).child("likes").child(auth.getUid()).addListenerForSingleValueEvent(likedListener);
    }

    /**
     * One-time read of the user's savedPosts entry for this post; any value means saved, and the
     * tint set here is what the save click reads back.
     */
    private void isSaved(Post post, ImageView btnSave) {
        if (auth.getUid() == null)
            return;

        ValueEventListener saveListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    btnSave.setImageResource(R.drawable.ic_baseline_bookmark_border_24);
                    btnSave.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
                } else {
                    btnSave.setImageResource(R.drawable.ic_baseline_bookmark_24);
                    btnSave.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        databaseReference.child("users").child(auth.getUid()).child("savedPosts").child(post.getId()).addListenerForSingleValueEvent(saveListener);
    }

    /**
     * A one-time read, repeated on every post update: it rewrites the recap using the comment
     * count as it stands at that moment.
     */
    private void countLikes(Post post, TextView tvRecap) {
        ValueEventListener likesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Like count is the number of children under posts/<id>/likes.
                post.setLikesCount(snapshot.getChildrenCount());
                if (post.getLikesCount() > 0) {
                    // Example: 1500 likes and 3 comments give "1.5K likes • 3 comments"; the
                    // decimal separator follows the device locale.
                    String recap = formatCount(post.getLikesCount()) + " likes";
                    if (post.getCommentsCount() > 0)
                        recap += " \u2022 " + formatCount(post.getCommentsCount()) + " comments";
                    tvRecap.setText(recap);
                    tvRecap.setVisibility(View.VISIBLE);
                } else {
                    if (post.getCommentsCount() > 0) {
                        tvRecap.setText(post.getCommentsCount() + " comments");
                        tvRecap.setVisibility(View.VISIBLE);
                    }
                    else
                        tvRecap.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        // Reads the likes node once per post update.
        databaseReference.child("posts").child(post.getId()).child("likes").addListenerForSingleValueEvent(likesListener);
    }

    /**
     * Keeps the comment total on the Post up to date: top-level comments are counted first, then
     * each comment's replies are added by countReplies.
     */
    private void countComments(Post post, TextView tvRecap) {
        ValueEventListener commentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot postSnapshot) {
                // Resets the total to the top-level count on every change, so replies are added
                // again rather than accumulating.
                post.setCommentsCount(postSnapshot.getChildrenCount());
                // With no comments no reply reads start, so the recap is settled here.
                if (postSnapshot.getChildrenCount() == 0) {
                    if (post.getLikesCount() > 0) {
                        tvRecap.setText(formatCount(post.getLikesCount()) + " likes");
                        tvRecap.setVisibility(View.VISIBLE);
                    } else
                        tvRecap.setVisibility(View.GONE);
                }
                // Example: 2 comments with 3 and 0 replies set the total to 2, then 5, then 5 as
                // the reply reads return, and the recap ends at "5 comments".
                for (DataSnapshot commentSnapshot : postSnapshot.getChildren()) {
                    countReplies(post, tvRecap, commentSnapshot.getKey());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        DatabaseReference commentRef = databaseReference.child("postComments").child(post.getId());
        // put returns the pair previously stored for this TextView, whose listener is then
        // detached.
        Pair<DatabaseReference, ValueEventListener> old = commentListeners.put(tvRecap, new Pair<>(commentRef, commentListener));
        if(old != null)
            old.first.removeEventListener(old.second);
        // Live listener, so new or removed comments on the post recount everything.
        commentRef.addValueEventListener(commentListener);
    }

    /**
     * One-time read of commentReplies/<commentId> that adds that comment's reply count to the
     * post's running total and redraws the recap.
     */
    private void countReplies(Post post, TextView tvRecap, String commentId) {
        ValueEventListener replyListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot replySnapshot) {
                post.setCommentsCount(post.getCommentsCount() + replySnapshot.getChildrenCount());
                if (post.getCommentsCount() > 0) {
                    String recap = formatCount(post.getCommentsCount()) + " comments";
                    if(post.getLikesCount() > 0)
                        recap = formatCount(post.getLikesCount()) + " likes \u2022 " + recap;
                    tvRecap.setText(recap);
                    tvRecap.setVisibility(View.VISIBLE);
                } else {
                    if(post.getLikesCount() > 0) {
                        String recap = post.getLikesCount() + " likes";
                        tvRecap.setText(recap);
                        tvRecap.setVisibility(View.VISIBLE);
                    }
                    else
                        tvRecap.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        databaseReference.child("commentReplies").child(commentId).addListenerForSingleValueEvent(replyListener);
    }

    /**
     * Stores the number of children under posts/<id>/saves on the Post; this class does not
     * display it.
     */
    private void countSaves(Post post) {
        ValueEventListener saveListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                post.setSavesCount(snapshot.getChildrenCount());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        databaseReference.child("posts").child(post.getId()).child("saves").addListenerForSingleValueEvent(saveListener);
    }

    /**
     * Examples: 0 or less gives "", 999 gives "999", 1500 gives "1.5K", 2345678 gives "2.3M";
     * formatting uses the default locale.
     */
    private String formatCount(long count) {
        if(count <= 0)
            return "";
        if(count < 1000)
            return String.valueOf(count);
        if(count < 1000000)
            return String.format(Locale.getDefault(), "%.1fK", count / 1000f);
        if(count < 1000000000)
            return String.format(Locale.getDefault(), "%.1fM", count / 1000000f);
        return String.format(Locale.getDefault(), "%.1fB", count / 1000000000f);
    }





    /**
     * Draws the four hands of a card deal from a string of four "|"-separated hands in order N, E,
     * S, W; each hand is comma-separated cards made of a suit letter (s, h, d or c) and a value,
     * and a hand given as a single space is absent.
     */
    private void setPostDistribution(View view, String cards) {
        LinearLayout linearN = view.findViewById(R.id.linearN);
        // The first time, the north layout's original params are kept in its tag so they can be
        // restored after the one-hand case replaces them.
        if (linearN.getTag(R.id.linearN) == null) linearN.setTag(R.id.linearN, linearN.getLayoutParams());
        LinearLayout linearE = view.findViewById(R.id.linearE);
        LinearLayout linearS = view.findViewById(R.id.linearS);
        LinearLayout linearW = view.findViewById(R.id.linearW);

        TextView tvNorthS = view.findViewById(R.id.tvNorthS);
        TextView tvNorthH = view.findViewById(R.id.tvNorthH);
        TextView tvNorthD = view.findViewById(R.id.tvNorthD);
        TextView tvNorthC = view.findViewById(R.id.tvNorthC);

        TextView tvEastS = view.findViewById(R.id.tvEastS);
        TextView tvEastH = view.findViewById(R.id.tvEastH);
        TextView tvEastD = view.findViewById(R.id.tvEastD);
        TextView tvEastC = view.findViewById(R.id.tvEastC);

        TextView tvSouthS = view.findViewById(R.id.tvSouthS);
        TextView tvSouthH = view.findViewById(R.id.tvSouthH);
        TextView tvSouthD = view.findViewById(R.id.tvSouthD);
        TextView tvSouthC = view.findViewById(R.id.tvSouthC);

        TextView tvWestS = view.findViewById(R.id.tvWestS);
        TextView tvWestH = view.findViewById(R.id.tvWestH);
        TextView tvWestD = view.findViewById(R.id.tvWestD);
        TextView tvWestC = view.findViewById(R.id.tvWestC);

        TextView tvN = view.findViewById(R.id.tvN);
        TextView tvE = view.findViewById(R.id.tvE);
        TextView tvS = view.findViewById(R.id.tvS);
        TextView tvW = view.findViewById(R.id.tvW);

        // split takes a regex, so "|" is escaped; fewer than four parts leaves the section's views
        // untouched, and trailing empty hands are dropped by split, so "a|b|c|" yields only three
        // parts.
        String[] parts = cards.split("\\|");
        if(parts.length < 4)
            return;
        String[][] cardsList = {parts[0].split(","), parts[1].split(","), parts[2].split(","), parts[3].split(",")};

        // Example: "sA,sK,hQ,c7| |dJ,d2| " fills north with spades "A K ", hearts "Q ", clubs "7
        // ", south with diamonds "J 2 ", and leaves east and west blank.
        setCard(cardsList[0], tvNorthS, tvNorthH, tvNorthD, tvNorthC);
        setCard(cardsList[1], tvEastS, tvEastH, tvEastD, tvEastC);
        setCard(cardsList[2], tvSouthS, tvSouthH, tvSouthD, tvSouthC);
        setCard(cardsList[3], tvWestS, tvWestH, tvWestD, tvWestC);

        // All four hands are reset to visible first, because a recycled view may have hidden some
        // or moved the north slot.
        linearN.setLayoutParams((ViewGroup.LayoutParams) linearN.getTag(R.id.linearN));
        linearN.setVisibility(View.VISIBLE);
        linearE.setVisibility(View.VISIBLE);
        linearS.setVisibility(View.VISIBLE);
        linearW.setVisibility(View.VISIBLE);
        tvN.setVisibility(View.VISIBLE);
        tvS.setVisibility(View.VISIBLE);
        tvE.setVisibility(View.VISIBLE);
        tvW.setVisibility(View.VISIBLE);

        // Each flag marks a hand written as the single-space placeholder.
        boolean noN = cardsList[0][0].equals(" ");
        boolean noE = cardsList[1][0].equals(" ");
        boolean noS = cardsList[2][0].equals(" ");
        boolean noW = cardsList[3][0].equals(" ");
        int count = 0;
        for(int i=0; i<4; i++) {
            if (cardsList[i][0].equals(" "))
                count++;
        }
        // With one or two absent hands, absent north or south become GONE and take no space, while
        // absent east or west become INVISIBLE and keep theirs; with none or all four absent,
        // every hand stays visible.
        if (count == 1 || count == 2) {
            if (noN)
                linearN.setVisibility(View.GONE);
            if (noS)
                linearS.setVisibility(View.GONE);
            if (noE)
                linearE.setVisibility(View.INVISIBLE);
            if (noW)
                linearW.setVisibility(View.INVISIBLE);
        } else if(count == 3) {
            // Only one hand is given: show it alone, centred in the north slot
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // Constrained to both parent edges, so the lone hand sits horizontally centred.
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;

            linearN.setLayoutParams(params);
            linearE.setVisibility(View.GONE);
            linearS.setVisibility(View.GONE);
            linearW.setVisibility(View.GONE);
            tvN.setVisibility(View.GONE);
            tvS.setVisibility(View.GONE);
            tvE.setVisibility(View.GONE);
            tvW.setVisibility(View.GONE);

            // The one present hand is copied into the north text views; if north itself is the
            // present hand, the first setCard already filled them.
            if(!noE)
                setCard(cardsList[1], tvNorthS, tvNorthH, tvNorthD, tvNorthC);
            if(!noS)
                setCard(cardsList[2], tvNorthS, tvNorthH, tvNorthD, tvNorthC);
            if(!noW)
                setCard(cardsList[3], tvNorthS, tvNorthH, tvNorthD, tvNorthC);
        }
    }

    /**
     * Clears the four suit views first, so a recycled row or an absent hand never keeps old cards,
     * then appends each card's value to its suit.
     */
    private void setCard(String[] cards, TextView tvS, TextView tvH, TextView tvD, TextView tvC) {
        tvS.setText("");
        tvH.setText("");
        tvD.setText("");
        tvC.setText("");

        if(cards[0].equals(" "))
            return;

        // Example: ["sA","s10","hK"] gives spades "A 10 " and hearts "K ".
        for(String card:cards) {
            // Empty entries, e.g. from ",,", are skipped.
            if(card.isEmpty())
                continue;
            String value = card.substring(1);
            // Letters other than s, h, d and c are ignored.
            switch (card.charAt(0)) {
                case 's':
                    tvS.setText(tvS.getText() + value + " ");
                    break;
                case 'h':
                    tvH.setText(tvH.getText() + value + " ");
                    break;
                case 'd':
                    tvD.setText(tvD.getText() + value + " ");
                    break;
                case 'c':
                    tvC.setText(tvC.getText() + value + " ");
                    break;
            }
        }
    }

    /**
     * Expects "vulnerability|bids". The first part alone sets the line colours, and the bids part is
     * optional.
     */
    private void setPostBidding(View view, String bidding) {
        // Only a string made of nothing but separators, such as "|", splits into zero parts,
        // because split drops trailing empty strings.
        String[] parts = bidding.split("\\|");
        if(parts.length < 1)
            return;

        String vulnerable = parts[0];

        View lineN = view.findViewById(R.id.lineN);
        View lineE = view.findViewById(R.id.lineE);
        View lineS = view.findViewById(R.id.lineS);
        View lineW = view.findViewById(R.id.lineW);

        // All four lines start at colorPrimary, so a recycled row loses the previous post's
        // colours.
        lineN.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
        lineS.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
        lineE.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
        lineW.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));

        // "N-S" colours north and south red, "E-W" east and west, "All" all four; any other value
        // leaves all four at colorPrimary.
        if (vulnerable.equals("N-S") || vulnerable.equals("All")) {
            lineN.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_a700)));
            lineS.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_a700)));
        }
        if (vulnerable.equals("E-W") || vulnerable.equals("All")) {
            lineE.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_a700)));
            lineW.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_a700)));
        }

        // Without a bids part, the grid and dealer labels are cleared.
        if(parts.length < 2) {
            ((ExpandableHeightGridView) view.findViewById(R.id.gridview)).setAdapter(null);
            view.findViewById(R.id.tvDealerN).setVisibility(View.GONE);
            view.findViewById(R.id.tvDealerE).setVisibility(View.GONE);
            view.findViewById(R.id.tvDealerS).setVisibility(View.GONE);
            view.findViewById(R.id.tvDealerW).setVisibility(View.GONE);
            return;
        }

        // Bids are comma-separated; split keeps leading empty entries but drops trailing ones.
        List<String> biddingList = Arrays.asList(parts[1].split(","));

        ExpandableHeightGridView gridView = view.findViewById(R.id.gridview);
        PostBiddingAdapter adapter = new PostBiddingAdapter(context, R.id.gridview, biddingList);
        gridView.setAdapter(adapter);
        // The grid is made non-interactive, since it only displays the bids.
        gridView.setClickable(false);
        gridView.setPressed(false);
        gridView.setEnabled(false);
        gridView.setExpanded(true);
        adapter.notifyDataSetChanged();

        TextView tvDealerN = view.findViewById(R.id.tvDealerN);
        TextView tvDealerE = view.findViewById(R.id.tvDealerE);
        TextView tvDealerS = view.findViewById(R.id.tvDealerS);
        TextView tvDealerW = view.findViewById(R.id.tvDealerW);
        tvDealerN.setVisibility(View.GONE);
        tvDealerE.setVisibility(View.GONE);
        tvDealerS.setVisibility(View.GONE);
        tvDealerW.setVisibility(View.GONE);
        // Leading empty bids mark the seats before the dealer
        switch (biddingList.lastIndexOf("")) {
            case -1:
                tvDealerW.setVisibility(View.VISIBLE);
                break;
            case 0:
                tvDealerN.setVisibility(View.VISIBLE);
                break;
            case 1:
                tvDealerE.setVisibility(View.VISIBLE);
                break;
            case 2:
                tvDealerS.setVisibility(View.VISIBLE);
                break;
        }
    }






    /**
     * Wires the comments sheet: it fills the list with loadComments, tints the send icon while
     * there is text, and on send writes either a new comment or a reply to the comment chosen in
     * the shared bundle.
     */
    private void setCommentView(Post post, View sheetView, BottomSheetDialog dialog) {
        SocialAutoCompleteTextView etComment = sheetView.findViewById(R.id.etComment);
        ImageView btnSend = sheetView.findViewById(R.id.btnSend);
        TextView tvCount = sheetView.findViewById(R.id.tvCount);
        ImageView btnClose = sheetView.findViewById(R.id.btnClose);

        RecyclerView rv = sheetView.findViewById(R.id.rv);
        // Clears any reply target left over from a previous sheet, so sending starts in comment
        // mode.
        bundle.clear();
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(context));
        List<Comment> commentList = new ArrayList<>();
        CommentListAdapter adapter = new CommentListAdapter(context, commentList, etComment, bundle);
        rv.setAdapter(adapter);
        loadComments(post, commentList, adapter, tvCount);

        btnClose.setOnClickListener(v -> dialog.dismiss());

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The tint only signals whether there is text; the send handler checks the length
                // itself.
                if (s.length() > 0)
                    btnSend.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
                else
                    btnSend.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnSend.setOnClickListener(v -> {
            // Empty input sends nothing and keeps the current mode.
            if(etComment.getText().length() <= 0) {
                return;
            }

            // COMMENT_ID is set in the bundle when replying to a comment
            if(bundle.getString("COMMENT_ID") == null) {
                // push().getKey() only makes a unique key on the device; nothing is written until
                // setValue.
                String key = databaseReference.child("postComments").child(post.getId()).push().getKey();
                if (key == null) {
                    return;
                }

                Map<String, Object> comment = new HashMap<>();
                comment.put("userId", auth.getUid());
                comment.put("text", String.valueOf(etComment.getText()));
                comment.put("timeMillis", Calendar.getInstance().getTimeInMillis());
                // Written as a plain map with userId, text and timeMillis under
                // postComments/<postId>/<key>.
                databaseReference.child("postComments").child(post.getId()).child(key).setValue(comment);

                Comment newComment = new Comment();
                newComment.setId(key);
                newComment.setPostId(post.getId());
                newComment.setUserId(auth.getUid());
                newComment.setText(String.valueOf(etComment.getText()));
                newComment.setTimeMillis(Calendar.getInstance().getTimeInMillis());
                // The new comment is put at the top of the list at once, without waiting for the
                // database, because loadComments reads only once.
                commentList.add(0, newComment);
                adapter.notifyDataSetChanged();

                if(auth.getUid() != null && !auth.getUid().equals(post.getUserId())) {
                    NotifSender notifSender = new NotifSender();
                    notifSender.sendNotification(auth.getUid(), post.getUserId(), "comment post",
                            "Comment on Your Post",
                            auth.getCurrentUser().getDisplayName() + " comment on your post",
                            "postId:" + newComment.getPostId() + "|commentId:" + newComment.getId());
                }
            } else {
                String commentId = bundle.getString("COMMENT_ID");
                // Only the push key is used; the reply itself is stored under
                // commentReplies/<commentId>, the node countReplies reads.
                String replyId = databaseReference.child("commentReplies").child(post.getId()).push().getKey();
                if (commentId == null || replyId == null) {
                    return;
                }

                Map<String, Object> reply = new HashMap<>();
                reply.put("userId", auth.getUid());
                reply.put("text", String.valueOf(etComment.getText()));
                reply.put("timeMillis", Calendar.getInstance().getTimeInMillis());
                databaseReference.child("commentReplies").child(commentId).child(replyId).setValue(reply);

                Reply newReply = new Reply();
                newReply.setId(replyId);
                newReply.setCommentId(commentId);
                newReply.setUserId(auth.getUid());
                newReply.setComment(adapter.getSelectedComment());
                newReply.setText(String.valueOf(etComment.getText()));
                newReply.setTimeMillis(Calendar.getInstance().getTimeInMillis());
                adapter.getReplyList().add(newReply);
                adapter.getReplyAdapter().notifyDataSetChanged();

                // The comment's author and the post owner are each notified unless the sender is
                // that user, so one user can get both notices.
                if(auth.getUid() != null && !auth.getUid().equals(newReply.getComment().getUserId())) {
                    NotifSender notifSender = new NotifSender();
                    notifSender.sendNotification(auth.getUid(), newReply.getComment().getUserId(), "reply comment",
                            "Reply Your Comment",
                            auth.getCurrentUser().getDisplayName() + " replied your comment",
                            "postId:" + newReply.getComment().getPostId() + "|commentId:" + newReply.getCommentId() + "|replyId:" + newReply.getId());
                }
                if(auth.getUid() != null && !auth.getUid().equals(post.getUserId())) {
                    NotifSender notifSender = new NotifSender();
                    notifSender.sendNotification(auth.getUid(), post.getUserId(), "comment post",
                            "Comment on Your Post", auth.getCurrentUser().getDisplayName() + " comment on your post",
                            "postId:" + newReply.getComment().getPostId() + "|commentId:" + newReply.getCommentId());
                }
            }

            // Returns the input to its empty, comment-mode state and hides the keyboard from
            // whichever view has focus.
            etComment.setText("");
            etComment.setHint("Add comment...");
            bundle.clear();
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        });
    }

    /**
     * One-time read of the post's comments ordered by timeMillis, with the signed-in user's own
     * comments moved to the top.
     */
    private void loadComments(Post post, List<Comment> commentList, CommentListAdapter adapter, TextView tvCount) {
        ValueEventListener commentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                commentList.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    Comment comment = dataSnapshot.getValue(Comment.class);
                    if (comment == null)
                        continue;

                    comment.setId(dataSnapshot.getKey());
                    comment.setPostId(post.getId());
                    // Each own comment is inserted at index 0, so own comments end up newest first
                    // above the others; example: own c1 at t=1, other o1 at t=2, own c2 at t=3
                    // give [c2, c1, o1].
                    if(comment.getUserId().equals(auth.getUid())) {
                        commentList.add(0, comment);
                    } else {
                        commentList.add(comment);
                    }
                }
                // The header uses the total from countComments, which includes replies, not the
                // size of this list.
                tvCount.setText(formatCount(post.getCommentsCount()) + " comments");
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        databaseReference.child("postComments").child(post.getId()).orderByChild("timeMillis").addListenerForSingleValueEvent(commentListener);
    }



    @Override
    public int getItemCount() {
        // One extra row for the ad; an empty list shows no rows and no ad. Example: one post gives
        // two rows, the post at 0 and the ad at 1.
        if(postList.size() > 0)
            return postList.size() + 1;
        return 0;
    }

    // Position 1 holds the ad banner, so later positions shift back by one
    private int getRealPosition(int position) {
        // Example: positions 0, 2, 3 map to list indices 0, 1, 2; position 1 is never passed here
        // because onBindViewHolder routes it to the ad.
        return position > 1 ? position - 1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 is the ad whenever it exists, i.e. when there is at least one post.
        if(position == 1)
            return AD;
        return CONTENT;
    }

    /**
     * Holds the views of one content row; for ad rows every lookup is null and only itemView is
     * used.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imgProfile;
        private final TextView tvName;
        private final TextView tvUsername;
        private final ExpandableTextView tvText;
        private final TextView tvRecap;

        private final View vBidding;
        private final View vDistribution;
        private final ViewPager vPhoto;
        private final View vBlank;
        private final TextView tvPage;

        private final LinearLayout btnLike;
        private final ImageView imgLike;
        private final LinearLayout btnComment;
        private final LinearLayout btnShare;
        private final ImageView btnSave;
        private final ImageView btnMore;

        /**
         * The node and listener currently attached for this row by loadPost; both are null until
         * the first content bind.
         */
        private DatabaseReference postRef;
        private ValueEventListener postListener;

        public ViewHolder(@NonNull View view) {
            super(view);


            imgProfile = view.findViewById(R.id.imgProfile);
            tvName = view.findViewById(R.id.tvName);
            tvUsername = view.findViewById(R.id.tvUsername);
            tvText = view.findViewById(R.id.tvText);
            tvRecap = view.findViewById(R.id.tvRecap);

            vBidding = view.findViewById(R.id.vBidding);
            vDistribution = view.findViewById(R.id.vDistribution);
            vPhoto = view.findViewById(R.id.viewPager);
            vBlank = view.findViewById(R.id.blank);
            tvPage = view.findViewById(R.id.tvPage);

            btnLike = view.findViewById(R.id.btnLike);
            imgLike = view.findViewById(R.id.imgLike);
            btnComment = view.findViewById(R.id.btnComment);
            btnShare = view.findViewById(R.id.btnShare);
            btnSave = view.findViewById(R.id.btnSave);
            btnMore = view.findViewById(R.id.btnMore);
        }

    }
}
