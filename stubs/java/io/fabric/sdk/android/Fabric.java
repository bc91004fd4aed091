/*
 * Stand-in for Fabric's entry point: keeps the context and the kits it is started with.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        // Fabric.with sets up each kit it is given; here the kits are only kept and never started,
        // so no kit does any work.
        singleton = new Fabric(context.getApplicationContext(), kits);
        return singleton;
    }
}
