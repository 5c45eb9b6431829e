/*
 * Static helpers shared by the package. They give access to named shared preferences, a device id
 * kept in a file on external storage, MD5 hex digests, launch-intent checks for packages and a
 * lookup of this app's launcher activity. Default preference reads and writes go to one fixed
 * preferences name, while other classes pass their own names to getPrefs.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

class AppUtils {

	public static String logTag="bratelio";
	public static String folderName="bratelio";
	private static String prefsName="BrateLio";
	
	private static String deviceId;
	private static String sdDir="";

	public static SharedPreferences getPrefs(Context context,String prefsName){
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences getDefaultPrefs(Context context){
		return getPrefs(context,prefsName);
	}

	private static String readFile(File file) throws IOException {
		final RandomAccessFile f = new RandomAccessFile(file, "r");
        // The whole file is read into one array, whose size comes from the file length cast to
        // int.
        final byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }
	
	private static void writeUuid(File file) throws IOException{
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(UUID.randomUUID().toString().getBytes());
		} finally {
			out.close();
		}
	}
	
	/**
	 * Storage state is checked on every call, so "" is returned while storage is unmounted even
	 * after an id was cached. The first successful call creates the folder, writes a random UUID
	 * to a file named by an MD5 digest if the file is absent, and reads it back. On an exception
	 * the id stays null and the next call tries again.
	 */
	public static synchronized String getDeviceId(){
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){
			sdDir=Environment.getExternalStorageDirectory()+"/"+folderName+"/";
		} else {
			sdDir="";
		}
		if(sdDir.equals("")){
			return "";
		}
		
		if(deviceId==null){
			try {
				File dir=new File(sdDir);
				if(!dir.exists()){
					dir.mkdirs();
				}
				File installation = new File(sdDir, md5("INSTALLATION"));
			    if (!installation.exists()){
			        writeUuid(installation);
			    }
			    deviceId = readFile(installation);
			} catch (Exception e) {
				deviceId=null;
			}
		}
		return deviceId==null?"":deviceId;
	}
	
	public static String md5(String data){
		byte[] buffer=data.getBytes();
		char hexDigits[]={
		   '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'
		};

    	try {
    		MessageDigest messageDigest=MessageDigest.getInstance("MD5");
        	messageDigest.update(buffer);
        	//get md5 value
        	byte[] mdResult=messageDigest.digest();
        	//get md5 string
        	char[] str=new char[16*2];
        	int k=0;
        	for(int i=0;i<16;i++){
        		byte byte0=mdResult[i];
        		// The byte is sign-extended to int, so the shift is masked to keep only the high
        		// nibble. Example: byte 0xAB (-85) gives 'a' then 'b'. Sixteen bytes make 32
        		// lowercase hex characters.
        		str[k++]=hexDigits[byte0>>>4 & 0xf];
        		str[k++]=hexDigits[byte0 & 0xf];
        	}
        	return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty string is returned when the digest cannot be produced.
			return "";
		}
    }
	
	/**
	 * The cache file name of a picture url: its MD5 hex, safe as a file name and inside the "_" and
	 * "|" separated cache records.
	 */
	public static String getPicName(String url){
		return md5(url);
	}
	
	public static void savePref(Context context,String key,String value){
		// A null value is stored as "", which getPref then treats as unset.
		if(value==null){
			value="";
		}
		getDefaultPrefs(context).edit().putString(key, value).commit();
	}
	
	public static boolean isPackageInstalled(Context context,String pkgName){
		PackageManager pm=context.getPackageManager();
		Intent intent=pm.getLaunchIntentForPackage(pkgName);
		// Reports true only for packages that have a launch intent, so an installed package
		// without a launcher activity reads as not installed.
		return (intent!=null);
	}
	
	public static String getLauncherActivity(Context context){
		Intent intent=new Intent(Intent.ACTION_MAIN,null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());
		
		PackageManager pManager = context.getPackageManager();
	    List<ResolveInfo> appList = pManager.queryIntentActivities(intent, 0);
	    int activityCount=appList.size();
	    if(activityCount>0){
	    	// The first matching launcher activity is returned; "" when the app declares none.
	    	return appList.get(0).activityInfo.name;
	    }
		return "";
	}
	
	public static String getPref(Context context,String key,String defValue){
		String ret=getDefaultPrefs(context).getString(key, defValue);
		// A stored empty string counts as missing and yields defValue.
		return ret.equals("")?defValue:ret;
	}
	
	public static String getTjUrl(Context context){
		return getDefaultPrefs(context).getString("tj_url", "");
	}

}
