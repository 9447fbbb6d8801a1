/*
 * Robolectric tests that drive the settings screen the way a user would: filling the fields,
 * pressing buttons found by their label, then checking saved preferences, notifications and status
 * text. Robolectric only records a started service intent, so each test builds and starts
 * ProxyService from that intent itself and calls settle so background and main-looper work
 * finishes. A local ServerSocket on a free port is the server address; a returning accept shows
 * the agent connected to it. Helpers such as app, settle and the notification readers come from
 * ProxyServiceTest.
 */
package ru.syrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.syrevio.ProxyServiceTest.app;
import static ru.syrevio.ProxyServiceTest.notificationText;
import static ru.syrevio.ProxyServiceTest.settle;
import static ru.syrevio.ProxyServiceTest.text;

import android.content.Intent;
import android.view.View;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Takes the first view whose text contains the label and clicks it; with no match, get(0)
   * throws.
   */
  static void press(MainActivity activity, String label) {
    final var found = new ArrayList<View>();
    activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
  }

  static MainActivity open() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Builds the service with the intent the activity last started and delivers it as start id 1,
   * then waits for the connection work to settle.
   */
  static ServiceController<ProxyService> runStarted() throws Exception {
    final var intent = shadowOf(app()).getNextStartedService();
    final var service =
        Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
    settle();
    return service;
  }

  static ActivityController<MainActivity> start(String host, ServerSocket server) {
    final var controller = Robolectric.buildActivity(MainActivity.class).setup();
    final var fields = controller.get().fields;
    fields.get("host").setText(host);
    fields.get("port").setText("" + server.getLocalPort());
    fields.get("pin").setText("pin64");
    fields.get("device_id").setText("phone-1");
    fields.get("token").setText("secret");
    // Index 1 of CONGESTION is "bbr", which the reopened screen is expected to show.
    controller.get().congestion.setSelection(1);
    press(controller.get(), "Запустить");
    return controller;
  }

  @Test
  public void setUpAndStartConnects() throws Exception {
    try (var server = new ServerSocket(0)) {
      start("127.0.0.1", server);
      // The literal "settings" must match ProxyService.PREFS for this read to see what Start
      // saved.
      assertEquals("phone-1", app().getSharedPreferences("settings", 0).getString("device_id", ""));
      final var service = runStarted();
      server.accept();
      // The foreground notification is the one posted at start, while notification 17 has since
      // been updated to the connected state.
      assertEquals("Подключение…", text(shadowOf(service.get()).getLastForegroundNotification()));
      assertEquals("Подключено", notificationText());
      final var reopened = open();
      assertEquals("secret", reopened.fields.get("token").getText().toString());
      assertEquals("bbr", reopened.congestion.getSelectedItem());
      service.destroy();
      settle();
    }
  }

  @Test
  public void emptyHostShowsStartError() throws Exception {
    try (var server = new ServerSocket(0)) {
      // An empty host still starts the service; the expected error below is ":" followed by the
      // port.
      final var controller = start("", server);
      final var service = runStarted();
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
      service.destroy();
      settle();
      assertFalse(ProxyService.running);
      // Pausing and resuming reruns onResume, which reads the start error left by the failed
      // start.
      controller.pause().resume();
      assertEquals("cannot connect to :" + server.getLocalPort(),
          controller.get().status.getText().toString());
    }
  }

  @Test
  public void stopEndsTheAgent() throws Exception {
    try (var server = new ServerSocket(0)) {
      final var controller = start("127.0.0.1", server);
      final var service = runStarted();
      final var agent = server.accept();
      press(controller.get(), "Остановить");
      final var stop = shadowOf(app()).getNextStartedService();
      assertEquals(ProxyService.ACTION_STOP, stop.getAction());
      assertTrue(shadowOf(service.withIntent(stop).startCommand(0, 2).get()).isStoppedBySelf());
      service.destroy();
      settle();
      // A read of -1 means the agent closed its connection after the stop.
      assertEquals(-1, agent.getInputStream().read());
      controller.pause().resume();
      // "Остановлен" is the text describe gives for a state it does not list, as describeRules
      // checks.
      assertEquals("Остановлен", controller.get().status.getText().toString());
    }
  }

  @Test
  public void panelOpensItsAddress() {
    final var activity = open();
    press(activity, "Панель");
    final var opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(activity.getString(R.string.panel_url), opened.getDataString());
  }
}
