/*
 * Asks QbSdk to pre-initialise the X5 core each time the service is started, and stops the service
 * once the view-init callback reports. Nothing binds to it, and START_NOT_STICKY means the system
 * does not restart it after it is killed.
 */
package com.mellerex.xbc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.smtt.sdk.QbSdk;

/**
 * Pre-initialises the X5 core in its own process, then stops itself.
 */
public class X5ProcessInitService extends Service {
    private static final String TAG = "X5ProcessInitService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        QbSdk.preInit(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean x5Core) {
                XbcLog.i(TAG, "X5 pre-init finished, x5 core: " + x5Core);
                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // second start keeps it running until its own callback fires.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
