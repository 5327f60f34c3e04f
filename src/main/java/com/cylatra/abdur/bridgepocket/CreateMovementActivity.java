/*
 * Collects a new movement over tabbed pages that share the public movement object, then saves it
 * to Firebase from the Save menu. Back and Up both ask before discarding. Saving checks the name,
 * flattens every round's tables into plain maps, and writes the movement together with its lookup
 * flag in one update.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.object.Movement;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.cylatra.abdur.bridgepocket.pageradapter.MovementCreatorPagerAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CreateMovementActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    /**
     * Public and shared with the pager pages; createMovement reads whatever they have filled in.
     */
    public Movement movement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_movement);
        // requireNonNull fails fast if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        movement = new Movement();
        // The pager adapter is given this activity, through which the pages reach the shared
        // movement.
        MovementCreatorPagerAdapter adapter = new MovementCreatorPagerAdapter(this, getSupportFragmentManager());
        ViewPager vp = findViewById(R.id.viewPager);
        vp.setAdapter(adapter);
        // The round pages follow the Rounds setting: they are recounted whenever a page is turned.
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adapter.notifyDataSetChanged();
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(vp);
    }

    private void createMovement() {
        // The name becomes a database path segment, so an empty or missing name stops the save
        // before anything is written.
        if(movement.getName() == null || movement.getName().equals("")){
            new AlertDialog.Builder(CreateMovementActivity.this)
                    .setMessage("Please input movement's name")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        ProgressDialog pg = new ProgressDialog(CreateMovementActivity.this);
        pg.setMessage("Saving..");
        pg.show();
        // The movement's entries are stored under "movements/<name>" and flagged under
        // "movechoose/<pairs>/<round>/<name>". Both paths go in one multi-path updateChildren
        // call, so they succeed or fail together.
        // Tables go as maps, so their pairs are stored under "US" and "TB" as every reader expects.
        Map<String, Object> movementMap = new HashMap<>();
        // getRoundList maps round key → table key → Table; each round is stored under its own key
        // in the same node as the pairs, round and sets fields.
        for (Map.Entry<String, Map<String, Table>> round : movement.getRoundList().entrySet()) {
            Map<String, Object> tables = new HashMap<>();
            for (Map.Entry<String, Table> table : round.getValue().entrySet()) {
                Table t = table.getValue();
                Map<String, Object> row = new HashMap<>();
                row.put("tableNum", t.getTableNum());
                row.put("US", t.getUS());
                row.put("TB", t.getTB());
                row.put("set", t.getSet());
                row.put("nextUS", t.getNextUS());
                row.put("nextTB", t.getNextTB());
                tables.put(table.getKey(), row);
            }
            movementMap.put(round.getKey(), tables);
        }
        // These three fields sit beside the round entries, so the round keys must not be "pairs",
        // "round" or "sets", or one value would overwrite the other.
        movementMap.put("pairs", movement.getPairs());
        movementMap.put("round", movement.getRound());
        movementMap.put("sets", movement.getSets());

        Map<String, Object> globalUpdate = new HashMap<>();
        globalUpdate.put("/movements/" + movement.getName(), movementMap);
        // Example: name "M1", 8 pairs, 7 rounds → "/movechoose/8/7/M1" = true, listing the
        // movement under its size.
        globalUpdate.put("/movechoose/" + movement.getPairs() + "/" + movement.getRound() + "/" + movement.getName(), true);

        // The progress dialog closes on both outcomes; the activity stays open after a successful
        // save.
        databaseReference.updateChildren(globalUpdate).addOnCompleteListener(task -> {
            pg.dismiss();
            if (task.isSuccessful()) {
                Toast.makeText(CreateMovementActivity.this, "Create Movement Success", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CreateMovementActivity.this, "Create Movement Failed", Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void showDiscardDialog() {
        new AlertDialog.Builder(CreateMovementActivity.this)
                .setTitle("Discard Movement?")
                .setMessage("Are you sure you want to exit movement creator and discard all changes?")
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Calls the superclass's onBackPressed because this class overrides it to
                        // show this dialog; calling its own would just reopen the dialog.
                        CreateMovementActivity.super.onBackPressed();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        showDiscardDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            showDiscardDialog();
            return true;
        }else if(item.getItemId() == R.id.menuSave){
            createMovement();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_movement_create, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
