/*
 * Lists pending team join requests for the tournament whose id arrives as the hosting Activity's
 * ID extra, each row showing the team name and a collapsible list of its players and officials.
 * Accepting copies the team into teams/<tourId>/<teamId>, links each registered member to the team
 * under users/, notifies them, then deletes the teamsRequest entry and stamps the tournament's
 * lastUpdate. Declining deletes the request, stamps lastUpdate and notifies the same registered
 * members. The tournament name in notifications comes from the NAME extra, and no write's result
 * is waited on.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.NotifSender;
import com.cylatra.abdur.bridgepocket.object.NotificationTrigger;
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TeamRequestAdapter extends RecyclerView.Adapter<TeamRequestAdapter.ViewHolder> {

    private List<Team> teamList;
    /**
     * Shared by every row's decline button, so it holds only the most recently opened decline
     * dialog; accept uses a local dialog instead.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private DatabaseReference databaseReference;
    private FirebaseAuth auth;
    private String tourId;

    public TeamRequestAdapter(List<Team> teamList, Context context) {
        this.teamList = teamList;
        this.context = context;
        // The context must be an Activity; its ID extra keys every teams, teamsRequest, users and
        // tournaments path written here.
        this.tourId = ((Activity) context).getIntent().getStringExtra("ID");
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
        this.auth = FirebaseAuth.getInstance();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView teamName;
        private ListView listView;
        private ImageView expandMore, expandLess, btnAccept, btnDecline;

        public ViewHolder(View itemView) {
            super(itemView);
            teamName = itemView.findViewById(R.id.tvTeamName);
            expandMore = itemView.findViewById(R.id.expand_more);
            expandLess = itemView.findViewById(R.id.expand_less);
            listView = itemView.findViewById(R.id.listView);

            btnAccept = itemView.findViewById(R.id.btnAccept);
            btnDecline = itemView.findViewById(R.id.btnDecline);
        }
    }

    @NonNull
    @Override
    public TeamRequestAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_request_team, parent, false);
        return new TeamRequestAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamRequestAdapter.ViewHolder holder, final int position) {
        final Team team = teamList.get(position);
        List<String> playerList = new ArrayList<>();
        holder.teamName.setText(team.getTeamName());
        // Players come first, then officials with " (Official)" appended, as plain strings for the
        // nested ArrayAdapter.
        for (User user : team.getPlayerList()) playerList.add(user.getName());
        for (User official : team.getOfficialList()) playerList.add(official.getName() + " (Official)");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.list_team_player, playerList);
        holder.listView.setAdapter(arrayAdapter);
        // Fixes the nested ListView height to the sum of its item heights so every member shows at
        // once; it runs while the list may be hidden, and the height stays set when the list is
        // expanded.
        setListViewHeightBasedOnItems(holder.listView);
        // Keep the parent from intercepting scroll gestures inside the nested list
        holder.listView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // The listener returns true and so consumes the event itself, which is why the list's
            // own onTouchEvent is called here to keep its scrolling.
            v.onTouchEvent(event);
            return true;
        });

        // Holders are recycled, so each bind resets the row to collapsed: expand arrow shown,
        // collapse arrow and list gone.
        holder.expandLess.setVisibility(View.GONE);
        holder.expandMore.setVisibility(View.VISIBLE);
        holder.listView.setVisibility(View.GONE);

        holder.expandMore.setOnClickListener(view -> {
            // INVISIBLE keeps the expand arrow's layout space while expanded, whereas collapsing
            // removes the other arrow with GONE.
            holder.expandMore.setVisibility(View.INVISIBLE);
            holder.expandLess.setVisibility(View.VISIBLE);
            holder.listView.setVisibility(View.VISIBLE);
        });

        holder.expandLess.setOnClickListener(view -> {
            holder.expandLess.setVisibility(View.GONE);
            holder.expandMore.setVisibility(View.VISIBLE);
            holder.listView.setVisibility(View.GONE);
        });

        holder.btnAccept.setOnClickListener(view -> {
            ProgressDialog progDialog = new ProgressDialog(context);
            progDialog.setMessage("Saving Team");
            progDialog.setCancelable(false);
            progDialog.show();

            String teamId = team.getId();
            Map<String, Object> teamMap = new HashMap<>();
            teamMap.put("teamName", team.getTeamName());
            if (team.getPhone() != null) teamMap.put("phone", team.getPhone());
            // updateChildren changes only teamName and phone under the team node and leaves its
            // other children as they are; phone is written only when present.
            databaseReference.child("teams").child(tourId).child(teamId).updateChildren(teamMap);

            new NotificationTrigger();
            NotifSender notifSender = new NotifSender();

            // Numbers unregistered players in list order. A player whose id is null or contains
            // "player" gets the key "player N", and blank names are skipped without using a
            // number. For members [u1, blank without id, B without id, C with id "player 2"], the
            // keys are u1, "player 0" for B and "player 1" for C.
            int counter = 0;
            for (User player : team.getPlayerList()) {
                if ((player.getUserId() != null) && !player.getUserId().contains("player")) {
                    databaseReference.child("teams").child(tourId).child(teamId).child("players").child(player.getUserId()).setValue(player.getName());
                    // Links the registered user to this team in their tournaments map, then sends
                    // the acceptance notification from the signed-in user's uid.
                    databaseReference.child("users").child(player.getUserId()).child("tournaments").child(tourId).setValue(teamId);

                    notifSender.sendNotification(auth.getUid(),
                            player.getUserId(),
                            "tournament join accepted",
                            "Tournament Join Approved",
                            "You're now joined on " + ((Activity) context).getIntent().getStringExtra("NAME"),
                            tourId);
                } else {
                    if (!player.getName().equals("")) {
                        String playerId = "player " + counter;
                        databaseReference.child("teams").child(tourId).child(teamId).child("players").child(playerId).setValue(player.getName());
                        counter++;
                    }
                }
            }
            for (User official : team.getOfficialList()) {
                // Officials need only a non-null id and get no generated keys, so officials
                // without an id are not copied.
                if (official.getUserId() != null){
                    databaseReference.child("teams").child(tourId).child(teamId).child("officials").child(official.getUserId()).setValue(official.getName());
                    databaseReference.child("users").child(official.getUserId()).child("tournaments").child(tourId).setValue(teamId);
                    notifSender.sendNotification(auth.getUid(),
                            official.getUserId(),
                            "tournament join accepted",
                            "Tournament Join Approved",
                            "You're now joined on " + ((Activity) context).getIntent().getStringExtra("NAME"),
                            tourId);
                }
            }
            // The request is removed only after every team write has been issued, then lastUpdate
            // is stamped; the dialog closes straight after, without waiting for any write to
            // finish.
            databaseReference.child("teamsRequest").child(tourId).child(team.getId()).removeValue();
            lastUpdate();
            progDialog.dismiss();
        });

        holder.btnDecline.setOnClickListener(view -> {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Deleting Team");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Declining writes nothing under teams or users; it only removes the request, stamps
            // lastUpdate and notifies.
            databaseReference.child("teamsRequest").child(tourId).child(team.getId()).removeValue();
            lastUpdate();

            new NotificationTrigger();
            NotifSender notifSender = new NotifSender();

            for (User player : team.getPlayerList()) {
                // Uses the same filter as accepting, so only members who would have been linked by
                // id are notified.
                if ((player.getUserId() != null) && !player.getUserId().contains("player")) {
                    notifSender.sendNotification(auth.getUid(),
                            player.getUserId(),
                            "tournament join declined",
                            "Tournament Join Declined",
                            "Your request to join " + ((Activity) context).getIntent().getStringExtra("NAME") + " declined by director",
                            tourId);
                }
            }
            for (User official : team.getOfficialList()) {
                if (official.getUserId() != null) {
                    notifSender.sendNotification(auth.getUid(),
                            official.getUserId(),
                            "tournament join declined",
                            "Tournament Join Declined",
                            "Your request to join " + ((Activity) context).getIntent().getStringExtra("NAME") + " declined by director",
                            tourId);
                }
            }
            progressDialog.dismiss();
        });
    }

    /**
     * Writes the current local time as yyyy/MM/dd HH:mm text under
     * tournaments/<tourId>/lastUpdate; accepting and declining both call it after removing the
     * request.
     */
    public void lastUpdate() {
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(timeStamp);
    }

    @Override
    public int getItemCount() { return teamList.size(); }

    // Sizes the list to show all of its items, measuring each with a width limit of 500dp
    public boolean setListViewHeightBasedOnItems(ListView listView) {
        // Returns false and leaves the layout untouched when no adapter is set.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // 500dp converted to pixels with the screen density, e.g. 1000 px at density 2.0;
                // height is measured unconstrained, so wrapped lines add to it.
                int px = (int) (listView.getResources().getDisplayMetrics().density * 500.0f);
                item.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Dividers sit only between items. Three items 48 px tall with a 2 px divider and 8 px
            // top and bottom padding give 144 + 4 + 16 = 164 px.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();
            ViewGroup.LayoutParams params = listView.getLayoutParams();

            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();
            return true;
        } else {
            return false;
        }
    }
}
