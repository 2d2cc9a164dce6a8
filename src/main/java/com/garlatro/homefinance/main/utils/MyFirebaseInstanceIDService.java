package com.garlatro.homefinance.main.utils;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Overrides none of the parent's callbacks.
 */
public class MyFirebaseInstanceIDService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseIIDService";

    // Does nothing: the token is not sent anywhere.
    private void sendRegistrationToServer(String token)
    {
    }
}
