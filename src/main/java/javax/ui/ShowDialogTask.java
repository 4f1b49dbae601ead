/*
 * Shows the alert against the manager's host first, then shows the dialog that getDialog returns.
 */
package javax.ui;

class ShowDialogTask implements Runnable {
  final ScreenManager manager;
  final AlertDisplayable
  dialog;
  ShowDialogTask(ScreenManager screenManager, AlertDisplayable alert) {
    this.manager = screenManager;
    dialog = alert;
  }
  public void run() {
    dialog.show(manager.activityContext);
    dialog.getDialog().show();
  }
}
