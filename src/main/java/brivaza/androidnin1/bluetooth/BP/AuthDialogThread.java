/*
 * Fetches authorization details on a separate thread and shows them in a dialog. run() turns each
 * returned field into text, and any exception sends code 8 through the controller's handler. When
 * a result exists, run() prepares a Looper on this thread, shows the dialog and blocks in
 * Looper.loop(). It stays blocked until AuthOkListener or AuthCancelListener quits that loop. Both
 * listeners reach the handler and context through the controller field.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import brivaza.androidnin1.http.ApiClient;
import brivaza.androidnin1.http.ApiField;
import brivaza.androidnin1.http.ApiResult;

final class AuthDialogThread extends Thread {
  private final String clientId;
  private final String clientSecret;
  private final Context context;
  /**
   * Package-private so both dialog listeners can reach the controller's handler, context and
   * clearBusy.
   */
  BluetoothControlForBP controller;

  AuthDialogThread(BluetoothControlForBP control, String clientId, String clientSecret, Context context) {
    this.controller = control;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.context = context;
  }

  public final void run() {
    String appKey = this.controller.appKey;
    ApiClient client = new ApiClient(this.controller.context);
    ApiResult result = null;
    String text = "";
    try {
      ArrayList fields;
      // result is assigned before getFields runs, so an exception from the fields or the loop
      // still leaves result set. In that case code 8 is sent and the dialog below still appears
      // with the text built so far.
      if ((fields = (result = client.fetchResult(this.clientId, this.clientSecret)).getFields()) != null && fields.size() > 0) {
        for (int i = 0; i < fields.size(); i++) {
          ApiField field = (ApiField) fields.get(i);
          // Each field adds two lines: a field named id with value 7 adds "id:", a newline, "7"
          // and a newline.
          text = text + field.getName() + ":\n" + field.getValue() + "\n";
        }
      }
      text = result.getMessage() + "Authorization : \n" + text;
    } catch (Exception e) {
      Message message = new Message();
      message.what = 8;
      this.controller.handler.sendMessage(message);
    }
    if (result == null) {
      // the failure has already been reported, there is nothing to show
      return;
    }
    // This worker thread needs its own Looper to host the dialog. Looper.loop() blocks, so nothing
    // after it runs until the looper quits, which either listener does.
    Looper.prepare();
    new AlertDialog.Builder(context).setTitle(result.getTitle()).setMessage(text)
      .setPositiveButton("OK", new AuthOkListener(this, clientId, clientSecret, appKey))
      .setOnCancelListener(new AuthCancelListener(this)).show();
    Looper.loop();
  }
}
