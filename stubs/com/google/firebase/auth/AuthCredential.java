// Stand-in for Firebase Auth's AuthCredential: what a provider hands over to sign in with
// (email and password, a Google ID token, or a Facebook access token).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String email;
    final String password;
    final String token;

    AuthCredential(String provider, String email, String password, String token) {
        this.provider = provider;
        this.email = email;
        this.password = password;
        this.token = token;
    }

    @Override
    public String toString() {
        return "AuthCredential { provider = " + provider + " }";
    }
}
