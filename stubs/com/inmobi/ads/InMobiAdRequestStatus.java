// Stand-in for the InMobi ad SDK, which is not served: a plain placeholder that lets the app's
// code run. It reaches no ad server.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
}
