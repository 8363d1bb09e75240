// Stand-in for Firebase's FirebaseApp (the Firebase SDK isn't available here); holds the app context only.
package com.google.firebase;

import android.content.Context;

/** The default Firebase app. Nothing is contacted; initializeApp only records the context. */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Creates the default app on the first call and returns the same instance afterwards. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context app = context.getApplicationContext();
            defaultApp = new FirebaseApp(app != null ? app : context);
        }
        return defaultApp;
    }
}
