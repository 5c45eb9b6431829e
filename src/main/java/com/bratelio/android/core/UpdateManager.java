/*
 * Holds the update message delivered by the XML parser, hands it to a registered listener through
 * a Handler, and opens the update target on request. setUpdateData stores the item, target and
 * track code, notifyListener later delivers the item, and openUpdate reports the click and
 * launches the target. reset clears everything, the listener included.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.bratelio.android.core.BrateLioClass.UpdatemessageItem;
import com.bratelio.android.core.BrateLioListener.UpdateMessageListener;

class UpdateManager {
	private String updateInfo;
	private String trackCode;
	private UpdatemessageItem updateItem;
	private UpdateMessageListener listener;
	public static UpdateManager instance = null;

	public static synchronized UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}

		return instance;
	}
	
	/**
	 * A Handler built without a Looper argument binds to the thread that constructs it. Here that
	 * is the first caller of getInstance, so listener callbacks run on that thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1)
			{
				// If no listener was set, or reset cleared it, the notification is dropped.
				if (listener != null)
				{
					listener.onUpdateMessageLoaded(updateItem);
				}
			}
		}
	};
	
	public void reportShowUpdate(Context context)
	{
		StatsReporter stats = new StatsReporter();
		stats.addParam("type", "showupdatemsg");
		stats.sendReport(context, trackCode);
	}
	
	public void setUpdateData(UpdatemessageItem updateItem, String updateInfo, String trackCode) {
		this.updateItem = updateItem;
		this.updateInfo = updateInfo;
		this.trackCode = trackCode;
	}
	
	public void setListener(UpdateMessageListener listener)
	{
		this.listener = listener;
	}

	public void reset()
	{
		this.updateInfo = "";
		this.trackCode = "";
		this.updateItem = new BrateLioClass().new UpdatemessageItem();
		this.listener = null;
	}
	
	public void openUpdate(Context context)
	{
		if (updateInfo.equals(""))
		{
			return;
		}
		
		// Uses the same "packages|url" format as RateManager: exactly two parts are required, the
		// first installed listed package is preferred, and the click is reported before checking
		// that any activity can open the URL.
		String[] results = updateInfo.split("\\|");
		if (results.length != 2)
		{
			return;
		}
		
		String url = results[1];
		String[] packageNameArray = results[0].split(",");
		String installedPackageName = "";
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
		stats.addParam("type", "clickupdatemsg");
		stats.sendReport(context, trackCode);
		if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
		{
			context.startActivity(intent);
		}
	}
	
	/**
	 * Posts message 1 instead of calling the listener directly, so the callback runs on the
	 * handler's thread.
	 */
	public void notifyListener()
	{
		handler.sendEmptyMessage(1);
	}
}
