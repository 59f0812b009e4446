/*
 * The guided-setup screen. It starts Setup's worker and, while shown, redraws on the UI thread
 * whenever Setup reports a change: a row per step with its state and note, the live blockers
 * under the blockers step, a button to the settings screen for the user's step, and the operator's
 * plain setup. Once setup is no longer active it hands over to Kiosk.main and finishes.
 */
package il.co.lorvitro.pbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the setup flow of {@link Setup} and offers the user's part of it.
 */
public class SetupActivity extends Activity {
  /** Hebrew step names, in the order of Setup.STEPS. */
  private static final String[] NAMES = {"חיבור למשפחה", "אפשרויות למפתחים", "ניפוי באגים אלחוטי",
    "התאמת המכשיר", "חשבונות ומשתמשים", "Pbot מנהל את המכשיר", "סיום"};

  private LinearLayout list;
  /** Setup's listeners run on the worker and NSD threads; the views change only on the UI thread. */
  private final Runnable refresh = () -> runOnUiThread(this::show);

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(40, 40, 40, 40);
    ScrollView root = new ScrollView(this);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    root.addView(list);
    setContentView(root);
    Setup.get(this).start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Setup.get(this).listen(refresh);
    show();
  }

  @Override
  protected void onPause() {
    Setup.get(this).unlisten(refresh);
    super.onPause();
  }

  private void show() {
    if (isFinishing()) return;
    // Setup finished (owner, normal or an old OS): the main screen takes over.
    if (!Setup.active(this)) {
      startActivity(Kiosk.main(this));
      finish();
      return;
    }
    Setup s = Setup.get(this);
    list.removeAllViews();
    text("הגדרת הקונסולה", 24);
    for (int i = 0; i < Setup.STEPS.length; i++) {
      String k = Setup.STEPS[i], st = s.state.get(k), n = s.note.get(k);
      text(NAMES[i] + " – " + label(st), 18);
      if (n != null) text(n, 15);
      if (Setup.BLOCK.equals(k))
        for (Setup.Blocker bl : s.blockers.values()) if (!bl.gone)
          text("account".equals(bl.kind) ? "• חשבון: " + bl.name + " (" + bl.type + ")" : "• משתמש נוסף: " + bl.name, 15);
      if ("you".equals(st)) open(k, s);
    }
    // The operator's choice: an ordinary tablet, no device owner; Setup.tick then finishes as "normal".
    button("הגדרה רגילה, בלי מצב קיוסק",
      v -> Setup.prefs(this).edit().putBoolean("plain", true).apply());
  }

  private static String label(String st) {
    switch (st) {
      case "now": return "מתבצע…";
      case "you": return "תורכם";
      case "fail": return "נכשל";
      case "done": return "✓";
      case "skip": return "דולג";
      default: return "ממתין";
    }
  }

  /** The button to the settings screen where the user does step k. */
  private void open(String k, Setup s) {
    String what, action;
    if (Setup.DEV.equals(k)) {
      what = "פתיחת „מידע על הטאבלט” – מקישים 7 פעמים על „מספר Build”";
      action = Settings.ACTION_DEVICE_INFO_SETTINGS;
    } else if (Setup.WDBG.equals(k)) {
      what = "פתיחת „אפשרויות למפתחים” – מפעילים „ניפוי באגים אלחוטי”";
      action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
    } else if (Setup.PAIR.equals(k)) {
      what = "פתיחת „אפשרויות למפתחים” ← „ניפוי באגים אלחוטי” ← „התאמת מכשיר עם קוד התאמה”";
      action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
    } else if (Setup.BLOCK.equals(k)) {
      // Accounts first; once none is left, the extra users.
      boolean acc = false;
      for (Setup.Blocker bl : s.blockers.values()) if (!bl.gone && "account".equals(bl.kind)) acc = true;
      what = acc ? "פתיחת החשבונות – מסירים את החשבונות שברשימה" : "פתיחת המשתמשים – מוחקים את המשתמשים הנוספים";
      action = acc ? Settings.ACTION_SYNC_SETTINGS : "android.settings.USER_SETTINGS";
    } else return;
    button(what, v -> { try { startActivity(new Intent(action)); } catch (Exception ignored) {} });
  }

  private void text(String t, int sp) {
    TextView v = new TextView(this);
    v.setText(t);
    v.setTextSize(sp);
    v.setPadding(0, 12, 0, 12);
    list.addView(v);
  }

  private void button(String t, View.OnClickListener l) {
    Button v = new Button(this);
    v.setText(t);
    v.setOnClickListener(l);
    list.addView(v);
  }
}
