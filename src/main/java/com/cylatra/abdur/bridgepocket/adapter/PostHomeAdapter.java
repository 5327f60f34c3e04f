/*
 * Feeds a RecyclerView with a home screen built from a list of posts. Position 0 is a header with
 * shortcuts and a greeting, position 2 is a banner ad, and every other position shows one post
 * read live from Firebase Realtime Database. Binding a post row attaches listeners to the post
 * node and to its likes, comments and saves; these are kept in maps keyed by the holder, its recap
 * view or the post id, so rebinding a recycled row detaches the previous listener before adding
 * the new one. Each post snapshot copies fresh data into the shared Post object, then fills the
 * author line, the content section and the like, save and recap state. Row click handlers write
 * likes, saves, comments, replies, deletions and blocks straight to the database and update the
 * local list or views at once, while a Bundle field shared with the comment adapter turns a send
 * into a reply.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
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
import androidx.cardview.widget.CardView;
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
import com.cylatra.abdur.bridgepocket.BiddingActivity;
import com.cylatra.abdur.bridgepocket.CalculatorActivity;
import com.cylatra.abdur.bridgepocket.ConventionActivity;
import com.cylatra.abdur.bridgepocket.PostCreateActivity;
import com.cylatra.abdur.bridgepocket.PostEditActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.SignInActivity;
import com.cylatra.abdur.bridgepocket.UserProfileActivity;
import com.cylatra.abdur.bridgepocket.WebViewActivity;
import com.cylatra.abdur.bridgepocket.layout.ExpandableHeightGridView;
import com.cylatra.abdur.bridgepocket.layout.ExpandableTextView;
import com.cylatra.abdur.bridgepocket.object.Comment;
import com.cylatra.abdur.bridgepocket.object.GlideHelper;
import com.cylatra.abdur.bridgepocket.object.NotifSender;
import com.cylatra.abdur.bridgepocket.object.Post;
import com.cylatra.abdur.bridgepocket.object.Reply;
import com.cylatra.abdur.bridgepocket.object.User;
import com.cylatra.abdur.bridgepocket.pageradapter.ImagePagerAdapter;

import io.github.ponnamkarthik.richlinkpreview.RichLinkViewTwitter;
import io.github.ponnamkarthik.richlinkpreview.ViewListener;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

public class PostHomeAdapter extends RecyclerView.Adapter<PostHomeAdapter.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder: MENU for the header row, AD for the banner and CONTENT for posts.
     */
    private static final int MENU = 2;
    private static final int AD = 1;
    private static final int CONTENT = 0;
    /**
     * Shared with every CommentListAdapter this class creates. setCommentView clears it when a
     * sheet opens and after each send, and a COMMENT_ID string in it turns the next send into a
     * reply instead of a new comment.
     */
    private final Bundle bundle = new Bundle();
    private final Context context;
    /**
     * Backing list held by reference. Rows are removed from it in place when a post is deleted,
     * blocked or found missing, each time followed by notifyDataSetChanged.
     */
    private final List<Post> postList;
    private final DatabaseReference databaseReference;
    private final FirebaseAuth auth;
    /**
     * Built once and reused for every ad row that gets bound.
     */
    private final AdRequest adRequest = new AdRequest.Builder().build();
    /**
     * Live listeners per key, so that a key never has two listeners on the same kind of data.
     * rowListeners is keyed by the ViewHolder and serves both the header's user listener and a
     * post row's post listener, so a holder that moves between those roles swaps one for the
     * other.
     */
    private final Map<Object, Pair<DatabaseReference, ValueEventListener>> rowListeners = new HashMap<>();
    /**
     * likeListeners and commentListeners are keyed by the row's recap TextView, which stays fixed
     * for the life of a holder.
     */
    private final Map<Object, Pair<DatabaseReference, ValueEventListener>> likeListeners = new HashMap<>();
    private final Map<Object, Pair<DatabaseReference, ValueEventListener>> commentListeners = new HashMap<>();
    /**
     * Keyed by post id rather than by a view, so two rows showing the same post share one entry.
     */
    private final Map<Object, Pair<DatabaseReference, ValueEventListener>> saveListeners = new HashMap<>();

    /**
     * Registers a value listener under key and detaches whatever listener that key held before.
     * The map entry is replaced first, then the old pair is removed from its own reference, which
     * may be a different node, and only then is the new listener attached, so each key keeps at
     * most one attached listener. The first call for a key just attaches.
     */
    private void listen(Map<Object, Pair<DatabaseReference, ValueEventListener>> map, Object key, DatabaseReference ref, ValueEventListener listener) {
        Pair<DatabaseReference, ValueEventListener> old = map.put(key, new Pair<>(ref, listener));
        if (old != null) old.first.removeEventListener(old.second);
        ref.addValueEventListener(listener);
    }

    public PostHomeAdapter(Context context, List<Post> postList) {
        this.context = context;
        this.postList = postList;
        // Root reference; every read and write below builds its path from here.
        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();
    }

    @NonNull
    @Override
    public PostHomeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == MENU) {
            view = LayoutInflater.from(context).inflate(R.layout.list_home_menu, parent, false);
        } else if (viewType == AD) {
            view = new AdView(context);
            final AdView ad = (AdView) view;
            ad.setAdSize(AdSize.BANNER);
            ad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.list_post, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (getItemViewType(position) == MENU) {
            setHeaderViews(holder);
            checkUser(holder);
        } else if (getItemViewType(position) == AD) {
            AdView ad = (AdView) holder.itemView;
            ad.loadAd(adRequest);
        } else {
            // Example: adapter positions 1, 3 and 4 map to list indices 0, 1 and 2.
            position = getRealPosition(position);
            Post post = postList.get(position);
            loadPost(post, holder);
        }
    }

    /**
     * Wires the header's shortcuts. The three post-type buttons open the post editor with an OPEN
     * extra of 0 for the bidding button, 1 for the distribution button and 2 for the photo button,
     * while the text field opens it with no extra. Any of these sends a signed-out user to sign-in
     * instead.
     */
    private void setHeaderViews(@NonNull ViewHolder holder) {
        holder.tvVersion.setText("v1.6.9.10");

        holder.etPost.setOnClickListener(v -> {
            if (auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
            } else {
                context.startActivity(new Intent(context, PostCreateActivity.class));
            }
        });

        // The tool shortcuts open their screens whether or not anyone is signed in.
        holder.btnBiddingBox.setOnClickListener(v -> context.startActivity(new Intent(context, BiddingActivity.class)));
        holder.btnCalculator.setOnClickListener(v -> context.startActivity(new Intent(context, CalculatorActivity.class)));
        holder.btnConvention.setOnClickListener(v -> context.startActivity(new Intent(context, ConventionActivity.class)));

        holder.btnPostBidding.setOnClickListener(v -> {
            if (auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
            } else {
                Intent intent = new Intent(context, PostCreateActivity.class);
                intent.putExtra("OPEN", 0);
                context.startActivity(intent);
            }
        });

        holder.btnPostDistribution.setOnClickListener(v -> {
            if (auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
            } else {
                Intent intent = new Intent(context, PostCreateActivity.class);
                intent.putExtra("OPEN", 1);
                context.startActivity(intent);
            }
        });

        holder.btnPostPhoto.setOnClickListener(v -> {
            if (auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
            } else {
                Intent intent = new Intent(context, PostCreateActivity.class);
                intent.putExtra("OPEN", 2);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Signed-in users get a live greeting and avatar through loadUser; otherwise a fixed welcome
     * text is shown.
     */
    private void checkUser(@NonNull ViewHolder holder) {
        if (auth.getCurrentUser() != null) {
            loadUser(holder);
        } else {
            holder.tvGreet.setText("Welcome to Bridge Pocket");
        }
    }

    /**
     * Listens to the signed-in user's node for as long as this holder keeps its rowListeners
     * entry. A missing name falls back to "User " plus the first four characters of the uid, set
     * only on the local copy. Glide loads the photo only when GlideHelper.isValidContextForGlide
     * returns true; without a photo the default account icon is shown.
     */
    public void loadUser(@NonNull ViewHolder holder) {
        if (auth.getUid() == null) return;

        listen(rowListeners, holder, databaseReference.child("users").child(auth.getUid()), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);

                // The uid is checked again because this live callback can run after sign-out. A
                // null user leaves the greeting as it was.
                if (auth.getUid() != null && user != null) {
                    if (user.getName() == null) user.setName("User " + auth.getUid().substring(0, 4));
                    String greet = "Hi, " + user.getName();
                    holder.tvGreet.setText(greet);

                    if (user.getPhoto() != null) {
                        if (GlideHelper.isValidContextForGlide(context)) Glide.with(context).load(user.getPhoto()).into(holder.imgProfile);
                    } else {
                        holder.imgProfile.setImageResource(R.drawable.ic_baseline_account_circle_24);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Binds a post row through a live listener on posts/<id>, keyed by the holder so that a
     * recycled holder drops the previous post's listener. Every change re-runs the full bind,
     * which re-registers the like, comment and save listeners through listen and resets all click
     * handlers.
     */
    private void loadPost(Post post, ViewHolder holder) {
        listen(rowListeners, holder, databaseReference.child("posts").child(post.getId()), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node means the post is gone: it is dropped from the list, the whole
                // adapter refreshes, and its trending entry is removed as well.
                if (snapshot.getValue() == null) {
                    postList.remove(post);
                    notifyDataSetChanged();
                    databaseReference.child("trending").child(post.getId()).removeValue();
                    return;
                }

                Post postObj = snapshot.getValue(Post.class);
                if (postObj == null) return;

                // Fresh values are copied into the Post held in postList rather than replacing it.
                // The list, the click handlers and the count listeners therefore keep sharing one
                // object.
                post.setUserId(postObj.getUserId());
                post.setLanguage(postObj.getLanguage());
                post.setTimeMillis(postObj.getTimeMillis());
                post.setText(postObj.getText());
                post.setDistribution(postObj.getDistribution());
                post.setBidding(postObj.getBidding());

                List<String> images = new ArrayList<>();
                // Only non-null child values are kept, in snapshot order, converted to strings.
                for (DataSnapshot data : snapshot.child("images").getChildren()) {
                    if (data.getValue() != null) {
                        images.add(data.getValue().toString());
                    }
                }

                // The images are replaced from the snapshot. With none, the Post has no images.
                post.setImages(images.size() > 0 ? images : null);

                // Without an author the row is not drawn, although the Post's fields above have
                // already been updated.
                if (post.getUserId() == null) return;

                // Drawing a snapshot removes the blank placeholder. The recap is hidden until one
                // of the count listeners has something to show.
                holder.vBlank.setVisibility(View.GONE);
                holder.tvText.setTextContent(post.getText(), View.GONE);
                holder.tvRecap.setVisibility(View.GONE);

                loadUser(post, holder);
                loadContent(post, holder);

                // Like and save state belong to a user, so they are read only when someone is
                // signed in.
                if (auth.getCurrentUser() != null) {
                    isLiked(post, holder.imgLike);
                    isSaved(post, holder.btnSave);
                }

                // countLikes, countComments and countReplies all write tvRecap, and whichever
                // callback runs last decides its text. Each one therefore rebuilds the full
                // likes-and-comments line from the counts stored on the Post.
                countLikes(post, holder.tvRecap);
                countComments(post, holder.tvRecap);
                countSaves(post);
                // Handlers are set again on every snapshot so they capture this Post and this
                // holder.
                setButtonClick(post, holder);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Attaches the row's action handlers. Every action except share sends signed-out users to
     * sign-in first.
     */
    private void setButtonClick(Post post, PostHomeAdapter.ViewHolder holder) {
        holder.btnLike.setOnClickListener(v -> {
            if (auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
            } else {
                // The like state is read back from the icon tint, not from the database: blue_a700
                // means liked, the same tint that isLiked and this handler set. The icon flips at
                // once and the database write follows, so these colors must stay in step with
                // isLiked.
                boolean isLiked = holder.imgLike.getImageTintList() != null && holder.imgLike.getImageTintList().equals(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));
                if (isLiked) {
                    holder.imgLike.setImageResource(R.drawable.ic_outline_thumb_up_24);
                    holder.imgLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));

                    if (auth.getUid() != null) databaseReference.child("posts").child(post.getId()).child("likes").child(auth.getUid()).removeValue();
                } else {
                    holder.imgLike.setImageResource(R.drawable.ic_baseline_thumb_up_24);
                    holder.imgLike.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_a700)));

                    // Liking writes true at posts/<id>/likes/<uid>, which the countLikes listener
                    // counts; unliking removes that child. A notification goes out only when
                    // liking someone else's post, never on unlike.
                    if (auth.getUid() != null) databaseReference.child("posts").child(post.getId()).child("likes").child(auth.getUid()).setValue(true);
                    if (auth.getUid() != null && !auth.getUid().equals(post.getUserId())) {
                        NotifSender notifSender = new NotifSender();
                        // The last argument carries the post id so the notification can refer back
                        // to this post.
                        notifSender.sendNotification(auth.getUid(), post.getUserId(), "like post", "Liked Your Post", auth.getCurrentUser().getDisplayName() + " liked your post", post.getId());
                    }
                }
            }
        });

        // Shared by the comment button and the recap text. Each click builds a fresh bottom sheet,
        // with its own comment list and adapter.
        View.OnClickListener onClickListener = v -> {
            if (auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
            } else {
                final View commentBottomSheet = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_comments, null);
                ConstraintLayout layout = (ConstraintLayout) commentBottomSheet.findViewById(R.id.container);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                bottomSheetDialog.setContentView(commentBottomSheet);

                // Sheet height is screen height minus 150 dp, worked out in dp and converted back
                // to pixels. Example: 2400 px at density 3 is 800 dp; 800 minus 150 is 650 dp, and
                // times 3 that gives 1950 px.
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                float screenDensity = context.getResources().getDisplayMetrics().density;
                float screenDpHeight = screenHeight / screenDensity;
                params.height = (int) ((screenDpHeight - 150) * screenDensity);

                // This must come after setContentView, since before that the content view has no
                // parent to look the behavior up on. The peek height matches the content height so
                // the sheet opens showing all of it.
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) commentBottomSheet.getParent());
                bottomSheetBehavior.setPeekHeight(params.height);

                setCommentView(post, commentBottomSheet, bottomSheetDialog);

                bottomSheetDialog.show();
            }
        };

        holder.btnComment.setOnClickListener(onClickListener);
        holder.tvRecap.setOnClickListener(onClickListener);

        holder.btnMore.setOnClickListener(v -> {
            if (auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
            } else {
                PopupMenu optionMenu = new PopupMenu(context, holder.btnMore);

                // Owners get the list_post_owner menu and everyone else gets list_post. The
                // handler below acts on the edit, delete, report and block ids and returns false
                // for anything else.
                if (post.getUserId().equals(auth.getUid())) {
                    optionMenu.inflate(R.menu.list_post_owner);
                } else {
                    optionMenu.inflate(R.menu.list_post);
                }

                optionMenu.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();

                    if (id == R.id.menuEdit) {
                        Intent intent = new Intent(context, PostEditActivity.class);
                        // The Post is passed as an extra, so its class must be Parcelable or
                        // Serializable for this call to compile.
                        intent.putExtra("POST", post);
                        context.startActivity(intent);

                        return true;
                    } else if (id == R.id.menuDelete) {
                        // Deleting removes the owner's users/<uid>/posts/<id> entry and the post
                        // node, then drops the row locally. Button colors are set after show()
                        // because AlertDialog only returns its buttons once it is shown.
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle("Delete this post?")
                                .setPositiveButton("DELETE", (dialogInterface, i) -> {
                                    databaseReference.child("users").child(post.getUserId()).child("posts").child(post.getId()).removeValue();
                                    databaseReference.child("posts").child(post.getId()).removeValue();
                                    postList.remove(post);
                                    notifyDataSetChanged();
                                }).setNegativeButton(R.string.cancel, null).show();

                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.red_2));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));

                        return true;
                    } else if (id == R.id.menuReport) {
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_report, null);

                        EditText etTitle = (EditText) dialogView.findViewById(R.id.etTitle);
                        EditText etDesc = (EditText) dialogView.findViewById(R.id.etDesc);
                        Button btnReport = (Button) dialogView.findViewById(R.id.btnReport);

                        // Both fields must be non-blank after trimming; the first empty one gets a
                        // Required error and the handler stops there. Otherwise a confirmation
                        // dialog appears, and its OK dismisses the report dialog.
                        btnReport.setOnClickListener(view -> {
                            String title = etTitle.getText().toString().trim();
                            String description = etDesc.getText().toString().trim();

                            if (title.equals("")) {
                                etTitle.setError("Required");
                                return;
                            }

                            if (description.equals("")) {
                                etDesc.setError("Required");
                                return;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Your report has been sent!");
                            builder.setPositiveButton("OK", (dialogInterface, i) -> dialog.dismiss());

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        });

                        dialog.setView(dialogView);
                        dialog.show();

                        return true;
                    } else if (id == R.id.menuBlockPost) {
                        // Blocking stores the current time under userBlockedPosts/<uid>/<postId>
                        // and removes the row locally, leaving the post itself untouched.
                        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                                .setTitle("Block this post?")
                                .setMessage("You will not see this post again")
                                .setPositiveButton("BLOCK", (dialogInterface, i) -> {
                                    long timeMillis = Calendar.getInstance().getTimeInMillis();
                                    databaseReference.child("userBlockedPosts").child(auth.getUid()).child(post.getId()).setValue(timeMillis);
                                    postList.remove(post);
                                    notifyDataSetChanged();
                                }).setNegativeButton(R.string.cancel, null).show();

                        // As with delete, the buttons can only be recolored once show() has run.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.red_2));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        return true;
                    } else {
                        return false;
                    }
                });

                optionMenu.show();
            }
        });

        // Uses the same tint-as-state scheme as the like button, with colorPrimary meaning saved.
        // Saving writes two entries: the user's savedPosts/<postId>, holding the post's
        // timeMillis, and posts/<id>/saves/<uid> set to true, which countSaves counts. Unsaving
        // removes both.
        holder.btnSave.setOnClickListener(v -> {
            if (auth.getCurrentUser() == null) {
                context.startActivity(new Intent(context, SignInActivity.class));
            } else {
                boolean isSaved = holder.btnSave.getImageTintList() != null && holder.btnSave.getImageTintList().equals(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
                if (isSaved) {
                    holder.btnSave.setImageResource(R.drawable.ic_baseline_bookmark_border_24);
                    holder.btnSave.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));

                    if (auth.getUid() != null) {
                        databaseReference.child("users").child(auth.getUid()).child("savedPosts").child(post.getId()).removeValue();
                        databaseReference.child("posts").child(post.getId()).child("saves").child(auth.getUid()).removeValue();
                    }

                } else if (auth.getUid() != null) {
                    holder.btnSave.setImageResource(R.drawable.ic_baseline_bookmark_24);
                    holder.btnSave.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));

                    databaseReference.child("users").child(auth.getUid()).child("savedPosts").child(post.getId()).setValue(post.getTimeMillis());
                    databaseReference.child("posts").child(post.getId()).child("saves").child(auth.getUid()).setValue(true);
                }
            }
        });

        // Shares a screenshot of the whole row. The row's drawing-cache bitmap is inserted into
        // MediaStore with the post's timeMillis as its title, and the returned content URI is sent
        // through a chooser. Any exception along the way, such as a null bitmap or a null insert
        // result, is logged and shown as a toast.
        holder.btnShare.setOnClickListener(v -> {
            try {
                View view = holder.itemView;
                view.setDrawingCacheEnabled(true); // Enables drawing cache of the view
                Bitmap bitmap = view.getDrawingCache(); // Takes a screen shot
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, String.valueOf(post.getTimeMillis()),null);
                Uri imageUri = Uri.parse(path);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                context.startActivity(Intent.createChooser(shareIntent, "Select"));
            } catch (Exception e) {
                Log.e("Share Post", String.valueOf(e.getLocalizedMessage()));
                Toast.makeText(context, "Failed to Share", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fills the author block with a one-shot read of users/<userId>, unlike the live listener used
     * for the header. The default name and username use the first four characters of the user id
     * and are set only on the local object.
     */
    private void loadUser(@NonNull Post post, ViewHolder holder) {
        databaseReference.child("users").child(post.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user == null) return;

                if (user.getName() == null) {
                    user.setName("User " + user.getUserId().substring(0, 4));
                }

                holder.tvName.setText(user.getName());

                if (user.getPhoto() != null) {
                    if (GlideHelper.isValidContextForGlide(holder.itemView.getContext())) Glide.with(holder.itemView.getContext()).load(user.getPhoto()).into(holder.imgProfile);
                } else {
                    holder.imgProfile.setImageResource(R.drawable.ic_baseline_account_circle_24);
                }

                if (user.getUsername() == null) {
                    user.setUsername("user" + user.getUserId().substring(0, 4));
                }

                String username = "@" + user.getUsername() + " \u2022 ";

                Calendar calendarPost = Calendar.getInstance();
                calendarPost.setTimeInMillis(post.getTimeMillis());
                // Relative time from the post's timeMillis to now. Example: 90 minutes gives 5400
                // seconds, 90 minutes and 1 hour, so the text is "1 hours ago"; 30 hours falls
                // through to a full date with month name, day and year. A timestamp in the future
                // gives a negative difference and shows Just now.
                long difference = Calendar.getInstance().getTimeInMillis() - calendarPost.getTimeInMillis();
                long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                long hours = TimeUnit.MILLISECONDS.toHours(difference);

                if (seconds < 60) {
                    username += "Just now";
                } else if (minutes < 60) {
                    username += minutes + " minutes ago";
                } else if (hours < 24) {
                    username += hours + " hours ago";
                } else {
                    username += new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(calendarPost.getTime());
                }

                holder.tvUsername.setText(username);

                // Profile links are set only for another user while someone is signed in.
                // Otherwise they are cleared, so a recycled row does not keep the previous
                // author's link.
                if (auth.getCurrentUser() != null && !user.getUserId().equals(auth.getUid())) {
                    View.OnClickListener onClickListener = v -> {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("ID", user.getUserId());
                        context.startActivity(intent);
                    };

                    holder.imgProfile.setOnClickListener(onClickListener);
                    holder.tvName.setOnClickListener(onClickListener);
                    holder.tvUsername.setOnClickListener(onClickListener);
                } else {
                    holder.imgProfile.setOnClickListener(null);
                    holder.tvName.setOnClickListener(null);
                    holder.tvUsername.setOnClickListener(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Every section is hidden and old page listeners are removed first, because the holder may
     * still carry another post's state; only the sections this post has are shown again.
     * Distribution, bidding and images can all appear together.
     */
    private void loadContent(Post post, ViewHolder holder) {
        holder.vDistribution.setVisibility(View.GONE);
        holder.vBidding.setVisibility(View.GONE);
        holder.vPhoto.setVisibility(View.GONE);
        holder.tvPage.setVisibility(View.GONE);
        holder.vPhoto.clearOnPageChangeListeners();

        if (post.getDistribution() != null) {
            setPostDistribution(holder.itemView, post.getDistribution());
            holder.vDistribution.setVisibility(View.VISIBLE);
        }

        if (post.getBidding() != null) {
            setPostBidding(holder.itemView, post.getBidding());
            holder.vBidding.setVisibility(View.VISIBLE);
        }

        if (post.getImages() != null) {
            // A new pager adapter is built on each bind, so the pager always starts on the first
            // image.
            ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(context, post.getImages());
            holder.vPhoto.setAdapter(imagePagerAdapter);

            // The page label starts at 1/n and follows the pager through onPageScrolled, which
            // reports the first page being displayed. Example: with 3 images the label shows 1/3,
            // 2/3 and 3/3.
            if (post.getImages().size() > 1) {
                String page = "1/" + post.getImages().size();
                holder.tvPage.setText(page);

                holder.vPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        String page = position + 1 + "/" + post.getImages().size();
                        holder.tvPage.setText(page);
                    }
                });

                holder.tvPage.setVisibility(View.VISIBLE);
            } else {
                holder.tvPage.setVisibility(View.GONE);
            }

            holder.vPhoto.setVisibility(View.VISIBLE);
        }

        // A link preview is shown only for posts with no distribution, bidding or images, and it
        // uses the first URL found in the text.
        if (post.getDistribution() != null || post.getBidding() != null || post.getImages() != null) {
            holder.richLinkView.setVisibility(View.GONE);
        } else {
            String[] links = extractLinks(post.getText());

            if (links.length > 0) {
                holder.richLinkView.setVisibility(View.VISIBLE);
                String link = links[0];

                // new URL rejects matches without a protocol, such as a bare domain that
                // Patterns.WEB_URL still accepts, and such links hide the preview. A load error
                // reported by the preview view hides it too.
                try {
                    new URL(link);
                    holder.richLinkView.setLink(link, new ViewListener() {
                        @Override
                        public void onSuccess(boolean status) {

                        }

                        @Override
                        public void onError(Exception e) {
                            try {
                                holder.richLinkView.setVisibility(View.GONE);
                            } catch (Exception exception) {
                                holder.richLinkView.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (MalformedURLException ignored) {
                    holder.richLinkView.setVisibility(View.GONE);
                }

                // The default click is replaced so the link opens in WebViewActivity with the
                // fetched title and URL.
                holder.richLinkView.setDefaultClickListener(false);
                holder.richLinkView.setClickListener((view, metaData) -> {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("TITLE", metaData.getTitle());
                    intent.putExtra("LINK", metaData.getUrl());
                    context.startActivity(intent);
                });
            } else {
                holder.richLinkView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns every substring matching Patterns.WEB_URL, in order of appearance and each one
     * logged. The array is empty when there are no matches.
     */
    public static String[] extractLinks(String text) {
        List<String> links = new ArrayList<>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            Log.d("LINK EXTRACTED", "URL extracted: " + url);
            links.add(url);
        }
        return links.toArray(new String[0]);
    }

    /**
     * One-shot read of posts/<id>/likes/<uid>, where any value means liked. It sets the same icon
     * and tint pair that the like button reads back, so these colors must match.
     */
    private void isLiked(Post post, ImageView imgLike) {
        if (auth.getUid() == null) return;

        databaseReference.child("posts").child(post.getId()).child("likes").child(auth.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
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
        });
    }

    /**
     * One-shot read of the user's savedPosts entry for this post, setting the icon and tint that
     * the save button reads back.
     */
    private void isSaved(Post post, ImageView btnSave) {
        if (auth.getUid() == null) return;

        databaseReference.child("users").child(auth.getUid()).child("savedPosts").child(post.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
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
        });
    }

    /**
     * Live count of like children, stored on the Post and shown together with the stored comment
     * count. Example: 3 likes and 2 comments give "3 likes • 2 comments"; 0 likes and 2 comments
     * give "2 comments"; when both are zero the recap is hidden.
     */
    private void countLikes(Post post, TextView tvRecap) {
        listen(likeListeners, tvRecap, databaseReference.child("posts").child(post.getId()).child("likes"), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                post.setLikesCount(snapshot.getChildrenCount());
                if (post.getLikesCount() > 0) {
                    String recap = formatCount(post.getLikesCount()) + " likes";
                    if (post.getCommentsCount() > 0) {
                        recap += " \u2022 " + formatCount(post.getCommentsCount()) + " comments";
                    }
                    tvRecap.setText(recap);
                    tvRecap.setVisibility(View.VISIBLE);
                } else if (post.getCommentsCount() > 0) {
                    String recap = post.getCommentsCount() + " comments";
                    tvRecap.setText(recap);
                    tvRecap.setVisibility(View.VISIBLE);
                } else {
                    tvRecap.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Live listener on postComments/<id>. The comment total first becomes the number of direct
     * comments, then each comment starts a one-shot countReplies read that adds its replies. The
     * recap is written here only when there are no comments; otherwise countReplies writes it.
     */
    private void countComments(Post post, TextView tvRecap) {
        listen(commentListeners, tvRecap, databaseReference.child("postComments").child(post.getId()), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                post.setCommentsCount(snapshot.getChildrenCount());
                if (snapshot.getChildrenCount() == 0) {
                    if (post.getLikesCount() > 0) {
                        String recap = formatCount(post.getLikesCount()) + " likes";
                        tvRecap.setText(recap);
                        tvRecap.setVisibility(View.VISIBLE);
                    } else {
                        tvRecap.setVisibility(View.GONE);
                    }
                }
                for (DataSnapshot childComment : snapshot.getChildren()) {
                    String commentId = childComment.getKey();
                    countReplies(post, tvRecap, commentId);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void countReplies(Post post, TextView tvRecap, String commentId) {
        databaseReference.child("commentReplies").child(commentId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Adds one comment's reply count to the Post's running total and rewrites the
                // recap. Example: 2 comments with 1 and 0 replies: countComments sets 2, the first
                // callback makes it 3 and the second leaves it at 3, so the recap ends at "3
                // comments", with likes in front if there are any.
                post.setCommentsCount(post.getCommentsCount() + snapshot.getChildrenCount());
                if (post.getCommentsCount() > 0) {
                    String recap = formatCount(post.getCommentsCount()) + " comments";
                    if (post.getLikesCount() > 0) {
                        recap = formatCount(post.getLikesCount()) + " likes \u2022 " + recap;
                    }
                    tvRecap.setText(recap);
                    tvRecap.setVisibility(View.VISIBLE);
                } else if (post.getLikesCount() > 0) {
                    String recap = post.getLikesCount() + " likes";
                    tvRecap.setText(recap);
                    tvRecap.setVisibility(View.VISIBLE);
                } else {
                    tvRecap.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Keyed by post id, so rebinding the same post replaces its listener. It only stores the count
     * on the Post; no view here shows it.
     */
    private void countSaves(Post post) {
        listen(saveListeners, post.getId(), databaseReference.child("posts").child(post.getId()).child("saves"), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                post.setSavesCount(snapshot.getChildrenCount());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Short form for counts: below 1000 the number is shown as is, and above that with one decimal
     * and K, M or B, using the default locale's decimal sign. Example: 1500 gives 1.5K and 2000000
     * gives 2.0M. Zero or a negative count gives an empty string.
     */
    private String formatCount(long count) {
        if (count > 0)
            if (count < 1000) {
                return String.valueOf(count);
            } else if (count < 1000000) {
                return String.format(Locale.getDefault(),"%.1fK", (float) count / 1000);
            } else if (count < 1000000000) {
                return String.format(Locale.getDefault(),"%.1fM", (float) count / 1000000);
            } else {
                return String.format(Locale.getDefault(), "%.1fB", (float) count / 1000000000);
            }
        else {
            return "";
        }
    }

    /**
     * Lays out up to four hands from a string of four |-separated hands in the order N, E, S, W,
     * each hand a comma list of cards. A hand that is a single space marks a seat with no cards.
     */
    private void setPostDistribution(View itemView, String distribution) {
        LinearLayout linearN, linearE, linearS, linearW;
        TextView tvNorthS, tvNorthH, tvNorthD, tvNorthC, tvEastS, tvEastH, tvEastD, tvEastC, tvSouthS, tvSouthH, tvSouthD, tvSouthC, tvWestS, tvWestH, tvWestD, tvWestC;
        TextView tvN, tvS, tvE, tvW;

        linearN = itemView.findViewById(R.id.linearN);
        // The first time this view is bound, its original layout params are saved as a tag. They
        // are restored below after the one-hand case has replaced them with centered ones.
        if (linearN.getTag(R.id.linearN) == null) linearN.setTag(R.id.linearN, linearN.getLayoutParams());
        linearE = itemView.findViewById(R.id.linearE);
        linearS = itemView.findViewById(R.id.linearS);
        linearW = itemView.findViewById(R.id.linearW);
        tvNorthS = itemView.findViewById(R.id.tvNorthS);
        tvNorthH = itemView.findViewById(R.id.tvNorthH);
        tvNorthD = itemView.findViewById(R.id.tvNorthD);
        tvNorthC = itemView.findViewById(R.id.tvNorthC);
        tvEastS = itemView.findViewById(R.id.tvEastS);
        tvEastH = itemView.findViewById(R.id.tvEastH);
        tvEastD = itemView.findViewById(R.id.tvEastD);
        tvEastC = itemView.findViewById(R.id.tvEastC);
        tvSouthS = itemView.findViewById(R.id.tvSouthS);
        tvSouthH = itemView.findViewById(R.id.tvSouthH);
        tvSouthD = itemView.findViewById(R.id.tvSouthD);
        tvSouthC = itemView.findViewById(R.id.tvSouthC);
        tvWestS = itemView.findViewById(R.id.tvWestS);
        tvWestH = itemView.findViewById(R.id.tvWestH);
        tvWestD = itemView.findViewById(R.id.tvWestD);
        tvWestC = itemView.findViewById(R.id.tvWestC);
        tvN = itemView.findViewById(R.id.tvN);
        tvE = itemView.findViewById(R.id.tvE);
        tvS = itemView.findViewById(R.id.tvS);
        tvW = itemView.findViewById(R.id.tvW);

        // Fewer than four parts leaves the views as they were. Example: "sA,hK|sQ| | " splits into
        // north [sA, hK], east [sQ], and south and west as a single space each. A space is not an
        // empty string, so split keeps those trailing parts.
        String[] split = distribution.split("\\|");
        if (split.length < 4) return;
        String[] north, east, south, west;

        north = split[0].split(",");
        east = split[1].split(",");
        south = split[2].split(",");
        west = split[3].split(",");

        setCard(north, tvNorthS, tvNorthH, tvNorthD, tvNorthC);
        setCard(east, tvEastS, tvEastH, tvEastD, tvEastC);
        setCard(south, tvSouthS, tvSouthH, tvSouthD, tvSouthC);
        setCard(west, tvWestS, tvWestH, tvWestD, tvWestC);

        // The full four-seat layout is restored before seats are hidden according to how many
        // hands are undealt.
        linearN.setLayoutParams((ViewGroup.LayoutParams) linearN.getTag(R.id.linearN));
        linearN.setVisibility(View.VISIBLE);
        linearE.setVisibility(View.VISIBLE);
        linearS.setVisibility(View.VISIBLE);
        linearW.setVisibility(View.VISIBLE);
        tvN.setVisibility(View.VISIBLE);
        tvS.setVisibility(View.VISIBLE);
        tvE.setVisibility(View.VISIBLE);
        tvW.setVisibility(View.VISIBLE);

        // A seat counts as dealt unless its first entry is exactly one space.
        boolean northDealt = !north[0].equals(" ");
        boolean eastDealt = !east[0].equals(" ");
        boolean southDealt = !south[0].equals(" ");
        boolean westDealt = !west[0].equals(" ");

        // Number of hands left empty
        int countEmpty = 0;
        for (String[] array : new String[][]{north, east, south, west}) {
            if (array[0].equals(" ")) countEmpty++;
        }

        // With one or two empty seats, an empty north or south slot is removed, while an empty
        // east or west slot is made invisible so it still takes up its space. With no empty seats,
        // or all four empty, every slot stays visible.
        if (countEmpty == 1 || countEmpty == 2) {
            if (!northDealt) {
                linearN.setVisibility(View.GONE);
            }

            if (!southDealt) {
                linearS.setVisibility(View.GONE);
            }

            if (!eastDealt) {
                linearE.setVisibility(View.INVISIBLE);
            }

            if (!westDealt) {
                linearW.setVisibility(View.INVISIBLE);
            }
        } else if (countEmpty == 3) {
            // Only one hand is dealt: show it centered in the north slot
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            linearN.setLayoutParams(lp);

            linearE.setVisibility(View.GONE);
            linearS.setVisibility(View.GONE);
            linearW.setVisibility(View.GONE);
            tvN.setVisibility(View.GONE);
            tvS.setVisibility(View.GONE);
            tvE.setVisibility(View.GONE);
            tvW.setVisibility(View.GONE);

            // The single dealt hand is drawn into the north views. If north is the dealt seat,
            // setCard above has already done this and none of these branches run.
            if (eastDealt) {
                setCard(east, tvNorthS, tvNorthH, tvNorthD, tvNorthC);
            }

            if (southDealt) {
                setCard(south, tvNorthS, tvNorthH, tvNorthD, tvNorthC);
            }

            if (westDealt) {
                setCard(west, tvNorthS, tvNorthH, tvNorthD, tvNorthC);
            }
        }
    }

    /**
     * Clears the four suit views, then appends each card's rank and a space to the view for its
     * leading suit letter. Example: [sA, h10, sK] gives spades "A K " and hearts "10 ". Empty
     * entries are skipped and other leading letters are ignored; an undealt hand leaves all four
     * views empty.
     */
    private void setCard(String[] array, TextView tvSpade, TextView tvHeart, TextView tvDiamond, TextView tvClub) {
        tvSpade.setText("");
        tvHeart.setText("");
        tvDiamond.setText("");
        tvClub.setText("");

        if (array[0].equals(" ")) return;

        for (String card : array) {
            if (card.isEmpty()) continue;
            String value = card.substring(1);
            char suit = card.charAt(0);

            switch (suit) {
                case 's': {
                    tvSpade.setText(tvSpade.getText() + value + " ");
                    break;
                }
                case 'h': {
                    tvHeart.setText(tvHeart.getText() + value + " ");
                    break;
                }
                case 'd': {
                    tvDiamond.setText(tvDiamond.getText() + value + " ");
                    break;
                }
                case 'c': {
                    tvClub.setText(tvClub.getText() + value + " ");
                    break;
                }
            }
        }
    }

    /**
     * Reads "vulnerability|calls". N-S tints the north and south lines red, E-W tints east and
     * west, and All tints all four; any other value leaves all four in the primary color, which is
     * set first because the row may be recycled.
     */
    private void setPostBidding(View itemView, String bidding) {
        String[] split = bidding.split("\\|");
        // Only a string made of nothing but | splits into zero parts; an empty string still gives
        // one empty part.
        if (split.length < 1) return;
        String vulnerable = split[0];

        View lineN = itemView.findViewById(R.id.lineN);
        View lineE = itemView.findViewById(R.id.lineE);
        View lineS = itemView.findViewById(R.id.lineS);
        View lineW = itemView.findViewById(R.id.lineW);

        lineN.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
        lineS.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
        lineE.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
        lineW.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));

        if (vulnerable.equals("N-S") || vulnerable.equals("All")) {
            lineN.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_a700)));
            lineS.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_a700)));
        }

        if (vulnerable.equals("E-W") || vulnerable.equals("All")) {
            lineE.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_a700)));
            lineW.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_a700)));
        }

        // Without a calls section only the vulnerability colors are shown. The grid and dealer
        // labels are cleared.
        if (split.length < 2) {
            ((ExpandableHeightGridView) itemView.findViewById(R.id.gridview)).setAdapter(null);
            itemView.findViewById(R.id.tvDealerN).setVisibility(View.GONE);
            itemView.findViewById(R.id.tvDealerE).setVisibility(View.GONE);
            itemView.findViewById(R.id.tvDealerS).setVisibility(View.GONE);
            itemView.findViewById(R.id.tvDealerW).setVisibility(View.GONE);
            return;
        }
        // Calls are comma-separated. split drops trailing empty strings, and Arrays.asList returns
        // a fixed-size list backed by the array.
        List<String> biddingList = Arrays.asList(split[1].split(","));
        ExpandableHeightGridView gridView = itemView.findViewById(R.id.gridview);
        PostBiddingAdapter postBiddingAdapter = new PostBiddingAdapter(context, R.id.gridview, biddingList);
        gridView.setAdapter(postBiddingAdapter);
        gridView.setClickable(false);
        gridView.setPressed(false);
        gridView.setEnabled(false);
        gridView.setExpanded(true);
        postBiddingAdapter.notifyDataSetChanged();

        TextView tvDealerN = itemView.findViewById(R.id.tvDealerN);
        TextView tvDealerE = itemView.findViewById(R.id.tvDealerE);
        TextView tvDealerS = itemView.findViewById(R.id.tvDealerS);
        TextView tvDealerW = itemView.findViewById(R.id.tvDealerW);

        // All dealer labels are hidden first so that only the one chosen below stays visible.
        tvDealerN.setVisibility(View.GONE);
        tvDealerE.setVisibility(View.GONE);
        tvDealerS.setVisibility(View.GONE);
        tvDealerW.setVisibility(View.GONE);

        // The dealer label comes from the index of the last empty call: 0 shows N, 1 shows E, 2
        // shows S, no empty call shows W, and 3 or higher shows no label. Example: ",,1C,Pass" has
        // its last empty entry at index 1, so E is shown.
        int lastEmpty = biddingList.lastIndexOf("");

        if (lastEmpty != -1) {
            switch (lastEmpty) {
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
        } else {
            tvDealerW.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills a freshly inflated comment sheet. The shared bundle is cleared first so the sheet
     * starts in comment mode. The CommentListAdapter receives the input field and the bundle, and
     * a send posts a reply instead of a comment whenever the bundle holds a COMMENT_ID.
     */
    private void setCommentView(Post post, View commentBottomSheet, BottomSheetDialog bottomSheetDialoag) {
        SocialAutoCompleteTextView etComment = commentBottomSheet.findViewById(R.id.etComment);
        ImageView btnSend = commentBottomSheet.findViewById(R.id.btnSend);
        TextView tvCount = commentBottomSheet.findViewById(R.id.tvCount);
        ImageView btnClose = commentBottomSheet.findViewById(R.id.btnClose);
        RecyclerView rv = commentBottomSheet.findViewById(R.id.rv);

        bundle.clear();
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(context));
        List<Comment> commentList = new ArrayList<>();
        CommentListAdapter commentListAdapter = new CommentListAdapter(context, commentList, etComment, bundle);
        rv.setAdapter(commentListAdapter);
        loadComments(post, commentList, commentListAdapter, tvCount);

        btnClose.setOnClickListener(v -> bottomSheetDialoag.dismiss());

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send icon turns primary while there is text and grey when the field is
                // empty; the click handler also ignores empty input.
                if (s.length() > 0) {
                    btnSend.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
                } else {
                    btnSend.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_500)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnSend.setOnClickListener(v -> {
            if (etComment.getText().length() <= 0) return;

            // New comment: a push key is generated under postComments/<postId>, the map is written
            // there, and the same comment is put at the top of the local list so it appears
            // without a reload. The post owner is notified unless they wrote it.
            if (bundle.getString("COMMENT_ID") == null) {
                String commentId = databaseReference.child("postComments").child(post.getId()).push().getKey();
                if (commentId == null) return;

                Map<String, Object> commentMap = new HashMap<>();
                commentMap.put("userId", auth.getUid());
                commentMap.put("text", String.valueOf(etComment.getText()));
                commentMap.put("timeMillis", Calendar.getInstance().getTimeInMillis());
                databaseReference.child("postComments").child(post.getId()).child(commentId).setValue(commentMap);

                Comment commentObj = new Comment();
                commentObj.setId(commentId);
                commentObj.setPostId(post.getId());
                commentObj.setUserId(auth.getUid());
                commentObj.setText(String.valueOf(etComment.getText()));
                commentObj.setTimeMillis(Calendar.getInstance().getTimeInMillis());
                commentList.add(0, commentObj);
                commentListAdapter.notifyDataSetChanged();

                // NOTIF AREA
                if (auth.getCurrentUser() != null && auth.getUid() != null && !auth.getUid().equals(post.getUserId())) {
                    NotifSender notifSender = new NotifSender();
                    // The payload joins the post id and the comment id with | so the notification
                    // can point to this comment.
                    notifSender.sendNotification(auth.getUid(), post.getUserId(), "comment post", "Comment on Your Post", auth.getCurrentUser().getDisplayName() + " comment on your post", "postId:" + commentObj.getPostId() + "|commentId:" + commentObj.getId());
                }
            } else {
                // Reply mode: a push key supplies the reply id, and the reply is written under
                // commentReplies/<commentId>/<replyId> and appended to the adapter's current reply
                // list. The comment's author and the post's owner are each notified unless they
                // are the sender, so one person can receive both notifications.
                String commentId = bundle.getString("COMMENT_ID");
                String replyId = databaseReference.child("commentReplies").child(post.getId()).push().getKey();

                if (commentId == null || replyId == null) return;

                Map<String, Object> replyMap = new HashMap<>();
                replyMap.put("userId", auth.getUid());
                replyMap.put("text", String.valueOf(etComment.getText()));
                replyMap.put("timeMillis", Calendar.getInstance().getTimeInMillis());
                databaseReference.child("commentReplies").child(commentId).child(replyId).setValue(replyMap);

                Reply replyObj = new Reply();
                replyObj.setId(replyId);
                replyObj.setCommentId(commentId);
                replyObj.setUserId(auth.getUid());
                replyObj.setComment(commentListAdapter.getSelectedComment());
                replyObj.setText(String.valueOf(etComment.getText()));
                replyObj.setTimeMillis(Calendar.getInstance().getTimeInMillis());
                commentListAdapter.getReplyList().add(replyObj);
                commentListAdapter.getReplyAdapter().notifyDataSetChanged();

                // NOTIF AREA
                if (auth.getCurrentUser() != null && auth.getUid() != null && !auth.getUid().equals(replyObj.getComment().getUserId())) {
                    NotifSender notifSender = new NotifSender();
                    notifSender.sendNotification(auth.getUid(), replyObj.getComment().getUserId(), "reply comment", "Reply Your Comment", auth.getCurrentUser().getDisplayName() + " replied your comment", "postId:" + replyObj.getComment().getPostId() + "|commentId:" + replyObj.getCommentId() + "|replyId:" + replyObj.getId());
                }

                if (auth.getCurrentUser() != null && auth.getUid() != null && !auth.getUid().equals(post.getUserId())) {
                    NotifSender notifSender = new NotifSender();
                    notifSender.sendNotification(auth.getUid(), post.getUserId(), "comment post", "Comment on Your Post", auth.getCurrentUser().getDisplayName() + " comment on your post", "postId:" + replyObj.getComment().getPostId() + "|commentId:" + replyObj.getCommentId());
                }
            }

            // Input and bundle are reset after either kind of send so the next send is a plain
            // comment. The keyboard is then hidden from whichever view has focus.
            etComment.setText("");
            etComment.setHint("Add comment...");
            bundle.clear();

            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * One-shot read of the post's comments ordered by timeMillis. The signed-in user's comments
     * are each inserted at index 0, so they come first in reverse order, followed by everyone
     * else's oldest first. The count label uses the Post's comment total, which includes the
     * replies counted by countComments.
     */
    private void loadComments(@NonNull Post post, List<Comment> commentList, CommentListAdapter commentListAdapter, TextView tvCount) {
        databaseReference.child("postComments").child(post.getId()).orderByChild("timeMillis").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                commentList.clear();

                for (DataSnapshot data : snapshot.getChildren()) {
                    Comment commentObj = data.getValue(Comment.class);
                    if (commentObj == null) continue;

                    commentObj.setId(data.getKey());
                    commentObj.setPostId(post.getId());

                    if (commentObj.getUserId().equals(auth.getUid())) {
                        commentList.add(0, commentObj);
                    } else {
                        commentList.add(commentObj);
                    }
                }

                String recap = formatCount(post.getCommentsCount()) + " comments";
                tvCount.setText(recap);

                commentListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * One header plus one ad slot when there are posts, and only the header when the list is
     * empty. Example: 1 post gives 3 rows, namely the header, the post and the ad.
     */
    @Override
    public int getItemCount() {
        if (postList.size() > 0) {
            return postList.size() + 2;
        } else {
            return postList.size() + 1;
        }
    }

    // Position 0 is the menu and position 2 the ad, so posts are shifted around them
    private int getRealPosition(int position) {
        if (position == 1) {
            return 0;
        } else {
            return position - 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The positions are fixed: 0 is the header and 2 is the ad. With one post, position 2
        // still exists and is the ad row.
        if (position == 0) {
            return MENU;
        } else if (position == 2) {
            return AD;
        } else {
            return CONTENT;
        }
    }

    /**
     * Holds the views for every row type. Fields whose id is absent from the row's layout are
     * null, so each bind path must touch only its own fields; the header fields come from
     * list_home_menu and the rest from list_post.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvGreet, tvVersion;
        private final TextView etPost;
        private final CardView btnBiddingBox, btnCalculator, btnConvention;
        private final LinearLayout btnPostPhoto, btnPostDistribution, btnPostBidding;

        private final ImageView imgProfile;
        private final TextView tvName, tvUsername;
        private final ExpandableTextView tvText;
        private final TextView tvRecap;
        private final View vBidding, vDistribution, vBlank;
        private final ViewPager vPhoto;
        private final TextView tvPage;
        private final LinearLayout btnLike, btnComment, btnShare;
        private final ImageView imgLike, btnSave, btnMore;

        private final RichLinkViewTwitter richLinkView;

        @SuppressLint("CutPasteId")
        public ViewHolder(View itemView) {
            super(itemView);

            tvGreet = itemView.findViewById(R.id.tvGreet);
            tvVersion = itemView.findViewById(R.id.tvVersion);
            etPost = itemView.findViewById(R.id.etPost);
            btnBiddingBox = itemView.findViewById(R.id.menuBid);
            btnCalculator = itemView.findViewById(R.id.menuCalculator);
            btnConvention = itemView.findViewById(R.id.menuConvention);
            btnPostPhoto = itemView.findViewById(R.id.btnPhoto);
            btnPostDistribution = itemView.findViewById(R.id.btnCardDistribution);
            btnPostBidding = itemView.findViewById(R.id.btnBidding);

            imgProfile = itemView.findViewById(R.id.imgProfile);
            tvName = itemView.findViewById(R.id.tvName);
            tvUsername = itemView.findViewById(R.id.tvUsername);

            tvText = itemView.findViewById(R.id.tvText);
            tvRecap = itemView.findViewById(R.id.tvRecap);

            vBidding = itemView.findViewById(R.id.vBidding);
            vDistribution = itemView.findViewById(R.id.vDistribution);
            vPhoto = itemView.findViewById(R.id.viewPager);

            vBlank = itemView.findViewById(R.id.blank);
            tvPage = itemView.findViewById(R.id.tvPage);

            btnLike = itemView.findViewById(R.id.btnLike);
            imgLike = itemView.findViewById(R.id.imgLike);
            btnComment = itemView.findViewById(R.id.btnComment);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnMore = itemView.findViewById(R.id.btnMore);
            btnSave = itemView.findViewById(R.id.btnSave);

            richLinkView = itemView.findViewById(R.id.richLinkView);
        }
    }
}
