// Stand-in for com.google.androidbrowserhelper (Google's repository only): the service
// the browser binds to for a Trusted Web Activity; nothing delegates to it here.
package com.google.androidbrowserhelper.trusted;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DelegationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
