/*
 * Extends the RSS object view so that channel and item display units also carry podcast metadata.
 * Each override first lets the superclass build its unit. It then reads namespaced elements from
 * the parsed node map, copies any text it finds into a new map under dotted keys, and appends that
 * map to the superclass's unit. getNamespaces adds a namespace-to-prefix entry whose prefix
 * matches the one in the element keys read here.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Keeps no state of its own; it only adds fields on top of the units the superclass builds.
 */
public class PodcastObjectView extends RssObjectView {

	public PodcastObjectView(Context context, Rect frame) {
		super(context, frame);
	}

	////////////////////////////////////////////////////////////////////////////
	// Protected methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * The category of an itunes:category node: its "text" attribute, where the format puts it,
	 * else the node's text. Null when it has neither.
	 */
	static String getCategoryForNode(HashMap<String, Object> categoryNode) {
		// The attribute lookup runs only when the node has an "__attrs__" map. For example, attrs
		// {text: "Arts"} with text "x" give "Arts", while a node with no attrs and text "x" gives
		// "x".
		HashMap<String,Object> categoryAttrs = BKHashMap.getDictionaryForKey(categoryNode, "__attrs__");
		String category = (categoryAttrs != null) ? BKHashMap.getStringForKey(categoryAttrs, "text") : null;
		return (category != null) ? category : BKHashMap.getStringForKey(categoryNode, "__text__");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
		// The superclass unit comes first so the base channel fields are already present, and the
		// podcast fields are added beside them. Keys swap the colon for a dot, so "itunes:author"
		// becomes "itunes.author".
		DisplayUnit displayUnit = super.getDisplayUnitForChannel(channel);
		HashMap<String, Object> dataDict = new HashMap<String, Object>();
		
		String tempString;
		Uri tempURL;
		
		// Each parsed element comes as a list of nodes and only the first node is read, using its
		// "__text__" entry (the category reads its "text" attribute first). If the element is
		// absent or has no text, its key is left out of the data.
		if (BKHashMap.getArrayForKey(channel, "itunes:subtitle") != null) {
			tempString = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channel, "itunes:subtitle").get(0), "__text__");
			if (tempString != null)
				dataDict.put("itunes.subtitle", tempString);
		}
		if (BKHashMap.getArrayForKey(channel, "itunes:summary") != null) {
			tempString = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channel, "itunes:summary").get(0), "__text__");
			if (tempString != null)
				dataDict.put("itunes.summary", tempString);
		}
		if (BKHashMap.getArrayForKey(channel, "itunes:category") != null) {
			// The category goes through getCategoryForNode, so its "text" attribute wins over the
			// node text, unlike the other elements here.
			tempString = getCategoryForNode((HashMap<String,Object>)BKHashMap.getArrayForKey(channel, "itunes:category").get(0));
			if (tempString != null)
				dataDict.put("itunes.category", tempString);
		}
		if (BKHashMap.getArrayForKey(channel, "itunes:author") != null) {
			tempString = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channel, "itunes:author").get(0), "__text__");
			if (tempString != null)
				dataDict.put("itunes.author", tempString);
		}
		if (BKHashMap.getArrayForKey(channel, "itunes:owner") != null) {
			// The owner node holds its own child lists. Name and email are read on their own, so
			// either may be stored without the other.
			HashMap<String,Object> tempHashMap = (HashMap<String,Object>)BKHashMap.getArrayForKey(channel, "itunes:owner").get(0);
			if (BKHashMap.getArrayForKey(tempHashMap, "itunes:name") != null) {
				tempString = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(tempHashMap, "itunes:name").get(0), "__text__");
				if (tempString != null)
					dataDict.put("itunes.owner.name", tempString);
			}
			if (BKHashMap.getArrayForKey(tempHashMap, "itunes:email") != null) {
				tempString = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(tempHashMap, "itunes:email").get(0), "__text__");
				if (tempString != null)
					dataDict.put("itunes.owner.email", tempString);
			}
		}
		if (BKHashMap.getArrayForKey(channel, "itunes:image") != null) {
			// The image is read from its "href" attribute, not from its text. The Uri is stored as
			// a string so the map holds plain text like the other keys.
			HashMap<String,Object> attrs = BKHashMap.getDictionaryForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(channel, "itunes:image").get(0), "__attrs__");
			tempURL = (attrs != null) ? BKHashMap.getURLForKey(attrs, "href") : null;
			if (tempURL != null)
				dataDict.put("itunes.image", tempURL.toString());
		}

		// The map is appended even when it is empty, which happens when the channel had none of
		// these elements.
		displayUnit.appendDataDict(dataDict);

		return displayUnit;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
		// Items get only subtitle, summary and duration. The duration is copied as raw text
		// without parsing, so "1:02:03" is stored exactly as written.
		DisplayUnit displayUnit = super.getDisplayUnitForItem(item);
		HashMap<String, Object> dataDict = new HashMap<String, Object>();

		String tempString;

		if (BKHashMap.getArrayForKey(item, "itunes:subtitle") != null) {
			tempString = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(item, "itunes:subtitle").get(0), "__text__");
			if (tempString != null)
				dataDict.put("itunes.subtitle", tempString);
		}
		if (BKHashMap.getArrayForKey(item, "itunes:summary") != null) {
			tempString = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(item, "itunes:summary").get(0), "__text__");
			if (tempString != null)
				dataDict.put("itunes.summary", tempString);
		}
		if (BKHashMap.getArrayForKey(item, "itunes:duration") != null) {
			tempString = BKHashMap.getStringForKey((HashMap<String,Object>)BKHashMap.getArrayForKey(item, "itunes:duration").get(0), "__text__");
			if (tempString != null)
				dataDict.put("itunes.duration", tempString);
		}

		displayUnit.appendDataDict(dataDict);

		return displayUnit;
	}

	@Override 
	protected HashMap<String,String> getNamespaces() {
		HashMap<String,String> result = super.getNamespaces();
		// When the superclass gives no map, a new one is made so the prefix is still registered.
		if (result == null)
			result = new HashMap<String, String>();

		// The key is the namespace URI and the value is the prefix that parsed element names
		// carry.
		result.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes");

		return result;
	}
}
