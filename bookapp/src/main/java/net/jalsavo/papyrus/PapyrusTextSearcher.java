/*
 * Searches a book for text on a background thread and reports each hit, then the end of the
 * search, to a delegate on the main thread. searchText starts only when no search is running.
 * cancelSearching sets a volatile flag that the worker checks before each lookup. mSearching is
 * set on the calling thread and cleared on the main thread just before the finish callback.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.ThreadUtils;

public class PapyrusTextSearcher {

    protected PapyrusBook mBook;
    protected boolean mSearching;
    protected volatile boolean mCanceling;
    private Delegate mDelegate;

    public interface Delegate {
        void textSearcherDidStartSearching(PapyrusTextSearcher textSearcher);
        void textSearcherDidFindTextAtRange(PapyrusTextSearcher textSearcher, Range range);
        void textSearcherDidFinishSearching(PapyrusTextSearcher textSearcher, boolean canceled);
    }

    public PapyrusTextSearcher(PapyrusBook book) {
        mBook = book;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public boolean searchText(final String text) {
        boolean searching = false;

        if (!isSearching()) {
            // Both flags are set before the worker starts, so a second searchText call in the
            // meantime returns false.
            mSearching = true;
            mCanceling = false;
            if(mDelegate != null) {
                mDelegate.textSearcherDidStartSearching(this);
            }

            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    searchTextInBackground(text);
                }
            });

            searching = true;
        }
        return searching;
    }

    public void cancelSearching() {
        if (isSearching()) {
            mCanceling = true;
        }
    }

    public boolean isSearching() {
        return mSearching;
    }

    private void searchTextInBackground(final String text) {
        for (long searchFrom = 0; searchFrom < mBook.getVolume(); ) {
            long location;
            // Cancelation is checked before each book lookup, so a cancel takes effect at the next
            // hit rather than mid-lookup.
            if ((searchFrom >= mBook.getVolume()) || mCanceling) {
                break;
            }

            location = mBook.searchText(text, searchFrom);
            // -1 from the book means no further match, which ends the loop.
            if (location == -1) {
                break;
            }

            final Range range = new Range(location, text.length());
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Canceling is checked again on the main thread, so hits still queued when
                    // cancel was requested are not delivered.
                    if (!mCanceling && mDelegate != null) {
                        mDelegate.textSearcherDidFindTextAtRange(PapyrusTextSearcher.this, range);
                    }
                }
            });

            // Resumes right after the whole match, so hits never overlap: a 4-character hit at 10
            // continues the search from 14.
            searchFrom = location + text.length();

            ThreadUtils.sleep(50);
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the finish callback, so the delegate can start a new search from
                // inside that callback.
                mSearching = false;
                if(mDelegate != null) {
                    mDelegate.textSearcherDidFinishSearching(PapyrusTextSearcher.this, mCanceling);
                }
            }
        });
    }

}
