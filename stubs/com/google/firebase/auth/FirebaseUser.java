// Stand-in for Firebase Auth's FirebaseUser: the signed-in account as FirebaseAuth last loaded it
// (at sign-in or reload()); its operations go to the accounts kept in FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth _auth;
    private final String _uid;
    private String _email;
    private String _displayName;
    private String _photoUrl;
    private boolean _emailVerified;
    private List<UserInfo> _providerData = Collections.emptyList();

    long signInTime;
    String idToken;

    FirebaseUser(FirebaseAuth auth, String uid) {
        _auth = auth;
        _uid = uid;
    }

    void update(String email, String displayName, String photoUrl, boolean emailVerified, Collection<String> providers) {
        _email = email;
        _displayName = displayName;
        _photoUrl = photoUrl;
        _emailVerified = emailVerified;

        // Like the real user, the list starts with the "firebase" entry, then one per provider.
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        for (final String provider : providers) {
            // Provider entries answer only getProviderId here, while the real entries also carry
            // that provider's uid, email, name and photo.
            data.add(() -> provider);
        }
        _providerData = data;
    }

    public String getUid() {
        return _uid;
    }

    public String getEmail() {
        return _email;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public Uri getPhotoUrl() {
        return _photoUrl != null ? Uri.parse(_photoUrl) : null;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    /**
     * Fixed false in this stub, while the real user reports true for an account made by anonymous
     * sign-in.
     */
    public boolean isAnonymous() {
        return false;
    }

    public boolean isEmailVerified() {
        return _emailVerified;
    }

    public List<? extends UserInfo> getProviderData() {
        return _providerData;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return _auth.getIdToken(this, forceRefresh);
    }

    public Task<Void> reload() {
        return _auth.reload(this);
    }

    public Task<Void> sendEmailVerification() {
        return _auth.sendEmailVerification(this);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return _auth.reauthenticate(this, credential);
    }

    public Task<Void> delete() {
        return _auth.delete(this);
    }
}
