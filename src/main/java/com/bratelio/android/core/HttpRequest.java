/*
 * Sends one form-encoded POST and returns the response body as a string, or "" when the status is
 * not 200 or anything throws. The public fields carry the status code and the caller's timing
 * values: callers call reset, store requestTime, call post and then store responseTime. A gzip
 * body is unpacked when the server's Content-Encoding header says gzip.
 */
package com.bratelio.android.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

class HttpRequest {

	public int responseCode=0;
	public long requestTime=0;
	public long responseTime=0;
	
	private boolean gzipped=false;
	
	public HttpRequest() {
	}
	
	public String post(String url,HashMap<String,String> params){
		try {
			StringBuilder sb=new StringBuilder();
			if(params!=null){
				boolean first=true;
				// Only values are URL-encoded; keys are written as given. Pair order follows
				// HashMap iteration, and null params send an empty body.
				for(Iterator<String> it=params.keySet().iterator();it.hasNext();){
					String key=it.next();
					if(!first){
						sb.append("&");
					}
					sb.append(String.format("%s=%s", key,URLEncoder.encode(params.get(key),"UTF-8")));
					first=false;
				}
			}
			String data=sb.toString();
			
			URL requestUrl=new URL(url);
			HttpURLConnection urlConn=null;
			if(requestUrl.getProtocol().toLowerCase().equals("https")) {
			    urlConn=(HttpsURLConnection)requestUrl.openConnection();
			} else {
				urlConn=(HttpURLConnection)requestUrl.openConnection();
			}
			
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Charset", "UTF-8");
			urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			urlConn.setRequestProperty("Accept-Encoding", "gzip");
			urlConn.connect();
			
			DataOutputStream out=new DataOutputStream(urlConn.getOutputStream());
			// Encoded values are plain ASCII, so the platform default charset used here does not
			// change them.
			out.write(data.getBytes());
			out.flush();
			out.close();
			
			InputStreamReader reader=null;
			responseCode=urlConn.getResponseCode();
			String encode = urlConn.getHeaderField("Content-Encoding"); 
			gzipped="gzip".equalsIgnoreCase(encode);
			String res="";
			
			// For any status other than 200 the body is not read and "" is returned, while
			// responseCode keeps the real status.
			if(responseCode==HttpURLConnection.HTTP_OK){
				if(gzipped){
					GZIPInputStream zin=new GZIPInputStream(urlConn.getInputStream());
					reader=new InputStreamReader(zin,"UTF-8");
				}else{
					reader=new InputStreamReader(urlConn.getInputStream(),"UTF-8");
				}
				BufferedReader br=new BufferedReader(reader);
				StringBuffer stringBuffer=new StringBuffer();
				String line=null;
				// readLine drops line breaks, so a multi-line body comes back as one joined line.
				while((line=br.readLine())!=null){
					stringBuffer.append(line);
				}
				res=stringBuffer.toString();
			}
			
			if(urlConn!=null){
		        urlConn.disconnect();
			}
			
			return res;
		} catch (Exception e) {
			// On an exception responseCode holds whatever was set before the failure, which is 0
			// if no response arrived after reset.
			Log.e(AppUtils.logTag,"httprequest:"+e.toString());
		}
		return "";
	}

	public void reset(){
		responseCode=0;
		requestTime=0;
		responseTime=0;
		gzipped=false;
	}
}
