/*
 * Handles the OK button of the authorization dialog. It ends the dialog thread's Looper, fetches
 * text through ApiClient and reports it with ApiReporter under the tag OpenApiBP. The status that
 * report returns becomes the handler message code, followed by clearBusy(false). Any exception
 * sends code 8 instead and returns without calling clearBusy.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;

import brivaza.androidnin1.http.ApiClient;
import brivaza.androidnin1.http.ApiReporter;

 final class AuthOkListener implements android.content.DialogInterface.OnClickListener {
  private final String clientId;
  private final String clientSecret;
  private final String appKey;
  private AuthDialogThread dialogThread;

  AuthOkListener(AuthDialogThread dialogThread, String clientId, String clientSecret, String appKey) {
    this.dialogThread = dialogThread;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.appKey = appKey;
  }

  public final void onClick(DialogInterface dialog, int which) {
    // quitSafely lets Looper.loop() in AuthDialogThread.run return once pending messages are
    // handled, so the dialog thread can finish.
    Looper.myLooper().quitSafely();
    ApiClient client = new ApiClient(this.dialogThread.controller.context);
    try {
      String text = client.fetchText();
      int status = ApiReporter.report(this.dialogThread.controller.context, this.clientId, this.clientSecret, this.appKey, "OpenApiBP", text);
      Message message = new Message();
      message.what = status;
      this.dialogThread.controller.handler.sendMessage(message);
      this.dialogThread.controller.clearBusy(false);
      return;
    } catch (Exception e) {
      Message message = new Message();
      message.what = 8;
      this.dialogThread.controller.handler.sendMessage(message);
      return;
    }
  }
}
