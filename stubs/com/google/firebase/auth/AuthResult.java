// Stand-in for Firebase Authentication's AuthResult: the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
