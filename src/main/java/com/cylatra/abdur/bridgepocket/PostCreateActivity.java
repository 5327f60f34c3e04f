/*
 * Lets a signed-in user compose a contract-bridge post: a caption plus either a hand distribution
 * and/or a bidding sequence, or a set of photos. Each attachment comes back from another activity
 * or a content picker through onActivityResult. It is stored in fields and drawn into a preview.
 * The preview can be tapped to edit it again or removed with a delete button. hideAddToPost and
 * showAddToPost read the previews' visibility to decide which add controls to offer, so a preview
 * must be made visible before they run. The post menu item writes the post to the Realtime
 * Database, tags the caption's language asynchronously, then uploads any photos and finishes once
 * every upload has settled.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.Activity;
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
import com.google.android.gms.tasks.OnSuccessListener;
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
import com.cylatra.abdur.bridgepocket.object.User;
import com.cylatra.abdur.bridgepocket.pageradapter.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All view clicks go through the single onClick below, which tells views apart by comparing the
 * clicked view with the stored fields.
 */
public class PostCreateActivity extends AppCompatActivity implements View.OnClickListener{

    private LinearLayout btnDistribution, btnBidding, btnPhoto;
    private ProgressDialog progressDialog;
    private EditText etPost;
    private TextView tvName, tvPage;
    private ImageView  imgProfile, imgDistribution, imgPhoto, imgPass, btnMore, btnLess, btnDelDistribution,
            btnDelBidding, btnDelPhoto;
    private View vDistribution, vBidding, btnMoreLess;

    /**
     * Request codes for startActivityForResult; the same values are accepted in the OPEN intent
     * extra to launch an editor straight away.
     */
    private final int ADD_BIDDING = 0, ADD_DISTRIBUTION = 1, ADD_PHOTO = 2;
    /**
     * Each list is null until its editor returns RESULT_OK and goes back to null on delete; post()
     * treats null as not attached. The four hand lists are set and cleared together, which is why
     * post() checks only listNorth.
     */
    private List<String> listBid, listNorth, listEast, listSouth, listWest;
    /**
     * Grows with every photo pick and is emptied only by the photo delete button, so the pager
     * always shows every image picked so far.
     */
    private List<Uri> imageList = new ArrayList<>();
    private ViewPager vPhoto;

    /**
     * setPostBidding recognises the vulnerability values "N-S", "E-W" and "All" when colouring
     * seats.
     */
    private String  vulnerability, userId;

    /**
     * Root reference of the Realtime Database; posts are stored under posts/{postId} and each
     * user's post index under users/{userId}/posts.
     */
    private DatabaseReference databaseReference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_create);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // userId is used as a path segment both in the database and in Storage.
        userId = FirebaseAuth.getInstance().getUid();

        setViews();
        loadUser();
    }

    private void setViews(){
        imgProfile = findViewById(R.id.imgProfile);
        tvName = findViewById(R.id.tvName);
        etPost = findViewById(R.id.etPost);
        btnBidding = findViewById(R.id.btnBidding);
        btnDistribution = findViewById(R.id.btnCardDistribution);
        btnPhoto = findViewById(R.id.btnPhoto);
        vBidding = findViewById(R.id.vBidding);
        vDistribution = findViewById(R.id.vDistribution);

        imgDistribution = findViewById(R.id.imgCard);
        imgPass = findViewById(R.id.imgPass);
        imgPhoto = findViewById(R.id.imgPicture);

        btnLess = findViewById(R.id.btnLess);
        btnMore = findViewById(R.id.btnMore);
        btnMoreLess = findViewById(R.id.btnMoreLess);

        btnDelDistribution = findViewById(R.id.btnDelDistribution);
        btnDelBidding = findViewById(R.id.btnDelBidding);
        btnDelPhoto = findViewById(R.id.btnDelPhoto);

        vPhoto = findViewById(R.id.viewPager);
        tvPage = findViewById(R.id.tvPage);

        // The distribution and bidding delete buttons are made visible once here, while the photo
        // delete button is toggled together with the photo pager.
        btnDelDistribution.setVisibility(View.VISIBLE);
        btnDelBidding.setVisibility(View.VISIBLE);

        btnBidding.setOnClickListener(this);
        btnDistribution.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        etPost.setOnClickListener(this);
        btnMoreLess.setOnClickListener(this);
        btnDelDistribution.setOnClickListener(this);
        btnDelBidding.setOnClickListener(this);
        btnDelPhoto.setOnClickListener(this);
        // Tapping a filled preview reopens its editor, pre-filled with the current data (see
        // onClick).
        vBidding.setOnClickListener(this);
        vDistribution.setOnClickListener(this);

        // OPEN picks an editor to launch on entry; the default 3 matches no case, so the screen
        // opens empty. performClick goes through onClick, so the listeners above must already be
        // set.
        int open = getIntent().getIntExtra("OPEN", 3);
        switch (open){
            case ADD_BIDDING:
                btnBidding.performClick();
                break;
            case ADD_DISTRIBUTION:
                btnDistribution.performClick();
                break;
            case ADD_PHOTO:
                btnPhoto.performClick();
                break;
        }

    }

    /**
     * Reads users/{userId} once. If no record exists, the name and photo are left blank, and a
     * cancelled read is ignored.
     */
    private void loadUser() {
        databaseReference.child("users").child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);
                        if (user == null){
                            return;
                        }
                        tvName.setText(user.getName());
                        Glide.with(PostCreateActivity.this)
                                .load(user.getPhoto())
                                .into(imgProfile);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are applied; a cancelled editor or picker leaves the current
        // attachment untouched.
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == ADD_BIDDING){
                // The editors return their data under the same extra keys that onClick uses to
                // pre-fill them.
                vulnerability = data.getStringExtra("VULNERABILITY");
                listBid = data.getStringArrayListExtra("BID");
                setPostBidding();
            } else if (requestCode == ADD_DISTRIBUTION){
                listNorth = data.getStringArrayListExtra("LIST_NORTH");
                listEast = data.getStringArrayListExtra("LIST_EAST");
                listSouth = data.getStringArrayListExtra("LIST_SOUTH");
                listWest = data.getStringArrayListExtra("LIST_WEST");
                setPostDistribution();
            } else if (requestCode == ADD_PHOTO){
                //if multiple images exist
                if (data.getClipData() != null) {
                    // A multiple selection arrives as ClipData; a single pick may come back
                    // through getData instead, which is handled in the branch below.
                    int count = data.getClipData().getItemCount();
                    for (int i = 0; i < count; i++) {
                        Uri imageUri = data.getClipData().getItemAt(i).getUri();
                        imageList.add(imageUri);
                    }
                    ImagePagerAdapter<Uri> imagePagerAdapter = new ImagePagerAdapter<>(this, imageList);
                    vPhoto.setAdapter(imagePagerAdapter);
                    // The counter starts on the first page, so picking three images shows "1/3".
                    String page = 1+"/"+imageList.size();
                    tvPage.setText(page);
                    //vPhoto page change listener
                    vPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            // position is zero-based, so the second of three pages shows "2/3".
                            String page = position +1 +"/"+imageList.size();
                            tvPage.setText(page);
                        }

                        @Override
                        public void onPageSelected(int position) {

                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                    // The pager is made visible before hideAddToPost so that its isShown check
                    // drops the hand and bidding icons.
                    vPhoto.setVisibility(View.VISIBLE);
                    tvPage.setVisibility(View.VISIBLE);
                    btnDelPhoto.setVisibility(View.VISIBLE);
                    hideAddToPost();
                } else if (data.getData() != null){
                    Uri imageUri = data.getData();
                    imageList.add(imageUri);
                    ImagePagerAdapter<Uri> imagePagerAdapter = new ImagePagerAdapter<>(this, imageList);
                    vPhoto.setAdapter(imagePagerAdapter);
                    vPhoto.setVisibility(View.VISIBLE);
                    // The counter is shown only when imageList holds more than one image, counting earlier picks.
                    String page = 1+"/"+imageList.size();
                    tvPage.setText(page);
                    if (imageList.size() > 1){
                        vPhoto.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                String page = position +1 +"/"+imageList.size();
                                tvPage.setText(page);
                            }
                        });
                    }
                    tvPage.setVisibility(imageList.size() > 1 ? View.VISIBLE : View.GONE);
                    btnDelPhoto.setVisibility(View.VISIBLE);
                    hideAddToPost();
                }
            }
        }
    }

    /**
     * Colours the four seat lines, fills the bid grid and marks the dealer, then shows the bidding
     * preview and collapses the add controls.
     */
    private void setPostBidding(){
        View lineN = findViewById(R.id.lineN);
        View lineE = findViewById(R.id.lineE);
        View lineS = findViewById(R.id.lineS);
        View lineW = findViewById(R.id.lineW);

        // Every seat is reset to the primary colour first, so re-editing with a different
        // vulnerability clears the earlier red.
        lineN.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineS.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineE.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineW.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

        // "All" passes both checks and turns all four lines red; any value other than these three
        // leaves all four lines primary.
        if (vulnerability.equals("N-S") || vulnerability.equals("All")){
            lineN.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
            lineS.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
        }
        if (vulnerability.equals("E-W") || vulnerability.equals("All")){
            lineE.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
            lineW.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
        }

        ExpandableHeightGridView gridView=findViewById(R.id.gridview);
        PostBiddingAdapter postBiddingAdapter =
                new PostBiddingAdapter(this, R.id.gridview, listBid);
        gridView.setAdapter(postBiddingAdapter);
        // The grid is disabled and made non-clickable so it only displays the bids.
        gridView.setClickable(false);
        gridView.setPressed(false);
        gridView.setEnabled(false);
        gridView.setExpanded(true);
        postBiddingAdapter.notifyDataSetChanged();

        TextView dealerN = findViewById(R.id.tvDealerN);
        TextView dealerE = findViewById(R.id.tvDealerE);
        TextView dealerS = findViewById(R.id.tvDealerS);
        TextView dealerW = findViewById(R.id.tvDealerW);

        dealerN.setVisibility(View.GONE);
        dealerE.setVisibility(View.GONE);
        dealerS.setVisibility(View.GONE);
        dealerW.setVisibility(View.GONE);

        // The dealer comes from the index of the last empty string in listBid. No empty entry
        // gives West, index 0 gives North, 1 gives East and 2 gives South; for example ["", "",
        // "1C"] gives 1, so East's marker shows. Any other index leaves all four markers hidden.
        int i = listBid.lastIndexOf("");
        switch (i){
            case -1:
                dealerW.setVisibility(View.VISIBLE);
                break;
            case 0:
                dealerN.setVisibility(View.VISIBLE);
                break;
            case 1:
                dealerE.setVisibility(View.VISIBLE);
                break;
            case 2:
                dealerS.setVisibility(View.VISIBLE);
                break;
        }

        // The preview is made visible before hideAddToPost so that the photo icon stays hidden.
        vBidding.setVisibility(View.VISIBLE);
        btnPhoto.setVisibility(View.GONE);
        hideAddToPost();
    }

    /**
     * Fills sixteen text views, one per suit for each of the four seats, then shows the
     * distribution preview.
     */
    private void setPostDistribution(){
        TextView tvNorthS = findViewById(R.id.tvNorthS);
        TextView tvNorthH = findViewById(R.id.tvNorthH);
        TextView tvNorthD = findViewById(R.id.tvNorthD);
        TextView tvNorthC = findViewById(R.id.tvNorthC);

        TextView tvEastS = findViewById(R.id.tvEastS);
        TextView tvEastH = findViewById(R.id.tvEastH);
        TextView tvEastD = findViewById(R.id.tvEastD);
        TextView tvEastC = findViewById(R.id.tvEastC);

        TextView tvSouthS = findViewById(R.id.tvSouthS);
        TextView tvSouthH = findViewById(R.id.tvSouthH);
        TextView tvSouthD = findViewById(R.id.tvSouthD);
        TextView tvSouthC = findViewById(R.id.tvSouthC);

        TextView tvWestS = findViewById(R.id.tvWestS);
        TextView tvWestH = findViewById(R.id.tvWestH);
        TextView tvWestD = findViewById(R.id.tvWestD);
        TextView tvWestC = findViewById(R.id.tvWestC);

        setCard(listNorth, tvNorthS, tvNorthH, tvNorthD, tvNorthC);
        setCard(listEast, tvEastS, tvEastH, tvEastD, tvEastC);
        setCard(listSouth, tvSouthS, tvSouthH, tvSouthD, tvSouthC);
        setCard(listWest, tvWestS, tvWestH, tvWestD, tvWestC);

        vDistribution.setVisibility(View.VISIBLE);
        btnPhoto.setVisibility(View.GONE);
        hideAddToPost();
    }

    /**
     * Each entry is a suit letter followed by rank text. Entries are appended in list order with a
     * trailing space; for example ["sA", "sK", "h10"] gives spades "A K " and hearts "10 ".
     * Entries whose first character is not s, h, d or c are skipped.
     */
    private void setCard(List<String> list, TextView tvS, TextView tvH, TextView tvD, TextView tvC){
        tvS.setText("");
        tvH.setText("");
        tvD.setText("");
        tvC.setText("");
        for (int i = 0; i < list.size(); i++){
            String val = list.get(i).substring(1);
            switch (list.get(i).charAt(0)){
                case 's':
                    tvS.setText(tvS.getText()+val+" ");
                    break;
                case 'h':
                    tvH.setText(tvH.getText()+val+" ");
                    break;
                case 'd':
                    tvD.setText(tvD.getText()+val+" ");
                    break;
                case 'c':
                    tvC.setText(tvC.getText()+val+" ");
                    break;
            }
        }
    }

    /**
     * Collapsed state: the add buttons are hidden and the expand control is shown, along with
     * small icons for the kinds still allowed. Visible photos rule out the hand and bidding icons,
     * and a visible hand or bidding preview rules out the photo icon.
     */
    private void hideAddToPost(){
        btnDistribution.setVisibility(View.GONE);
        btnBidding.setVisibility(View.GONE);
        btnPhoto.setVisibility(View.GONE);
        btnLess.setVisibility(View.GONE);
        imgDistribution.setVisibility(View.GONE);
        imgPass.setVisibility(View.GONE);
        imgPhoto.setVisibility(View.GONE);
        btnMore.setVisibility(View.VISIBLE);
        if (!vPhoto.isShown()){
            imgDistribution.setVisibility(View.VISIBLE);
            imgPass.setVisibility(View.VISIBLE);
        }
        if (!vDistribution.isShown() && !vBidding.isShown()){
            imgPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanded counterpart of hideAddToPost, using the same rules: it shows the full add buttons
     * instead of the small icons.
     */
    private void showAddToPost(){
        btnMore.setVisibility(View.GONE);
        imgDistribution.setVisibility(View.GONE);
        imgPass.setVisibility(View.GONE);
        imgPhoto.setVisibility(View.GONE);
        btnLess.setVisibility(View.VISIBLE);
        if (!vPhoto.isShown()){
            btnDistribution.setVisibility(View.VISIBLE);
            btnBidding.setVisibility(View.VISIBLE);
        }
        if (!vDistribution.isShown() && !vBidding.isShown()){
            btnPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the dialog created in post(), re-showing it with a new message. Each image goes to
     * the Storage path userId/postId/lastPathSegment, and its download URL is then written to
     * posts/postId/images/{index}.
     */
    private void uploadPhoto(String postId){
        progressDialog.dismiss();
        progressDialog.setMessage("Uploading Photo..");
        progressDialog.show();
        //upload the images to firebase storage
        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        // A one-element array serves as a mutable counter shared by the callbacks; it starts at
        // the image count.
        int[] pending = {imageList.size()};
        for (int i = 0; i < imageList.size(); i++){
            Uri imagerUri = imageList.get(i);
            StorageReference imageRef = storageReference.child(userId)
                    .child(postId).child(imagerUri.getLastPathSegment());
            // An effectively final copy of i for the callbacks, which keeps the database index
            // equal to the image's position in imageList.
            int index = i;
            imageRef.putFile(imageList.get(i))
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            imageRef.getDownloadUrl()
                                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri downloadUrl) {
                                            String url = String.valueOf(downloadUrl);

                                            // Each image decrements the counter exactly once on
                                            // every path: after the URL write completes (success
                                            // or failure), when fetching the URL fails, or when
                                            // the upload fails.
                                            databaseReference.child("posts").child(postId).child("images")
                                                    .child(String.valueOf(index)).setValue(url)
                                                    .addOnCompleteListener(task -> onImageDone(pending));
                                        }
                                    })
                                    .addOnFailureListener(e -> onImageDone(pending));
                        }
                    })
                    .addOnFailureListener(e -> onImageDone(pending));
        }
    }

    /**
     * Task listeners added without an executor run on the main thread, so the decrements do not
     * interleave. When the last image settles, the dialog is dismissed and the activity finishes.
     */
    private void onImageDone(int[] pending){
        pending[0]--;
        if (pending[0] == 0){
            progressDialog.dismiss();
            finish();
        }
    }

    /**
     * Builds the post map, starts language tagging, writes the post and the user index entry, then
     * either finishes or hands over to uploadPhoto.
     */
    private void post(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Posting..");
        progressDialog.show();

        // push().getKey() creates a unique key on the client without writing anything.
        String postId = databaseReference.child("posts").push().getKey();
        Map<String, Object> post = new HashMap<>();
        post.put("userId", userId);

        //get posted time in unix time
        Calendar calendar = Calendar.getInstance();
        // The same millisecond value is stored on the post and as the value of the user's index
        // entry.
        long l = calendar.getTimeInMillis();
        post.put("timeMillis", l);

        //set caption
        String caption = etPost.getText().toString();
        post.put("text", caption);

        //set language
        LanguageIdentifier languageIdentifier = LanguageIdentification.getClient(
                new LanguageIdentificationOptions.Builder()
                        .setConfidenceThreshold(0.7f)
                        .build());
        languageIdentifier.identifyLanguage(caption)
                .addOnCompleteListener(task -> languageIdentifier.close())
                .addOnSuccessListener(
                        languageCode -> {
                            // ML Kit uses "und" for an undetermined language; in that case no
                            // language field is written. Otherwise the code is recorded on the
                            // post and as a key under languageIdentified. This callback arrives
                            // after the main write has been issued.
                            if (languageCode.equals("und")) {
                                return;
                            } else {
                                databaseReference.child("languageIdentified").child(languageCode).setValue(true);
                                databaseReference.child("posts").child(postId).child("language").setValue(languageCode);
                            }
                        });

        //set distribution card
        if(listNorth != null){
            // Hands are written in North, East, South, West order, separated by "|", with cards
            // separated by commas and an empty hand written as a single space. For example, North
            // ["sA", "hK"], empty East, South ["c2"] and West ["d9"] give "sA,hK| |c2|d9".
            StringBuilder strDistribution = new StringBuilder();
            for(int i = 0; i < listNorth.size()-1; i++){
                strDistribution.append(listNorth.get(i)).append(",");
            }
            if(listNorth.size() > 0){
                strDistribution.append(listNorth.get(listNorth.size()-1)).append("|");
            } else {
                strDistribution.append(" ").append("|");
            }
            for(int i = 0; i < listEast.size()-1; i++){
                strDistribution.append(listEast.get(i)).append(",");
            }
            if(listEast.size() > 0){
                strDistribution.append(listEast.get(listEast.size()-1)).append("|");
            } else {
                strDistribution.append(" ").append("|");
            }
            for(int i = 0; i < listSouth.size()-1; i++){
                strDistribution.append(listSouth.get(i)).append(",");
            }
            if(listSouth.size() > 0){
                strDistribution.append(listSouth.get(listSouth.size()-1)).append("|");
            } else {
                strDistribution.append(" ").append("|");
            }
            for(int i = 0; i < listWest.size()-1; i++){
                strDistribution.append(listWest.get(i)).append(",");
            }
            if(listWest.size() > 0){
                strDistribution.append(listWest.get(listWest.size()-1));
            } else {
                strDistribution.append(" ");
            }

            post.put("distribution", strDistribution.toString());
        }
        //set bidding
        if (listBid != null){
            // Vulnerability, then "|", then the bids joined by commas; "All" with ["", "1C", "1H"]
            // gives "All|,1C,1H".
            StringBuilder strBid = new StringBuilder();
            strBid.append(vulnerability).append("|");
            for(int i = 0; i < listBid.size() - 1; i++){
                strBid.append(listBid.get(i)).append(",");
            }
            strBid.append(listBid.get(listBid.size()-1));
            post.put("bidding", strBid.toString());
        }

        // The post is written before any photo upload, so the image URLs are added under an
        // existing post node.
        databaseReference.child("posts").child(postId).setValue(post);
        databaseReference.child("users").child(userId).child("posts").child(postId).setValue(l);

        // Without images the activity finishes here; otherwise uploadPhoto finishes it once all
        // uploads have settled.
        if (!imageList.isEmpty()){
            uploadPhoto(postId);
        } else {
            progressDialog.dismiss();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == btnDistribution){
            Intent intent = new Intent(this, PostDistributionActivity.class);
            startActivityForResult(intent, ADD_DISTRIBUTION);
        } else if(v == btnBidding){
            Intent intent  = new Intent(this, PostBiddingActivity.class);
            startActivityForResult(intent, ADD_BIDDING);
        } else if (v == btnPhoto){
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, ADD_PHOTO);
        } else if (v == btnMoreLess){
            // Checking btnDistribution or btnPhoto is enough to detect the expanded state, because
            // showAddToPost shows btnBidding only together with btnDistribution.
            if (btnDistribution.isShown() || btnPhoto.isShown()){
                hideAddToPost();
            } else {
                showAddToPost();
            }
        } else if (v == etPost){
            // Tapping the caption collapses the add controls.
            hideAddToPost();
        } else if (v == btnDelDistribution){
            // Nulling the four lists makes post() skip the distribution, and hiding the preview
            // lets hideAddToPost offer the photo icon again.
            vDistribution.setVisibility(View.GONE);
            listNorth = null;
            listEast = null;
            listSouth = null;
            listWest = null;
            hideAddToPost();
        } else if (v == btnDelBidding){
            vBidding.setVisibility(View.GONE);
            listBid = null;
            vulnerability = null;
            hideAddToPost();
        } else if (v == btnDelPhoto){
            vPhoto.setVisibility(View.GONE);
            tvPage.setVisibility(View.GONE);
            btnDelPhoto.setVisibility(View.GONE);
            // Clearing the list means the next pick starts a fresh image set.
            imageList.clear();
            hideAddToPost();
        } else if (v == vDistribution) {
            Intent intent = new Intent(this, PostDistributionActivity.class);
            // The casts hold because these lists came from getStringArrayListExtra, which returns
            // ArrayList.
            intent.putStringArrayListExtra("LIST_NORTH", (ArrayList<String>) listNorth);
            intent.putStringArrayListExtra("LIST_EAST", (ArrayList<String>) listEast);
            intent.putStringArrayListExtra("LIST_SOUTH", (ArrayList<String>) listSouth);
            intent.putStringArrayListExtra("LIST_WEST", (ArrayList<String>) listWest);
            startActivityForResult(intent, ADD_DISTRIBUTION);
        } else if (v == vBidding) {
            Intent intent = new Intent(this, PostBiddingActivity.class);
            intent.putStringArrayListExtra("BID", (ArrayList<String>) listBid);
            intent.putExtra("VULNERABILITY", vulnerability);
            startActivityForResult(intent, ADD_BIDDING);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up navigation closes the screen and discards the draft without writing anything.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        } if (item.getItemId() == R.id.menuPost){
            post();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu that contains the post item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.toolbar_post_create, menu);
        return super.onCreateOptionsMenu(menu);
    }


}
