/*
 * Shows a thumbnail for a YouTube video, channel or playlist, whichever of the "video-id",
 * "channel" and "playlist" properties is found first, in that order. For the chosen identifier and
 * "quality" it first looks for a cached image named youtube-thumbnail-<id>@<quality>. On a miss it
 * queries the YouTube store for that one identifier and reads snippet, thumbnails, quality and url
 * from the first result. It then loads the URL under the same image name. A bind counter raised on
 * every setObject lets the asynchronous callbacks drop results meant for an earlier object or
 * arriving after the view is destroyed.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.venders.youtube.YouTubeStore;

public class YouTubeImageView extends StoreImageView
{
    // Private Variables
    private YouTubeStore mYouTubeStore;
    /**
     * Starts at 0 and is raised once per setObject; callbacks compare their captured copy against
     * it before touching the view, so only the latest binding can set an image.
     */
    private int mBindGeneration;
    
    
    // Constructor
    
    public YouTubeImageView(Context context, Rect frame) {
        super(context, frame);
    }
    
    
    // Content Methods
    
    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Fetched once when attributes are initialised and used for every query in setObject.
        mYouTubeStore = YouTubeStore.getMainStore();
    }
    
    
    // Object Methods
    
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Calling super first means the valueForProperty reads below see the properties of the
        // object just bound.
        super.setObject(object, helper);
        // Pre-increment makes generation equal the new counter value: two binds in a row give 1
        // then 2, and a late callback holding 1 fails the comparison and returns.
        final int generation = ++mBindGeneration;
        
        String videoID = valueForProperty("video-id", null);

        if (videoID != null) {
            final String quality = valueForProperty("quality", "default");
            // Example: video-id "abc" with no quality property gives
            // "youtube-thumbnail-abc@default"; the same name is passed to loadImageAtURL below.
            final String imageName = String.format("youtube-thumbnail-%s@%s", videoID, quality);
            PapyrusImage image = getCachedImageNamed(imageName);
            
            // A cache hit sets the image synchronously, with no query and no generation check
            // needed.
            if (image == null) {
                // The query carries a one-element identifier list and a Range of 0 to 1, and the
                // callback reads only the first item returned.
                mYouTubeStore.queryVideosForIdentifiers(
                        BKArrayList.getArrayWithObjects(new String[]{videoID}),
                        new Range(0L, 1L),
                        new RunBlock() {
                            @Override
                            public void run(Object object) {
                                ArrayList<Object> items = (ArrayList)object;
                                // An empty result leaves item null; the chain then stops wherever
                                // snippet, thumbnails, the quality entry or url is absent, and no
                                // image is set.
                                HashMap<String, Object> item = items.size() > 0 ? BKArrayList.getDictionaryAtIndex(items, 0) : null;
                                HashMap<String, Object> snippet = (item != null) ? BKHashMap.getDictionaryForKey(item, "snippet") : null;
                                if (snippet != null) {
                                    HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippet, "thumbnails");
                                    // The quality string is used directly as a key inside
                                    // thumbnails, so a quality with no matching entry produces no
                                    // image.
                                    HashMap<String, Object> info = (thumbnails != null) ? BKHashMap.getDictionaryForKey(thumbnails, quality) : null;
                                    Uri url = (info != null) ? BKHashMap.getURLForKey(info, "url") : null;
                                    if (url != null) {
                                        // Checked before the download starts, so a destroyed or
                                        // rebound view does not fetch an image it would discard.
                                        if (destroyed() || generation != mBindGeneration) return;
                                        loadImageAtURL(url, imageName, new RunBlock() {
                                            @Override
                                            public void run(Object object) {
                                                PapyrusImage image = (PapyrusImage)object;
                                                // Checked again because the image load is itself
                                                // asynchronous, and the view may be rebound or
                                                // destroyed while it runs.
                                                if (destroyed() || generation != mBindGeneration) return;
                                                setImage(image);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                );
            }
            
            else {
                setImage(image);
            }
        }
        
        else {
            // The channel property is only consulted when video-id is absent.
            String channel = valueForProperty("channel", null);
            
            if (channel != null) {
                final String quality = valueForProperty("quality", "default");
                // Uses the same naming scheme as videos, keyed by the channel identifier.
                final String imageName = String.format("youtube-thumbnail-%s@%s", channel, quality);
                PapyrusImage image = getCachedImageNamed(imageName);
                
                if (image == null) {
                    // Only the query differs from the video branch; the result is parsed along the
                    // same snippet, thumbnails and url path.
                    mYouTubeStore.queryChannelsForIdentifiers(
                            BKArrayList.getArrayWithObjects(new String[]{channel}),
                            new Range(0L, 1L),
                            new RunBlock() {
                                @Override
                                public void run(Object object) {
                                    ArrayList<Object> items = (ArrayList)object;
                                    HashMap<String, Object> item = items.size() > 0 ? BKArrayList.getDictionaryAtIndex(items, 0) : null;
                                    HashMap<String, Object> snippet = (item != null) ? BKHashMap.getDictionaryForKey(item, "snippet") : null;
                                    if (snippet != null) {
                                        HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippet, "thumbnails");
                                        HashMap<String, Object> info = (thumbnails != null) ? BKHashMap.getDictionaryForKey(thumbnails, quality) : null;
                                        Uri url = (info != null) ? BKHashMap.getURLForKey(info, "url") : null;
                                        if (url != null) {
                                            // Same staleness guard as the video branch, applied
                                            // before loading.
                                            if (destroyed() || generation != mBindGeneration) return;
                                            loadImageAtURL(url, imageName, new RunBlock() {
                                                @Override
                                                public void run(Object object) {
                                                    PapyrusImage image = (PapyrusImage)object;
                                                    // Repeats the guard after the asynchronous image
                                                    // load.
                                                    if (destroyed() || generation != mBindGeneration) return;
                                                    setImage(image);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                    );
                }
                
                else {
                    setImage(image);
                }
            }
            
            else {
                // The playlist property is read only when neither video-id nor channel is set; if
                // none of the three exists, setObject sets no image here.
                String playlist = valueForProperty("playlist", null);
                
                if (playlist != null) {
                    final String quality = valueForProperty("quality", "default");
                    final String imageName = String.format("youtube-thumbnail-%s@%s", playlist, quality);
                    PapyrusImage image = getCachedImageNamed(imageName);
                    
                    if (image == null) {
                        // Playlist lookup, parsed exactly like the video and channel results.
                        mYouTubeStore.queryPlaylistsForIdentifiers(
                                BKArrayList.getArrayWithObjects(new String[]{playlist}),
                                new Range(0L, 1L),
                                new RunBlock() {
                                    @Override
                                    public void run(Object object) {
                                        ArrayList<Object> items = (ArrayList)object;
                                        HashMap<String, Object> item = items.size() > 0 ? BKArrayList.getDictionaryAtIndex(items, 0) : null;
                                        HashMap<String, Object> snippet = (item != null) ? BKHashMap.getDictionaryForKey(item, "snippet") : null;
                                        if (snippet != null) {
                                            HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippet, "thumbnails");
                                            HashMap<String, Object> info = (thumbnails != null) ? BKHashMap.getDictionaryForKey(thumbnails, quality) : null;
                                            Uri url = (info != null) ? BKHashMap.getURLForKey(info, "url") : null;
                                            if (url != null) {
                                                // Skips the download if a newer bind or destruction
                                                // happened during the query.
                                                if (destroyed() || generation != mBindGeneration) return;
                                                loadImageAtURL(url, imageName, new RunBlock() {
                                                    @Override
                                                    public void run(Object object) {
                                                        PapyrusImage image = (PapyrusImage)object;
                                                        // Final guard before applying the downloaded
                                                        // playlist thumbnail.
                                                        if (destroyed() || generation != mBindGeneration) return;
                                                        setImage(image);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                        );
                    }
                    
                    else {
                        // Cache hit for a playlist thumbnail, applied immediately.
                        setImage(image);
                    }
                }
            }
        }
    }
    
    
    // Memory Management Methods

    @Override
    public void release() {
        // Only delegates to super; pending callbacks are filtered by the destroyed() and
        // generation checks, not by anything done here.
        super.release();
    }
}
