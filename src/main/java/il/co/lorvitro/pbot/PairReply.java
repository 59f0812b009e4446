/*
 * Reads the code typed into the pairing notification from the RemoteInput results and pairs on a
 * background thread. goAsync keeps the broadcast alive until finish runs in the finally block,
 * even if pairing throws.
 */
package il.co.lorvitro.pbot;

// Quick-reply action on the pairing notification: takes the typed
// pairing code and tries to pair with it.
public class PairReply extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(final android.content.Context ctx, android.content.Intent intent) {
        // Stays empty when no reply text arrives, and the empty code is still passed to pairWith.
        String code = "";
        android.os.Bundle r = android.app.RemoteInput.getResultsFromIntent(intent);
        if (r != null && r.getCharSequence("code") != null) code = r.getCharSequence("code").toString();
        final String codeFinal = code;
        final android.content.BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                Setup s = Setup.get(ctx);
                // A null result removes the notification and anything else updates it; start runs
                // in both cases.
                if (s.pairWith(codeFinal) == null) s.cancelNote();
                else s.pairNote(true);
                s.start();
            } finally {
                pr.finish();
            }
        }, "pbot-pair").start();
    }
}
