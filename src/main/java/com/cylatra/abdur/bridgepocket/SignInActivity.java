/*
 * Signs a user in, or registers a new account, and closes the screen once Firebase reports
 * success. Registration takes two taps: the register button first shows the profile fields, and a
 * later tap validates them, checks that the username is free, creates the auth user, sets its
 * display name and writes the profile and username index in one update. One progress dialog is
 * shown before each network call and dismissed on each completion path. The form fields are read
 * again at each step rather than cached.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Signs in with email and password, or creates an account with its profile (users/<uid> and
 * usernames/<username>). Callers start it with no extras and check the signed-in user again in
 * onResume, so it just finishes once signed in.
 */
public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used for both signing in and creating accounts; createAccount also reads the new user back
     * from it.
     */
    private FirebaseAuth auth;
    /**
     * Root of the database, so register and createAccount build their paths from the top.
     */
    private DatabaseReference databaseReference;

    private EditText etEmail,etPassword,etName,etUsername;
    private TextView tvDate;
    private CountryCodePicker ccp;
    private View viewRegister;
    /**
     * Created once in onCreate and shared by both flows, so no flow can show it twice.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        auth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etName = findViewById(R.id.etName);
        etUsername = findViewById(R.id.etUsername);
        tvDate = findViewById(R.id.tvDate);
        ccp = findViewById(R.id.ccp);
        viewRegister = findViewById(R.id.viewRegister);
        Button btnSignIn = findViewById(R.id.btnSignIn);
        Button btnRegister = findViewById(R.id.btnRegister);

        btnSignIn.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        tvDate.setOnClickListener(this);

        // Built here so it exists before any click handler can call show.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait..");
    }

    @Override
    public void onClick(View v) {
        // One listener serves the two buttons and the date label, so the view id picks the action.
        int id = v.getId();
        if(id == R.id.btnSignIn){
            signIn();
        }else if(id == R.id.btnRegister){
            // the first tap shows the profile fields, the second creates the account
            if(viewRegister.getVisibility() != View.VISIBLE){
                viewRegister.setVisibility(View.VISIBLE);
            }else {
                register();
            }
        }else if(id == R.id.tvDate){
            // The picker always opens on today's date, not on a date already shown in tvDate.
            Calendar calendar = Calendar.getInstance();
            // DatePickerDialog gives a zero-based month, hence the +1: 5 March 2001 arrives as
            // 2001, 2, 5 and is shown as "2001/03/05".
            new DatePickerDialog(this, (view, year, month, dayOfMonth) ->
                    tvDate.setText(String.format(Locale.getDefault(), "%d/%02d/%02d", year, month + 1, dayOfMonth)),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    private void signIn(){
        // The email is trimmed but the password is kept as typed, so spaces in it count;
        // validateForm and createAccount read both fields the same way.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if(email.equals("") || password.equals("")){
            Toast.makeText(this, "Email and password are required", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is shown only after the local check passes, so empty input never leaves it on
        // screen.
        progressDialog.show();
        // The listener is bound to this activity, so the Tasks API drops it if the activity stops
        // before the call completes.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, task -> {
            progressDialog.dismiss();
            if(task.isSuccessful()){
                // On success it only closes; the calling screen finds the signed-in user when it
                // resumes.
                finish();
            }else {
                Toast.makeText(SignInActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks every field rather than stopping at the first failure, so all errors show at once,
     * and returns true only if none failed. The username is lowercased before the pattern check,
     * so "Abc12" passes as "abc12", while "ab_c" fails.
     */
    private boolean validateForm(){
        boolean valid = true;
        if(etEmail.getText().toString().trim().equals("")){
            etEmail.setError("Required.");
            valid = false;
        }
        if(etPassword.getText().toString().equals("")){
            etPassword.setError("Required.");
            valid = false;
        }
        if(etName.getText().toString().trim().equals("")){
            etName.setError("Required.");
            valid = false;
        }
        String username = etUsername.getText().toString().trim().toLowerCase();
        if(username.equals("")){
            etUsername.setError("Required.");
            valid = false;
        }else if(!username.matches("[a-z0-9]+")){
            etUsername.setError("Must not contain special character");
            valid = false;
        }
        // tvDate stays empty until the picker writes a date into it.
        if(tvDate.getText().toString().equals("")){
            tvDate.setError("Required.");
            valid = false;
        }
        return valid;
    }

    private void register(){
        if(!validateForm()) return;
        // Normalised exactly as in validateForm, so the key checked here is the key createAccount
        // writes.
        final String username = etUsername.getText().toString().trim().toLowerCase();
        progressDialog.show();
        // A one-shot read: any value under usernames/<username> means the name is taken.
        databaseReference.child("usernames").child(username).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    progressDialog.dismiss();
                    // The dialog is dismissed before returning so the form stays usable, and the
                    // error appears on the field itself.
                    etUsername.setError("Username is already taken");
                    return;
                }
                // The dialog stays up here; createAccount dismisses it on each of its outcomes.
                createAccount(username);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(SignInActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createAccount(final String username){
        final String name = etName.getText().toString().trim();
        // Email and password are read from the fields again, trimmed as in signIn.
        auth.createUserWithEmailAndPassword(etEmail.getText().toString().trim(), etPassword.getText().toString())
                .addOnCompleteListener(this, task -> {
                    if(!task.isSuccessful()){
                        progressDialog.dismiss();
                        Toast.makeText(SignInActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // After a successful creation the new account is the current user.
                    FirebaseUser user = auth.getCurrentUser();
                    // The display-name change is not awaited; the database write below goes ahead
                    // either way.
                    user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());

                    String uid = user.getUid();
                    // The keys are absolute paths from the root, so one updateChildren call writes
                    // the profile fields and the username entry together: either all of them are
                    // stored or none.
                    Map<String,Object> map = new HashMap<>();
                    map.put("/users/"+uid+"/userId", uid);
                    map.put("/users/"+uid+"/name", name);
                    map.put("/users/"+uid+"/username", username);
                    // The country is stored as the picker's English name, and the date as the text
                    // shown, for example "2001/03/05".
                    map.put("/users/"+uid+"/country", ccp.getSelectedCountryEnglishName());
                    map.put("/users/"+uid+"/dateOfBirth", tvDate.getText().toString());
                    map.put("/usernames/"+username, uid);
                    // The dialog is dismissed here on both outcomes.
                    databaseReference.updateChildren(map).addOnCompleteListener(t -> {
                        progressDialog.dismiss();
                        if(!t.isSuccessful()){
                            // If the profile write fails, the auth account just created is deleted
                            // so the same email can register again; the delete result is not
                            // awaited.
                            user.delete();
                            Toast.makeText(SignInActivity.this, t.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Closes only once both the auth account and the profile exist.
                        finish();
                    });
                });
    }
}
