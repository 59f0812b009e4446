/*
 * Application subclass whose onCreate only calls the platform's own onCreate.
 */
package il.co.lorvitro.pbot;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
