/*
 * Exposes the native pe_agent library through static JNI methods, loading it when the class
 * initializes.
 */
package ru.syrevio;

final class NativeAgent {
  static {
    System.loadLibrary("pe_agent");
  }

  private NativeAgent() {}

  static native void start(String configJson);

  static native void stop();

  static native void networkChanged();

  static native String statusJson();
}
