/*
 * Starts authorization on the controller with the stored context and credentials; it does nothing
 * if the controller's busy flag is set when it runs.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.content.Context;

 final class ControlLoginTask implements Runnable {
  private final String clientId;
  private final String clientSecret;
  private final Context context;
  private BluetoothControlForBP controller;

  ControlLoginTask(BluetoothControlForBP control, Context context, String clientId, String clientSecret) {
    this.controller = control;
    this.context = context;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }

  public final void run() {
    if (!this.controller.busy) {
        controller.authorize(context, clientId, clientSecret);
    }
  }
}
