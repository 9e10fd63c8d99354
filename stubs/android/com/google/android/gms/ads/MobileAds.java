// Stand-in for Google Mobile Ads (not served by Maven Central):
// initialization completes on the main looper, with no mediation adapters.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {

    public static VersionInfo getVersion() {
        // Fixed at 0.0.0 here, not the SDK's version.
        return new VersionInfo(0, 0, 0);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final InitializationStatus status = Collections::emptyMap;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
