package brivaza.androidnin1.bluetooth.BP;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;

 final class AuthCancelListener implements android.content.DialogInterface.OnCancelListener {
  private AuthDialogThread dialogThread;

  AuthCancelListener(AuthDialogThread dialogThread) {
    this.dialogThread = dialogThread;
  }

  /**
   * Cancelling sends code 7 and then makes the same clearBusy(false) call as the OK path.
   */
  public final void onCancel(DialogInterface dialog) {
    Looper.myLooper().quitSafely();
    Message message = new Message();
    message.what = 7;
    this.dialogThread.controller.handler.sendMessage(message);
    this.dialogThread.controller.clearBusy(false);
  }
}
