/*
 * Builds the settings screen in code from the shared preferences file named by ProxyService.PREFS,
 * showing each saved value in its own field and the saved congestion choice in a spinner. Start
 * writes every field and the spinner choice back to those preferences, then starts ProxyService in
 * the foreground, which reads them. Stop sends the same service an intent carrying ACTION_STOP,
 * and the panel button opens the panel_url string resource. Each resume shows the last start error
 * if there is one, otherwise the state reported by NativeAgent.
 */
package ru.syrevio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Index 0 is the fallback selection when no saved value matches, so "default" must stay first.
   */
  static final String[] CONGESTION = {"default", "bbr", "cubic"};

  /** Form fields by the pref key that ProxyService.config reads. */
  final Map<String, EditText> fields = new LinkedHashMap<>();
  /**
   * Its selected item is saved under the "congestion" key when Start is pressed.
   */
  Spinner congestion;
  TextView status;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The service's notification carries its state, and from Android 13 it needs this permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 0);
    }
    final var prefs = getSharedPreferences(ProxyService.PREFS, MODE_PRIVATE);
    final var form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    // Each pair is a preference key and its hint; the map keeps insertion order, so this order is
    // the on-screen order of the fields.
    final String[][] labels = {
      {"host", "Сервер"}, {"port", "Порт"}, {"pin", "SPKI SHA-256 сервера"},
      {"device_id", "Идентификатор устройства"}, {"token", "Токен"}
    };
    for (final var label : labels) {
      final var field = new EditText(this);
      field.setHint(label[1]);
      field.setText(prefs.getString(label[0], ""));
      fields.put(label[0], field);
      form.addView(field);
    }
    congestion = new Spinner(this);
    congestion.setAdapter(
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CONGESTION));
    // indexOf gives -1 when the saved value is missing (read as "") or not in the list, and max
    // turns that into 0, for example a first run selects "default".
    congestion.setSelection(
        Math.max(0, Arrays.asList(CONGESTION).indexOf(prefs.getString("congestion", ""))));
    form.addView(congestion);
    status = new TextView(this);
    form.addView(status);
    button(form, "Запустить", () -> {
      final var edit = prefs.edit();
      // Every field is written before the service starts, because the service builds its config
      // from these preferences.
      fields.forEach((key, field) -> edit.putString(key, field.getText().toString()));
      edit.putString("congestion", (String) congestion.getSelectedItem()).apply();
      startForegroundService(new Intent(this, ProxyService.class));
    });
    // Stop goes through startService with an action, so the running service handles it in its
    // start handling and stops itself.
    button(form, "Остановить", () -> startService(
        new Intent(this, ProxyService.class).setAction(ProxyService.ACTION_STOP)));
    button(form, "Панель", () -> startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.panel_url)))));
    setContentView(form);
  }

  /**
   * Appends a button below what is already in the form, so buttons appear in the order of these
   * calls.
   */
  private void button(LinearLayout form, String text, Runnable action) {
    final var button = new Button(this);
    button.setText(text);
    button.setOnClickListener(view -> action.run());
    form.addView(button);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The last failed start explains itself; otherwise the agent's own state is shown.
    try {
      // A static start error takes priority over the native status, so a failed start stays
      // visible after the service is gone.
      status.setText(ProxyService.startError != null
          ? ProxyService.startError
          : ProxyService.describe(new JSONObject(NativeAgent.statusJson())));
    } catch (JSONException ignored) {
    }
  }
}
