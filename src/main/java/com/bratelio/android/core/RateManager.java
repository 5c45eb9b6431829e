/*
 * Holds the rating-prompt data delivered by the XML parser and decides whether and how to show the
 * prompt. setRateData stores the target, track code and odds. shouldShowRate gates the prompt on
 * availability, an earlier click, a per-instance shown flag and a random draw. openRate opens the
 * rating page and records the click in preferences, and reset restores the empty state.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

class RateManager {
	private String rateInfo;
	private String trackCode;
	private String probability;
	private boolean shown;
	
	public volatile static RateManager instance = null;

	private RateManager() {
		
	}
	
	public static RateManager getInstance() {
		if (instance == null) {
			synchronized (ImageCache.class) {
				if (instance == null) {
					instance = new RateManager();
				}
			}
		}
		
		return instance;
	}
	
	public void openRate(Context context, String stars)
	{
		if (TextUtils.isEmpty(rateInfo))
		{
			return;
		}
		
		// rateInfo must split on "|" into exactly two parts: a comma-separated package list and
		// the URL to open. "pkgA,pkgB|someUrl" passes, while "pkgA|" yields one part because
		// trailing empty strings are dropped, and returns here.
		String[] results = rateInfo.split("\\|");
		if (results.length != 2)
		{
			return;
		}
		
		String url = results[1];
		String[] packageNameArray = results[0].split(",");
		String installedPackageName = "";
		// The first listed package that has a launch intent handles the URL; if none is installed,
		// the intent stays open to any handler.
		for (int i = 0; i < packageNameArray.length; i++)
		{
			Intent checkPackageIntent = context.getPackageManager().getLaunchIntentForPackage(packageNameArray[i]);
			if (checkPackageIntent != null)
			{
				installedPackageName = packageNameArray[i];
				break;
			}
		}

		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		if (!installedPackageName.equals(""))
		{
			intent.setPackage(installedPackageName);
		}
		
		StatsReporter stats = new StatsReporter();
		stats.addParam("type", "clickrate");
		stats.addParam("stars", stars);
		stats.sendReport(context, trackCode);
		// The click is already reported at this point, even if no activity can handle the intent
		// and nothing starts.
		if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
		{
			context.startActivity(intent);
		}
		
		// Reached only for well-formed rateInfo and saved whether or not an activity started, so
		// afterwards hasClickedRate is true and shouldShowRate returns false.
		AppUtils.savePref(context, "rate_click", "yes");
	}
	public void setRateData(String rateInfo, String trackCode, String probability)
	{
		this.rateInfo = rateInfo;
		this.trackCode = trackCode;
		this.probability = probability;
	}
	
	public boolean hasClickedRate(Context context)
	{
		String clicked = AppUtils.getPref(context, "rate_click", "");
		if (clicked.equals("yes"))
		{
			return true;
		}
		
		return false;
	}
	
	public void reset()
	{
		this.rateInfo = "";
		this.trackCode = "";
		this.probability = "50";
		this.shown = false;
	}
	
	public boolean shouldShowRate(Context context)
	{
		if (!isAvailable())
		{
			return false;
		}
		
		if (hasClickedRate(context))
		{
			return false;
		}
		
		if (shown)
		{
			return false;
		}
		
		
		// (int)v falls in 0..99 and the prompt shows when it is at most probability. With "50", 51
		// of the 100 values pass (about 51%), with "0" about 1%, and with "100" or more always.
		double v = Math.random() * 100;
		if ((int)v > Integer.parseInt(probability))
		{
			return false;
		}
		
		// Set only on a positive result, so the prompt shows at most once per instance until
		// reset.
		shown = true;
		return true;
	}
	
	public void reportShowRate(Context context)
	{
		StatsReporter stats = new StatsReporter();
		stats.addParam("type", "showrate");
		stats.sendReport(context, trackCode);
	}
	
	public boolean isAvailable()
	{
		if (TextUtils.isEmpty(rateInfo))
		{
			return false;
		}
		
		return true;
	}
}
