// Stand-in for Firebase Cloud Messaging (its servers are not reachable): the registration token is
// made once per install and kept in the app's preferences file "firebase_messaging".
package com.google.firebase.messaging;

import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences p = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebase_messaging", 0);
        String token = p.getString("token", null);
        if (token == null) {
            // A local random token with an already complete task; Firebase gets its token from its
            // servers.
            token = UUID.randomUUID().toString();
            p.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
