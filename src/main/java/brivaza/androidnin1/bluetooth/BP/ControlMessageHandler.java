/*
 * Dispatches integer codes to the controller on the thread of the handler's Looper. The dialog
 * listeners send their codes here, and failures send 8. Codes 5 to 8 only notify observers. Code
 * 33 starts the authorization thread, taking the credentials from the message's data bundle and a
 * Context from msg.obj. Any other code goes straight to Handler.handleMessage.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

 /**
  * Turns status codes into observer notifications on the controller. Codes 1 to 4 also send a
  * fixed command through startMeasure.
  */
 final class ControlMessageHandler extends Handler {
  private BluetoothControlForBP controller;

  ControlMessageHandler(BluetoothControlForBP control) {
    this.controller = control;
  }

  public final void handleMessage(Message msg) {
    int what = msg.what;
    switch (what) {
      case 1:
    	this.controller.controlSubject.notifyObserverUserStatus(1);
        // Codes 1 to 4 all pass the same startMeasure arguments; only the observer status differs.
        this.controller.startMeasure((byte) 0, false, (byte) 75, (byte) 2, (byte) 9, (byte) 1, (byte) 11, (byte) 79);
        break;
      case 2:
    	this.controller.controlSubject.notifyObserverUserStatus(2);
        this.controller.startMeasure((byte) 0, false, (byte) 75, (byte) 2, (byte) 9, (byte) 1, (byte) 11, (byte) 79);
        break;
      case 3:
    	this.controller.controlSubject.notifyObserverUserStatus(3);
        this.controller.startMeasure((byte) 0, false, (byte) 75, (byte) 2, (byte) 9, (byte) 1, (byte) 11, (byte) 79);
        break;
      case 4:
    	this.controller.controlSubject.notifyObserverUserStatus(4);
        this.controller.startMeasure((byte) 0, false, (byte) 75, (byte) 2, (byte) 9, (byte) 1, (byte) 11, (byte) 79);
        break;
      case 5:
    	this.controller.controlSubject.notifyObserverUserStatus(5);
        break;
      case 6:
    	this.controller.controlSubject.notifyObserverUserStatus(6);
        break;
      case 7:
    	this.controller.controlSubject.notifyObserverUserStatus(7);
        break;
      case 8:
    	this.controller.controlSubject.notifyObserverUserStatus(8);
        break;
      case 33:
        // Code 33 needs the bundle keys clientID and clientSecret and a Context in obj; a missing
        // key yields a null credential.
        Bundle data = msg.getData();
        String clientId = data.getString("clientID");
        String clientSecret = data.getString("clientSecret");
        this.controller.startAuthorizeThread((Context) msg.obj, clientId, clientSecret);
    }
    super.handleMessage(msg);
  }
}
