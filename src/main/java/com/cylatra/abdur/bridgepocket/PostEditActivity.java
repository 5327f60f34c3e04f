/*
 * Lets the signed-in user edit an existing post that arrives in the launching intent. The post's
 * text, an optional bidding record, an optional four-hand card distribution and its photos are
 * unpacked into views, changed through sub-activities or the system content picker, and written
 * back to Firebase on save. Bidding and distribution travel as pipe- and comma-separated strings:
 * loadContent parses them into lists and save rebuilds them in the same layout. Results come back
 * through onActivityResult, which stores them in the shared fields and redraws the matching
 * section. hideAddToPost and showAddToPost keep photos exclusive of bidding and distribution.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.cylatra.abdur.bridgepocket.adapter.PostBiddingAdapter;
import com.cylatra.abdur.bridgepocket.layout.ExpandableHeightGridView;
import com.cylatra.abdur.bridgepocket.object.Post;
import com.cylatra.abdur.bridgepocket.object.User;
import com.cylatra.abdur.bridgepocket.pageradapter.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PostEditActivity class has responsibility to handle user-interaction when editing a post
 */

public class PostEditActivity extends AppCompatActivity implements View.OnClickListener {

    // views
    private ImageView imgProfile;
    private TextView tvName;
    private EditText etPost;
    private LinearLayout btnBidding, btnDistribution, btnPhoto;
    private View vBidding, vDistribution;
    private ImageView imgDistribution, imgPass, imgPhoto, btnLess, btnMore, btnDelDistribution
            , btnDelBidding, btnDelPhoto;
    private View btnMoreLess;
    private ViewPager vPhoto;
    private TextView tvPage;

    /**
     * Request codes for startActivityForResult; onActivityResult matches on them to decide which
     * section the returned data fills.
     */
    private final int ADD_BIDDING = 0;
    private final int ADD_DISTRIBUTION = 1;
    private final int ADD_PHOTO = 2;

    /**
     * Created in save and reused by uploadPhoto, so the upload path depends on save having run
     * first.
     */
    private ProgressDialog progressDialog;

    // posts content
    private Post post;
    /**
     * Vulnerability label for the bidding panel; setPostBidding colours the seat lines from it,
     * and save writes it before the first pipe of the bidding string.
     */
    private String vulnerability;
    /**
     * Bids and the four hands, each a list of codes; a hand's codes start with a suit letter. Null
     * means the section is absent: save leaves out distribution when listNorth is null and bidding
     * when listBid is null.
     */
    private List<String> listBid, listNorth, listEast, listSouth, listWest;
    /**
     * Holds only photos picked in this session; images already on the post stay in
     * post.getImages() and are not copied here. Picks accumulate until the photo delete button
     * clears the list, and a non-empty list makes save replace the post's stored images.
     */
    private List<Uri> imageList = new ArrayList<>();

    // firebase references
    private DatabaseReference databaseReference;
    /**
     * Id of the signed-in user, read once here; it keys both the users lookup and the storage
     * folder for uploaded photos.
     */
    private String userId;

    /**
     * Firebase references and the POST extra are read before setViews, loadUser and loadContent,
     * because the last two read the post and write into the views that setViews finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get firebase references
        databaseReference = FirebaseDatabase.getInstance().getReference();
        userId = FirebaseAuth.getInstance().getUid();

        post = getIntent().getParcelableExtra("POST");

        setViews();
        loadUser();
        loadContent();

    }

    // set views using id
    private void setViews() {
        // Binds every view this screen touches; later methods assume these fields are set, so this
        // must run before any loading or click handling.
        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        tvName = (TextView) findViewById(R.id.tvName);
        etPost = (EditText) findViewById(R.id.etPost);
        btnBidding = (LinearLayout) findViewById(R.id.btnBidding);
        btnDistribution = (LinearLayout) findViewById(R.id.btnCardDistribution);
        btnPhoto = (LinearLayout) findViewById(R.id.btnPhoto);
        vBidding = findViewById(R.id.vBidding);
        vDistribution = findViewById(R.id.vDistribution);
        imgDistribution = (ImageView) findViewById(R.id.imgCard);
        imgPass = (ImageView) findViewById(R.id.imgPass);
        imgPhoto = (ImageView) findViewById(R.id.imgPicture);
        btnLess = (ImageView) findViewById(R.id.btnLess);
        btnMore = (ImageView) findViewById(R.id.btnMore);
        btnMoreLess = findViewById(R.id.btnMoreLess);
        btnDelDistribution = (ImageView) findViewById(R.id.btnDelDistribution);
        btnDelBidding = (ImageView) findViewById(R.id.btnDelBidding);
        btnDelPhoto = (ImageView) findViewById(R.id.btnDelPhoto);
        vPhoto = (ViewPager) findViewById(R.id.viewPager);
        tvPage = (TextView) findViewById(R.id.tvPage);

        // Only the distribution and bidding delete buttons are made visible here; the photo delete
        // button appears once photos are displayed.
        btnDelDistribution.setVisibility(View.VISIBLE);
        btnDelBidding.setVisibility(View.VISIBLE);

        // set listener
        btnBidding.setOnClickListener(this);
        btnDistribution.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        etPost.setOnClickListener(this);
        btnMoreLess.setOnClickListener(this);
        btnDelDistribution.setOnClickListener(this);
        btnDelBidding.setOnClickListener(this);
        btnDelPhoto.setOnClickListener(this);
        vBidding.setOnClickListener(this);
        vDistribution.setOnClickListener(this);

    }

    // get user from firebase and set profile image and name into views
    private void loadUser() {
        // Reads users/<userId> once rather than as a live listener, so later profile changes do
        // not reach this screen; a cancelled read leaves the name and photo unset.
        databaseReference.child("users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                tvName.setText(user.getName());
                Glide.with(PostEditActivity.this).load(user.getPhoto()).into(imgProfile);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    // load post content and display it in views
    private void loadContent() {
        etPost.setText(post.getText());
        if (post.getBidding() != null) {
            // split takes a regular expression, so the pipe is escaped to match literally. For
            // example "E-W|a,b,c" yields vulnerability "E-W" and listBid [a, b, c]; the copy into
            // an ArrayList makes the list changeable and lets onClick cast it to ArrayList for the
            // bidding editor.
            String[] separateVulnerability = post.getBidding().split("\\|");
            vulnerability = separateVulnerability[0];
            listBid = new ArrayList<>(Arrays.asList(separateVulnerability[1].split(",")));
            setPostBidding();
        }
        if (post.getDistribution() != null) {
            // A distribution holds four hands in North, East, South, West order separated by
            // pipes, with an empty hand stored as a single space. For "sA,hK| |dQ|c2", North
            // becomes [sA, hK], while East's " " splits to [" "], which the check below turns into
            // an empty list.
            String[] separateVulnerability = post.getDistribution().split("\\|");
            String[] northCard = separateVulnerability[0].split(",");
            if (northCard[0].equals(" ")) {
                listNorth = new ArrayList<>();
            } else {
                listNorth = new ArrayList<>(Arrays.asList(separateVulnerability[0].split(",")));
            }
            String[] eastCard = separateVulnerability[1].split(",");
            if (eastCard[0].equals(" ")) {
                listEast = new ArrayList<>();
            } else {
                listEast = new ArrayList<>(Arrays.asList(separateVulnerability[1].split(",")));
            }
            String[] southCard = separateVulnerability[2].split(",");
            if (southCard[0].equals(" ")) {
                listSouth = new ArrayList<>();
            } else {
                listSouth = new ArrayList<>(Arrays.asList(separateVulnerability[2].split(",")));
            }
            String[] westCard = separateVulnerability[3].split(",");
            if (westCard[0].equals(" ")) {
                listWest = new ArrayList<>();
            } else {
                listWest = new ArrayList<>(Arrays.asList(separateVulnerability[3].split(",")));
            }
            setPostDistribution();
        }
        if (post.getImages() != null) {
            // Existing images are shown from the post's stored entries, and the page counter
            // appears only when there are at least two.
            ImagePagerAdapter adapter = new ImagePagerAdapter(this, post.getImages());
            vPhoto.setAdapter(adapter);
            if (post.getImages().size() > 1) {
                String pageIndicator = 1 + "/" + post.getImages().size();
                tvPage.setText(pageIndicator);
                // onPageScrolled receives the index of the page at the left edge, so adding one
                // gives a 1-based label; on the second of three images it reads "2/3".
                vPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {
                        // display shown page number
                        String pageIndicator = i + 1 + "/" + post.getImages().size();
                        tvPage.setText(pageIndicator);
                    }

                    @Override
                    public void onPageSelected(int i) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
                tvPage.setVisibility(View.VISIBLE);
            } else {
                tvPage.setVisibility(View.GONE);
            }
            vPhoto.setVisibility(View.VISIBLE);
            btnDelPhoto.setVisibility(View.VISIBLE);
            hideAddToPost(); // collapse add-to-post options
        }
    }

    // handle results of the started activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing happens unless the sub-activity returned RESULT_OK, so backing out of an editor
        // leaves the current section untouched.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // if two cases below, will set content from intent into allocation place and display it
            // case bidding
            if (requestCode == ADD_BIDDING) {
                // The bidding editor returns the vulnerability and bid list under the same keys
                // this screen sends when reopening it from vBidding.
                vulnerability = data.getStringExtra("VULNERABILITY");
                listBid = data.getStringArrayListExtra("BID");
                setPostBidding();
            }
            // case distribution
            else if (requestCode == ADD_DISTRIBUTION){
                listNorth = data.getStringArrayListExtra("LIST_NORTH");
                listEast = data.getStringArrayListExtra("LIST_EAST");
                listSouth = data.getStringArrayListExtra("LIST_SOUTH");
                listWest = data.getStringArrayListExtra("LIST_WEST");
                setPostDistribution();
            }
            // case photo
            else if (requestCode == ADD_PHOTO) {
                // ClipData carries the result when several images are picked, since the picker was
                // started with EXTRA_ALLOW_MULTIPLE; a single pick may arrive only through
                // getData, hence both branches.
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    for (int i = 0; i < count; i++) {
                        Uri imageUri = data.getClipData().getItemAt(i).getUri();
                        // imageList is not cleared here, so a second pick appends to the first,
                        // and the new adapter replaces any images loaded from the post in the
                        // pager.
                        imageList.add(imageUri); // add photo from intent into container
                    }
                    // display photo(s) in viewpager and handle event
                    ImagePagerAdapter adapter = new ImagePagerAdapter(PostEditActivity.this, imageList);
                    vPhoto.setAdapter(adapter);
                    // In this branch the counter is shown even when the list holds a single image.
                    String pageIndicator = 1 + "/" + imageList.size();
                    tvPage.setText(pageIndicator);
                    vPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {
                            // display the page number
                            String pageIndicator = i + 1 + "/" + imageList.size();
                            tvPage.setText(pageIndicator);
                        }

                        @Override
                        public void onPageSelected(int i) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });
                    vPhoto.setVisibility(View.VISIBLE);
                    tvPage.setVisibility(View.VISIBLE);
                    btnDelPhoto.setVisibility(View.VISIBLE);
                    hideAddToPost(); // collapse add-to-post options
                } else if (data.getData() != null) { // if single photo choosen
                    Uri imageUri = data.getData();
                    imageList.add(imageUri); // add photo from intent into container
                    // display photo(s) in viewpager
                    ImagePagerAdapter adapter = new ImagePagerAdapter(PostEditActivity.this, imageList);
                    vPhoto.setAdapter(adapter);
                    vPhoto.setVisibility(View.VISIBLE);
                    // In the single-pick branch the counter appears only once the list holds two
                    // or more images, for example after a second single pick.
                    if (imageList.size() > 1) {
                        String pageIndicator = 1 + "/" + imageList.size();
                        tvPage.setText(pageIndicator);
                        vPhoto.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int i, float v, int i1) {
                                // display the page number
                                String pageIndicator = i + 1 + "/" + imageList.size();
                                tvPage.setText(pageIndicator);
                            }
                        });
                        tvPage.setVisibility(View.VISIBLE);
                    } else {
                        tvPage.setVisibility(View.GONE);
                    }
                    btnDelPhoto.setVisibility(View.VISIBLE);
                    hideAddToPost(); // collapse add-to-post options
                }
            }
        }
    }

    // display bidding to views
    private void setPostBidding() {
        // displaying vulnerability
        View lineN = findViewById(R.id.lineN);
        View lineE = findViewById(R.id.lineE);
        View lineS = findViewById(R.id.lineS);
        View lineW = findViewById(R.id.lineW);
        // All four seat lines are reset to the primary colour first, so a change of vulnerability
        // never leaves an old red line behind. "N-S" reddens North and South, "E-W" reddens East
        // and West, "All" passes both checks and reddens all four, and any other value leaves all
        // four in the primary colour.
        lineN.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineS.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineE.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineW.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        if (vulnerability.equals("N-S") || vulnerability.equals("All")) {
            lineN.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
            lineS.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
        }
        if (vulnerability.equals("E-W") || vulnerability.equals("All")) {
            lineE.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
            lineW.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
        }
        // display bidding in grid view
        ExpandableHeightGridView gridView = (ExpandableHeightGridView) findViewById(R.id.gridview);
        PostBiddingAdapter gridAdapter = new PostBiddingAdapter(this, R.id.gridview, listBid);
        gridView.setAdapter(gridAdapter);
        // The grid is made non-interactive, so it only displays the bids.
        gridView.setClickable(false);
        gridView.setPressed(false);
        gridView.setEnabled(false);
        gridView.setExpanded(true);
        gridAdapter.notifyDataSetChanged();
        // display dealer position
        TextView tvDealerN = (TextView) findViewById(R.id.tvDealerN);
        TextView tvDealerE = (TextView) findViewById(R.id.tvDealerE);
        TextView tvDealerS = (TextView) findViewById(R.id.tvDealerS);
        TextView tvDealerW = (TextView) findViewById(R.id.tvDealerW);
        tvDealerN.setVisibility(View.GONE);
        tvDealerE.setVisibility(View.GONE);
        tvDealerS.setVisibility(View.GONE);
        tvDealerW.setVisibility(View.GONE);
        // The dealer marker comes from the index of the last empty entry in listBid: no empty
        // entry marks West, index 0 North, 1 East and 2 South. For ["", "", x, y] the last empty
        // entry is at 1, so East is marked; an index above 2 shows no marker.
        switch (listBid.lastIndexOf("")) {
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
        // equalize view visibility
        vBidding.setVisibility(View.VISIBLE);
        // A bidding excludes photos, so the photo option is hidden once a bidding is shown;
        // setPostDistribution does the same for a distribution.
        btnPhoto.setVisibility(View.GONE);
        hideAddToPost();
    }

    // display distribution to views
    private void setPostDistribution() {
        // Looks up the sixteen suit views, four per seat, and fills them hand by hand through
        // setCard.
        TextView tvNorthS = (TextView) findViewById(R.id.tvNorthS);
        TextView tvNorthH = (TextView) findViewById(R.id.tvNorthH);
        TextView tvNorthD = (TextView) findViewById(R.id.tvNorthD);
        TextView tvNorthC = (TextView) findViewById(R.id.tvNorthC);
        TextView tvEastS = (TextView) findViewById(R.id.tvEastS);
        TextView tvEastH = (TextView) findViewById(R.id.tvEastH);
        TextView tvEastD = (TextView) findViewById(R.id.tvEastD);
        TextView tvEastC = (TextView) findViewById(R.id.tvEastC);
        TextView tvSouthS = (TextView) findViewById(R.id.tvSouthS);
        TextView tvSouthH = (TextView) findViewById(R.id.tvSouthH);
        TextView tvSouthD = (TextView) findViewById(R.id.tvSouthD);
        TextView tvSouthC = (TextView) findViewById(R.id.tvSouthC);
        TextView tvWestS = (TextView) findViewById(R.id.tvWestS);
        TextView tvWestH = (TextView) findViewById(R.id.tvWestH);
        TextView tvWestD = (TextView) findViewById(R.id.tvWestD);
        TextView tvWestC = (TextView) findViewById(R.id.tvWestC);
        setCard(listNorth, tvNorthS, tvNorthH, tvNorthD, tvNorthC);
        setCard(listEast, tvEastS, tvEastH, tvEastD, tvEastC);
        setCard(listSouth, tvSouthS, tvSouthH, tvSouthD, tvSouthC);
        setCard(listWest, tvWestS, tvWestH, tvWestD, tvWestC);
        // equalize view visibility
        vDistribution.setVisibility(View.VISIBLE);
        btnPhoto.setVisibility(View.GONE);
        hideAddToPost();
    }

    // write the cards of one hand into the view of their suit
    private void setCard(List<String> listCard, TextView s, TextView h, TextView d, TextView c) {
        // The views are cleared first because setCard appends; without this, a returned edit would
        // pile new cards onto the old text.
        s.setText(""); // clear previous cards
        h.setText(""); // clear previous cards
        d.setText(""); // clear previous cards
        c.setText(""); // clear previous cards
        for (int i = 0; i < listCard.size(); i++) {
            // Each code is a suit letter followed by the rank, so "hK" appends "K " to the hearts
            // view; codes starting with any other letter are ignored, and cards keep their list
            // order within a suit.
            String card = listCard.get(i).substring(1);
            switch (listCard.get(i).charAt(0)) {
                case 's':
                    s.setText(s.getText() + card + " ");
                    break;
                case 'h':
                    h.setText(h.getText() + card + " ");
                    break;
                case 'd':
                    d.setText(d.getText() + card + " ");
                    break;
                case 'c':
                    c.setText(c.getText() + card + " ");
                    break;
            }
        }
    }

    /**
     * Collapses the add-to-post bar to the expand button plus hint icons. The distribution and
     * bidding icons show only while the photo pager is not shown, and the photo icon only while
     * neither distribution nor bidding is shown. isShown also requires every ancestor view to be
     * visible.
     */
    private void hideAddToPost() {
        btnDistribution.setVisibility(View.GONE);
        btnBidding.setVisibility(View.GONE);
        btnPhoto.setVisibility(View.GONE);
        btnLess.setVisibility(View.GONE);
        imgDistribution.setVisibility(View.GONE);
        imgPass.setVisibility(View.GONE);
        imgPhoto.setVisibility(View.GONE);
        btnMore.setVisibility(View.VISIBLE);
        if (!vPhoto.isShown()) {
            imgDistribution.setVisibility(View.VISIBLE);
            imgPass.setVisibility(View.VISIBLE);
        }
        if (!vDistribution.isShown() && !vBidding.isShown()) {
            imgPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the bar by the same exclusivity rules as hideAddToPost, showing the matching add
     * buttons in place of the hint icons.
     */
    private void showAddToPost() {
        btnMore.setVisibility(View.GONE);
        imgDistribution.setVisibility(View.GONE);
        imgPass.setVisibility(View.GONE);
        imgPhoto.setVisibility(View.GONE);
        btnLess.setVisibility(View.VISIBLE);
        if (!vPhoto.isShown()) {
            btnDistribution.setVisibility(View.VISIBLE);
            btnBidding.setVisibility(View.VISIBLE);
        }
        if (!vDistribution.isShown() && !vBidding.isShown()) {
            btnPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uploads each picked image to storage under <userId>/<postPushKey>/<last path segment>, then
     * writes its download URL to posts/<postPushKey>/images/<index>. The uploads run in parallel.
     * uploaded is a one-element array so the callbacks can increment a shared counter, and the
     * activity finishes only when that count reaches imageList.size(). Any failure dismisses the
     * dialog and leaves the screen open.
     */
    private void uploadPhoto(final String postPushKey) {

        // Dismisses the "Saving.." dialog opened by save and shows it again with the upload
        // message.
        progressDialog.dismiss();
        progressDialog.setMessage("Uploading Photo..");
        progressDialog.show();

        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        final int[] uploaded = {0};
        final OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
            }
        };

        for (int i = 0; i < imageList.size(); i++) {
            // finalI captures the loop index for the callbacks, so each URL lands under its own
            // position even when uploads finish out of order.
            int finalI = i;
            final StorageReference ref = storageReference.child(userId).child(postPushKey).child(imageList.get(i).getLastPathSegment()); // uri of image
            ref.putFile(imageList.get(finalI)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            String downloadUri = String.valueOf(uri);
                            databaseReference.child("posts").child(postPushKey).child("images").child(String.valueOf(finalI)).setValue(downloadUri);
                            if (++uploaded[0] == imageList.size()) {
                                progressDialog.dismiss();
                                finish();
                            }
                        }
                    }).addOnFailureListener(failureListener);
                }
            }).addOnFailureListener(failureListener);
        }
    }

    /**
     * Builds a partial update for posts/<post id>: the text every time, distribution and bidding
     * only when their lists are set. It then either replaces the stored images with the new picks
     * or finishes at once, while language detection runs alongside and writes its own fields when
     * it answers.
     */
    private void save() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Saving..");
        progressDialog.show();

        final Map map = new HashMap();

        // text
        String text = etPost.getText().toString();
        map.put("text", text);
        // language identify
        final LanguageIdentifier languageIdentifier = LanguageIdentification.getClient(new LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.7f).build());
        languageIdentifier.identifyLanguage(text).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                languageIdentifier.close();
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String languageCode) {
                if (languageCode.equals("und")) {
                    return;
                }
                // The answer comes after updateChildren has run, so it is written on its own.
                databaseReference.child("posts").child(post.getId()).child("language").setValue(languageCode);
                // Also records the detected code under languageIdentified as a true flag, one
                // entry per language seen.
                databaseReference.child("languageIdentified").child(languageCode).setValue(true);
            }
        });
        // card distribution
        if (listNorth != null) {
            // Joins each hand with commas and the hands with pipes in North, East, South, West
            // order, writing a lone space for an empty hand so loadContent reads it back as empty.
            // North [sA, hK], East empty, South [dQ] and West [c2] give "sA,hK| |dQ|c2". Only
            // listNorth is checked for null, because the delete handler clears all four together.
            StringBuilder distributionBuilder = new StringBuilder();
            for (int i = 0; i < listNorth.size() - 1; i++) {
                distributionBuilder.append(listNorth.get(i)).append(",");
            }
            if (listNorth.size() > 0) {
                distributionBuilder.append(listNorth.get(listNorth.size() - 1)).append("|");
            } else {
                distributionBuilder.append(" ").append("|");
            }
            for (int i = 0; i < listEast.size() - 1; i++) {
                distributionBuilder.append(listEast.get(i)).append(",");
            }
            if (listEast.size() > 0) {
                distributionBuilder.append(listEast.get(listEast.size() - 1)).append("|");
            } else {
                distributionBuilder.append(" ").append("|");
            }
            for (int i = 0; i < listSouth.size() - 1; i++) {
                distributionBuilder.append(listSouth.get(i)).append(",");
            }
            if (listSouth.size() > 0) {
                distributionBuilder.append(listSouth.get(listSouth.size() - 1)).append("|");
            } else {
                distributionBuilder.append(" ").append("|");
            }
            for (int i = 0; i < listWest.size() - 1; i++) {
                distributionBuilder.append(listWest.get(i)).append(",");
            }
            if (listWest.size() > 0) {
                distributionBuilder.append(listWest.get(listWest.size() - 1));
            } else {
                distributionBuilder.append(" ");
            }
            map.put("distribution", distributionBuilder.toString());
        }
        // bidding and dealer position
        if (listBid != null) {
            StringBuilder bidBuilder = new StringBuilder();
            // Written as the vulnerability, a pipe, then the comma-joined bids, for example
            // "E-W|a,b,c"; the last bid is appended without a trailing comma, so the list must
            // hold at least one entry.
            bidBuilder.append(vulnerability).append("|");
            for (int i = 0; i < listBid.size() - 1; i++) {
                bidBuilder.append(listBid.get(i)).append(",");
            }
            bidBuilder.append(listBid.get(listBid.size() - 1));
            map.put("bidding", bidBuilder.toString());
        }
        // putting post to database
        databaseReference.child("posts").child(post.getId()).updateChildren(map);
        // New picks replace the stored images, and the old images node is removed before uploading
        // so old indices do not remain beside the new ones.
        if (!imageList.isEmpty()) {
            if (post.getImages() != null) {
                databaseReference.child("posts").child(post.getId()).child("images").removeValue();
            }
            uploadPhoto(post.getId());
        } else {
            if (post.getImages() != null) {
                // Without new picks, the stored images are removed only when the pager is hidden,
                // which happens after the user presses the photo delete button.
                if(!vPhoto.isShown()){
                    databaseReference.child("posts").child(post.getId()).child("images").removeValue();
                }
            }
            // With no uploads pending, the dialog closes and the activity finishes right away,
            // without waiting for the database writes to complete.
            progressDialog.dismiss();
            finish();
        }
    }

    /**
     * Dispatches by view identity. The add buttons open the editors empty, while tapping a
     * displayed section passes its current data so the editor opens prefilled. The delete buttons
     * hide a section and null or clear its data so that save handles it as absent.
     */
    @Override
    public void onClick(View view) {
        if (view == btnDistribution) {
            startActivityForResult(new Intent(this, PostDistributionActivity.class), ADD_DISTRIBUTION);
        } else if (view == btnBidding) {
            startActivityForResult(new Intent(this, PostBiddingActivity.class), ADD_BIDDING);
        } else if (view == btnPhoto) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, ADD_PHOTO);
        } else if (view == btnMoreLess) {
            // Toggles the bar: if either of these add buttons is visible it collapses, otherwise
            // it expands.
            if (btnDistribution.isShown() || btnPhoto.isShown()) {
                hideAddToPost();
            } else {
                showAddToPost();
            }
        } else if (view == etPost) {
            hideAddToPost();
        } else if (view == btnDelDistribution) {
            vDistribution.setVisibility(View.GONE);
            // Nulling all four lists makes save leave the distribution key out of the update.
            listNorth = null;
            listEast = null;
            listSouth = null;
            listWest = null;
            hideAddToPost();
        } else if (view == btnDelBidding) {
            vBidding.setVisibility(View.GONE);
            listBid = null;
            vulnerability = null;
            hideAddToPost();
        } else if (view == btnDelPhoto) {
            vPhoto.setVisibility(View.GONE);
            tvPage.setVisibility(View.GONE);
            btnDelPhoto.setVisibility(View.GONE);
            // Emptying imageList makes save skip the upload, and because the pager is now hidden
            // save also removes the post's stored images.
            imageList.clear();
            hideAddToPost();
        } else if (view == vDistribution) {
            Intent intentDistribution = new Intent(this, PostDistributionActivity.class);
            // The casts hold because these lists come either from loadContent's ArrayList copies
            // or from getStringArrayListExtra.
            intentDistribution.putStringArrayListExtra("LIST_NORTH", (ArrayList<String>) listNorth);
            intentDistribution.putStringArrayListExtra("LIST_EAST", (ArrayList<String>) listEast);
            intentDistribution.putStringArrayListExtra("LIST_SOUTH", (ArrayList<String>) listSouth);
            intentDistribution.putStringArrayListExtra("LIST_WEST", (ArrayList<String>) listWest);
            startActivityForResult(intentDistribution, ADD_DISTRIBUTION);
        } else if (view == vBidding) {
            Intent intentBid = new Intent(this, PostBiddingActivity.class);
            intentBid.putStringArrayListExtra("BID", (ArrayList<String>) listBid);
            intentBid.putExtra("VULNERABILITY", vulnerability);
            startActivityForResult(intentBid, ADD_BIDDING);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up navigation finishes without saving, and the save menu item starts save.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menuSave) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.toolbar_post_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
