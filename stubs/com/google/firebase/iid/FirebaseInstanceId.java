/*
 * Stand-in for Firebase's FirebaseInstanceId. Firebase iid is served, but it needs
 * play-services-basement 17, whose classes clash with the Analytics 8.4.0 the app uses, and
 * Firebase's servers cannot be reached here: the instance id is made once and kept for the
 * process, and no token is issued.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mId = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getId() {
        return mId;
    }

    /**
     * The registration token: none is issued here, as Firebase's servers cannot be reached.
     */
    public String getToken() {
        return null;
    }
}
