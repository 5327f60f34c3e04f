/*
 * Lets the signed-in user edit their profile. loadUser reads users/<uid> once to fill the form and
 * to remember the current username. save validates the form, then reads usernames/<new name> to
 * check who owns it. It then writes the profile fields and the usernames index in a single
 * multi-path updateChildren call, and closes the screen once that call completes. If save runs
 * before loadUser has returned, oldUsername is still null, so no old index entry is removed.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Edits the signed-in user's name, username, country and date of birth in users/<uid>. A new
 * username must be free; usernames/ is moved along with it.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private FirebaseAuth auth;
    private DatabaseReference databaseReference;

    private EditText etName,etUsername;
    private TextView tvDate;
    private CountryCodePicker ccp;
    private String userId;
    /**
     * This is the username loaded from users/<uid>. save needs it to delete the old usernames/
     * entry when the name changes.
     */
    private String oldUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Edit Profile");

        auth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // userId comes from FirebaseAuth and names both the users/ node and the owner value
        // written under usernames/.
        userId = auth.getUid();

        etName = findViewById(R.id.etName);
        etUsername = findViewById(R.id.etUsername);
        tvDate = findViewById(R.id.tvDate);
        ccp = findViewById(R.id.ccp);

        tvDate.setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);

        loadUser();
    }

    private void loadUser(){
        databaseReference.child("users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if(user == null) return;

                oldUsername = user.getUsername();
                etName.setText(user.getName());
                etUsername.setText(user.getUsername());
                tvDate.setText(user.getDateOfBirth());
                // The country is stored as an English display name, so each ISO code is turned
                // back into its English name until one matches. For example, "France" matches FR.
                // If nothing matches, the picker keeps its current country.
                for(String code : Locale.getISOCountries()){
                    if(new Locale("", code).getDisplayCountry(Locale.ENGLISH).equals(user.getCountry()))
                        ccp.setCountryForNameCode(code);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tvDate){
            Calendar calendar = Calendar.getInstance();
            // The picker opens on today's date. Its month is zero-based, hence month + 1; for
            // example, 5 March 2001 gives "2001/03/05".
            new DatePickerDialog(this, (view, year, month, dayOfMonth) ->
                    tvDate.setText(String.format(Locale.getDefault(), "%d/%02d/%02d", year, month + 1, dayOfMonth)),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }else if(v.getId() == R.id.btnSave){
            save();
        }
    }

    /**
     * Every failing field gets its own error rather than stopping at the first one. The form is
     * valid only if no check failed.
     */
    private boolean validateForm(String name, String username){
        boolean valid = true;
        if(name.equals("")){
            etName.setError("Required.");
            valid = false;
        }
        if(username.equals("")){
            etUsername.setError("Required.");
            valid = false;
        }else if(!username.matches("[a-z0-9]+")){
            etUsername.setError("Must not contain special character");
            valid = false;
        }
        if(tvDate.getText().toString().equals("")){
            tvDate.setError("Required.");
            valid = false;
        }
        return valid;
    }

    private void save(){
        final String name = etName.getText().toString().trim();
        final String username = etUsername.getText().toString().trim().toLowerCase();
        if(!validateForm(name, username)) return;

        databaseReference.child("usernames").child(username).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A name is taken only if another uid owns it. Keeping your own username passes,
                // because the stored value equals userId.
                if(snapshot.exists() && !userId.equals(snapshot.getValue())){
                    etUsername.setError("Username is already taken");
                    return;
                }

                Map<String,Object> map = new HashMap<>();
                map.put("/users/"+userId+"/name", name);
                map.put("/users/"+userId+"/username", username);
                map.put("/users/"+userId+"/country", ccp.getSelectedCountryEnglishName());
                map.put("/users/"+userId+"/dateOfBirth", tvDate.getText().toString());
                // A null value in updateChildren deletes that path. For example, renaming ann to
                // ann2 deletes usernames/ann and writes usernames/ann2 = uid in the same update as
                // the profile fields.
                if(oldUsername != null && !oldUsername.equals(username))
                    map.put("/usernames/"+oldUsername, null);
                map.put("/usernames/"+username, userId);

                // The auth display name update is neither awaited nor checked, so it runs
                // independently of the database write.
                auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
                // The screen closes when the update completes, whether or not it succeeded.
                databaseReference.updateChildren(map).addOnCompleteListener(task -> finish());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
