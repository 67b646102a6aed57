/*
 * Parses an XML document at a URL into Info records using android.sax listeners. parse first
 * registers the element callbacks, then streams the document through Xml.parse. Each auth element
 * under the response root starts a new Info, its esn, esndate, msn and model children fill it, and
 * its closing tag adds it to the returned list. The current record lives in the deviceInfo field
 * between callbacks.
 */
package com.dralavik;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class InfoParser {
	private Info deviceInfo;
	private URL checkInfoUrl;

	/**
	 * A malformed URL fails here at construction, as an unchecked RuntimeException.
	 */
	public InfoParser(String url){
		try {
			this.checkInfoUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public List<Info> parse(){
		final List<Info> myDeviceInfo = new ArrayList<>();
		RootElement root = new RootElement("response");
		Element auth = root.getChild("auth");
		
		auth.setStartElementListener(new StartElementListener(){
			public void start(Attributes attrs){
				// A child missing from an auth element leaves that field null, and a repeated
				// child keeps the later text.
				deviceInfo = new Info(null, null, null, null);
			}
		});
		
		auth.setEndElementListener(new EndElementListener(){
			public void end(){
				myDeviceInfo.add(deviceInfo);
			}
		});
		
		auth.getChild("esn").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body){
				deviceInfo.SetESN(body);
			}
		});
		auth.getChild("esndate").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body){
				deviceInfo.SetESN_DATE(body);
			}
		});
		auth.getChild("msn").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body){
				deviceInfo.SetMSN(body);
			}
		});
		auth.getChild("model").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body){
				deviceInfo.SetMODEL(body);
			}
		});
		
		try (InputStream in = this.getInputStream()) {
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception ex){
			throw new RuntimeException(ex);
		}
		
		return myDeviceInfo;
	}
	
	private InputStream getInputStream() {
	    try {
	      return checkInfoUrl.openConnection().getInputStream();
	    } catch (IOException e) {
	      throw new RuntimeException(e);
	    }
	}
}
