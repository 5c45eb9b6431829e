/*
 * Loads one interstitial ad on a background thread. It posts device and app parameters to an ad
 * server, parses the XML reply into an InterstitialAdItem, downloads and caches its cover image,
 * and reports timing stats. The item's status listener maps state changes to message codes, and
 * the Handler turns those codes into AdListener callbacks. Host code calls setListener and load,
 * checks isLoaded, then drives openAd, clickAd and closeAd, which do nothing while ad is null. The
 * ad field is shared between the worker thread and callers without locking.
 */
package com.bratelio.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class BratelioInterstitialAd {

    /**
     * State codes stored in InterstitialAdItem, which starts at LOADING. Only READY, FAILED,
     * OPENED, CLICKED and CLOSED reach the listener; the others show up only through isLoaded and
     * printstatus.
     */
    public static final int INTERSTITIAL_LOADING = 0x01;
    public static final int INTERSTITIAL_READY = 0x02;
    public static final int INTERSTITIAL_MATCHING = 0x03;
    public static final int INTERSTITIAL_SHOWED = 0x04;
    public static final int INTERSTITIAL_INSTALLED = 0x05;
    /**
     * FAILED is the only state translated to onAdFailedToLoad; parseAd's listener sends message 5,
     * so errorCode is 0 there. A fetch that produced no ad sends message 6, errorCode 1.
     */
    public static final int INTERSTITIAL_FAILED = 0x06;
    public static final int INTERSTITIAL_OPENED = 0x07;
    public static final int INTERSTITIAL_CLICKED = 0x08;
    public static final int INTERSTITIAL_CLOSED = 0x09;

    /**
     * Used for the fetch, click intents and stats reports. fetchAd casts it to Activity to read
     * the orientation, so a non-Activity context makes the fetch fail through its catch and send
     * message 6.
     */
    private Context context;
    private InterstitialAdItem ad = null;

    public interface AdListener {
        void onAdLoaded();

        void onAdOpened();

        void onAdClicked();

        void onAdClosed();

        void onAdFailedToLoad(int errorCode);
    }

    private AdListener listener;

    // Message codes: 1 loaded, 2 opened, 3 clicked, 4 closed, 5 and 6 failed to load
    private Handler handler = new Handler() {
        // The no-argument Handler is bound to the looper of the thread that built this object, so
        // callbacks run there, not on the fetch thread. The listener is read when each message
        // arrives, so one set after load still gets later messages.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (listener != null) listener.onAdLoaded();
                    break;
                }
                case 2: {
                    if (listener != null) listener.onAdOpened();
                    break;
                }
                case 3: {
                    if (listener != null) listener.onAdClicked();
                    break;
                }
                case 4: {
                    if (listener != null) listener.onAdClosed();
                    break;
                }
                case 5: {
                    if (listener != null) listener.onAdFailedToLoad(0);
                    break;
                }
                case 6: {
                    if (listener != null) listener.onAdFailedToLoad(1);
                    break;
                }
            }

        }
    };

    public BratelioInterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * Runs on a worker thread. Network, parse or cache errors set the ad to FAILED when an ad
     * exists; if parsing never produced an ad, message 6 reports the failure with errorCode 1.
     */
    private void fetchAd(Context context) {
        try {
            HttpRequest request = new HttpRequest();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ch", DeviceInfo.getChannel(context));
            params.put("p", DeviceInfo.getPackageName(context));
            params.put("v", DeviceInfo.getVersionCode(context));
            params.put("hl", DeviceInfo.getLanguage(context));
            params.put("re", DeviceInfo.getCountry(context));
            params.put("sdk", "1.0.8");
            params.put("devid", AppUtils.getDeviceId());
            params.put("osapi", Build.VERSION.SDK_INT + "");
            params.put("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            params.put("screen",
                    (((Activity) context).getResources()
                            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            ? "landscape" : "portrait");

            request.reset();

            // requestTime and responseTime wrap only the post call and feed the time stat.
            request.requestTime = System.currentTimeMillis();
            String postResult = request.post("https://s.adserver.example/h5.php", params);
            request.responseTime = System.currentTimeMillis();

            // An empty reply or a failed parse takes the else branch. If the parsed ad is already
            // INSTALLED, it is marked FAILED instead of downloaded.
            if (!postResult.equals("") && parseAd(context, postResult)) {
                if (this.ad != null) {
                    if (this.ad.getState() != INTERSTITIAL_INSTALLED) {
                        // ImageCache.save runs first. loadImage then downloads on this same worker
                        // thread and ends by setting READY or FAILED, which sends message 1 or 5.
                        ImageCache.getInstance().save(context, ad);
                        loadImage();
                    } else {
                        this.ad.setState(INTERSTITIAL_FAILED);
                    }
                }
            } else {
                if (this.ad != null) {
                    this.ad.setState(INTERSTITIAL_FAILED);
                } else {
                    handler.sendEmptyMessage(6);
                }
            }

            StatsReporter statsReporter = new StatsReporter();
            statsReporter.addParam("type", "initinterstitialad");
            statsReporter.addParam("code", request.responseCode + "");
            // Example: requestTime 1000 and responseTime 1250 report "250". A clock that moves
            // backwards reports 0 rather than a negative time. If any earlier step throws, the
            // catch runs and this report is skipped.
            statsReporter.addParam("time", ((request.responseTime >= request.requestTime) ?
                    (request.responseTime - request.requestTime) : 0) + "");
            statsReporter.report(context);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.ad != null) this.ad.setState(INTERSTITIAL_FAILED);
            else handler.sendEmptyMessage(6);
        }
    }

    /**
     * Returns true only when SAX parsing finishes and the listener is attached. The ad field is
     * replaced before the listener is set, so state changes made during parsing are not forwarded.
     * A null ad from the handler makes setStatusListener throw; the method then returns false with
     * ad null, and fetchAd sends message 6.
     */
    private boolean parseAd(Context context, String xml) {
        boolean isOK = false;

        if (xml.equals("")) return isOK;

        StringReader sreader = new StringReader(xml);
        InputSource iSource = new InputSource(sreader);

        try {
            InterstitialXmlHandler xmlHandler = new InterstitialXmlHandler(context);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(iSource, xmlHandler);

            ad = xmlHandler.getInterstitialAd();

            // Changes to LOADING, MATCHING, SHOWED or INSTALLED send no message.
            ad.setStatusListener(new InterstitialAdItem.StatusListener() {
                public void onChange(int value) {
                    switch (value) {
                        case BratelioInterstitialAd.INTERSTITIAL_READY: {
                            handler.sendEmptyMessage(1);
                            break;
                        }
                        case BratelioInterstitialAd.INTERSTITIAL_FAILED: {
                            handler.sendEmptyMessage(5);
                            break;
                        }
                        case BratelioInterstitialAd.INTERSTITIAL_OPENED: {
                            handler.sendEmptyMessage(2);
                            break;
                        }
                        case BratelioInterstitialAd.INTERSTITIAL_CLICKED: {
                            handler.sendEmptyMessage(3);
                            break;
                        }
                        case BratelioInterstitialAd.INTERSTITIAL_CLOSED: {
                            handler.sendEmptyMessage(4);
                            break;
                        }
                    }
                }
            });

            isOK = true;
        } catch (Exception e) {
            e.printStackTrace();
            isOK = false;
        }

        return isOK;
    }

    /**
     * Reads the cover from the cache folder, or from memory when no folder is used.
     */
    public Bitmap getCoverBitmap() {
        if (this.ad == null) return null;
        return ImageCache.getInstance().getBitmap(ad.getCoverName());
    }

    public String getScreenOrientation() {
        // With no ad, this gives "portrait", the same default the item uses.
        if (ad == null) return "portrait";
        return ad.getScreenOrientation();
    }

    public void closeAd() {
        if (ad == null) return;
        ad.setState(BratelioInterstitialAd.INTERSTITIAL_CLOSED);
    }

    /**
     * Setting OPENED sends message 2 and so calls onAdOpened; a show stat then goes to the ad's
     * track URL.
     */
    public void openAd() {
        if (ad == null) return;

        ad.setState(BratelioInterstitialAd.INTERSTITIAL_OPENED);

        openTJ(context);
    }

    /**
     * Does nothing without a click URL. The state becomes CLICKED and the click is reported even
     * when no activity can handle the intent.
     */
    public void clickAd() {
        if (ad == null || ad.getClickUrl().equals("")) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(ad.getClickUrl()));

        if (!ad.getTargetPackage().equals("")) {
            intent.setPackage(ad.getTargetPackage());
        }

        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
            context.startActivity(intent);

        ad.setState(BratelioInterstitialAd.INTERSTITIAL_CLICKED);

        clickTJ(context);
    }

    /**
     * clickTJ and openTJ both send the ad id to the track URL the ad carries; they differ only in
     * the type value.
     */
    public void clickTJ(Context context) {
        if (ad == null) return;

        StatsReporter statsReporter = new StatsReporter();
        statsReporter.addParam("type", "clickinterstitial");
        statsReporter.addParam("id", ad.getAdId());
        statsReporter.sendReport(context, ad.getTrackUrl());
    }

    public void openTJ(Context context) {
        if (ad == null) return;

        StatsReporter statsReporter = new StatsReporter();
        statsReporter.addParam("type", "showinterstitial");
        statsReporter.addParam("id", ad.getAdId());
        statsReporter.sendReport(context, ad.getTrackUrl());
    }

    /**
     * True only in READY. openAd moves the state to OPENED, so this turns false once the ad is
     * shown.
     */
    public boolean isLoaded() {
        if (ad == null) return false;

        if (ad.getState() == INTERSTITIAL_READY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing ad makes the public actions do nothing and isLoaded return false. A running
     * loadImage checks ad for null before it sets READY.
     */
    public void onDestroy() {
        ad = null;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the old ad so isLoaded is false during the new fetch. Each call starts a new thread,
     * and overlapping calls write the same ad field.
     */
    public void load() {
        ad = null;

        new Thread() {
            public void run() {
                try {
                    fetchAd(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Logs under the tag "interstitial", or logs "null" when there is no ad. OPENED, CLICKED and
     * CLOSED hit the early return and log nothing.
     */
    public void printstatus() {
        String printstr = "null";
        if (ad != null) {
            if (ad.getState() == INTERSTITIAL_READY) {
                printstr = "ready";
            } else if (ad.getState() == INTERSTITIAL_MATCHING) {
                printstr = "matching";
            } else if (ad.getState() == INTERSTITIAL_FAILED) {
                printstr = "failed";
            } else if (ad.getState() == INTERSTITIAL_INSTALLED) {
                printstr = "installed";
            } else if (ad.getState() == INTERSTITIAL_SHOWED) {
                printstr = "showed";
            } else if (ad.getState() == INTERSTITIAL_LOADING) {
                printstr = "loading";
            } else {
                return;
            }
        }

        Log.i("interstitial", printstr);
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * The appended separator stops "/cache2/x" from passing as inside "/cache".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * With an empty cache dir, the cover is kept in memory under its cover name. Otherwise it is
     * saved as a file in that dir, and an existing non-empty file is reused without a download.
     * Every path that still has an ad ends in READY or FAILED, which sends message 1 or 5.
     */
    public void loadImage() {
        String cacheDir = ImageCache.getInstance().getDir();
        if (cacheDir.equals("")) {
            try {
                if (!ImageCache.getInstance().hasBitmap(ad.getCoverName())) {
                    URL url = new URL(ad.getImageUrl());
                    InputStream in = url.openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bmp == null) {
                        if (this.ad != null) {
                            this.ad.setState(INTERSTITIAL_FAILED);
                        }
                        return;
                    }

                    ImageCache.getInstance().cacheBitmap(ad.getCoverName(), bmp);

                    if (this.ad == null) {
                        return;
                    }
                    this.ad.setState(INTERSTITIAL_READY);
                } else {
                    if (this.ad == null) {
                        return;
                    }
                    this.ad.setState(INTERSTITIAL_READY);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (this.ad == null) {
                    return;
                }
                this.ad.setState(INTERSTITIAL_FAILED);
            }
        } else {
            try {
                File dirFile = new File(cacheDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                // The path is built by joining strings, so cacheDir needs a trailing separator.
                // isInsideDir rejects cover names that resolve outside the directory, such as ones
                // with "../".
                File imageFile = new File(cacheDir + ad.getCoverName());
                if (!isInsideDir(dirFile, imageFile)) {
                    this.ad.setState(INTERSTITIAL_FAILED);
                    return;
                }
                if (!imageFile.exists() || imageFile.length() <= 0) {
                    URL url = new URL(this.ad.getImageUrl());
                    InputStream in = url.openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();

                    if (bmp == null) {
                        if (this.ad != null) {
                            this.ad.setState(INTERSTITIAL_FAILED);
                        }
                        return;
                    }

                    // The decoded bitmap is re-encoded as PNG, so the file is PNG whatever the
                    // source format; PNG ignores the quality value of 100.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));

                    bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);

                    bos.flush();
                    bos.close();

                    // recycle frees the pixel memory at once; later reads of the cover go through
                    // ImageCache.getBitmap.
                    bmp.recycle();
                    System.gc();

                    if (this.ad == null) {
                        return;
                    }
                    this.ad.setState(INTERSTITIAL_READY);
                } else {
                    if (this.ad == null) {
                        return;
                    }
                    this.ad.setState(INTERSTITIAL_READY);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (this.ad == null) {
                    return;
                }
                this.ad.setState(INTERSTITIAL_FAILED);
            }
        }
    }

}
