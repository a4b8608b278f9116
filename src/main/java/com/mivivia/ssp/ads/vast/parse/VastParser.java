/*
 * Turns a VAST XML string into a VastAd in two passes. parse walks the document only to find the
 * element directly inside Ad, then hands the whole newline-stripped text to parseWrapper or
 * parseInLine, which reparse it from the start. Both passes create the ad in the shared field at
 * the VAST start tag and collect URLs into local lists that are attached as their container
 * elements close. The field outlives each call, so parse returns whatever it holds afterwards: a
 * partly filled ad when a pass throws, or an earlier call's ad when no pass runs.
 */
package com.mivivia.ssp.ads.vast.parse;

import com.mivivia.ssp.ads.vast.model.ClickTracking;
import com.mivivia.ssp.ads.vast.model.ErrorLog;
import com.mivivia.ssp.ads.vast.model.Impression;
import com.mivivia.ssp.ads.vast.model.MediaFile;
import com.mivivia.ssp.ads.vast.model.Tracking;
import com.mivivia.ssp.ads.vast.model.VastAd;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class VastParser {
   /**
    * Set by each pass at the VAST start tag and never cleared; every later assignment in a pass
    * writes into it, so the VAST root must come before any Ad content.
    */
   VastAd ad = null;

   /**
    * Each list is attached to the ad only when its closing tag is seen, so a list whose container
    * element is absent stays unset.
    */
   private VastAd parseInLine(String xml) throws IOException, XmlPullParserException {
      // Each list gathers every matching element in the whole document, so Tracking children of
      // all TrackingEvents blocks, linear or not, accumulate in one list.
      ArrayList impressions = new ArrayList();
      ArrayList trackings = new ArrayList();
      ArrayList clickTrackings = new ArrayList();
      ArrayList mediaFiles = new ArrayList();
      ArrayList errors = new ArrayList();
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      // With namespace awareness, getName returns local names, so a prefixed element matches by
      // its local part; every comparison below also ignores case.
      factory.setNamespaceAware(true);
      XmlPullParser parser = factory.newPullParser();
      parser.setInput(new StringReader(xml));
      int eventType = parser.getEventType();

      // Defaults to an empty string; if several ClickThrough elements appear, the ad keeps the
      // last one read before VideoClicks closes.
      String clickThrough;
      for(clickThrough = ""; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
         if(eventType != XmlPullParser.START_DOCUMENT) {
            // A start tag passes through two separate if-chains in turn. Their acting names are
            // distinct, so at most one chain acts, and after nextText the second chain sees the
            // same element's end tag name.
            if(eventType == XmlPullParser.START_TAG) {
               if(parser.getName().equalsIgnoreCase("VAST")) {
                  this.ad = new VastAd();
                  this.ad.version = parser.getAttributeValue(null, "version");
               } else if(!parser.getName().equalsIgnoreCase("Ad")) {
                  if(parser.getName().equalsIgnoreCase("InLine")) {
                     this.ad.adType = "InLine";
                  } else if(!parser.getName().equalsIgnoreCase("AdSystem") && !parser.getName().equalsIgnoreCase("AdTitle") && !parser.getName().equalsIgnoreCase("Description")) {
                     if(parser.getName().equalsIgnoreCase("Error")) {
                        ErrorLog error = new ErrorLog();
                        // nextText returns the element's text and leaves the parser on its end
                        // tag. The loop's next() then steps past that end tag, so the END_TAG
                        // branch never sees text-only elements.
                        error.url = parser.nextText();
                        errors.add(error);
                     } else if(parser.getName().equalsIgnoreCase("Impression")) {
                        Impression impression = new Impression();
                        impression.url = parser.nextText();
                        impressions.add(impression);
                     } else if(!parser.getName().equalsIgnoreCase("Creatives") && !parser.getName().equalsIgnoreCase("Creative") && !parser.getName().equalsIgnoreCase("Linear") && !parser.getName().equalsIgnoreCase("NonLinearAds") && !parser.getName().equalsIgnoreCase("CompanionAds") && !parser.getName().equalsIgnoreCase("Companion") && !parser.getName().equalsIgnoreCase("NonLinear")) {
                        parser.getName().equalsIgnoreCase("StaticResource");
                     }
                  }
               }

               if(!parser.getName().equalsIgnoreCase("CompanionClickThrough") && !parser.getName().equalsIgnoreCase("companionClickTracking") && !parser.getName().equalsIgnoreCase("AltText") && !parser.getName().equalsIgnoreCase("IFrameResource") && !parser.getName().equalsIgnoreCase("NonLinearClickThrough") && !parser.getName().equalsIgnoreCase("Duration") && !parser.getName().equalsIgnoreCase("AdParameters") && !parser.getName().equalsIgnoreCase("TrackingEvents")) {
                  // Example: <Tracking event="start">u</Tracking> yields a Tracking with event
                  // "start" and url u; without an event attribute, event stays null.
                  if(parser.getName().equalsIgnoreCase("Tracking")) {
                     Tracking tracking = new Tracking();
                     tracking.event = parser.getAttributeValue(null, "event");
                     tracking.url = parser.nextText();
                     trackings.add(tracking);
                  } else if(!parser.getName().equalsIgnoreCase("VideoClicks") && !parser.getName().equalsIgnoreCase("MediaFiles")) {
                     if(parser.getName().equalsIgnoreCase("ClickThrough")) {
                        clickThrough = parser.nextText();
                     } else if(parser.getName().equalsIgnoreCase("ClickTracking")) {
                        ClickTracking clickTracking = new ClickTracking();
                        clickTracking.url = parser.nextText();
                        clickTrackings.add(clickTracking);
                     } else if(!parser.getName().equalsIgnoreCase("CustomClick") && parser.getName().equalsIgnoreCase("MediaFile") && parser.getAttributeValue(null, "type").contains("mp4")) {
                        MediaFile mediaFile = new MediaFile();
                        // Dimensions and bitrate are kept as raw attribute strings, null when the
                        // attribute is absent.
                        mediaFile.height = parser.getAttributeValue(null, "height");
                        mediaFile.width = parser.getAttributeValue(null, "width");
                        mediaFile.mimeType = parser.getAttributeValue(null, "type");
                        mediaFile.bitrate = parser.getAttributeValue(null, "bitrate");
                        mediaFile.url = parser.nextText();
                        mediaFiles.add(mediaFile);
                     }
                  }
               }
            } else if(eventType == XmlPullParser.END_TAG && !parser.getName().equalsIgnoreCase("Linear") && !parser.getName().equalsIgnoreCase("NonLinear") && !parser.getName().equalsIgnoreCase("Companion") && !parser.getName().equalsIgnoreCase("CompanionAds") && !parser.getName().equalsIgnoreCase("NonLinearAds")) {
               if(parser.getName().equalsIgnoreCase("Creative")) {
                  // Impressions reach the ad only once a Creative closes, so an InLine without any
                  // Creative leaves them unset; each later Creative reassigns the same list.
                  this.ad.impressions = impressions;
               } else if(!parser.getName().equalsIgnoreCase("Creatives")) {
                  if(parser.getName().equalsIgnoreCase("TrackingEvents")) {
                     this.ad.trackings = trackings;
                  } else if(!parser.getName().equalsIgnoreCase("ClickTracking")) {
                     if(parser.getName().equalsIgnoreCase("VideoClicks")) {
                        this.ad.clickTrackings = clickTrackings;
                        // The ClickThrough URL is stored when VideoClicks closes.
                        this.ad.clickThrough = clickThrough;
                     } else if(parser.getName().equalsIgnoreCase("MediaFiles")) {
                        this.ad.mediaFiles = mediaFiles;
                     } else if(parser.getName().equalsIgnoreCase("InLine")) {
                        // Errors are attached when InLine closes, after every Error inside it has
                        // been read.
                        this.ad.errors = errors;
                     } else if(!parser.getName().equalsIgnoreCase("Ad")) {
                        parser.getName().equalsIgnoreCase("VAST");
                     }
                  }
               }
            }
         }
      }

      // Relies on a VAST start tag having set ad; the ad's text form is printed to standard
      // output.
      System.out.println("End document:" + this.ad.toString());
      return this.ad;
   }

   /**
    * Follows the same scheme for a Wrapper: it records the VASTAdTagURI text as wrapperUrl and
    * gathers error, impression, tracking and click-tracking URLs, but reads no MediaFile or
    * ClickThrough.
    */
   private VastAd parseWrapper(String xml) throws IOException, XmlPullParserException {
      ArrayList impressions = new ArrayList();
      ArrayList trackings = new ArrayList();
      ArrayList clickTrackings = new ArrayList();
      ArrayList errors = new ArrayList();
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser parser = factory.newPullParser();
      parser.setInput(new StringReader(xml));
      int eventType = parser.getEventType();

      while(eventType != XmlPullParser.END_DOCUMENT) {
         if(eventType != XmlPullParser.START_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
               if(parser.getName().equalsIgnoreCase("VAST")) {
                  this.ad = new VastAd();
                  this.ad.version = parser.getAttributeValue(null, "version");
               } else if(!parser.getName().equalsIgnoreCase("Ad")) {
                  if(parser.getName().equalsIgnoreCase("Wrapper")) {
                     this.ad.adType = "Wrapper";
                  } else if(!parser.getName().equalsIgnoreCase("AdSystem")) {
                     if(parser.getName().equalsIgnoreCase("VASTAdTagURI")) {
                        // Each VASTAdTagURI overwrites wrapperUrl, so only the last one read
                        // survives.
                        this.ad.wrapperUrl = parser.nextText();
                     } else if(parser.getName().equalsIgnoreCase("Error")) {
                        ErrorLog error = new ErrorLog();
                        error.url = parser.nextText();
                        errors.add(error);
                     } else if(parser.getName().equalsIgnoreCase("Impression")) {
                        Impression impression = new Impression();
                        impression.url = parser.nextText();
                        impressions.add(impression);
                     } else if(!parser.getName().equalsIgnoreCase("Creatives") && !parser.getName().equalsIgnoreCase("Linear") && !parser.getName().equalsIgnoreCase("TrackingEvents")) {
                        if(parser.getName().equalsIgnoreCase("Tracking")) {
                           Tracking tracking = new Tracking();
                           tracking.event = parser.getAttributeValue(null, "event");
                           tracking.url = parser.nextText();
                           trackings.add(tracking);
                        } else if(parser.getName().equalsIgnoreCase("ClickTracking")) {
                           ClickTracking clickTracking = new ClickTracking();
                           clickTracking.url = parser.nextText();
                           clickTrackings.add(clickTracking);
                        }
                     }
                  }
               }
            } else if(eventType == XmlPullParser.END_TAG) {
               // Unlike the inline pass, impressions attach when Creatives closes and errors when
               // Wrapper closes, so a Wrapper with no Creatives element ends with impressions
               // unset.
               if(parser.getName().equalsIgnoreCase("TrackingEvents")) {
                  this.ad.trackings = trackings;
               } else if(!parser.getName().equalsIgnoreCase("Ad") && !parser.getName().equalsIgnoreCase("VAST")) {
                  if(parser.getName().equalsIgnoreCase("Wrapper")) {
                     this.ad.errors = errors;
                  } else if(parser.getName().equalsIgnoreCase("Creatives")) {
                     this.ad.impressions = impressions;
                  } else if(parser.getName().equalsIgnoreCase("VideoClicks")) {
                     this.ad.clickTrackings = clickTrackings;
                  }
               }
            }
         }

         // Runs after every event, including right after nextText has moved onto an end tag, so
         // that end tag is skipped here too.
         eventType = parser.next();
      }

      return this.ad;
   }

   /**
    * Returns null only if no pass ever set the field; exceptions from scanning, including a null
    * argument, and from either pass are caught, so callers never receive one.
    */
   public final VastAd parse(String xml) {
      try {
         // Both passes reparse this stripped text, so URLs read by nextText contain no newline
         // characters: text split across two lines comes back joined.
         String content = xml.replaceAll("\n", "");
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         factory.setNamespaceAware(true);
         XmlPullParser parser = factory.newPullParser();
         parser.setInput(new StringReader(content));
         int eventType = parser.getEventType();
         String previousTag = "";

         while(eventType != XmlPullParser.END_DOCUMENT) {
            // The element right after <Ad> decides whether this is a wrapper or an inline ad
            if(eventType == XmlPullParser.START_TAG && previousTag.equalsIgnoreCase("Ad")) {
               if(parser.getName().equalsIgnoreCase("Wrapper")) {
                  try {
                     // On success the scan stops. If the pass throws, the exception is dropped and
                     // scanning goes on, so a later Ad element can still be tried, while this.ad
                     // keeps whatever the failed pass had filled in.
                     this.parseWrapper(content);
                     break;
                  } catch (Exception e) {
                  }
               } else if(parser.getName().equalsIgnoreCase("InLine")) {
                  try {
                     this.parseInLine(content);
                     break;
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }

            // Text events have a null name and are skipped, so whitespace between <Ad> and its
            // first child still leaves previousTag as Ad.
            if(parser.getName() != null) {
               previousTag = parser.getName();
            }

            eventType = parser.next();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return this.ad;
   }
}
