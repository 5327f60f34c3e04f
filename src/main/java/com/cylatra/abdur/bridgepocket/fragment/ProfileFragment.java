/*
 * Shows the signed-in user's profile and posts, kept current by Firebase Realtime Database
 * listeners, and also uploads a new profile photo and generates batches of table QR images saved
 * to the gallery. On each resume checkUser detaches every listener it registered before and, when
 * a user is signed in, registers fresh ones for the user record, the follower and following counts
 * and the list of post ids. Each post id then gets its own listener in postListeners, which fills
 * a shared Post object in place. A photo change runs from the document picker through
 * onActivityResult and a Storage upload, then writes the download URL into the user's photo field.
 * QR creation runs generateQR and the gallery save on a worker thread and posts progress and
 * results to the main looper.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cylatra.abdur.bridgepocket.DeviceIdActivity;
import com.cylatra.abdur.bridgepocket.EditProfileActivity;
import com.cylatra.abdur.bridgepocket.FollowersActivity;
import com.cylatra.abdur.bridgepocket.FollowingActivity;
import com.cylatra.abdur.bridgepocket.MainActivity;
import com.cylatra.abdur.bridgepocket.MovementListActivity;
import com.cylatra.abdur.bridgepocket.PostSavedActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.SignInActivity;
import com.cylatra.abdur.bridgepocket.adapter.PostListAdapter;
import com.cylatra.abdur.bridgepocket.object.GlideHelper;
import com.cylatra.abdur.bridgepocket.object.Post;
import com.cylatra.abdur.bridgepocket.object.User;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult in onClick and matched again in
     * onActivityResult.
     */
    private final int REQUEST_IMAGE = 0;

    /**
     * Firebase uid set in checkUser; every user-scoped database and storage path is built from it,
     * so the load methods must run only after it is set.
     */
    private String userId;
    private FirebaseAuth auth;
    /**
     * Database root; removePostListeners rebuilds post references from it, so it must be the same
     * root the post listeners were added on.
     */
    private DatabaseReference databaseReference;
    /**
     * Created anew for each picker result and dismissed by whichever branch of the upload chain
     * ends it.
     */
    private ProgressDialog progressDialog;

    /**
     * Inflated root from onCreateView; setViews, setToolbar and setRecyclerView all find their
     * children through it, so it must be set before they run.
     */
    private View view;

    private ImageView imgProfile;
    private TextView tvName, tvUsername, tvBio, tvPosts, tvFollowers, tvFollowing;
    private Button btnEditProfile, btnLogin;
    private ImageView btnSetting, btnBookmark;
    private ImageButton btnChangePhoto;

    private Toolbar toolbar;
    private MenuItem menuSignOut;
    private View viewLoginFirst;

    /**
     * The adapter holds this same list: loadPosts refills it and each loadPost callback fills its
     * Post in place and then notifies the adapter.
     */
    private final List<Post> postList = new ArrayList<>();
    private PostListAdapter adapter;
    /**
     * One listener per post id on posts/<id>, keyed by id so removePostListeners can rebuild the
     * reference and detach it.
     */
    private final Map<String, ValueEventListener> postListeners = new HashMap<>();
    /**
     * Each top-level listener, keyed by the exact query it was added on, so removeListeners can
     * detach it from that query.
     */
    private final Map<Query, ValueEventListener> listeners = new HashMap<>();

    /**
     * Derived from the username in loadUser; sent to MovementListActivity and controls whether the
     * Movement menu item is visible. It stays false until the first user callback arrives.
     */
    private boolean isAdmin = false;

    public ProfileFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        // setToolbar runs inside setViews, so menuSignOut is assigned before onResume reads it.
        setViews();
        setRecyclerView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a sign-in finished in another activity shows up here and the
        // listeners are rebuilt for the current uid.
        checkUser();
        menuSignOut.setVisible((auth.getCurrentUser() != null));
    }

    private void checkUser() {
        // Detaches first, so repeated resumes or a sign-out leave neither duplicate listeners nor
        // listeners for the previous uid.
        removeListeners();
        if(auth.getCurrentUser() != null) {
            viewLoginFirst.setVisibility(View.GONE);

            userId = auth.getUid();
            loadUser();
            loadFollowersCount();
            loadFollowingCount();
            loadPosts();
        }
        else {
            // Signed out: only the title is reset; the other views keep their last text while
            // viewLoginFirst is shown.
            toolbar.setTitle("Profile");
            viewLoginFirst.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Binds the views and routes all their clicks to onClick, which tells them apart by object
     * identity.
     */
    private void setViews() {
        setToolbar();

        imgProfile = view.findViewById(R.id.imgProfile);
        tvName = view.findViewById(R.id.tvName);
        tvUsername = view.findViewById(R.id.tvUsername);
        tvBio = view.findViewById(R.id.tvBio);
        tvPosts = view.findViewById(R.id.tvPost);
        tvFollowers = view.findViewById(R.id.tvFollower);
        tvFollowing = view.findViewById(R.id.tvFollowing);
        btnEditProfile = view.findViewById(R.id.btnEditProfile);
        btnSetting = view.findViewById(R.id.btnSetting);
        btnBookmark = view.findViewById(R.id.btnBookmark);
        btnChangePhoto = view.findViewById(R.id.btnChangePhoto);
        viewLoginFirst = view.findViewById(R.id.viewLoginFirst);
        btnLogin = view.findViewById(R.id.btnLogin);

        btnEditProfile.setOnClickListener(this);
        btnChangePhoto.setOnClickListener(this);
        btnBookmark.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        tvFollowers.setOnClickListener(this);
        tvFollowing.setOnClickListener(this);
        tvBio.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }

    /**
     * The menu is inflated into the toolbar itself rather than through onCreateOptionsMenu, so
     * each item gets its own click listener here.
     */
    private void setToolbar() {
        toolbar = view.findViewById(R.id.toolbar);

        toolbar.inflateMenu(R.menu.toolbar_profile_fragment);

        Menu menu = toolbar.getMenu();
        MenuItem menuShareDevice = menu.findItem(R.id.menuShareDevice);
        MenuItem menuCreateTable = menu.findItem(R.id.menuCreateTableQR);
        MenuItem menuMovement = menu.findItem(R.id.menuMovement);
        menuSignOut = menu.findItem(R.id.menuSignOut);

        menuShareDevice.setOnMenuItemClickListener(item -> {
            startActivity(new Intent(getActivity(), DeviceIdActivity.class));

            return true;
        });

        menuCreateTable.setOnMenuItemClickListener(item -> {
            showDialogCreateTableQR();

            return true;
        });

        menuMovement.setOnMenuItemClickListener(item -> {
            Intent intent = new Intent(getActivity(), MovementListActivity.class);
            intent.putExtra("IS_ADMIN", isAdmin);
            startActivity(intent);

            return true;
        });

        menuSignOut.setOnMenuItemClickListener(item -> {
            // Unsubscribes from every tournament topic the host activity lists before signing out;
            // the cast requires the fragment to be hosted by MainActivity.
            for (String tournament : ((MainActivity)getActivity()).getTournamentList()) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(tournament);
            }

            FirebaseAuth.getInstance().signOut();
            // With no current user left, checkUser detaches all listeners and shows the sign-in
            // prompt.
            checkUser();
            menuSignOut.setVisible(false);
            // Hidden here directly, because loadUser will not fire again to recompute isAdmin
            // after sign-out.
            menuMovement.setVisible(false);

            return true;
        });
    }

    /**
     * Live listener on users/<uid>: it fires once with the current data and again on each change,
     * including the photo and bio written by this fragment.
     */
    private void loadUser() {
        DatabaseReference dbRef = databaseReference.child("users").child(userId);
        listeners.put(dbRef, dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                // The record is shown only when username, name, country and date of birth are all
                // present; otherwise the views keep what they showed before.
                if(user != null && user.getUsername() != null && user.getName() != null && user.getCountry() != null && user.getDateOfBirth() != null) {
                    tvName.setText(user.getName());
                    tvUsername.setText("@" + user.getUsername());
                    toolbar.setTitle(user.getUsername());

                    if(user.getBio() != null)
                        tvBio.setText(user.getBio());
                    else {
                        // getResources needs an attached fragment, so the placeholder is skipped
                        // when the callback arrives after the fragment has detached.
                        if(getContext() != null)
                            tvBio.setText(getResources().getText(R.string.put_your_bio_here));
                    }

                    if(user.getPhoto() == null)
                        imgProfile.setImageResource(R.drawable.ic_baseline_account_circle_24);
                    else {
                        if (GlideHelper.isValidContextForGlide(getContext()))
                            Glide.with(getContext()).load(user.getPhoto()).into(imgProfile);
                    }

                    // isAdmin is true when the username is one of five fixed names; it is
                    // recomputed on every change to the user record.
                    if(user.getUsername().equals("adminalpha") || user.getUsername().equals("adminbravo") || user.getUsername().equals("admincharlie") || user.getUsername().equals("admindelta") || user.getUsername().equals("adminecho"))
                        isAdmin = true;
                    else
                        isAdmin = false;

                    toolbar.getMenu().findItem(R.id.menuMovement).setVisible(isAdmin);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        }));
    }

    /**
     * Reverse layout with stack-from-end draws the last list element at the top. For example, a
     * list [a, b, c] shows c first, and the view opens at that newest end.
     */
    private void setRecyclerView() {
        RecyclerView rv = view.findViewById(R.id.rv);

        rv.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        rv.setLayoutManager(linearLayoutManager);
        // The adapter receives the shared postList, so clearing or filling that list changes what
        // the adapter shows once it is notified.
        adapter = new PostListAdapter(getActivity(), postList);
        rv.setAdapter(adapter);
    }

    private void loadPosts() {
        // Children of users/<uid>/posts sorted by their stored values; combined with the reversed
        // layout, the child with the largest value is shown on top.
        Query dbRef = databaseReference.child("users").child(userId).child("posts").orderByValue();
        listeners.put(dbRef, dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The post count is the number of ids under the user's node, set before any single
                // post has loaded.
                String posts = String.valueOf(snapshot.getChildrenCount());
                tvPosts.setText(posts);

                // Per-post listeners from the previous snapshot are detached before the rebuild,
                // so ids that were removed stop firing into the new list.
                removePostListeners();
                postList.clear();
                for(DataSnapshot postId : snapshot.getChildren()) {
                    Post post = new Post();
                    post.setId(postId.getKey());
                    // Each Post enters the list with only its id; its own listener fills in the
                    // other fields later and notifies the adapter.
                    loadPost(post);
                    postList.add(post);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        }));
    }

    /**
     * Listens on posts/<id> and copies the fields into the Post object already in postList, so the
     * list entry updates in place rather than being replaced.
     */
    private void loadPost(Post post) {
        DatabaseReference dbRef = databaseReference.child("posts").child(post.getId());
        postListeners.put(post.getId(), dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Once the post node no longer exists, this Post is taken out of the shared list
                // and the adapter is refreshed.
                if(snapshot.getValue() == null) {
                    postList.remove(post);
                    adapter.notifyDataSetChanged();
                }
                else {
                    Post temp = snapshot.getValue(Post.class);
                    post.setUserId(temp.getUserId());
                    post.setLanguage(temp.getLanguage());
                    post.setTimeMillis(temp.getTimeMillis());
                    post.setText(temp.getText());
                    post.setDistribution(temp.getDistribution());
                    post.setBidding(temp.getBidding());

                    // Image URLs are gathered in child order and set only when there is at least
                    // one.
                    List<String> images = new ArrayList<>();
                    for(DataSnapshot imageSnapshot : snapshot.child("images").getChildren()) {
                        images.add(imageSnapshot.getValue().toString());
                    }
                    if(images.size() > 0)
                        post.setImages(images);

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        }));
    }

    /**
     * Only ids were stored, so each reference is rebuilt as posts/<id> from the root before
     * detaching; the map is then emptied.
     */
    private void removePostListeners() {
        for(Map.Entry<String, ValueEventListener> entry : postListeners.entrySet()) {
            databaseReference.child("posts").child(entry.getKey()).removeEventListener(entry.getValue());
        }
        postListeners.clear();
    }

    /**
     * Detaches the top-level listeners and then every per-post listener, leaving both maps empty.
     */
    private void removeListeners() {
        for(Map.Entry<Query, ValueEventListener> entry : listeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        listeners.clear();
        removePostListeners();
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached here so their callbacks stop writing into views whose layout is
        // being torn down.
        removeListeners();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("UPLOAD IMAGE", "onActivityResult: requestCode="+requestCode+", resultCode="+resultCode);

        // The dialog cannot be cancelled by the user; each failure branch below, or the final step
        // of putImageInStorage, dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Uploading Image");
        progressDialog.setCancelable(false);

        progressDialog.show();

        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final Uri uri = data.getData();
                    Log.d("UPLOADING", "Uri: " + uri.toString());

                    // Storage object path is <uid>/profile/<last segment of the picked uri>, so
                    // choosing the same document again writes to the same object.
                    StorageReference imageRef = FirebaseStorage.getInstance().getReference(userId).child("profile").child(uri.getLastPathSegment());
                    putImageInStorage(imageRef, uri);
                }
                else {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Upload Failed", Toast.LENGTH_SHORT).show();
                    Log.w("WRITE FAILED", "Unable to write message to database.");
                }
            }
            else {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Upload Failed", Toast.LENGTH_SHORT).show();
                Log.w("UPLOAD FAILED", "result code != RESULT_OK");
            }
        }
    }

    /**
     * Two chained tasks: upload the file, then fetch its download URL. Both listeners are bound to
     * the activity, which Play services Tasks removes when that activity stops.
     */
    private void putImageInStorage(StorageReference storageReference, Uri uri) {
        storageReference.putFile(uri).addOnCompleteListener(getActivity(), task -> {
            if (task.isSuccessful()) {
                task.getResult().getMetadata().getReference().getDownloadUrl().addOnCompleteListener(getActivity(), newTask -> {
                    if (newTask.isSuccessful()) {
                        String profileUri = newTask.getResult().toString();

                        // Writing users/<uid>/photo also triggers the loadUser listener, which
                        // loads the same URL into imgProfile again.
                        databaseReference.child("users").child(userId).child("photo").setValue(profileUri);
                        Glide.with(getActivity()).load(profileUri).into(imgProfile);


                        // A one-element array for the full-screen viewer; tapping the photo opens
                        // this URL only after an upload finished in this session.
                        String[] imgUri = {profileUri};
                        imgProfile.setOnClickListener(v -> {
                            new StfalconImageViewer.Builder<>(getActivity(), imgUri, (imageView, imageUrl) -> {
                                Glide.with(getActivity()).load(imageUrl).into(imageView);
                            }).show();
                        });

                        progressDialog.dismiss();
                    }
                    else {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "Upload Failed", Toast.LENGTH_SHORT).show();
                        Log.w("WRITE FAILED", "Unable to write message to database.");
                    }
                });
            } else {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Upload Failed", Toast.LENGTH_SHORT).show();
                Log.w("UPLOAD IMAGE FAILED", "Image upload task was not successful.", task.getException());
            }
        });
    }

    /**
     * Followers count is the number of children under followers/<uid>, refreshed on every change.
     */
    private void loadFollowersCount() {
        DatabaseReference dbRef = databaseReference.child("followers").child(userId);
        listeners.put(dbRef, dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String followers = String.valueOf(snapshot.getChildrenCount());
                tvFollowers.setText(followers);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        }));
    }

    /**
     * Following count is the number of children under following/<uid>, refreshed on every change.
     */
    private void loadFollowingCount() {
        DatabaseReference dbRef = databaseReference.child("following").child(userId);
        listeners.put(dbRef, dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String following = String.valueOf(snapshot.getChildrenCount());
                tvFollowing.setText(following);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        }));
    }

    /**
     * Bio editor: the field is prefilled with the current bio unless it shows the placeholder
     * text.
     */
    private void showDialogEditBio() {
        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_bio, null);

        EditText etBio = dialogView.findViewById(R.id.etBio);
        Button btnSave = dialogView.findViewById(R.id.btnSave);

        if(!tvBio.getText().equals(getResources().getString(R.string.put_your_bio_here)))
            etBio.setText(tvBio.getText());

        btnSave.setOnClickListener(v1 -> {
            String bio = etBio.getText().toString().trim();

            // Input that is empty after trimming writes nothing, so this dialog never clears an
            // existing bio.
            if(!bio.equals(""))
                databaseReference.child("users").child(userId).child("bio").setValue(bio);

            dialog.dismiss();
        });

        dialog.setView(dialogView);
        dialog.show();
    }
    
    /**
     * Dialog to choose how many table QR codes to create, with a numeric field, plus and minus
     * buttons and a create button.
     */
    private void showDialogCreateTableQR() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_table_qr, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(dialogView);
        AlertDialog dialog = builder.create();

        EditText etNumberOfTables = dialogView.findViewById(R.id.etNumberOfTables);
        Button btnTablePlus = dialogView.findViewById(R.id.btnTablePlus);
        Button btnTableMin = dialogView.findViewById(R.id.btnTableMin);
        Button btnCreate = dialogView.findViewById(R.id.btnCreate);

        btnTableMin.setOnClickListener(v -> {
            int total = parseCount(etNumberOfTables.getText().toString());

            // Minus never goes below 1; text that does not parse counts as 0, so minus does
            // nothing and plus then sets 1.
            if(total > 1)
                etNumberOfTables.setText(String.valueOf(total - 1));
        });

        btnTablePlus.setOnClickListener(v -> {
            int total = parseCount(etNumberOfTables.getText().toString());

            etNumberOfTables.setText(String.valueOf(total + 1));
        });

        btnCreate.setOnClickListener(v -> {
            // Without permission the first tap only starts the request; the user has to tap Create
            // again once access is granted.
            if(!checkStoragePermissions()) {
                requestForStoragePermissions();
            }
            else {
                ProgressDialog pd = new ProgressDialog(getContext());
                pd.show();

                // Generating and saving run on a worker thread; toasts and progress text are
                // posted to the main looper.
                new Thread(() -> {
                    // A count of 0 or unparsable text yields an empty array, so nothing is saved
                    // and the failure message is shown.
                    Bitmap[] qrBitmaps = generateQR(parseCount(etNumberOfTables.getText().toString()), pd);

                    int qrSaved = 0;
                    for(int i=0; i < qrBitmaps.length; i++) {
                        int index = i;
                        new Handler(Looper.getMainLooper()).post(() -> pd.setMessage("Saving QR [" + (index+1) + "/" + qrBitmaps.length + "]"));

                        Calendar calendar = Calendar.getInstance();
                        // The gallery title is built from the current time in milliseconds, read
                        // anew for each image.
                        String qrCode = "tableQR-" + calendar.getTimeInMillis();
                        try {
                            // insertImage returns the new entry's URI string or null; only
                            // non-null results are counted as saved.
                            String status = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), qrBitmaps[i], qrCode, "QRCode Image");
                            if(status != null) {
                                Log.e("Save QR", status);
                                qrSaved++;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String message;
                    // Example: 3 codes requested and 2 inserted gives "2 QR Saved, check your
                    // Gallery".
                    if(qrSaved > 0)
                        message = (qrSaved + " QR Saved, check your Gallery");
                    else
                        message = "QR Generate Failed";

                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    });

                    pd.dismiss();
                    dialog.dismiss();
                }).start();
            }
        });
        dialog.show();
    }

    /**
     * Trims the text and parses it; for example " 12 " gives 12, while "", "abc" or a value beyond
     * int range gives 0.
     */
    private int parseCount(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * On Android 11 and above this needs all-files access; below that, both read and write runtime
     * permissions must be granted.
     */
    public boolean checkStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int write = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

            return read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * On Android 11 and above this opens this package's all-files access settings and, if that
     * launch throws, the general all-files screen; below that it asks for the runtime permissions
     * under code 240.
     */
    private void requestForStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                storageActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 240);
        }
    }

    /**
     * Registered as a field initializer, so registration happens when the fragment is constructed,
     * before it is created. The result code is ignored and the permission is checked again
     * directly.
     */
    private final ActivityResultLauncher<Intent> storageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                //here we will handle the result of our intent
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    //Android is 11 (R) or above
                    if (Environment.isExternalStorageManager()) {
                        //Manage External Storage Permissions Granted
                        Log.d("GRANTED", "onActivityResult: Manage External Storage Permissions Granted");
                    } else {
                        Toast.makeText(getContext(), "Storage Permissions Denied", Toast.LENGTH_SHORT).show();
                    }
                }
            });

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 240 matches requestForStoragePermissions; index 0 is write and index 1 is read, in
        // the order they were requested.
        if (requestCode == 240) {
            if (grantResults.length > 0) {
                boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean read = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if (read && write) {
                    Toast.makeText(getContext(), "Storage Permissions Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Storage Permissions Denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * For each code, a new key under tableQR is encoded as "tableQR/<key>" at three quarters of
     * the screen width, and the key is printed in a white strip below. Example: on a
     * 1080-pixel-wide screen dimen is 810, so the bitmap is 810 by 860.
     */
    public Bitmap[] generateQR(int numberOfQR, ProgressDialog pd) {
        Bitmap[] bitmaps = new Bitmap[numberOfQR];

        for(int i=0; i < numberOfQR; i++) {
            int index = i;
            new Handler(Looper.getMainLooper()).post(() -> pd.setMessage("Generating QR [" + (index+1) + "/" + numberOfQR + "]"));
            // push().getKey() builds a unique key on the client without a network round trip; it
            // is also used as the printed label.
            String qrId = databaseReference.child("tableQR").push().getKey();

            String bitmapFilename = "tableQR/"+qrId;
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int dimen = (width * 3) / 4;

            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            try {
                BitMatrix bitMatrix = writer.encode(bitmapFilename, BarcodeFormat.QR_CODE, dimen, dimen, hints);
                // The 50 extra rows below the square code form the white strip that holds the key
                // text.
                int height = bitMatrix.getHeight() + 50;
                width = bitMatrix.getWidth();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        // The matrix is square, so comparing y with width keeps reads inside it;
                        // rows past it are painted white.
                        if(y < width)
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        else
                            bmp.setPixel(x, y, Color.WHITE);
                    }
                }


                //penambahan text dibawah qr code
                Canvas mCanvas = new Canvas(bmp);
                Paint mPaint = new Paint();
                mPaint.setColor(Color.BLACK);
                mPaint.setAlpha(255);
                mPaint.setTextSize(60);
                mPaint.setAntiAlias(true);
                // The key is drawn 50 px from the left edge with its baseline 20 px above the
                // bottom, inside the added strip.
                mCanvas.drawText(qrId, 50, height - 20, mPaint);

                bitmaps[i] = bmp;
                // The key is recorded in the database only after its bitmap was built
                // successfully.
                databaseReference.child("tableQR").child(qrId).child("id").setValue(qrId);
            }
            catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(getContext(), "QR Generate Failed", Toast.LENGTH_LONG).show();
                });
                pd.dismiss();
            }
        }

        return bitmaps;
    }

    /**
     * Draws the QR and then a logo scaled to 5/27 of the canvas width, centred by width on both
     * axes. Example: width 810 gives a 150-pixel logo at (330, 330), the centre of the top square
     * even when the bitmap is taller.
     */
    public Bitmap attachLogoToQr(Bitmap logo, Bitmap qr) {
        Bitmap bmOverlay = Bitmap.createBitmap(qr.getWidth(), qr.getHeight(), qr.getConfig());

        //canvas
        Canvas canvas = new Canvas(bmOverlay);
        final int canvasWidth = canvas.getWidth();

        //qr code
        canvas.drawBitmap(qr, new Matrix(), null);

        //logo
        int logoDimen = (5 * canvasWidth)/27;
        logo = Bitmap.createScaledBitmap(logo, logoDimen, logoDimen, true);
        int centreX = (canvasWidth - logo.getWidth()) /2 ;
        int centreY = (canvasWidth - logo.getHeight()) /2 ;
        canvas.drawBitmap(logo, centreX, centreY, null);
        return bmOverlay;
    }

    @Override
    public void onClick(View v) {
        if(v == btnChangePhoto) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
        }
        else if(v == btnEditProfile) {
            startActivity(new Intent(getActivity(), EditProfileActivity.class));
        }
        else if(v == tvFollowers) {
            Intent intent = new Intent(getActivity(), FollowersActivity.class);
            // The follower and following screens receive the current uid under the "ID" extra.
            intent.putExtra("ID", userId);
            startActivity(intent);
        }
        else if(v == tvFollowing) {
            Intent intent = new Intent(getActivity(), FollowingActivity.class);
            intent.putExtra("ID", userId);
            startActivity(intent);
        }
        else if(v == btnBookmark) {
            startActivity(new Intent(getActivity(), PostSavedActivity.class));
        }
        else if(v == tvBio) {
            showDialogEditBio();
        }
        else if(v == btnLogin) {
            startActivity(new Intent(getContext(), SignInActivity.class));
        }
    }
}
