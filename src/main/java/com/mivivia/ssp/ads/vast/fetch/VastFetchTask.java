/*
 * Downloads a VAST document by HTTP GET on a background thread and passes the body to a
 * ResponseCallback on the UI thread. doInBackground hands its URL array to download, which yields
 * the body only for a 200 response and null otherwise. onPostExecute then reports null as one of
 * two failures, picked by rechecking connectivity, and anything else as success.
 */
package com.mivivia.ssp.ads.vast.fetch;

import android.os.AsyncTask;
import android.util.Log;

import com.mivivia.ssp.ads.core.device.AdRequestUtils;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.vast.parse.ResponseCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class VastFetchTask extends AsyncTask {
   private ResponseCallback listener;

   public VastFetchTask(ResponseCallback callback) {
      this.listener = callback;
   }

   /**
    * Only urls[0] is used. It returns null without connecting when the network is down or the URL
    * has no host, and also for any exception, such as the IOException getInputStream throws on
    * error statuses. Lines are joined without separators, so a body of "a" then "b" on two lines
    * comes back as "ab".
    */
   private static String download(String... urls) {
      try {
         if(AdRequestUtils.isNetworkAvailable(DebugLogger.appContext)) {
            URL url = new URL(urls[0]);
            if(url.getHost() == null) {
               return null;
            }

            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.connect();
            StringBuilder builder = new StringBuilder();
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

            while(true) {
               String line = reader.readLine();
               if(line == null) {
                  reader.close();
                  inputStream.close();
                  String response = builder.toString();
                  // The status is checked only after the whole body is read; any code but 200
                  // breaks out and falls through to null.
                  if(connection.getResponseCode() == 200) {
                     return response;
                  }
                  break;
               }

               builder.append(line);
            }
         }
      } catch (Exception e) {
         Log.e("Exception:", e.getMessage());
      }

      return null;
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      // The cast needs execute to receive an actual String[], with the URL at index 0.
      return download((String[])params);
   }

   @Override
   protected final void onPostExecute(Object result) {
      String response = (String)result;
      super.onPostExecute(response);
      DebugLogger.logDebug("MiviVia", "vast Response" + response);
      if(this.listener != null) {
         // A null result reports "Network Error " if connectivity is down at this moment, and
         // "MetaData Not Found" otherwise; with no listener, the result is only logged.
         if(response == null) {
            if(!AdRequestUtils.isNetworkAvailable(DebugLogger.appContext)) {
               this.listener.doFailureOperation("Network Error ");
               return;
            }

            this.listener.doFailureOperation("MetaData Not Found");
            return;
         }

         this.listener.doSuccessOperation(response);
      }

   }
}
