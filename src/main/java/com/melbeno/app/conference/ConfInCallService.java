/*
 * Receives call events from the system telecom framework and relays each added or removed call to
 * the shared ConferenceEngine singleton, passing the application context when a call is added.
 */
package com.melbeno.app.conference;

import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.util.Log;

/**
 * In-call service that forwards call state to ConferenceEngine.
 */
public class ConfInCallService extends InCallService {

    private static final String TAG = "ConfInCallService";
    /**
     * Static handle to the running service, set when a call is added or the audio state changes;
     * it is not cleared when a call is removed.
     */
    public static ConfInCallService instance;

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        instance = this;
        Log.d(TAG, "onCallAdded");
        // Pass to engine
        ConferenceEngine.get().onCallAdded(call, getApplicationContext());
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        Log.d(TAG, "onCallRemoved");
        ConferenceEngine.get().onCallRemoved(call);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);
        instance = this;
    }
}
