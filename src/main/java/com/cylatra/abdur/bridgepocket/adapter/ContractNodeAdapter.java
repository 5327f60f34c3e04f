/*
 * Lists contracts by name and description. When the hosting Activity's intent carries IS_ADMIN as
 * true, a long-press opens an edit dialog for the contract stored at
 * group_contracts/{parent}/{name}. Save runs isValid and then isExist. isExist runs a transaction
 * on the target name that aborts if the node exists, and on completion either updates in place or
 * moves the entry to the new key. The dialogBuilder field holds the open dialog so the transaction
 * callback and the delete confirmation can close it.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Contract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContractNodeAdapter extends RecyclerView.Adapter<ContractNodeAdapter.ContractViewHolder> {

    private View.OnClickListener onItemClickListener;
    private Context context;
    private List<Contract> mContractList;
    private DatabaseReference mDatabaseReference;
    /**
     * Holds the most recently opened edit dialog, shared across all rows; callbacks dismiss
     * whichever dialog is stored here.
     */
    private AlertDialog dialogBuilder;
    private boolean isAdmin;

    public ContractNodeAdapter(Context context, List<Contract> contractList) {
        this.context = context;
        this.mContractList = contractList;
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        // The context must be an Activity, because the admin flag is read from its launching
        // intent.
        isAdmin = ((Activity) context).getIntent().getBooleanExtra("IS_ADMIN", false);
    }

    @NonNull
    @Override
    public ContractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_conv_contract, parent, false);
        return new ContractViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContractViewHolder holder, int position) {
        Contract contract = mContractList.get(position);

        holder.tvName.setText(contract.getName());
        holder.tvDesc.setText(contract.getDesc());

        // isAdmin is fixed for the adapter's lifetime, so either every row gets the long-press
        // editor or none does.
        if (isAdmin) {
            holder.container.setOnLongClickListener(view -> {
                dialogBuilder = new AlertDialog.Builder(context).create();
                View layout = LayoutInflater.from(context).inflate(R.layout.dialog_input_contract, null);

                EditText etName = layout.findViewById(R.id.etName);
                EditText etDesc = layout.findViewById(R.id.etDesc);
                Button btnDelete = layout.findViewById(R.id.btnDelete);
                btnDelete.setVisibility(View.VISIBLE);
                Button btnAdd = layout.findViewById(R.id.btnAdd);

                etName.setText(contract.getName());
                etDesc.setText(contract.getDesc());

                btnAdd.setOnClickListener(view1 -> {
                    if (isValid(etName)) {
                        isExist(contract, etName, etDesc);
                    }
                });

                btnDelete.setOnClickListener(view12 -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Delete the contract \"" + contract.getName() + "\"?");
                    builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());
                    builder.setPositiveButton("DELETE", (dialog, which) -> {
                        // Deletes by the contract's current name, then closes the edit dialog
                        // behind the confirmation.
                        mDatabaseReference.child("group_contracts").child(contract.getParent()).child(contract.getName()).removeValue();
                        dialogBuilder.dismiss();
                    });
                    builder.create().show();
                });

                dialogBuilder.setView(layout);
                dialogBuilder.show();
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        return mContractList.size();
    }

    public class ContractViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvDesc;
        private View container;

        public ContractViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            tvName = itemView.findViewById(R.id.tvName);
            tvDesc = itemView.findViewById(R.id.tvDesc);

            // The tag lets a shared click listener find the holder from the clicked view. The
            // listener is read when the holder is created, so setOnItemClickListener only affects
            // holders created after it is called.
            itemView.setTag(this);
            itemView.setOnClickListener(onItemClickListener);
        }
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Saves the dialog's values, using a transaction on the target name as an existence check. If
     * the node is empty, the transaction succeeds without changing anything; if the node exists,
     * it aborts.
     */
    public void isExist(Contract contract, EditText etName, EditText etDesc) {
        mDatabaseReference.child("group_contracts").child(contract.getParent()).child(etName.getText().toString())
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        if (currentData.getValue() == null) {
                            return Transaction.success(currentData);
                        } else {
                            return Transaction.abort();
                        }
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                        // An abort means the name is taken, unless it is the contract's own
                        // current name. For example, keeping "3NT" unchanged aborts but still
                        // saves the description.
                        if (!committed && !etName.getText().toString().equals(contract.getName())) {
                            etName.setError("Already Exists");
                        } else {
                            Map<String, Object> hash = new HashMap<>();

                            hash.put("desc", etDesc.getText().toString());
                            hash.put("link", contract.getLink());

                            // Same name updates desc and link in place. A new name removes the old
                            // key and writes desc and link under the new one, so other children of
                            // the old node are not carried over.
                            if (etName.getText().toString().equals(contract.getName())) {
                                mDatabaseReference.child("group_contracts").child(contract.getParent())
                                        .child(contract.getName())
                                        .updateChildren(hash);
                            } else {
                                mDatabaseReference.child("group_contracts").child(contract.getParent())
                                        .child(contract.getName())
                                        .removeValue();

                                mDatabaseReference.child("group_contracts").child(contract.getParent())
                                        .child(etName.getText().toString())
                                        .updateChildren(hash);
                            }

                            dialogBuilder.dismiss();
                        }
                    }
                });
    }

    /**
     * Normalises the text to upper case without spaces and writes it back into the field before
     * checking. Accepted forms are a level 1-7 followed by C, D, H, S or NT, "P" or "PASS", and
     * "X" or "XX". For example, "3 nt" becomes "3NT" and passes, "8H" fails, and a bare "4" fails
     * the length checks.
     */
    public boolean isValid(EditText et) {
        String contract = et.getText().toString().toUpperCase().replaceAll(" ", "");
        et.setText(contract);

        if (contract.equals("")) {
            et.setError("Required!");
            return false;
        } else if (contract.charAt(0) == '1' || contract.charAt(0) == '2' || contract.charAt(0) == '3'
                || contract.charAt(0) == '4' || contract.charAt(0) == '5' || contract.charAt(0) == '6'
                || contract.charAt(0) == '7') {
            if (contract.length() == 2) {
                if (contract.charAt(1) != 'C' && contract.charAt(1) != 'D'
                        && contract.charAt(1) != 'H' && contract.charAt(1) != 'S') {
                    et.setError("Must following with C/D/H/S/NT");
                    return false;
                }
            } else if (contract.length() == 3) {
                if (contract.charAt(1) != 'N' || contract.charAt(2) != 'T') {
                    et.setError("Must following with C/D/H/S/NT");
                    return false;
                }
            } else {
                et.setError("Must following with C/D/H/S/NT");
                return false;
            }
        } else if (contract.charAt(0) == 'P') {
            // A lone "P" passes, as does "PASS"; anything longer is rejected.
            if (contract.length() > 1 && !contract.equals("PASS")) {
                et.setError("Do you mean Pass?");
                return false;
            }
        } else if (contract.charAt(0) == 'X') {
            if (contract.length() > 1 && !contract.equals("XX")) {
                et.setError("Do you mean XX?");
                return false;
            }
        } else {
            et.setError("Must start with 1-7 or Pass, X, XX");
            return false;
        }

        return true;
    }
}
