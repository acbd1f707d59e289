/*
 * Stand-in for com.google.firebase:firebase-iid's FirebaseInstanceId (the real library asks Google Play services
 * for the token, which can't answer here). Called members only: the app instance's FCM token, made on first
 * request and kept for the process, handed out directly or as a completed Task (play-services-tasks, real).
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token, as FCM hands it out: the instance id, a colon and a random part. */
    public synchronized String getToken() {
        if (token == null) {
            token = randomPart(11) + ":APA91b" + randomPart(134);
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }

    private static String randomPart(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
