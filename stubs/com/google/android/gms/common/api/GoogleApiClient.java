// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: only its
// ConnectionCallbacks interface is used.
package com.google.android.gms.common.api;

import android.os.Bundle;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }
}
