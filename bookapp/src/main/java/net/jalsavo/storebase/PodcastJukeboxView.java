/*
 * Jukebox view for podcast RSS feeds. It registers the podcast namespace under the prefix "itunes"
 * and copies the podcast-specific channel and item elements into each display unit's data map
 * under dotted keys. After each batch of cells loads, and when prepare-when-loaded is set and
 * items exist, the first item becomes the default track. Audio tracks take their title and URL
 * from the unit and their end time from "itunes.duration".
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAudioTrack;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

//-----------------------------------------------------------------------------------------------------------
// [CLASS] PodcastJukeboxView
//-----------------------------------------------------------------------------------------------------------

public class PodcastJukeboxView extends RssJukeboxView {

    //--------------------------------------------------------------------------
    // [CONSTRUCTOR]
    //--------------------------------------------------------------------------

    public PodcastJukeboxView(Context context, Rect frame) {
        super(context, frame);
    }

    //--------------------------------------------------------------------------
    // [CALLBACK METHODS]
    //--------------------------------------------------------------------------

    protected void loadMoreCells() {
        // Super runs first so mItems already holds the newly loaded entries before index 0 is
        // read.
        super.loadMoreCells();

        // The empty-list check guards the read of index 0; each qualifying load replaces the
        // default track with the first item's track.
        if(this.isPrepareWhenLoaded() && this.mItems.size() > 0) {
            this.mDefaultTrack = this.getAudioTrackAtIndex(0);
            this.updateControls();
        }
    }

    //--------------------------------------------------------------------------
    // [DISPLAY UNIT CACHE METHODS]
    //--------------------------------------------------------------------------

    protected DisplayUnit getDisplayUnitForChannel(HashMap<String,Object> channel) {
        // The base unit comes from super, and the extra fields are gathered in a separate map that
        // is appended at the end; absent elements are simply skipped.
        DisplayUnit displayUnit = super.getDisplayUnitForChannel(channel);
        HashMap<String,Object> dataDict = new HashMap<String,Object>();

        // <itunes:subtitle>
        if (BKHashMap.getArrayForKey(channel,"itunes:subtitle") != null) {
            // Each element maps to a list of nodes; only the first node is used, and its text sits
            // under "__text__", so repeated elements beyond the first are ignored.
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
            // The category string comes from PodcastObjectView.getCategoryForNode applied to the
            // first category node.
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
            // Name and email are each optional and are read from inside the first owner node.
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
            // The image URL is the "href" attribute inside the node's "__attrs__" map; it is
            // stored as a string, and a missing attrs map or href adds nothing.
            HashMap<String,Object> image = BKHashMap.getDictionaryForKey((HashMap)BKHashMap.getArrayForKey(channel,"itunes:image").get(0),"__attrs__");
            Uri imageURL = (image==null) ? null : BKHashMap.getURLForKey(image, "href");
            if (imageURL != null) {
                dataDict.put("itunes.image",imageURL.toString());
            }
        }

        // Appended to the data map that super already filled.
        displayUnit.appendDataDict(dataDict);
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForItem(HashMap<String,Object> item) {
        // Items follow the same pattern as channels, first node and its "__text__" only.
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
            // The duration is stored as raw text; getAudioTrackAtIndex converts it through
            // getTimeIntervalForDisplayUnit.
            String duration = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item,"itunes:duration").get(0),"__text__");
            if (duration != null) {
                dataDict.put("itunes.duration",duration);
            }
        }

        displayUnit.appendDataDict(dataDict);
        return displayUnit;
    }

    //--------------------------------------------------------------------------
    // [PROTECTED METHODS]
    //--------------------------------------------------------------------------

    protected HashMap<String,String> getNamespaces() {
        // Super may return null, in which case a new map is used. The key is the namespace URI and
        // the value is the prefix, which matches the "itunes:" keys read above.
        HashMap<String,String> namespaces = super.getNamespaces();
        namespaces = (namespaces == null ? new HashMap<String, String>() : namespaces);
        namespaces.put("http://www.itunes.com/dtds/podcast-1.0.dtd","itunes");
        return namespaces;
    }

    protected BKAudioTrack getAudioTrackAtIndex(int index) {
        // Builds a track from the cached or newly built unit at this index.
        DisplayUnit displayUnit = this.getDisplayUnitAtIndex(index);
        BKAudioTrack audioTrack = new BKAudioTrack();
        audioTrack.setTitle(BKHashMap.getStringForKey(displayUnit.getDataDict(),"title"));
        audioTrack.setUrl(getURLForDisplayUnit(displayUnit));
        // Playback spans from 0 to the time derived from the item's duration text.
        audioTrack.setBeginTime(0);
        audioTrack.setEndTime(getTimeIntervalForDisplayUnit(displayUnit, "itunes.duration"));
        return audioTrack;
    }
}
