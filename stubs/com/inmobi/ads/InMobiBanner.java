// Stand-in for the InMobi ad SDK, which is not served: a plain placeholder that lets the app's
// code run. It reaches no ad server, so load() fetches no ad and the banner stays empty.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public class InMobiBanner extends View {
    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void load() {
    }

    public void setListener(BannerAdListener listener) {
    }

    public abstract static class BannerAdListener {
        public abstract void onAdLoadSucceeded(InMobiBanner inMobiBanner);

        public abstract void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus status);

        public abstract void onAdDisplayed(InMobiBanner inMobiBanner);

        public abstract void onAdDismissed(InMobiBanner inMobiBanner);

        public abstract void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> params);

        public abstract void onUserLeftApplication(InMobiBanner inMobiBanner);

        public abstract void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> rewards);
    }
}
