/*
 * Sends small JSON POST requests to the REST API, authenticated by device headers, to register a
 * push token, stop push delivery, or unregister the installation. Each public method first checks
 * the install id and token with credentialsReady and returns early when they fail, then hands a
 * path and body to postCode. postCode sends the install id and token as request headers and turns
 * every failure into status 0. Only registerFcmToken passes the status back; the other two discard
 * it.
 */
package com.alnorel.serviceoperations;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Small device-authenticated calls to the REST API. */
final class NativeDeviceApi {
  private NativeDeviceApi() {}


  /** Sends the FCM token; returns the HTTP status code, or 0 when nothing was sent. */
  static int registerFcmToken(Context context, String install, String token, String fcmToken) {
    // Returns 0 without touching the network when the install id is shorter than 8 characters, the
    // token shorter than 32, or the FCM token null or shorter than 20. So 0 means either skipped
    // or failed, never a server reply.
    if (!credentialsReady(install, token) || fcmToken == null || fcmToken.length() < 20) return 0;
    try {
      JSONObject body = new JSONObject();
      body.put("fcm_token", fcmToken);
      return postCode("devices/fcm-token", body, install, token);
    } catch (Exception ignored) {
      return 0;
    }
  }

  /** Asks the server to stop push delivery for this device. */
  static void disableFcm(Context context, String install, String token) {
    if (!credentialsReady(install, token)) return;
    // The status code is thrown away, so the caller cannot tell whether the server accepted the
    // request.
    try { postCode("devices/fcm-disable", new JSONObject(), install, token); } catch (Exception ignored) {}
  }

  /** Unregisters the native installation; failures are ignored. */
  static void unregister(Context context, String install, String token) {
    if (!credentialsReady(install, token)) return;
    try {
      postCode("devices/native-unregister", new JSONObject(), install, token);
    } catch (Exception ignored) {
    }
  }

  private static boolean credentialsReady(String install, String token) {
    // These are minimum-length checks only. For example, a 31-character token is rejected, while
    // any 32-character string passes.
    return install != null && install.length() >= 8
        && token != null && token.length() >= 32;
  }

  /**
   * Returns the HTTP status as reported, so a 401 or 500 comes back unchanged. Any exception, such
   * as a bad URL, a timeout or an I/O error, yields 0, and the finally block always releases the
   * connection.
   */
  private static int postCode(String path, JSONObject body, String install, String token) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) AvjRest.endpoint(path).openConnection();
      // Caps the connect phase and each blocking read at 9 seconds, so a stalled server surfaces
      // as a timeout and therefore a 0 result.
      connection.setConnectTimeout(9_000);
      connection.setReadTimeout(9_000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      connection.setRequestProperty("X-AVJ-Device-UUID", install);
      connection.setRequestProperty("X-AVJ-Device-Token", token);
      // Encodes the body once so that its exact byte count is known before streaming. The
      // fixed-length mode must be given this same count or the write fails.
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
      }
      // Reading the response code completes the exchange; the response body is never read.
      return connection.getResponseCode();
    } catch (Exception ignored) {
      return 0;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
