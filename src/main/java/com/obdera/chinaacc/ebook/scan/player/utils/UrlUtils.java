/*
 * Static helpers that parse a url with java.net.URL to read its host or to redirect its secure
 * path to another host.
 */
package com.obdera.chinaacc.ebook.scan.player.utils;

import com.obdera.frame.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * url 相关操作类
 * 
 */
public class UrlUtils {
	/**
	 * Returns an empty string when the url is malformed; the exception is only printed.
	 */
	public static String getHost2(String url){ 
        
		String host = "";
		 try {
			URL newURL = new URL(url);
			host = newURL.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        
        return host; 
    } 
	
	/**
	 * Returns empty for a malformed or hostless url; otherwise replaces the first match of the
	 * url's host plus /sec with host/ssec, matched as a regex, so dots in the host match any
	 * character. A url without /sec right after its host comes back unchanged.
	 */
	public static String rewriteSecureUrl(String host , String url){ 
        
		String sseyHost = host+"/ssec";
		String host1 = "";
		 try {
			URL newURL = new URL(url);
			host1 = newURL.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		 if(StringUtil.isEmpty(host1)||StringUtil.isEmpty(sseyHost)){
			 return "";
		 }
        
        return url.replaceFirst(host1+"/sec",sseyHost); 
    } 

}
