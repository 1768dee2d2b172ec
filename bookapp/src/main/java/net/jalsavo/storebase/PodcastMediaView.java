/*
 * Media view for podcast RSS feeds. It adds the podcast namespace to the base RSS namespaces so
 * that elements arrive under "itunes:" keys. It then extends each channel and item display unit
 * with those podcast fields, copied under dotted keys such as "itunes.summary". Only the first
 * node of each element is read, and missing elements leave the base unit unchanged.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

//-----------------------------------------------------------------------------------------------------------
// [CLASS] PodcastMediaView
//-----------------------------------------------------------------------------------------------------------

public class PodcastMediaView extends RssMediaView {

    //--------------------------------------------------------------------------
    // [CONSTRUCTOR]
    //--------------------------------------------------------------------------

	public PodcastMediaView(Context context, Rect frame) {
		super(context, frame);
	}

    //--------------------------------------------------------------------------
    // [DISPLAY UNIT CACHE METHODS]
    //--------------------------------------------------------------------------

    protected DisplayUnit getDisplayUnitForChannel(HashMap<String,Object> channel) {
        // The base unit is built by super, and the podcast fields are collected in a separate map
        // that is appended at the end.
        DisplayUnit displayUnit = super.getDisplayUnitForChannel(channel);
        HashMap<String,Object> dataDict = new HashMap<String,Object>();

        // <itunes:subtitle>
        if (BKHashMap.getArrayForKey(channel,"itunes:subtitle") != null) {
            // Only the first subtitle node is used, and its text is read from "__text__"; a node
            // without text adds no key.
            String subtitle = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel,"itunes:subtitle").get(0),"__text__");
            if (subtitle != null) {
                dataDict.put("itunes.subtitle",subtitle);
            }
        }

        // <itunes:summary>
        if (BKHashMap.getArrayForKey(channel,"itunes:summary") != null) {
            String summary = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel,"itunes:summary").get(0),"__text__");
            if (summary != null) {
                dataDict.put("itunes.summary",summary);
            }
        }

        // <itunes:category>
        if (BKHashMap.getArrayForKey(channel,"itunes:category") != null) {
            // The category text comes from PodcastObjectView.getCategoryForNode on the first
            // category node.
            String category = PodcastObjectView.getCategoryForNode((HashMap)BKHashMap.getArrayForKey(channel,"itunes:category").get(0));
            if (category != null) {
                dataDict.put("itunes.category",category);
            }
        }

        // <itunes:author>
        if (BKHashMap.getArrayForKey(channel,"itunes:author") != null) {
            String author = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel,"itunes:author").get(0),"__text__");
            if (author != null) {
                dataDict.put("itunes.author",author);
            }
        }

        // <itunes:owner>
        if (BKHashMap.getArrayForKey(channel,"itunes:owner") != null) {
            // Owner name and email are each optional and are nested inside the first owner node.
            HashMap<String,Object> owner = (HashMap)BKHashMap.getArrayForKey(channel,"itunes:owner").get(0);
            if (BKHashMap.getArrayForKey(owner,"itunes:name") != null) {
                String name = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(owner,"itunes:name").get(0),"__text__");
                if (name != null) {
                    dataDict.put("itunes.owner.name",name);
                }
            }
            if (BKHashMap.getArrayForKey(owner,"itunes:email") != null) {
                String email = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(owner,"itunes:email").get(0),"__text__");
                if (email != null) {
                    dataDict.put("itunes.owner.email",email);
                }
            }
        }

        // <itunes:image>
        if(BKHashMap.getArrayForKey(channel,"itunes:image") != null) {
            // The image URL is taken from the "href" attribute in the node's "__attrs__" map; with
            // no attrs map or no href, no key is added.
            HashMap<String,Object> image = BKHashMap.getDictionaryForKey((HashMap)BKHashMap.getArrayForKey(channel,"itunes:image").get(0),"__attrs__");
            Uri imageURL = (image==null) ? null : BKHashMap.getURLForKey(image, "href");
            if (imageURL != null) {
                dataDict.put("itunes.image",imageURL.toString());
            }
        }

        // These fields are appended to the data map that super already filled for the channel.
        displayUnit.appendDataDict(dataDict);
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForItem(HashMap<String,Object> item) {
        // Items add subtitle, summary and duration, each as the raw text of the element's first
        // node.
        DisplayUnit displayUnit = super.getDisplayUnitForItem(item);
        HashMap<String,Object> dataDict = new HashMap<String,Object>();

        // <itunes:subtitle>
        if (BKHashMap.getArrayForKey(item,"itunes:subtitle") != null) {
            String subtitle = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item,"itunes:subtitle").get(0),"__text__");
            if (subtitle != null) {
                dataDict.put("itunes.subtitle",subtitle);
            }
        }

        // <itunes:summary>
        if (BKHashMap.getArrayForKey(item,"itunes:summary") != null) {
            String summary = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item,"itunes:summary").get(0),"__text__");
            if (summary != null) {
                dataDict.put("itunes.summary",summary);
            }
        }

        // <itunes:duration>
        if (BKHashMap.getArrayForKey(item,"itunes:duration") != null) {
            // The duration is kept as the element's text, with no conversion to a time value here.
            String duration = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item,"itunes:duration").get(0),"__text__");
            if (duration != null) {
                dataDict.put("itunes.duration",duration);
            }
        }

        // Appended after the base item fields.
        displayUnit.appendDataDict(dataDict);
        return displayUnit;
    }

    //--------------------------------------------------------------------------
    // [PROTECTED METHODS]
    //--------------------------------------------------------------------------

    protected HashMap<String,String> getNamespaces() {
        // Super may return null, in which case a new map is started. The entry maps the namespace
        // URI to the "itunes" prefix that the keys above rely on.
        HashMap<String,String> namespaces = super.getNamespaces();
        namespaces = (namespaces == null ? new HashMap<String, String>() : namespaces);
        namespaces.put("http://www.itunes.com/dtds/podcast-1.0.dtd","itunes");
        return namespaces;
    }
}
