/*
 * Edits a list of player names in place. Each row is an EditText bound to one User, typing writes
 * straight into that User, and a minus button removes the row. Each ViewHolder creates one
 * EditTextListener, which every bind points at the bound position. The listener is attached only
 * while the row is on screen, so recycled rows never share a watcher or get a second one. Typing a
 * comma offers to split the entry into several players.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.List;

public class EtTeamPlayerAdapter extends RecyclerView.Adapter<EtTeamPlayerAdapter.ViewHolder> {

    private Context context;
    /**
     * Owned by the caller and changed in place by edits, removals and splits.
     */
    private List<User> userList;

    public EtTeamPlayerAdapter(Context context, List<User> userList) {
        this.context = context;
        this.userList = userList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_et_with_minus, parent, false);
        // Each holder gets its own watcher instance, created once and reused across rebinds.
        return new ViewHolder(view, new EditTextListener());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        String name = userList.get(position).getName();
        holder.editText.setText(name);
        // Retargets the holder's watcher so that later edits go to the User now shown in this row.
        holder.listener.setPosition(position);

        holder.btnMinus.setOnClickListener(v -> {
            // getAdapterPosition is read at click time, so the removed index matches the row's
            // current place even after earlier removals. notifyDataSetChanged then rebinds all
            // rows, giving each watcher its new position.
            userList.remove(holder.getAdapterPosition());
            notifyDataSetChanged();
        });
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        holder.enableTextWatcher();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        holder.disableTextWatcher();
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    private class EditTextListener implements TextWatcher {

        /**
         * Index into userList of the row this watcher writes to; it is valid only after
         * onBindViewHolder calls setPosition.
         */
        private int position;
        /**
         * Set by onTextChanged and read by afterTextChanged during the same edit. Only edits that
         * insert a comma trigger the prompt; editing text that already holds a comma does not.
         */
        private boolean commaEntered;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            userList.get(position).setName(s.toString());
            // Looks only at the count characters just inserted at start. For example, typing ","
            // after "Ann" gives start 3, count 1 and the slice ",".
            commaEntered = s.subSequence(start, start + count).toString().contains(",");
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Entering a comma offers to split the entry. "Ann, Bob, Cy" keeps "Ann" here, appends "Bob"
            // and "Cy" at the end of the list, and titles the dialog "Split to 3 players?". split
            // drops trailing empties, so "Ann," gives length 1 and no prompt.
            String[] name = s.toString().split(",");
            if (commaEntered && name.length > 1) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Split to " + name.length + " players?");
                alertDialog.setMessage("More than one player detected, do you want to split it?");
                alertDialog.setPositiveButton("Split", (dialog, which) -> {
                    userList.get(position).setName(name[0].trim());
                    for (int i = 1; i < name.length; i++) {
                        User newUser = new User();
                        newUser.setName(name[i].trim());
                        userList.add(newUser);
                        notifyDataSetChanged();
                    }
                });
                // Declining keeps the full comma-separated text as this player's name, since
                // onTextChanged has already stored it.
                alertDialog.setNegativeButton(R.string.no, null);
                alertDialog.show();
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private EditText editText;
        private Button btnMinus;
        private EditTextListener listener;

        public ViewHolder(@NonNull View itemView, EditTextListener listener) {
            super(itemView);

            editText = itemView.findViewById(R.id.etName);
            btnMinus = itemView.findViewById(R.id.btnMinus);

            this.listener = listener;
        }

        void enableTextWatcher() {
            editText.addTextChangedListener(listener);
        }

        void disableTextWatcher() {
            editText.removeTextChangedListener(listener);
        }
    }
}
