// Stand-in for Firebase Cloud Messaging's entry point (com.google.firebase:firebase-messaging, not
// served here): getToken() answers with a registration token made on this device.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** An already completed task holding this device's token. */
    public Task<String> getToken() {
        // This task is complete at once, while the library's task completes only after the token
        // has been fetched.
        return Tasks.forResult(token);
    }
}
