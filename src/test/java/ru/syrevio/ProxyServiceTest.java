/*
 * Robolectric tests of ProxyService's config building, status text and network handling, plus
 * static helpers that MainActivityTest reuses. Tests write preferences, start the service
 * directly, and feed network callbacks through the shadow ConnectivityManager. A local
 * ServerSocket on a free port is the server, and each accept shows one connection from the agent.
 * settle must run after anything that queues native or main-looper work and before assertions on
 * its results.
 */
package ru.syrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static void settle() throws Exception {
    // Blocks until an empty task submitted to ProxyService.NATIVE has run, then advances the
    // paused main looper by two seconds so posted and delayed callbacks up to that point run.
    ProxyService.NATIVE.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  static String text(Notification shown) {
    return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  static String notificationText() {
    // 17 is the notification id the service posts its state under.
    return text(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(17));
  }

  static JSONObject config(String host, String port, String congestion) throws Exception {
    final var prefs = app().getSharedPreferences(ProxyService.PREFS, 0);
    // commit writes synchronously, so config below reads exactly these values.
    prefs.edit().putString("host", host).putString("port", port)
        .putString("congestion", congestion).commit();
    return new JSONObject(ProxyService.config(prefs));
  }

  /**
   * The first onAvailable is treated as no change; the second, for another network, makes the
   * agent dial again, so a second accept succeeds, and VPN transport on that network adds the VPN
   * note to the notification.
   */
  @Test
  public void networkChangeRedialsAndVpnIsShown() throws Exception {
    try (var server = new ServerSocket(0)) {
      config("127.0.0.1", "" + server.getLocalPort(), "");
      final var service =
          Robolectric.buildService(ProxyService.class, new Intent()).create().startCommand(0, 1);
      server.accept();
      final var callback = shadowOf(app().getSystemService(ConnectivityManager.class))
          .getNetworkCallbacks().iterator().next();
      callback.onAvailable(ShadowNetwork.newInstance(1));
      callback.onAvailable(ShadowNetwork.newInstance(2));
      final var caps = ShadowNetworkCapabilities.newInstance();
      shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
      callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), caps);
      settle();
      server.accept();
      assertEquals("Подключено · через VPN: сайты видят адрес VPN", notificationText());
      // The first network was no change: no third connection comes.
      server.setSoTimeout(300);
      assertThrows(SocketTimeoutException.class, server::accept);
      service.destroy();
      settle();
    }
  }

  @Test
  public void configRules() throws Exception {
    // Host and port are trimmed, a bare IPv6 host is bracketed in "server" but not in
    // "server_name", and "default" leaves out the transport section.
    var config = config(" ::1 ", " 443 ", "default");
    assertEquals("[::1]:443", config.getString("server"));
    assertEquals("::1", config.getString("server_name"));
    assertFalse(config.has("transport"));
    // A host already in brackets is not bracketed twice, and an empty congestion also leaves out
    // transport.
    config = config("[::1]", "443", "");
    assertEquals("[::1]:443", config.getString("server"));
    assertFalse(config.has("transport"));
    config = config("h", "443", "bbr");
    assertEquals("h:443", config.getString("server"));
    assertEquals("bbr", config.getJSONObject("transport").getString("congestion"));
  }

  @Test
  public void describeRules() throws Exception {
    // States and expected lines pair by index; "other" checks the fallback text for any unlisted
    // state.
    final String[] states = {"connected", "reconnecting", "replaced", "starting", "other"};
    final String[] lines = {"Подключено", "Переподключение…",
        "Устройство подключилось к серверу заново в другом месте", "Подключение…", "Остановлен"};
    for (var i = 0; i < states.length; i++) {
      assertEquals(lines[i], ProxyService.describe(new JSONObject().put("state", states[i])));
    }
  }
}
