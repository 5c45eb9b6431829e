/*
 * Builds one interstitial ad description from a SAX-parsed XML response and exposes it through
 * getInterstitialAd after parsing. The "ret" element creates the item and sets its tracking URL,
 * cache time and current time. An "a" element then fills in the ad itself on that same item.
 * Unlike the gift handler, an ad whose package is already installed is kept and marked installed.
 */
package com.bratelio.android.core;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class InterstitialXmlHandler extends DefaultHandler {
	private InterstitialAdItem interstitialAd = null;
	private String currentTag = null;
	private Context context = null;
	
	public InterstitialXmlHandler(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the last parsed document had no "ret" element.
	 */
	public InterstitialAdItem getInterstitialAd() {
		return interstitialAd;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentTag = null;
	}

	@Override
	public void startDocument() throws SAXException {
		// Clearing here keeps a reused handler from returning the previous document's ad.
		interstitialAd = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		if (qName.equalsIgnoreCase("ret")) {
			interstitialAd = new InterstitialAdItem();
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("tj")) {
					interstitialAd.setTrackUrl(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("cachetime")) {
					interstitialAd.setCacheTime(attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("curtime")) {
					interstitialAd.setCurTime(attributes.getValue(attributes.getQName(i)));
				}
			}
		} else if (qName.equalsIgnoreCase("a")) {
			// Writes into the item created by "ret"; a second "a" element overwrites the first
			// one's values instead of adding another ad.
			interstitialAd.setType("app");
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("id")) {
					interstitialAd.setAdId(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("pic")) {
					interstitialAd.setImageUrl(attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("jumpInfo")) {
					interstitialAd.setJumpInfo(context, attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("package")) {
					interstitialAd.setPackageName(attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("screen")) {
					interstitialAd.setScreenOrientation(attributes.getValue(attributes.getQName(i)));
				}
			}
			// The cover file name is derived from the image URL only after all attributes are
			// read, so attribute order does not matter.
			interstitialAd.setCoverName(AppUtils.getPicName(interstitialAd.getImageUrl()));
			// State changes only for installed packages; otherwise it keeps whatever value the
			// item starts with.
			if (AppUtils.isPackageInstalled(context, interstitialAd.getPackageName()))
			{
				interstitialAd.setState(BratelioInterstitialAd.INTERSTITIAL_INSTALLED);
			}
		}
		currentTag = qName;
	}
}
