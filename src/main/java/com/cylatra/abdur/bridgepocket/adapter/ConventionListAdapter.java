/*
 * Lists the signed-in user's conventions, each row showing a name and a description. A tap makes
 * sure the convention has a link id, creating and saving one on first use, then opens
 * ConventionDetailActivity with the id, link, name and the row's admin flag. A long press opens a
 * dialog in which admins can rename the convention or change its description, and in which any
 * member can leave it. The two lists are read by the same index: isAdminList.get(i) is the current
 * user's admin status for mConventionList.get(i), so both must have the same order and length.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.ConventionDetailActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Convention;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConventionListAdapter extends RecyclerView.Adapter<ConventionListAdapter.ViewHolder> {

    private Context mContext;
    private List<Convention> mConventionList;
    private List<Boolean> isAdminList;
    private DatabaseReference mDatabaseReference;
    /**
     * Supplies the current user's uid when leaving a convention.
     */
    private FirebaseAuth mAuth;

    public ConventionListAdapter(Context mContext, List<Convention> conventionList, List<Boolean> isAdminList) {
        this.mContext = mContext;
        this.mConventionList = conventionList;
        this.isAdminList = isAdminList;
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_name_desc, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured once at bind time so that every handler below reads the same entry from both
        // parallel lists.
        final int pos = position;
        final Convention convention = mConventionList.get(pos);

        holder.tvName.setText(convention.getName());
        holder.tvDesc.setText(convention.getDesc());

        holder.container.setOnClickListener(v -> {
            // A convention without a link gets one lazily. push() only generates a unique key
            // under group_contracts locally and writes nothing there. The key is stored on the
            // in-memory object, so later taps reuse it without waiting for the database, and is
            // also saved under conventions/{id}/link.
            if (convention.getLink() == null) {
                DatabaseReference sheetsRef = mDatabaseReference.child("group_contracts");
                String linkId = sheetsRef.push().getKey();
                convention.setLink(linkId);
                mDatabaseReference.child("conventions").child(convention.getId()).child("link").setValue(linkId);
            }

            // Runs after the null check, so on a first tap LINK carries the freshly created key.
            Intent intent = new Intent(mContext, ConventionDetailActivity.class);
            intent.putExtra("ID", convention.getId());
            intent.putExtra("LINK", convention.getLink());
            intent.putExtra("NAME", convention.getName());
            intent.putExtra("IS_ADMIN", isAdminList.get(pos));
            mContext.startActivity(intent);
        });

        holder.container.setOnLongClickListener(view -> {
            // Built by hand from a custom layout. Its own buttons save or delete, not the dialog's
            // buttons, so each handler must dismiss the dialog itself.
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            View inputDialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_input_id_name_desc, null);

            final EditText etId = inputDialogView.findViewById(R.id.etId);
            final EditText etName = inputDialogView.findViewById(R.id.etName);
            final EditText etDesc = inputDialogView.findViewById(R.id.etDesc);
            final Button btnAdd = inputDialogView.findViewById(R.id.btnAdd);
            Button btnDelete = inputDialogView.findViewById(R.id.btnDelete);

            // Delete is shown regardless of admin status; leaving a convention needs no admin
            // right.
            btnDelete.setVisibility(View.VISIBLE);

            btnAdd.setText("Save");
            etId.setText(convention.getId());
            etName.setText(convention.getName());
            etDesc.setText(convention.getDesc());

            // The id is the database key, so it is shown but cannot be edited.
            etId.setEnabled(false);

            // Non-admins can see the fields but cannot edit or save them.
            if (!isAdminList.get(pos)) {
                etName.setEnabled(false);
                etDesc.setEnabled(false);
                btnAdd.setVisibility(View.GONE);
            }

            btnAdd.setOnClickListener(v -> {
                // updateChildren changes only name and desc, so other children of the convention
                // node, such as link and follower, are left untouched.
                Map<String, Object> value = new HashMap<>();
                value.put("name", etName.getText().toString());
                value.put("desc", etDesc.getText().toString());

                mDatabaseReference.child("conventions").child(convention.getId()).updateChildren(value);
                alertDialog.dismiss();
            });

            btnDelete.setOnClickListener(v -> {
                AlertDialog.Builder delAlert = new AlertDialog.Builder(mContext);
                delAlert.setTitle("Delete the convention \"" + convention.getName() + "\"?");
                delAlert.setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());
                delAlert.setPositiveButton("DELETE", (dialog, which) -> {
                    // Delete removes only the current user's membership, both from
                    // users/{uid}/conventions and from the convention's follower map; the
                    // convention node itself stays. requireNonNull throws if no user is signed in.
                    mDatabaseReference.child("users").child(Objects.requireNonNull(mAuth.getUid())).child("conventions").child(convention.getId()).removeValue();
                    mDatabaseReference.child("conventions").child(convention.getId()).child("follower").child(mAuth.getUid()).removeValue();
                    alertDialog.dismiss();
                });
                delAlert.create().show();
            });

            alertDialog.setView(inputDialogView);
            alertDialog.show();
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return mConventionList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private TextView tvName, tvDesc;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            tvName = itemView.findViewById(R.id.tvName);
            tvDesc = itemView.findViewById(R.id.tvDesc);
        }
    }
}
