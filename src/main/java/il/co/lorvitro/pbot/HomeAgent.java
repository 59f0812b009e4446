package il.co.lorvitro.pbot;

import android.content.Context;

// SKELETON - to be written (issue 6)
class HomeAgent implements Runnable {
    static volatile HomeAgent live;
    final String token;
    volatile String status = "";
    HomeAgent(Context c, String host, String token) { this.token = token; }
    public void run() {}
    void quit() {}
    boolean runPendingBl(Runnable done) { return false; }
}
