/*
 * Stand-in for Firebase instance id (firebase-iid), which needs Google's servers and a Firebase
 * project's keys. Nothing is fetched: the token is a random UUID made on this device once per
 * process and stored nowhere. getInstanceId() returns a task that has already succeeded; its
 * listeners are called on the main thread.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        InstanceIdResult result = () -> token;
        return Task.forResult(result);
    }
}
