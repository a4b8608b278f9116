/*
 * Runs one ad request off the main thread for an AdRequestHandler and hands the outcome back to
 * it. The constructor reads query parameters from the handler. If they are missing or the network
 * is down, it reports an error code and cancels itself at once. startRequest then runs
 * fetchResponse on AsyncTask's thread pool, which POSTs to a URL built from the parameters and
 * parses a 200 body into an AdResponse. onPostExecute, on the main thread, either passes a usable
 * response to onResponse or reports NETWORK_ERROR.
 */
package com.mivivia.ssp.ads.banner.request;

import android.os.AsyncTask;

import com.mivivia.ssp.ads.banner.AdErrorCode;
import com.mivivia.ssp.ads.core.SdkConfig;
import com.mivivia.ssp.ads.core.device.AdRequestUtils;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.query.AdQueryParams;
import com.mivivia.ssp.ads.core.request.AdRequestTask;
import com.mivivia.ssp.ads.core.response.AdResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public final class AdHttpTask extends AsyncTask implements AdRequestTask {
    private AdQueryParams params;
    /**
     * Held weakly so a pending request does not keep the handler alive; once the handler is
     * collected, results and errors are dropped silently.
     */
    private WeakReference<AdRequestHandler> listener; 
    
    public AdHttpTask(AdRequestHandler listener) {
        super();
        this.listener = new WeakReference<AdRequestHandler>(listener);
        // Read once here; fetchResponse later uses this snapshot rather than asking the handler
        // again.
        this.params = listener.getQueryParameters();
        
        if (params != null) {
            // These checks run synchronously on the constructing thread, so notifyError can fire
            // before the constructor returns and before startRequest is ever called.
            if (!AdRequestUtils.isNetworkAvailable(params.context)) {
                reportError(AdErrorCode.NETWORK_ERROR);
                DebugLogger.logInfo("MiviVia", "No Network");
                cancel(true);
            }
            
        } else {
            DebugLogger.logInfo("MiviVia", "Other Error");
            reportError(AdErrorCode.INTERNAL_ERROR);
            cancel(true);
        }
    }

    @Override
    public final void startRequest() {
        // The thread pool executor lets several requests run in parallel; AsyncTask throws
        // IllegalStateException if the same task is started a second time.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return fetchResponse();
    }

    @Override
    protected final void onCancelled(Object result) {
        super.onCancelled(result);
        DebugLogger.logWarn("MiviVia", "Request Cancelled");
    }

    @Override
    protected final void onPostExecute(Object result) {
        // fetchResponse returns null on any caught exception or when the handler is gone, and an
        // AdResponse otherwise, so the cast covers both.
        AdResponse adResponse = (AdResponse)result;
        
        if (adResponse != null) {
            
            // A null result and a response flagged as failed both fall through to the single
            // NETWORK_ERROR report below; only a successful response returns early.
            if (!adResponse.failed) {
                AdRequestHandler adRequestHandler = listener.get();
                if (adRequestHandler != null) {
                    adRequestHandler.onResponse(adResponse);
                }
                return; // Return success
            }
        } else {
            DebugLogger.logInfo("MiviVia", "No response");
        }
        
        reportError(AdErrorCode.NETWORK_ERROR);
    }
    
    private void reportError(int errorCode) {
        AdRequestHandler listener = this.listener.get();
        if (listener != null) {
            listener.notifyError(errorCode);
        }
    }

    /**
     * Posts the ad request and parses the reply; returns null on failure.
     */
    private AdResponse fetchResponse() {
        // Used only to check that the handler still exists; if it was collected, nothing is sent
        // and null is returned.
        AdRequestHandler requestHandler = listener.get();
        if (requestHandler != null) {
            // Preset to the IllegalArgumentException label, which that catch block leaves
            // unchanged, for example when validate rejects the parameters.
            String exceptionType = "Illegal Arguments Exception";
            try {
                
                //Validate before send
                params.validate();
                //Build Request URL
                String buildRequestUrl = AdRequestUtils.buildRequestUrl(params, 1);
                DebugLogger.logInfo("MiviVia", "Request: " + buildRequestUrl);
                // Make a connection to the request URL
                HttpURLConnection connection = (HttpURLConnection)new URL(
                        buildRequestUrl).openConnection();

                // No request body is written below, so everything the server receives from the
                // parameters travels in the URL built above.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", SdkConfig.getInstance().userAgent);
                connection.setRequestMethod("POST");
                // Timeouts are in milliseconds: up to 20 s to connect and 30 s waiting on a read;
                // expiry raises SocketTimeoutException.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, yields an empty AdResponse
                // instead of a parsed one.
                if (responseCode == 200) {
                    StringBuilder responseBuilder = new StringBuilder();
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream,
                            "utf-8"));
                    String responseLine = null;
                    // readLine strips line terminators, so a body with lines "a" and "b" reaches
                    // the parser as "ab".
                    while ((responseLine = br.readLine()) != null) {
                        responseBuilder.append(responseLine);
                    }
                    br.close();
                    inputStream.close();
                    String adString = responseBuilder.toString();
                    DebugLogger.logInfo("MiviVia", "Response: " + adString);
                    return new AdResponse(adString, params.responseFormat);
                } else {
                    DebugLogger.logDebug("MiviVia",
                            String.format("Error Response: %d", responseCode));
                    return new AdResponse();
                }
            } catch (SocketTimeoutException e) {
                exceptionType = "Timeout Exception";
            } catch (IOException e) {
                exceptionType = "IO Exception";
            } catch (SecurityException e) {
                exceptionType = "Security Exception";
            } catch (IllegalArgumentException e) {
                // already exceptionType
            } catch (Exception e) {
                e.printStackTrace();
                exceptionType = "Other Exception";
            } 
            
            DebugLogger.logError("MiviVia", exceptionType);
        }
        return null;
    }
    
    @Override
    public final void cancelRequest() {
        // Interrupts the worker if it is running; AsyncTask then calls onCancelled instead of
        // onPostExecute, so the handler hears nothing from a cancelled request.
        cancel(true);
    }
}
