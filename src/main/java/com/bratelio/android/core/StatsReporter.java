/*
 * Sends one statistics report as an HTTP POST on a new background thread, carrying the caller's
 * parameters plus device and app details.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

class StatsReporter {
	private HashMap<String, String> params = new HashMap<String, String>();

	public StatsReporter() {
		clearParams();
	}
	
	public void clearParams()
	{
		params.clear();
	}
	
	public void report(final Context context) {
		final String url = AppUtils.getTjUrl(context);
		sendReport(context, url);
	}

	public void sendReport(final Context context, final String url)
	{
		// An empty URL, such as an empty track code held by a manager, sends nothing.
		if (url.equals(""))
		{
			return;
		}

		// These fixed keys are added after the caller's parameters, so a caller value under the
		// same key is overwritten.
		params.put("ch", DeviceInfo.getChannel(context));
		params.put("p", DeviceInfo.getPackageName(context));
		params.put("v", DeviceInfo.getVersionCode(context));
		params.put("hl", DeviceInfo.getLanguage(context));
		params.put("re", DeviceInfo.getCountry(context));
		params.put("sdk", "1.0.8");
		params.put("devid", AppUtils.getDeviceId());
		params.put("osapi", "" + Build.VERSION.SDK_INT);
		
		// The request runs on its own thread and failures are only printed, so the caller never
		// learns the outcome.
		new Thread() {
			public void run() {
				try {
					HttpRequest request = new HttpRequest();
					request.post(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public void addParam(String key, String value)
	{
		params.put(key, value);
	}}
