/*
 * Callback contract between an ad view's request logic and the HTTP task: the task reads
 * getQueryParameters, then reports back through onResponse or notifyError.
 */
package com.mivivia.ssp.ads.banner.request;

import com.mivivia.ssp.ads.banner.views.AdDisplay;
import com.mivivia.ssp.ads.core.query.AdQueryParams;
import com.mivivia.ssp.ads.core.response.AdResponse;

public interface AdRequestHandler {
    
    public void requestAd();
    
    public void notifyError(int errorCode);
    
    public void onDisplay(AdDisplay ad);
    
    public void onResponse(AdResponse adResponse);
    
    public void destroy();
    
    public void onFailure(int errorCode);
    
    public AdQueryParams getQueryParameters();
}
