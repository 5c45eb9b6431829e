/*
 * Collects gift entries from a SAX-parsed XML response and passes them to the GiftAdLoader
 * singleton, together with the response-level tracking and timing values. startDocument resets all
 * state. startElement copies the attributes of the "ret" element into the shared fields and turns
 * each "a" element into a GiftItem. endDocument then pushes everything to the loader in a single
 * setData call. Element and attribute names are matched case-insensitively, and text content is
 * ignored.
 */
package com.bratelio.android.core;

import android.content.Context;

import com.bratelio.android.core.BrateLioClass.GiftItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class GiftXmlHandler extends DefaultHandler {
	private List<GiftItem> gifts = null;
	private GiftItem currentGift = null;
	/**
	 * Response-level values fall back to "" or "0" when "ret" omits the matching attribute;
	 * startDocument restores these defaults, so a reused handler carries nothing over from an
	 * earlier document.
	 */
	private String trackCode = "";
	private String tips = "";
	private String title = "";
	private String curTime = "0";
	private String cacheTime = "0";
	private String currentTag = null;
	private Context context = null;

	public GiftXmlHandler(Context context) {
		this.context = context;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {
		// Runs once parsing ends, and the loader gets the list even when it is empty, for example
		// when every offered app is already installed.
		GiftAdLoader loader = GiftAdLoader.getInstance();
		loader.setData(trackCode, tips, title, curTime, cacheTime, gifts);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentTag = null;
	}

	@Override
	public void startDocument() throws SAXException {
		gifts = new ArrayList<GiftItem>();
		currentGift = null;
		trackCode = "";
		tips = "";
		title = "";
		curTime = "0";
		cacheTime = "0";
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// If "ret" appears more than once, attributes on the later element overwrite those read
		// earlier.
		if (qName.equalsIgnoreCase("ret")) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("tj")) {
					trackCode = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("title")) {
					title = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("tips")) {
					tips = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("cachetime")) {
					cacheTime = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("curtime")) {
					curTime = attributes.getValue(attributes.getQName(i));
				}
			}
		} else if (qName.equalsIgnoreCase("a")) {
			// Each "a" element gets its own item, and every item is typed "app" whatever its
			// attributes say.
			currentGift = new BrateLioClass().new GiftItem();
			currentGift.setType("app");
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("id")) {
					currentGift.setId(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("pic")) {
					currentGift.setPicUrl(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("name")) {
					currentGift.setName(attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("jumpInfo")) {
					currentGift.setJumpInfo(context, attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("package")) {
					currentGift.setPackageName(attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("vs")) {
					currentGift.setAppVersion(attributes.getValue(attributes.getQName(i)));
				}
			}
			
			// Gifts whose package is already installed are dropped, so only apps the user lacks
			// reach the loader. The picture name is derived from the picture URL only for gifts
			// that are kept.
			if (!AppUtils.isPackageInstalled(context, currentGift.getPackageName()))
			{
				currentGift.setPicName(AppUtils.getPicName(currentGift.getPicUrl()));
				gifts.add(currentGift);
			}
		}
		
		currentTag = qName;
	}
}
