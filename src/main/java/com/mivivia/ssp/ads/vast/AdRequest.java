/*
 * Fetches a VAST video ad and shows it either full screen or inside a host view. adRequest runs
 * QueryTask, which builds the request URL on a background thread and hands it to processFinish.
 * processFinish starts a VastFetchTask that reports back through doSuccessOperation or
 * doFailureOperation. checkResponse parses each response and merges its tracking lists into this
 * request's lists. It follows Wrapper ads with another fetch and passes InLine ads to playAd. The
 * static context and listenerFullScreen are shared by all instances and replaced by each
 * constructor call.
 */
package com.mivivia.ssp.ads.vast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.safedk.android.utils.Logger;
import com.mivivia.ssp.ads.common.AdResources;
import com.mivivia.ssp.ads.common.MiviVia;
import com.mivivia.ssp.ads.core.AdSize;
import com.mivivia.ssp.ads.core.MiviViaListener;
import com.mivivia.ssp.ads.core.SdkConfig;
import com.mivivia.ssp.ads.core.query.AdQueryParams;
import com.mivivia.ssp.ads.core.device.AdRequestUtils;
import com.mivivia.ssp.ads.core.device.DeviceUtils;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.vast.model.ClickTracking;
import com.mivivia.ssp.ads.vast.model.ErrorLog;
import com.mivivia.ssp.ads.vast.model.Impression;
import com.mivivia.ssp.ads.vast.model.Tracking;
import com.mivivia.ssp.ads.vast.model.VastAd;
import com.mivivia.ssp.ads.vast.fetch.VastFetchTask;
import com.mivivia.ssp.ads.vast.parse.FinishListener;
import com.mivivia.ssp.ads.vast.parse.ResponseCallback;
import com.mivivia.ssp.ads.vast.parse.VastParser;
import com.mivivia.ssp.ads.vast.view.VideoAdActivity;

import java.util.ArrayList;
import java.util.List;

public class AdRequest implements FinishListener, ResponseCallback {

    /**
     * Static, so the constructor's this.context assignment replaces it for every AdRequest;
     * QueryTask and the full-screen Intent both read it.
     */
    public static Context context;
    String siteId;
    int width;
    int height;
    MiviViaListener listener;
    AdQueryParams queryParameters;
    int adLocation;
    public static MiviViaListener listenerFullScreen;
    // Views
    ViewGroup view;
    int viewHeight;

    /**
     * These lists collect entries from every response in a wrapper chain and are not cleared here,
     * so a second adRequest on the same object keeps earlier entries.
     */
    List<Tracking> trackingList = new ArrayList<>();
    List<Impression> impressionList = new ArrayList<>();
    List<ClickTracking> clickTracking = new ArrayList<>();
    List<ErrorLog> errorLogs = new ArrayList<>();

    public AdRequest(Context context, String siteId, int width, int height, MiviViaListener listener, ViewGroup view, int adLocation){
        // Any exception here is swallowed, so a failure can leave fields partly assigned.
        try{
            this.context = context;
            this.siteId = siteId;
            this.width = width;
            this.height = height;
            this.listener = listener;
            this.adLocation = adLocation;
            this.view = view;
            listenerFullScreen = listener;
            // As a banner does, hands the app context to DebugLogger and sets the user agent.
            if (DebugLogger.appContext == null) {
                DebugLogger.appContext = context.getApplicationContext();
            }
            // The user agent is stored on the instance returned by SdkConfig.getInstance rather
            // than on this request.
            SdkConfig.getInstance().userAgent = DeviceUtils.getUserAgent(context);
        }catch (Exception e){

        }
    }
    public void adRequest(){
        try{
            QueryTask queryTask = new QueryTask();
            queryTask.callback = this;
            // AsyncTask.execute must be called on the main thread; the string argument is not read
            // by doInBackground.
            queryTask.execute("");
        }catch (Exception e){

        }

    }

    final class QueryTask extends AsyncTask {
        public FinishListener callback = null;

        private String buildVastUrl() {
            String vastUrl = null;
            // A fresh AdQueryParams is made per request and must exist before setAdSize, which
            // writes into it; init runs only after siteId and size are set.
            queryParameters = new AdQueryParams(AdRequest.context);
            queryParameters.siteId = siteId;
            setAdSize(width, height);
            queryParameters.init();
            vastUrl = AdRequestUtils.buildRequestUrl(queryParameters, 2);
            DebugLogger.logDebug("MiviVia", "vast Url"+vastUrl);
            return vastUrl;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return buildVastUrl();
        }

        @Override
        protected void onPostExecute(Object o) {
            String vastUrl = (String) o;
            // onPostExecute runs on the main thread, so the fetch in processFinish is started from
            // there.
            callback.processFinish(vastUrl);
        }
    }

    @Override
    public void processFinish(String vastUrl){
        // This object is passed to the fetch task, and it implements ResponseCallback, whose
        // success and failure methods handle the fetched body.
        VastFetchTask vastFetchTask = new VastFetchTask(this);
        vastFetchTask.execute(new String[]{vastUrl});
    }

    @Override
    public void doSuccessOperation(String response){
        checkResponse(response);
    }

    @Override
    public void doFailureOperation(String output) {
        // With no listener the failure message is dropped.
        if(listener != null){
            listener.onAdRequestFailed(output);
        }
    }

    private void checkResponse(String response){
        try {
            VastParser vastParser = new VastParser();
            VastAd vastAd = vastParser.parse(response);
            if(vastAd!=null){
                // Each list is appended to this request's list and the ad then points at that
                // list; a wrapper with two impressions followed by an inline ad with one leaves
                // the inline ad holding three.
                if(vastAd.trackings != null){
                    trackingList.addAll(vastAd.trackings);
                    vastAd.trackings = trackingList;
                }
                if(vastAd.impressions != null){
                    impressionList.addAll(vastAd.impressions);
                    vastAd.impressions = impressionList;
                }
                if(vastAd.clickTrackings != null){
                    clickTracking.addAll(vastAd.clickTrackings);
                    vastAd.clickTrackings = clickTracking;
                }
                if(vastAd.errors != null){
                    errorLogs.addAll(vastAd.errors);
                    vastAd.errors = errorLogs;
                }

                // adType is matched ignoring case. Any other type, a null ad, or a parse failure
                // is reported to the listener as missing metadata.
                if(vastAd.adType.equalsIgnoreCase("InLine")){
                    playAd(vastAd);
                }else if(vastAd.adType.equalsIgnoreCase("Wrapper")){
                    String tagUrl = vastAd.wrapperUrl;
                    VastFetchTask vastFetchTask = new VastFetchTask(this);
                    // The wrapper's target is fetched with this as callback, so its response
                    // re-enters checkResponse and appends to the lists again.
                    vastFetchTask.execute(new String[]{tagUrl});
                }else{
                    doFailureOperation("MetaData Not Found");
                }
            }else{
                doFailureOperation("MetaData Not Found");
            }
        }catch (Exception e){
            // A null adType also lands here, since equalsIgnoreCase is called on it.
            doFailureOperation("MetaData Not Found");
        }
    }
    private void playAd(VastAd vastAd) {
        try{
            // An empty media list fails with its own message; a null list throws and is reported
            // as a player error below.
            if (vastAd.mediaFiles.size() <= 0) {
                if(listener!=null){
                    listener.onAdRequestFailed("Media Not Found");
                }
                return;
            }
            // adLocation 1 launches VideoAdActivity with the whole ad serialized under the key AD;
            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
            if(adLocation == 1){
                Intent i = new Intent(AdRequest.context, VideoAdActivity.class);
                /** create Bundle and pass it to intent  **/
                Bundle bundle = new Bundle();
                bundle.putSerializable("AD", vastAd);
                i.putExtras(bundle);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivityLogged(AdRequest.context, i);
            }else {
                if(view!=null){
                    // Any other location builds the player inside view, emptying it first; a null
                    // view fails later at getContext and is reported as a player error.
                    view.removeAllViews();
                }
                // All set; play the video
                VideoAdActivity videoAdActivity = new VideoAdActivity();
                videoAdActivity.vastAd = vastAd;
                videoAdActivity.fullScreen = false;
                videoAdActivity.selectedMediaIndex = viewHeight;
                videoAdActivity.listener = listener;
                // Fill view
                Context viewContext = view.getContext();
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                // Default height when the view has no fixed height
                if (viewHeight == ViewGroup.LayoutParams.WRAP_CONTENT
                        || viewHeight == ViewGroup.LayoutParams.MATCH_PARENT
                        || viewHeight == 0) {
                    viewHeight = (int) VideoAdActivity.toDefaultHeightPx(viewContext);
                }

                // Inflating with a null parent returns the layout root without parent layout
                // params, which are set below before it is added.
                videoAdActivity.videoContainer = (RelativeLayout)LayoutInflater.from(viewContext).inflate(AdResources.layoutVideoAd,null);

                // The layout's root is the video container itself, so this finds the root, which
                // has no parent yet and can be added to view below.
                videoAdActivity.videoContainer = videoAdActivity.videoContainer.findViewById(AdResources.idVideoContainer);
                videoAdActivity.videoView = videoAdActivity.videoContainer.findViewById(AdResources.idVideoView);
                videoAdActivity.skipLayout = videoAdActivity.videoContainer.findViewById(AdResources.idSkipLayout);
                videoAdActivity.muteButton = videoAdActivity.videoContainer.findViewById(AdResources.idMuteButton);
                videoAdActivity.countdownText = videoAdActivity.videoContainer.findViewById(AdResources.idCountdownText);
                videoAdActivity.adContainer = videoAdActivity.videoContainer.findViewById(AdResources.idAdContainer);

                // Create and add vide view
                RelativeLayout.LayoutParams videoLayoutParams = VideoAdActivity.createCenteredLayoutParams(view);
                videoAdActivity.videoContainer.setLayoutParams(videoLayoutParams);
                view.addView(videoAdActivity.videoContainer);
                // The colour is applied only for strings longer than two characters.
                // Color.parseColor throws on malformed input, which the outer catch reports.
                if (MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX.length() > 2) {
                    videoAdActivity.adContainer.setBackgroundColor(Color.parseColor(MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX));
                }
                // Setup video player
                videoAdActivity.setupControls();

                videoAdActivity.attachTouchListener();
            }
        }catch (Exception e){
            // Any failure while building the player is reported through doFailureOperation rather
            // than thrown to the caller.
            doFailureOperation("Video Player Error");
        }

    }

    /**
     * Logs the call, then starts the activity; a null intent is only logged.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * @param width  ad width
     * @param height ad height
     */
    public void setAdSize(int width, int height) {
        ArrayList<AdSize> sizes = new ArrayList<AdSize>();
        sizes.add(new AdSize(width, height));
        setAdSizes(sizes);
    }

    /**
     * @param sizes ArrayList of AdSize(s); only the first one is put into the ad query
     */
    public void setAdSizes(ArrayList<AdSize> sizes) {
        // A null or empty list leaves queryParameters untouched, including autoSize.
        if (sizes == null)
            return;
        if (sizes.size() == 0)
            return;

        // Only the first size is used, and queryParameters must already exist, as buildVastUrl
        // ensures, or this throws.
        queryParameters.adSize = sizes.get(0);
        queryParameters.autoSize = false;
    }
}
