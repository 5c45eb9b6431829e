/*
 * Routes a general SAX-parsed XML response, by element name, to the SDK's preferences, config
 * store and managers. The tracking URL on "ret" goes to preferences. "updatemsg" fills the
 * UpdateManager singleton, "cnf" copies every attribute into ConfigStore, and "rate" fills the
 * RateManager singleton. The managers only receive data here; nothing is shown or opened while
 * parsing.
 */
package com.bratelio.android.core;

import android.content.Context;

import com.bratelio.android.core.BrateLioClass.UpdatemessageItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MainXmlHandler extends DefaultHandler {
	private String currentTag = null;
	private Context context = null;
	private String responseType = "";
	
	public MainXmlHandler(Context context) {
		this.context = context;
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
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("ret")) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("tj")) {
					// Stored under the preference key "tj_url"; if the attribute is missing, any
					// value stored earlier stays untouched.
					AppUtils.savePref(context, "tj_url", attributes.getValue(attributes.getQName(i)));
				}
			}
		}
		else if (qName.equalsIgnoreCase("updatemsg")) {
			responseType = "updatemsg";
			UpdatemessageItem updateItem = new BrateLioClass().new UpdatemessageItem();
			String jumpInfo = "";
			String trackCode = "";
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("title")) {
					updateItem.setTitle(attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("desc")) {
					updateItem.setDesc(attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("updateType")) {
					updateItem.setUpdateType(attributes.getValue(attributes.getQName(i)));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("jumpInfo")) {
					// This value becomes UpdateManager's update info, which openUpdate expects in
					// the form "packageA,packageB|url".
					jumpInfo = attributes.getValue(attributes.getQName(i));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("tj")) {
					trackCode = attributes.getValue(attributes.getQName(i));
				}
			}
			
			// Called once per "updatemsg" element, so a later element replaces an earlier one's
			// data; absent attributes arrive as empty strings.
			UpdateManager manager = UpdateManager.getInstance();
			manager.setUpdateData(updateItem, jumpInfo, trackCode);
		}
		else if (qName.equalsIgnoreCase("cnf")) {
			responseType = "cnf";
			// Every attribute becomes a config entry under its own name, so adding a setting needs
			// no change here. For example, cnf with a="1" b="" stores a as "1" and b as "".
			// Entries with an empty name are skipped.
			for (int i = 0; i < attributes.getLength(); i++) {
				String key = attributes.getQName(i);
				String value = attributes.getValue(attributes.getQName(i));
				if (key != null && value != null && !key.equals(""))
				{
					ConfigStore.putValue(context, key, value);
				}
			}
		}
		else if (qName.equalsIgnoreCase("rate")) {
			responseType = "rate";
			String jumpInfo = "";
			String trackCode = "";
			// Keeps RateManager's default "50" if the attribute is absent; RateManager parses this
			// value as an integer when deciding whether to show the prompt.
			String probability = "50";
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("jumpInfo")) {
					// As with updatemsg, jumpInfo becomes RateManager's rate info in the
					// "packages|url" form that openRate splits.
					jumpInfo = attributes.getValue(attributes.getQName(i));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("tj")) {
					trackCode = attributes.getValue(attributes.getQName(i));
				}
				else if (attributes.getQName(i).equalsIgnoreCase("probability")) {
					probability = attributes.getValue(attributes.getQName(i));
				}
			}
			
			RateManager manager = RateManager.getInstance();
			manager.setRateData(jumpInfo, trackCode, probability);
		}
		currentTag = qName;
	}
}
