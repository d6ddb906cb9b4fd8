// Stand-in for Firebase's (legacy) FirebaseInstanceIdService: the service base class told of
// instance id token refreshes. No server refreshes the stand-in's token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
