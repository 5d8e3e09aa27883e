// Stand-in for the InMobi ad SDK, which is not served: a plain placeholder that lets the app's
// code run. It reaches no ad server.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {
    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consentObject) {
    }
}
