package com.zalmetor.zalmetor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric takes this in place of CustomApplication: the host has no Google Play services, so
 * binding to their advertising-id service fails as it does on such a device.
 */
public class TestCustomApplication extends CustomApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
