/*
 * Uncaught-exception handler that logs and swallows timeout-type failures and any message
 * containing "whisperlink", and hands every other throwable to the handler that was the default
 * when it was constructed.
 */
package amo.utils;

import android.util.Log;

import java.util.concurrent.TimeoutException;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {
  private String tag = "CastieEH";


  private Thread.UncaughtExceptionHandler defaultHandler;

    public ErrorHandler() {
        // Read at construction, so this must be built before it is installed as the default, or it
        // would pass exceptions back to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Log.i(tag, "DefaultEH set for: " + Thread.currentThread().getName());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        String addMSG = null;
        try {
            if (ex.getMessage() != null) {
              addMSG = ex.getMessage();
            }
        } catch(Exception eT) {
            //nothing
        }

        //timeouts are only logged, never passed on
        if (thread.getName().equals("FinalizerWatchdogDaemon") && ex instanceof TimeoutException) {
          if (addMSG != null) {
            Log.e(tag, addMSG);
          }
          return;
        } else {

          if (addMSG != null && addMSG.contains("timed out") && ex instanceof TimeoutException) {
            Log.e(tag, addMSG);
            return;
          }

          if (addMSG != null && addMSG.toLowerCase().contains("finalize") && ex instanceof TimeoutException) {
            Log.e(tag, addMSG);
            return;
          }
          if (addMSG != null && addMSG.contains("whisperlink")) {
            Log.e(tag, addMSG);
            return;
          }

          // Any remaining TimeoutException ends here, so the checks above only choose what text is
          // logged.
          if (ex instanceof TimeoutException) {
            Log.e(tag, "Timeout Ex");
            return;
          }
        }

        try {
            // Exceptions thrown by the previous handler are ignored.
            defaultHandler.uncaughtException(thread, ex);
        } catch(Exception eE) {
            //nothing
        }
    }

}
