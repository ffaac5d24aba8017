/*
 * Downloads one URL into the app's Castie/Downloads folder off the UI thread and shows progress in
 * a custom notification. doInBackground calls attemptDownload up to three times, waiting five
 * seconds between tries, and stops early on a 400, 403 or 404 code. Each attempt derives a file
 * name and title from the URL, resumes an existing partial file with a Range request, streams the
 * body while updating the notification, and returns a CastieDFT holding success, code and error
 * text. The fields notificationId and downloadPath carry over between attempts, so retries reuse
 * one notification and one target file.
 */
package amo.utils;

import amo.castie.app.R;
import amo.castie.app.file_activity;
import amo.castie.torrents.utils.ThreadUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

public class DownloadFileTask extends AsyncTask<String, Void, String> {

  private String logTag = "CastieDL";
  /**
   * Held weakly so a pending download does not keep the Context reachable; the toast runnables
   * read it again on the UI thread.
   */
  private WeakReference<Context> contextRef;
  private boolean verbose = true;
  /**
   * 0 means no notification yet; the first attempt stores a random id here so later attempts
   * update the same notification.
   */
  private int notificationId = 0;
  /**
   * Set before any retry attempt; doInBackground deletes the partial file only while this is still
   * false.
   */
  private boolean retrying = false;
  /**
   * Set by attemptDownload once the target path passes the folder check; read for deletion and for
   * the failure toast.
   */
  private String downloadPath = "";
  private String url = "";
  private String title = "";

  public DownloadFileTask(Context context) {
      contextRef = new WeakReference<>(context);
  }


  @Override
  protected void onPreExecute() {

  }

  @Override
  protected String doInBackground(String... params) {
    Context context = contextRef.get();
    url = params[0];
    //params[1] is an optional fallback title

    String fallbackTitle = "";
    try {
      // A missing second parameter throws here, leaving the fallback title empty.
      fallbackTitle = params[1];
    } catch(Exception e) {
      //nothing
    }

    int maxAttempts = 3;
    int curAttempt = 0;
    String errorText = "";


    // The first attempt's error text is what gets returned unless a retry succeeds; for example, a
    // 404 returns "Error: File Not Found".
    CastieDFT dft = attemptDownload(url,fallbackTitle,maxAttempts,curAttempt,context);
    errorText = dft.getError();

    if(!dft.getSuccess()) {
      Log.i(logTag, "Retry after non-success..." + url);

      // Two more tries, so three in all; i is passed on as the attempt number.
      for (int i = 2; i <= 3; i++) {
        Log.i(logTag, "Retry: " + i);

        int code = dft.getCode();
        // Only the HTTP error branch of attemptDownload sets these codes, and they are taken as
        // final, so the loop ends without waiting or retrying.
        if (code == 404 || code == 400 || code == 403) {
          errorText = dft.getError();
          break;
        } else {
          try {
            Thread.sleep(5000);
          } catch (Exception eS) {
            //nothing
          }
        }
        retrying = true;
        dft = attemptDownload(url,fallbackTitle, maxAttempts, i, context);
        // A successful retry returns "Success" at once.
        if (dft.getError().equals("Success")) {
          return dft.getError();
        }
      }
      // Reached without any retry only when the first failure was 400, 403 or 404; the file at
      // downloadPath, which may be an earlier partial download, is then removed.
      if (errorText.startsWith("Error") && !retrying) {
        try {
          File f = new File(downloadPath);
          if (f.exists()) {
            f.delete();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // On a first-attempt success this is "Success".
    return errorText;
  }

  //invoked on the UI thread immediately after the task is completed.
  @Override
  protected void onPostExecute(String result) {
    // Every failure text starts with "Error", so success results skip this update.
    if (result.startsWith("Error")) {
        Utils.curDownloads(false,false,true,false);
    }
  }

  /**
   * Scales by powers of 1000, with the exponent being the floor of log base 1000 of bytes:
   * 1,500,000 gives exp 2, prefix M and "1.5 MB". Anything under 1000, including -1 for an unknown
   * length, prints as plain bytes.
   */
  private static String humanReadableSize(long bytes, boolean si) {

      if (bytes < 1000) return bytes + " bytes";
      int exp = (int) (Math.log(bytes) / Math.log(1000));
      String pre = ("kMGTPE").charAt(exp - 1) + "";
      return String.format("%.1f %sB", bytes / Math.pow(1000, exp), pre);

    }

  /**
   * Canonical paths resolve ".." and links, so a title like "../x" that lands outside the folder
   * fails; the added separator stops a sibling such as Downloads2 from matching Downloads.
   */
  private static boolean isInsideFolder(File file, File folder) throws IOException {
      String base = folder.getCanonicalPath();
      if (!base.endsWith(File.separator)) {
          base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
  }


  /**
   * Makes one attempt and reports every outcome through the returned CastieDFT instead of
   * throwing: success with code 200, or an "Error: ..." text plus the response code for HTTP
   * failures. Along the way it posts notifications and toasts and updates the downloads preference
   * and the Utils counters.
   */
  private CastieDFT attemptDownload(String dlURL, String altTitle, int maxAttempts, int curAttempt, Context context) {
      Boolean fileComplete = false;
      boolean errorInActionsCompletion = false;
      Exception ex = null;

      CastieDFT cdft = new CastieDFT(dlURL,3);
      cdft.setAttempt(curAttempt);

      //take the file name from the last path segment, without any query string
      String fName = "";
      try {
          int slashIndex = dlURL.lastIndexOf("/");
          Log.i(logTag,"U: " + dlURL);
          fName = dlURL.substring(slashIndex + 1);

          try {
              Log.i(logTag, "T: " + fName);
              if (fName.contains("?")) {
                  int qIndex = fName.indexOf("?");
                  if (qIndex >= 0) {
                      fName = fName.substring(0, qIndex);
                      Log.i(logTag, fName);
                  }
              }
          } catch (Exception eT) {
              //nothing
          }

      } catch (Exception e) {
          //leave the name empty
      }

      if (!altTitle.equals("")) {
          Log.i(logTag, altTitle);
      }

        //Sanitize the fileName...
        String[] fnaRep = {"|","\\","?","*","<","\"",":",">"};
        // Strips characters a file name cannot hold; "/" cannot remain, as the name starts after
        // the last slash.
        for (String item : fnaRep) {
            fName = fName.replace(item,"");
        }

        //total failsafe, just use the URL as the fName, with the characters a file name cannot hold replaced
        if (!fName.contains(".")) {
            fName = dlURL.replaceAll("[|\\\\?*<\":>/]", "_");
        }

        Random ran = new Random();
        int acID;
        acID = ran.nextInt();

        //one notification id is reused across attempts
        int nID = this.notificationId;

        // A retry finds the stored id and reuses it.
        if (nID==0) {
            this.notificationId = acID;
            nID = acID;
        }

      NotificationCompat.Builder nB = new NotificationCompat.Builder(context,"castie_media_pb_channel");

        final Notification[] notification = new Notification[1];
      long totalFileSize = 0;

        // Declared outside the try so the catch below can close them.
        InputStream inputStream = null;
        URLConnection urlConn = null;
        FileOutputStream outputStream = null;
        Boolean resumingLive = false;
        long resumeIndex = 0;
        String downloadsDir = "";

        try {
          // Creates the folders first so the downloads folder exists before the file is opened.
          Utils.createFolders(context);
          downloadsDir = Utils.getFilesDirString(context) + "/Castie/Downloads";
          String fileExt = "." + Utils.getMimeExt(fName);

            // Underscores become spaces; a title under 10 characters is replaced only by a
            // fallback longer than 10, so "a_b.mp4" with fallback "Evening News Report" takes the
            // fallback.
            title = fName.replace("_", " ");

            //use the alternate title if the file name is too short
            if (title.length() < 10) {
                if (altTitle.length() > 10) {
                    title = altTitle;
                }
            }


            //this removes the file extension from the title...
            title = title.replace(fileExt,"");
            //if ends in "." then remove that too...
            if (title.endsWith(".")) {
                title = title.substring(0,title.length() - 1);
            }


            Log.i(logTag, "MT: " + title + fileExt);


            // The cleaned title serves as both the file name and the shown name.
            String targetPath = downloadsDir + "/" + title + fileExt;

            File targetFile = new File(targetPath);
            // The IOException goes to the outer catch, which posts the failure notification.
            if (!isInsideFolder(targetFile, new File(downloadsDir))) {
                throw new IOException("Invalid file name: " + title + fileExt);
            }

            downloadPath = targetPath;

            URL url = new URL(dlURL);
            urlConn = url.openConnection();

          urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");


            //resume a partial download
            if(targetFile.exists()) {
          // An existing file larger than 512 bytes is resumed. The request asks for the bytes from
          // its current length onward; only a 206 answer is appended, any other starts the file over.
          if (targetFile.length() > 512) {
            resumeIndex = targetFile.length();
            urlConn.setRequestProperty("Range", "bytes=" + targetFile.length() + "-");
            resumingLive = true;
            Log.i(logTag, "Resuming from..." + resumeIndex);
          }
            }

        urlConn.setRequestProperty("Accept","*/*");
        urlConn.connect();

        // This is -1 when the server sends no length. On a resumed request it counts only the
        // remaining bytes, which is why resumeIndex is added later. The header is read as a long,
        // as getContentLengthLong needs API 24.
        String contentLength = urlConn.getHeaderField("Content-Length");
        totalFileSize = contentLength == null ? -1 : Long.parseLong(contentLength.trim());

        // The cast expects an http or https URL; any other scheme throws ClassCastException into
        // the outer catch.
        HttpURLConnection httpConn = (HttpURLConnection) urlConn;
        int responseCode = httpConn.getResponseCode();
        Log.v(logTag, "length= " + totalFileSize + " status=" + responseCode + " r: " + resumingLive);

        String errorTextP = "";
        Boolean cont = false;

        // cont set to true means stop: no body is read and the error branch below runs.
        if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            cont = true;
            errorTextP = "Bad Request";
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            cont = true;
            errorTextP = "File Not Found";
        }

        // Fewer than 512 bytes is treated as a missing file; an unknown length of -1 is read to the end.
        if (totalFileSize != -1 && totalFileSize < 512) {
            cont = true;
            errorTextP = "File Not Found";
        }

        // Without a 206 the server is sending the whole file, so the offset is dropped and the
        // file is overwritten rather than appended.
        if (responseCode != HttpURLConnection.HTTP_PARTIAL) resumeIndex = 0;
        if(!cont) {
            inputStream = urlConn.getInputStream();
            if (resumeIndex != 0) {
                outputStream = new FileOutputStream(downloadPath, true);
            } else {
                outputStream = new FileOutputStream(downloadPath);
            }


            byte[] buffer = new byte[4096];
            int actualReadBytes = 0;
            int prevPercent = 0;
            // Makes the total cover the whole file: 600,000 bytes already on disk plus a
            // Content-Length of 400,000 gives 1,000,000.
            if (totalFileSize != -1) totalFileSize += resumeIndex;


            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);


            final RemoteViews cV;
            cV = new RemoteViews(context.getPackageName(), R.layout.custom_pbarnote);
            cV.setProgressBar(R.id.progressBar, 100, 0, false);
            cV.setTextViewText(R.id.totals, Integer.toString(0) + "% - " + humanReadableSize(resumeIndex, true) + " / " + humanReadableSize(totalFileSize, true));
          Log.i(logTag, "MT2: " + title);
            cV.setTextViewText(R.id.dlTitle,title.replace(fileExt, "").replace(".", " ") + fileExt);


            int onMs = 750;

                nB.setCustomContentView(cV);
                nB.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                nB.setLights(Color.BLUE, onMs, onMs * 40);
                nB.setAutoCancel(true);
                nB.setSmallIcon(R.drawable.castie_device_48_w);
                nB.setContentTitle("Castie");
                nB.setColor(ContextCompat.getColor(context, R.color.holocyan2));

              PendingIntent pI = PendingIntent.getActivity(
                  context,
                  0,
                  new Intent(context, file_activity.class),
                  PendingIntent.FLAG_IMMUTABLE);
                nB.setContentIntent(pI);
                nB.setVisibility(Notification.VISIBILITY_PUBLIC);
                notification[0] = nB.build();




                notification[0].flags |= Notification.FLAG_SHOW_LIGHTS;
                nm.notify(nID, notification[0]);

            // Starts at the resumed offset so sizes and percent include bytes already on disk.
            long total = resumeIndex;

            int shownPercent = 0;
            boolean pulsed = false;
            long readThisAttempt = 0;

            while ((actualReadBytes = inputStream.read(buffer)) != -1) {
                total += actualReadBytes;
                readThisAttempt += actualReadBytes;
                // Percent of the whole file. For example, 500,000 of 2,000,000 bytes gives 25; 0 while the length is unknown.
                final int percent = totalFileSize == -1 ? 0 : (int) (((double) total / totalFileSize) * 100);
                pulsed = !pulsed;

                // percent is a whole number, so this fires each time that number changes and
                // rebuilds the notification at most once per percent value.
                if (percent % 0.5 == 0 && prevPercent != percent) {
                  prevPercent = percent;
                  Log.v(logTag, "total=" + percent + "% : " + Long.toString(total) + " / " + Long.toString(totalFileSize) + " " + Integer.toString(nID));
                  if (percent == 25 || percent == 50 || percent == 98 || percent == 99 || percent == 100) {
                      nB.setTicker(title + " " + Integer.toString(percent) + "%" + " - " + humanReadableSize(total, true) + " / " + humanReadableSize(totalFileSize, true));
                    } else {
                        nB.setTicker(title + " " + Integer.toString(percent) + "%" + " - " + humanReadableSize(total, true) + " / " + humanReadableSize(totalFileSize, true));
                    }

                  cV.setProgressBar(R.id.progressBar, 100, percent, false);
                  cV.setTextViewText(R.id.totals, Integer.toString(percent) + "%" + " - " + humanReadableSize(total, true) + " / " + humanReadableSize(totalFileSize, true));
                  nB.setCustomContentView(cV);
                  notification[0] = nB.build();
                  notification[0].flags |= Notification.FLAG_SHOW_LIGHTS;
                  nm.notify(nID, notification[0]);

                  shownPercent = percent;


                } else {
                  // Between percent steps, while under 1,000,000 bytes have arrived, every second
                  // buffer shows the bar as indeterminate at the last shown percent; with an
                  // unknown length percent stays 0, so this covers the first megabyte.
                  if (total < 1000000 && !pulsed) {
                    //pulse the progress bar while the first megabyte arrives
                    nB.setTicker(null);
                    cV.setProgressBar(R.id.progressBar, 100, shownPercent, true);
                    cV.setTextViewText(R.id.totals, Integer.toString(shownPercent) + "%" + " - " + humanReadableSize(total, true) + " / " + humanReadableSize(totalFileSize, true));
                    nB.setCustomContentView(cV);
                    notification[0] = nB.build();
                    notification[0].flags |= Notification.FLAG_SHOW_LIGHTS;
                    nm.notify(nID, notification[0]);
                  }
                }

                // A failed write throws to the outer catch and leaves the partial file on disk,
                // where a later attempt can resume it.
                outputStream.write(buffer, 0, actualReadBytes);
            }


            try {
                inputStream.close();
            } catch (Exception e) {
                //nothing...
            }

            try {
                outputStream.close();
            } catch (Exception e) {
                //nothing...
            }


            // From here the file counts as downloaded even if the bookkeeping below throws.
            fileComplete = true;

            // If either call throws, the outer catch still sees fileComplete and makes both calls
            // again.
            Utils.subtractAndSaveDL();
            Utils.curDownloads(false,false,true,false);

            try {
                ThreadUtils.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                      // Counts finished downloads in the default preferences, written on the UI
                      // thread.
                      int downloads = prefs.getInt("downloads", 0);

                      SharedPreferences.Editor editor = prefs.edit();
                      editor.putInt("downloads", downloads + 1);
                      editor.commit();
                    } catch (Exception eS) {
                      //nothing...
                    }
                  }
                });


                Log.v(logTag, "Completed: " + Long.toString(totalFileSize) + " bytes a: " + readThisAttempt);

                //---when the file has finished downloading---
                cV.setProgressBar(R.id.progressBar, 100, shownPercent, false);
                // The final notification keeps the same id, so it replaces the progress one.
                cV.setTextViewText(R.id.dlTitle, title);
                cV.setTextViewText(R.id.totals, "Done: " + humanReadableSize(total, true) + " on " + (new Date()).toLocaleString());
                nB.setTicker("Completed: " + title);
                nB.setCustomContentView(cV);
                nB.setAutoCancel(true);
                nB.setSmallIcon(R.drawable.castie_device_48_w);
                final Notification note = nB.build();

                final int chosenID = nID;

                ThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                      if (verbose) {
                        Log.i(logTag, "Completed DL, sending notification. ");
                      }
                        try {
                            NotificationManager nm = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.notify(chosenID, note);
                        } catch (Exception eN) {
                            //nothing
                        }
                    }
                });

                cdft.setError("Success");
                cdft.setSuccess(true);
                cdft.setCode(200);

                return cdft;
            } catch (Exception e2) {
                // Marked so the fileComplete path below does not repeat the counter updates
                // already made.
                ex = e2;
                errorInActionsCompletion = true;
            }
        } else {
            final String errorDetail = errorTextP;
            ThreadUtils.runOnUiThread(new Runnable() {
              public void run() {
                try {
                  // responseCode is shown with the HTTP error text and the target path.
                  Utils.sendToast(contextRef.get(),  "Error: " + Long.toString(responseCode) + " - " + errorDetail + "\n" + downloadPath,  Toast.LENGTH_LONG);
                } catch (Exception eT) {
                  //nothing
                }
              }
            });
            Log.v(logTag, "Error: " + Long.toString(responseCode) + " - " + errorTextP);
            cdft.setError("Error: " + errorTextP);
            // The code lets doInBackground tell final 400, 403 and 404 errors from retryable ones;
            // a short body on a 200 keeps code 200 and is retried.
            cdft.setCode(responseCode);
            return cdft;
        }

    } catch(Exception e) {
        ex = e;
        // A read or write that failed leaves the streams and the connection open.
        try { inputStream.close(); } catch (Exception eC) { }
        try { outputStream.close(); } catch (Exception eC) { }
        try { ((HttpURLConnection) urlConn).disconnect(); } catch (Exception eC) { }
    }

    // Reached only through an exception, since every other path has already returned.
    ex.printStackTrace();

    // A file that finished streaming still reports Success.
    if (fileComplete) {  //the file itself was downloaded
        Log.i(logTag, "ICerr");
        if (!errorInActionsCompletion) {
              Utils.subtractAndSaveDL();
              Utils.curDownloads(false,false,true,false);
        }
        cdft.setError("Success");
        cdft.setSuccess(true);
        cdft.setCode(200);
        return cdft;
    }


    final String errorMessage = (ex.getMessage() != null) ? ex.getMessage() : "";

    final RemoteViews cV;
    cV = new RemoteViews(context.getPackageName(), R.layout.custom_pbarnote);
    cV.setProgressBar(R.id.progressBar, 100, 0, false);
    cV.setTextViewText(R.id.dlTitle, title);

    nB.setAutoCancel(true);
    nB.setSmallIcon(R.drawable.castie_device_48_w);
    cV.setTextViewText(R.id.totals,  "There was an error downloading.  Please try again later.");
    nB.setCustomContentView(cV);

    final Notification note = nB.build();

    final int chosenIDL = nID;

    // Replaces the progress notification under the same id with the error text.
    ThreadUtils.runOnUiThread(new Runnable() {
      public void run() {
        if (verbose) {
          Log.i(logTag, "Failed: " + errorMessage);
        }

        try {
          NotificationManager nm = (NotificationManager) context
              .getSystemService(Context.NOTIFICATION_SERVICE);
          nm.notify(chosenIDL, note);
        } catch (Exception ez) {
          //nothing
        }
        // The toast appears only once a target path was set, so a failure before the folder check
        // only notifies.
        if (downloadPath != "") {
          try {
            Utils.sendToast(contextRef.get(), "Download failed for: " + downloadPath + "\n" + errorMessage, Toast.LENGTH_LONG);
          } catch (Exception eT) {
            //nothing
          }
        }
      }
    });
    if (this.verbose) {
        ex.printStackTrace();
    }

    if (errorMessage != "") {
        cdft.setError("Error: " + errorMessage);
    } else {
        // Used when the exception carries no message.
        cdft.setError("Error: Unknown");
    }
    return cdft;
}
}
