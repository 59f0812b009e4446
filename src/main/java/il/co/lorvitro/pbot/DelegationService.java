/*
 * Subclass of the browser helper's delegation service that adds no behavior.
 */
package il.co.lorvitro.pbot;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {

    @Override
    public void onCreate(){
        super.onCreate();
    }
}
