package ru.syrevio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ProxyService extends Service {
  static final String TAG = "SyreVio";
  static final String ACTION_STOP = "stop";
  static final String PREFS = "settings";

  /** Single thread for native agent lifecycle calls. */
  static final ExecutorService NATIVE =
      Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "pe-native-calls"));
  /**
   * True from the moment the native agent is started until the service is
   * destroyed. onStartCommand and onDestroy both run on the main thread.
   */
  static volatile boolean running = false;
  /** True while default traffic flows through a VPN. */
  static volatile boolean vpn = false;
  /** Message of the last failed native start, set on the NATIVE thread. */
  static volatile String startError = null;

  private static final int NOTIFICATION_ID = 17;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private ConnectivityManager.NetworkCallback callback;
  private Network current;
  private WifiManager.WifiLock wifiLock;
  private String shown = "";

  static String config(SharedPreferences prefs) throws JSONException {
    final var host = prefs.getString("host", "").trim();
    final var port = prefs.getString("port", "").trim();
    // A host containing a colon is wrapped in brackets unless it already starts with '['. Port 443
    // with host "h" gives "h:443", and with "a:b" gives "[a:b]:443".
    final var server = host.contains(":") && !host.startsWith("[")
        ? "[" + host + "]:" + port
        : host + ":" + port;
    var config = new JSONObject()
        .put("server", server)
        .put("server_name", host.replace("[", "").replace("]", ""))
        .put("spki_sha256", prefs.getString("pin", "").trim())
        .put("device_id", prefs.getString("device_id", "").trim())
        .put("token", prefs.getString("token", ""));
    final var congestion = prefs.getString("congestion", "");
    // An empty or "default" choice leaves the transport object out entirely.
    if (!congestion.isEmpty() && !congestion.equals("default")) {
      config.put("transport", new JSONObject().put("congestion", congestion));
    }
    return config.toString();
  }

  static String describe(JSONObject status) {
    return switch (status.optString("state")) {
      case "connected" -> "Подключено";
      case "reconnecting" -> "Переподключение…";
      case "replaced" -> "Устройство подключилось к серверу заново в другом месте";
      case "starting" -> "Подключение…";
      default -> "Остановлен";
    };
  }

  private final Runnable refresh = new Runnable() {
    @Override
    public void run() {
      try {
        final var text = describe(new JSONObject(NativeAgent.statusJson()));
        final var line = vpn ? text + " · через VPN: сайты видят адрес VPN" : text;
        // Only a changed line is posted, so the notification is not re-sent every two seconds.
        if (!line.equals(shown)) {
          shown = line;
          getSystemService(NotificationManager.class)
              .notify(NOTIFICATION_ID, notification(line));
        }
      } catch (JSONException ignored) {
      }
      // Reschedules even after a parse failure. Only onDestroy ends the loop, through
      // removeCallbacksAndMessages.
      handler.postDelayed(this, 2_000);
    }
  };

  private Notification notification(String text) {
    final var open = PendingIntent.getActivity(
        this,
        0,
        new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "proxy")
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle("Proxy Everywhere")
        .setContentText(text)
        .setContentIntent(open)
        .setOngoing(true)
        .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    getSystemService(NotificationManager.class)
        .createNotificationChannel(
            new NotificationChannel("proxy", "Работа прокси", NotificationManager.IMPORTANCE_LOW));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop request is handled before startForeground, so it never posts a notification.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
            NOTIFICATION_ID,
            notification("Подключение…"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTIFICATION_ID, notification("Подключение…"));
      }
    } catch (RuntimeException cause) {
      // The OS may refuse the foreground start; log and stop instead of crashing.
      Log.w(TAG, "foreground start refused", cause);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Comes after startForeground, so a repeated start still puts the service in the foreground
    // before returning.
    if (running) {
      // Already running: do not start a second agent.
      return START_STICKY;
    }
    final String json;
    try {
      json = config(getSharedPreferences(PREFS, MODE_PRIVATE));
    } catch (JSONException cause) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Set before the agent has actually started. A failed start posts stopSelf, and onDestroy then
    // clears the flag.
    running = true;
    startError = null;
    // Native start may block, so it runs off the main thread, serialized with
    // the other native calls on the single NATIVE thread.
    NATIVE.execute(() -> {
      try {
        NativeAgent.start(json);
      } catch (RuntimeException cause) {
        startError = cause.getMessage();
        Log.e(TAG, "start failed", cause);
        // stopSelf is posted to the main thread, where onDestroy and the rest of the lifecycle
        // run.
        handler.post(this::stopSelf);
      }
    });
    wifiLock = getApplicationContext()
        .getSystemService(WifiManager.class)
        .createWifiLock(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
            TAG);
    // With reference counting off, the single release in onDestroy undoes any number of acquires.
    wifiLock.setReferenceCounted(false);
    wifiLock.acquire();
    callback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        // The first callback reports the already-current network, which is
        // not a network change. Native calls go through NATIVE, not the main thread.
        if (current != null && !current.equals(network)) {
          // Queued behind start on the same thread, so a network change never reaches the agent
          // before start.
          NATIVE.execute(NativeAgent::networkChanged);
        }
        current = network;
      }

      @Override
      public void onCapabilitiesChanged(
          Network network, NetworkCapabilities capabilities) {
        // Tracks the default network only, so a VPN that carries default traffic sets the flag.
        vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
      }
    };
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(callback);
    handler.post(refresh);
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Cleared before the native stop, which runs asynchronously.
    running = false;
    vpn = false;
    // Removing every callback also stops the refresh loop and any posted stopSelf.
    handler.removeCallbacksAndMessages(null);
    if (callback != null) {
      getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback);
    }
    // The lock is only created after a successful config and native dispatch, so it may be null
    // here.
    if (wifiLock != null) wifiLock.release();
    // Native stop may block, so it runs off the main thread, serialized with
    // native start on the single NATIVE thread.
    NATIVE.execute(() -> {
      try {
        NativeAgent.stop();
      } catch (RuntimeException cause) {
        Log.e(TAG, "stop failed", cause);
      }
    });
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
