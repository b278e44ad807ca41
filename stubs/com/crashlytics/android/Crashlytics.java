// Stand-in for the crash-reporting kit (com.crashlytics.android.Crashlytics): the SDK is not served
// here and no report leaves the device. As a kit of the Fabric stand-in it starts and does nothing;
// log() writes the message to the device log only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    @Override
    protected Void doInBackground() {
        return null;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.android";
    }
}
