/*
 * Declares one callback that receives a finished result as a string.
 */
package com.mivivia.ssp.ads.vast.parse;

public interface FinishListener {
   void processFinish(String result);
}
