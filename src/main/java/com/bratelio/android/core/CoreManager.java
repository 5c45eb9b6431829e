/*
 * Starts the library: start resets the update and rating managers, loads the interstitial image
 * cache and then calls requestInit. requestInit runs on a new thread. It posts the device and app
 * parameters, parses the reply with a SAX handler and, when parsing succeeds, tells UpdateManager
 * to notify its listener. Last, it reports the status code and elapsed time through StatsReporter.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.os.Build;

import java.io.StringReader;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

class CoreManager {
	
	public static CoreManager instance;

	public static synchronized CoreManager getInstance(){
		if(instance==null){
			instance=new CoreManager();
		}
		return instance;
	}
	
	/**
	 * Returns false for an empty string without parsing, and also when parsing throws.
	 */
	private boolean parseInitXml(Context context,String xmlData){
		if(xmlData.equals("")){
			return false;
		}
		
		StringReader reader=new StringReader(xmlData);
	    InputSource is=new InputSource(reader);
	    try {
	    	 MainXmlHandler handler = new MainXmlHandler(context);
	         SAXParserFactory factory = SAXParserFactory.newInstance();
	         SAXParser parser = factory.newSAXParser();
	         parser.parse(is, handler);
	         return true;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
	}
	
	private void requestInit(final Context context){
		new Thread(){
			public void run(){
				try {
					HttpRequest request=new HttpRequest();
					HashMap<String, String> params=new HashMap<String,String>();
					params.put("ch", DeviceInfo.getChannel(context));
					params.put("p", DeviceInfo.getPackageName(context));
					params.put("v", DeviceInfo.getVersionCode(context));
					params.put("hl", DeviceInfo.getLanguage(context));
					params.put("re", DeviceInfo.getCountry(context));
					params.put("sdk", "1.0.8");
					params.put("devid", AppUtils.getDeviceId());
					params.put("osapi", ""+Build.VERSION.SDK_INT);
					TimeZone tz=TimeZone.getDefault();
					params.put("timezone", tz.getDisplayName(false, TimeZone.SHORT));
									
					request.reset();
					request.requestTime=System.currentTimeMillis();
					String result=request.post("https://s.adnetwork.example/init.php", params);
					request.responseTime=System.currentTimeMillis();
					
					if(!result.equals("")){
						// A failed request returns "", so it never reaches notifyListener.
						if(parseInitXml(context,result)){
							UpdateManager.getInstance().notifyListener();
						}
					}
					
					//send trace
					StatsReporter rp=new StatsReporter();
					rp.addParam("type", "initsdk");
					rp.addParam("code", ""+request.responseCode);
					// Timing falls back to 0 if the clock moved backwards.
					long delta=(request.responseTime>=request.requestTime)?(request.responseTime-request.requestTime):0;
					rp.addParam("time", ""+delta);
					rp.report(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public void start(final Context context){
		// The resets run first so nothing from an earlier start is kept while the new request is
		// pending.
		UpdateManager.getInstance().reset();
		RateManager.getInstance().reset();
		
		//load image cache
		ImageCache.getInstance().init(context);
		
		requestInit(context);
	}

}
