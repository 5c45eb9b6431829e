/*
 * Keeps one shared store of gift ads: the current gift list with its title and subtitle, a
 * per-gift record saved in shared preferences, and gift images kept on external storage or, when
 * storage is not mounted, in an in-memory table. init resets the state, reloads the saved records
 * and then, on a new thread, parses the last saved XML response before posting a fresh request.
 * After a request whose response parses, each listed gift's record is refreshed. Then expired
 * records are purged, image files queued for removal are deleted and missing images are fetched.
 * Listener callbacks never run directly; they are posted through a Handler with codes 1 (list), 2
 * (new count) and 3 (image loaded).
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

class GiftAdLoader {
	
	public static GiftAdLoader instance;
	
	private static String prefsName="BrateLioGiftCache";
	
	private String cacheDir="";
	
	private String trackCode="";
	
	private String title="";
	private String subtitle="";
	/**
	 * Server time and expiry span, both parsed in setData; a record expires when its stored time
	 * plus expireOffset is below serverTime.
	 */
	private long serverTime=0;
	private long expireOffset=0;
	
	private List<BrateLioClass.GiftItem> gifts=new ArrayList<BrateLioClass.GiftItem>();
	/**
	 * Holds decoded bitmaps by picture name, used only when cacheDir is empty.
	 */
	private Hashtable<String,Bitmap> bitmaps=new Hashtable<String,Bitmap>();
	
	/**
	 * Keyed by gift id. removedPicNames holds picture file names of replaced or expired records
	 * that deleteStaleFiles should remove.
	 */
	private Map<String,GiftEntry> entries=new HashMap<String,GiftEntry>();
	private Set<String> removedPicNames=new HashSet<String>();
	private int newCount=0;
	
	private BrateLioListener.GiftAdListener listener;
	
	class GiftEntry {
		private String id="";
		private String time="";
		private String version="";
		private String picName="";
		private boolean clicked=false; 
		
		public GiftEntry() {
			
		}
		
		public String serialize() {
			// Fields are joined by "_" in a fixed order that loadEntries reads back by position,
			// e.g. id "7", time "1000", clicked, version "2", picture "a.png" gives
			// "7_1000_yes_2_a.png".
			return id+"_"+time+"_"+(clicked?"yes":"no")+"_"+version+"_"+picName;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setClicked(boolean clicked) {
			this.clicked = clicked;
		}
		
		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getPicName() {
			return picName;
		}

		public void setPicName(String picName) {
			this.picName = picName;
		}
		
		public boolean isClicked() {
			return clicked;
		}
		
	}

	
	/**
	 * Built with no explicit Looper, so it binds to the thread that first calls getInstance and
	 * listener callbacks run there, not on the download thread.
	 */
	private Handler handler=new Handler() {
		public void handleMessage(Message msg){
			switch(msg.what){
			
			case 1:
				if(listener!=null){
					listener.onListChange(title, subtitle, gifts);
				}
				break;
			case 2:
				if(listener!=null){
					listener.onNewNumChange(newCount);
				}
				break;
			case 3:
				if(listener!=null){
					listener.onAppIconLoaded();
				}
				break;
			}
		}
	};
	
	public static synchronized GiftAdLoader getInstance(){
		if(instance==null){
			instance=new GiftAdLoader();
		}
		return instance;
	}
	
	private String readPref(Context context,String key,String defValue){
		return prefs(context).getString(key, defValue);
	}
	
	private void writePref(Context context,String key,String value){
		prefs(context).edit().putString(key, value).commit();
	}
	
	private void setNewCount(int count){
		newCount=count;
		handler.sendEmptyMessage(2);
	}
	
	/**
	 * An existing record gets the current serverTime as its time. A changed version clears its
	 * clicked flag, and a changed picture name queues the old file for deletion. An unknown id
	 * gets a new, unclicked record.
	 */
	private synchronized void saveGift(String id,BrateLioClass.GiftItem gift){
		if(entries.containsKey(id)){
			setEntryTime(id, ""+serverTime);
			updateVersion(id, gift.getVersion());
			updatePicName(id, gift.getPicName());
		} else {
			GiftEntry entry=new GiftEntry();
			entry.setId(gift.getId());
			entry.setTime(""+serverTime);
			entry.setVersion(gift.getVersion());
			entry.setPicName(gift.getPicName());
			entries.put(id, entry);
		}
	}
	
	private void setEntryTime(String id,String time){
		if(entries.containsKey(id)){
			entries.get(id).setTime(time);
		}
	}
	
	private void setEntryClicked(String id,boolean clicked){
		if(entries.containsKey(id)){
			if(entries.get(id).isClicked()!=clicked){
				entries.get(id).setClicked(clicked);
			}
		}
	}
	
	private void updateVersion(String id,String version){
		if(entries.containsKey(id)){
			// A new version makes the gift count as new again by clearing its clicked flag.
			if(!version.equals(entries.get(id).getVersion())){
				setEntryClicked(id, false);
				entries.get(id).setVersion(version);
			}
		}
	}
	
	public boolean isDeleted(String fileName){
		return removedPicNames.contains(fileName);
	}
	
	private void updatePicName(String id,String newFileName) {
		if(entries.containsKey(id)){
			String oldFileName=entries.get(id).getPicName();
			if(!oldFileName.equals(newFileName)){
				entries.get(id).setPicName(newFileName);
				// The old file is not deleted here; deleteStaleFiles removes it later.
				removedPicNames.add(oldFileName);
			}
		}
	}
	
	private void deleteStaleFiles(){
		File dir=new File(cacheDir);
		if(dir.exists()){
			File[] files=dir.listFiles();
			for(File f:files){
				if(f.isFile()){
					if(isDeleted(f.getName())){
						f.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when the SAX parse finishes without an exception; an empty string is
	 * rejected before parsing.
	 */
	private boolean parseGiftXml(Context context,String xmlData){
		if(xmlData.equals("")){
			return false;
		}
		StringReader reader=new StringReader(xmlData);
	    InputSource is=new InputSource(reader);
	    try {
	    	 // This local handler is the XML handler and hides the Handler field inside this
	    	 // block.
	    	 GiftXmlHandler handler = new GiftXmlHandler(context);
	         SAXParserFactory factory = SAXParserFactory.newInstance();
	         SAXParser parser = factory.newSAXParser();
	         parser.parse(is, handler);
	         return true;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
	}
	
	private void requestGifts(Context context){
		try {
			
			HttpRequest request=new HttpRequest();
			HashMap<String,String> params=new HashMap<String,String>();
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
			String result=request.post("https://s.adnetwork.example/gift.php", params);
			request.responseTime=System.currentTimeMillis();
			
			if(!result.equals("")){
				// The response is stored only after it parses, so an unreadable response never
				// replaces the saved list.
				if(parseGiftXml(context,result)){
					writePref(context,"giftlist",result);
					// Walks whatever list is current after parsing and refreshes the record of
					// each gift.
					for(int i=0;i<gifts.size();i++){
						BrateLioClass.GiftItem g=gifts.get(i);
						saveGift(g.getId(), g);
					}
				}
			}
			
			// These steps run even when the request or the parse failed, so cleanup and downloads
			// still happen for the list that was already loaded.
			purgeExpired(context);
			deleteStaleFiles();
			
			downloadPics();
			
			//send trace
			StatsReporter rp=new StatsReporter();
			rp.addParam("type", "initgiftad");
			rp.addParam("code", ""+request.responseCode);
			// The elapsed time falls back to 0 if the clock went backwards between the two
			// readings.
			long delta=(request.responseTime>=request.requestTime)?(request.responseTime-request.requestTime):0;
			rp.addParam("time", ""+delta);
			rp.report(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private SharedPreferences prefs(Context context){
		return AppUtils.getPrefs(context, prefsName);
	}
	
	/**
	 * Records are separated by "|" and their fields by "_". Pieces with fewer than five fields are
	 * skipped, and clicked is set only when the third field is exactly "yes". Pending deletions
	 * are cleared, so none carry over from an earlier init.
	 */
	private void loadEntries(Context context){
		entries.clear();
		removedPicNames.clear();
		String clickIds=readPref(context,"click_id_list","");
		if(!clickIds.equals("")){
			String[] list=clickIds.split("\\|");
			for(int i=0;i<list.length;i++){
				String[] t=list[i].split("_");
				if(t.length>=5){
					GiftEntry e=new GiftEntry();
					e.setId(t[0]);
					e.setTime(t[1]);
					if(t[2].equals("yes")){
						e.setClicked(true);
					}
					e.setVersion(t[3]);
					e.setPicName(t[4]);
					entries.put(t[0], e);
				}
			}
		}
	}
	
	/**
	 * A file on disk wins and is decoded again on every call. The in-memory table is consulted
	 * only when no file exists, and null is returned when neither has the name.
	 */
	public Bitmap getBitmap(String filename){
		File file=new File(cacheDir+filename);
		if(file.exists()){
			return BitmapFactory.decodeFile(cacheDir+filename);
		} else {
			if(bitmaps.containsKey(filename)){
				return bitmaps.get(filename);
			}
		}
		return null;
	}
	
	public synchronized void purgeExpired(Context context){
		// An empty time counts as 0. Example: time 1000 with expireOffset 500 and serverTime 1600
		// gives 1500 < 1600, so the record is dropped and its picture queued. Before setData runs
		// both values are 0, so no record with a non-negative time expires.
		for(Iterator<Map.Entry<String, GiftEntry>> it=entries.entrySet().iterator();it.hasNext();){
			Map.Entry<String,GiftEntry> mapEntry=it.next();
			GiftEntry entry=mapEntry.getValue();
			long time=0;
			if(!entry.getTime().equals("")){
				time=Long.parseLong(entry.getTime(), 10);
			}
			if((time+expireOffset)<serverTime){
				removedPicNames.add(entry.getPicName());
				it.remove();
			}
		}
		saveEntries(context);
	}

	/**
	 * An empty cacheDir switches image handling to memory for getBitmap and downloadPics.
	 */
	public void init(final Context context,BrateLioListener.GiftAdListener listener){
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){
			//cache to sdcard
			cacheDir=Environment.getExternalStorageDirectory()+"/"+AppUtils.folderName+"/gift/";
		} else {
			//cache to memory
			cacheDir="";
		}
		
		// Values from an earlier session are cleared before the saved records load, and the
		// listener is replaced, not added.
		trackCode="";
		title="";
		subtitle="";
		serverTime=0;
		expireOffset=0;
		gifts.clear();
		this.listener=listener;
		
		loadEntries(context);
		
		new Thread(){
			public void run(){
				try {
					
					//parse item list cached
					String xmlData=readPref(context,"giftlist","");
					if(!xmlData.equals("")){
						parseGiftXml(context,xmlData);
					}
					
					//get http data
					requestGifts(context);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public synchronized void clickGift(Context context,String id){
		// The early return keeps a repeat click from lowering the new count twice.
		if(isClicked(id)){
			return;
		}
		setEntryClicked(id, true);
		setNewCount(newCount-1);
		saveEntries(context);
		
		StatsReporter rp=new StatsReporter();
		rp.addParam("type", "clickgift");
		rp.addParam("id", id);
		rp.sendReport(context,trackCode);
	}
	
	/**
	 * The caller's list becomes the shared gift list. curTime and cacheTime must be base-10 numbers
	 * or parsing throws. The new count is the number of listed gifts without a clicked record,
	 * e.g. three gifts with one clicked gives 2.
	 */
	public void setData(String trackCode,String title,String subtitle,String curTime,String cacheTime,List<BrateLioClass.GiftItem> gifts){
		this.trackCode=trackCode;
		this.title=title;
		this.subtitle=subtitle;
		serverTime=Long.parseLong(curTime, 10);
		expireOffset=Long.parseLong(cacheTime, 10);
		this.gifts=gifts;
		handler.sendEmptyMessage(1);
		
		int newGift=0;
		for(int i=0;i<gifts.size();i++){
			BrateLioClass.GiftItem g=gifts.get(i);
			if(!isClicked(g.getId())){
				newGift++;
			}
		}
		setNewCount(newGift);
	}
	
	public boolean isClicked(String id){
		if(entries.containsKey(id)){
			return entries.get(id).isClicked();
		}
		return false;
	}
	
	public void downloadPics(){
		// The disk branch fetches an image only when its file is missing or empty, re-encodes it
		// as PNG at quality 100 and posts code 3 per saved file. One try wraps the loop, so an
		// exception stops all remaining downloads.
		if(!cacheDir.equals("")){
			try {
				File dir=new File(cacheDir);
				if(!dir.exists()){
					dir.mkdirs();
				}
				for(int i=0;i<gifts.size();i++){
					File f=new File(cacheDir+gifts.get(i).getPicName());
					// Skips any picture name whose path resolves outside the cache folder, such as
					// "../x.png".
					if(!isInsideDir(dir,f)){
						continue;
					}
					if(!f.exists() || f.length()<=0){
						URL imgUrl=new URL(gifts.get(i).getPicUrl());
						InputStream in=imgUrl.openStream();
						Bitmap bmp=BitmapFactory.decodeStream(in);
						in.close();
						if(bmp!=null){
							BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
							bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							bmp.recycle();
							bmp=null;
							System.gc();
							handler.sendEmptyMessage(3);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// The memory branch fetches only names not yet in the table and posts code 3 even when
			// decoding gave null.
			try {
				for(int i=0;i<gifts.size();i++){
					if(!bitmaps.containsKey(gifts.get(i).getPicName())){
						URL imgUrl=new URL(gifts.get(i).getPicUrl());
						InputStream in=imgUrl.openStream();
						Bitmap bmp=BitmapFactory.decodeStream(in);
						in.close();
						if(bmp!=null){
							bitmaps.put(gifts.get(i).getPicName(), bmp);
						}
						handler.sendEmptyMessage(3);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
	 * ".../gift2/a" from matching the base ".../gift/".
	 */
	private boolean isInsideDir(File dir,File f) throws IOException {
		String base=dir.getCanonicalPath()+File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Records are joined with "|" in HashMap order; an empty map writes "", which loadEntries
	 * reads as no records.
	 */
	public synchronized void saveEntries(Context context){
		String data="";
		for(String id:entries.keySet()){
			if(!data.equals("")){
				data+="|";
			}
			GiftEntry g=entries.get(id);
			data+=g.serialize();
		}
		writePref(context,"click_id_list",data);
	}

	public void reportShow(Context context){
		StatsReporter rp=new StatsReporter();
		rp.addParam("type", "showgift");
		rp.sendReport(context,trackCode);
	}
	
}
