/*
 * Loads parsed RSS dictionaries for URLs through one shared loader, parsing in operations on an
 * OperationQueue and keeping results in an in-memory cache keyed by the URL string. Cached results
 * skip parsing, and on both paths the handler receives the dictionary through BaseKit scheduling
 * rather than inside the call.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

public class BKRssLoader
{
    private static BKRssLoader sSharedLoader = null;
    private OperationQueue mQueue = new OperationQueue();
    private HashMap<String, HashMap<String, Object>> mCache = new HashMap<String, HashMap<String, Object>>();

    public static BKRssLoader getSharedLoader()
    {
        if (sSharedLoader == null) {
            sSharedLoader = new BKRssLoader();
        }
        return sSharedLoader;
    }

    public void loadRssAtURL(Uri url, HashMap<String, String> namespaces, boolean refresh, RunBlock handler)
    {
        // refresh skips only the cache read; a freshly parsed result still replaces the cached
        // entry.
        final HashMap<String, Object> xmlDict = refresh ? null : getCachedDictForURL(url);

        if (xmlDict != null) {
            // A cache hit is also delivered later, through performBlockAfterDelay, as on the
            // parsing path, instead of inside this call.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    handler.run(xmlDict);
                }
            });
        }
        else {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    final HashMap<String, Object> xmlDict = (HashMap<String, Object>)BKXmlParser.parseContentsOfURL(url, namespaces);
                    // When parsing returns null, nothing is cached and the handler is not called.
                    if (xmlDict != null) {
                        cacheXmlDictForURL(xmlDict, url);
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.run(xmlDict);
                            }
                        });
                    }
                }
            };

            mQueue.addOperation(operation);
        }
    }

    private HashMap<String, Object> getCachedDictForURL(Uri url)
    {
        // The cache is locked on every access because entries are written from queued operations
        // and read by callers.
        synchronized (mCache) {
            return mCache.get(url.toString());
        }
    }

    private void cacheXmlDictForURL(HashMap<String, Object> xmlDict, Uri url)
    {
        synchronized (mCache) {
            mCache.put(url.toString(), xmlDict);
        }
    }
}
