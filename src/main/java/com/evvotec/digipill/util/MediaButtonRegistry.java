package com.evvotec.digipill.util;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the media buttons while a pill plays.
 */
public class MediaButtonRegistry {

    public static void registerMediaButtonEventReceiver(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiver(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
