/*
 * Turns on Firebase Realtime Database disk persistence in Application.onCreate, before any other
 * database use, as that setting requires.
 */
package com.cylatra.abdur.bridgepocket.object;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;

public class FirebaseInitialization extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        /*
         * Enable disk persistence  (for offline mode)
         */
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }
}
