// Stand-in for Firebase Auth's AuthCredential (com.google.firebase.auth).
package com.google.firebase.auth;

public class AuthCredential {
    AuthCredential() {
    }
}
