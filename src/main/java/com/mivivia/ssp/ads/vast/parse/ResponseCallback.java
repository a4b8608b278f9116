/*
 * VastFetchTask reports through this either a failure message or the downloaded response body.
 */
package com.mivivia.ssp.ads.vast.parse;

public interface ResponseCallback {
   void doFailureOperation(String message);

   void doSuccessOperation(String response);
}
