/* Stand-in for Firebase instance id's result (see FirebaseInstanceId): the token made on this device. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
