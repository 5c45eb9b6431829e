/*
 * Tracks cached interstitial cover images. Each ad id has a record of the server's current time
 * and its cover file name, saved in shared preferences as "|"-separated records of "_"-separated
 * fields. init picks the cache folder and reloads the records, and the set of cover names read
 * there decides which files survive: any file in the folder not named in it is deleted. save
 * refreshes or adds the record for an ad and then purges expired ones, writing the list back each
 * time. Bitmaps can also be held in memory for when no folder is available.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ImageCache {
	
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile ImageCache instance;
	
	private String cacheDir="";
	
	private Hashtable<String,Bitmap> bitmaps=new Hashtable<String,Bitmap>();
	
	private Map<String,ImageEntry> entries=new HashMap<String,ImageEntry>();
	/**
	 * Filled only by loadIds, so it reflects the saved list as of the last init.
	 */
	private Set<String> coverNames=new HashSet<String>();
	
	private static String prefsName="BrateLioInterstitialCache";
	
	class ImageEntry {
		private String id="";
		private String time="";
		private String coverName="";
		
		public ImageEntry() {
			
		}
		
		public String serialize() {
			return id+"_"+time+"_"+coverName;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getCoverName() {
			return coverName;
		}

		public void setCoverName(String coverName) {
			this.coverName = coverName;
		}
		
	}
	
	private ImageCache(){
		
	}
	
	public static ImageCache getInstance(){
		if(instance==null){
			synchronized(ImageCache.class){
				if(instance==null){
					instance=new ImageCache();
				}
			}
		}
		return instance;
	}
	
	private String readPref(Context context,String key,String defValue){
		return prefs(context).getString(key, defValue);
	}
	
	private void writePref(Context context,String key,String value){
		prefs(context).edit().putString(key, value).commit();
	}
	
	private void setEntryTime(String id,String time){
		if(entries.containsKey(id)){
			entries.get(id).setTime(time);
		}
	}
	
	private void updateCoverName(String id,String coverName){
		if(entries.containsKey(id)){
			if(!entries.get(id).getCoverName().equals(coverName)){
				entries.get(id).setCoverName(coverName);
			}
		}
	}
	
	private void deleteStaleFiles(){
		File dir=new File(cacheDir);
		if(dir.exists()){
			File[] files=dir.listFiles();
			for(File f:files){
				if(f.isFile()){
					if(isNotCached(f.getName())){
						f.delete();
					}
				}
			}
		}
	}
	
	private SharedPreferences prefs(Context context){
		return AppUtils.getPrefs(context, prefsName);
	}
	
	private void loadIds(Context context){
		entries.clear();
		coverNames.clear();
		String ids=readPref(context,"imgcache_id_list","");
		if(!ids.equals("")){
			String[] list=ids.split("\\|");
			for(int i=0;i<list.length;i++){
				String[] t=list[i].split("_");
				// Pieces with fewer than three fields are skipped; the third field is the cover
				// name added to the keep set.
				if(t.length>=3){
					ImageEntry e=new ImageEntry();
					e.setId(t[0]);
					e.setTime(t[1]);
					e.setCoverName(t[2]);
					entries.put(t[0], e);
					coverNames.add(t[2]);
				}
			}
		}
	}
	
	/**
	 * Uses the given item's cache and current times for every record. Example: record time 100,
	 * cacheTime 50 and curTime 200 give 150 < 200, so the record is removed. An empty time counts
	 * as 0.
	 */
	private synchronized void purge(Context context,InterstitialAdItem item){
		for(Iterator<Map.Entry<String, ImageEntry>> it=entries.entrySet().iterator();it.hasNext();){
			Map.Entry<String,ImageEntry> mapEntry=it.next();
			ImageEntry entry=mapEntry.getValue();
			long time=0;
			if(!entry.getTime().equals("")){
				time=Long.parseLong(entry.getTime(), 10);
			}
			if((time+item.getCacheTime())<item.getCurTime()){
				it.remove();
			}
		}
		saveIds(context);
	}

	public void init(Context context){
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){
			//cache to sdcard
			cacheDir=Environment.getExternalStorageDirectory()+"/"+AppUtils.folderName+"/interstitial/";
		} else {
			//cache to memory
			cacheDir="";
		}
		
		loadIds(context);
		// Files are deleted only when some record loaded, so an empty saved list never clears the
		// folder.
		if(entries.size()>0){
			deleteStaleFiles();
		}
		
	}
	
	/**
	 * Synchronized with purge and saveIds so a save and its purge write one consistent list.
	 */
	public synchronized void save(Context context,InterstitialAdItem item){
		String id=item.getAdId();
		if(entries.containsKey(id)){
			setEntryTime(id, ""+item.getCurTime());
			updateCoverName(id, item.getCoverName());
		} else {
			ImageEntry entry=new ImageEntry();
			entry.setId(item.getAdId());
			entry.setTime(""+item.getCurTime());
			entry.setCoverName(item.getCoverName());
			entries.put(id, entry);
		}
		purge(context,item);
	}
	
	public void cacheBitmap(String filename,Bitmap bmp){
		// Null bitmaps and empty names are ignored, so hasBitmap and getBitmap never see them.
		if(bmp!=null && !TextUtils.isEmpty(filename)){
			bitmaps.put(filename, bmp);
		}
	}
	
	public boolean hasBitmap(String filename){
		if(TextUtils.isEmpty(filename)){
			return false;
		}
		return bitmaps.containsKey(filename);
	}
	
	/**
	 * A file in the cache folder is decoded again on each call and wins over the in-memory table;
	 * null when neither has the name.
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
	
	public String getDir(){
		return cacheDir;
	}
	
	public boolean isNotCached(String fileName){
		return !coverNames.contains(fileName);
	}
	
	private synchronized void saveIds(Context context){
		String data="";
		for(String id:entries.keySet()){
			if(!data.equals("")){
				data+="|";
			}
			ImageEntry e=entries.get(id);
			data+=e.serialize();
		}
		writePref(context,"imgcache_id_list",data);
	}
}
