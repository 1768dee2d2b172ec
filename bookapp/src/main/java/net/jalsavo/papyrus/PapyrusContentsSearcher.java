/*
 * Searches a book's text for a string on a background thread and reports each match, then
 * completion, to a delegate on the main thread. searchText marks the searcher busy and starts the
 * work; a second call returns false until the main thread has run the finish callback and cleared
 * the flag. Cancelling sets a volatile flag that stops the loop, and queued match callbacks check
 * it again, so no match is reported after cancellation.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;

public class PapyrusContentsSearcher {

    public interface Delegate {
        void contentsSearcherDidStartSearching(PapyrusContentsSearcher searcher);
        void contentsSearcherDidFindTextAtRange(PapyrusContentsSearcher searcher, Range range);
        void contentsSearcherDidFinishSearching(PapyrusContentsSearcher searcher, boolean canceled);
    }

    private PapyrusBook mBook;
    private volatile boolean mCanceling;
    private Delegate mDelegate;
    private boolean mSearching;

    public PapyrusContentsSearcher(PapyrusBook book) {
        mBook = book;
    }

    public boolean searchText(final String text) {
        if (isSearching())
            return false;

        mSearching = true;
        mCanceling = false;

        // The start callback runs synchronously with no null check, so a delegate must be set
        // before searching.
        mDelegate.contentsSearcherDidStartSearching(this);

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                searchTextInBackground(text);
            }
        });

        return true;
    }

    public void cancelSeaching() {
        if (isSearching()) {
            mCanceling = true;
        }
    }

    public boolean isSearching() {
        return mSearching;
    }

    protected void searchTextInBackground(String text) {
        long location = 0;
        // Each search resumes just past the previous match, so after a three-letter match at 10
        // the next search starts at 13 and overlapping matches aren't reported; -1 from the book
        // ends the loop.
        while (location < mBook.getVolume() && !mCanceling) {
            location = mBook.searchText(text, location);
            if (location == -1) {
                break;
            }
            final PapyrusContentsSearcher searcher = this;
            final long fLocation = location;
            final String fText = text;
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!mCanceling) {
                        Range range = new Range(fLocation, fText.length());
                        mDelegate.contentsSearcherDidFindTextAtRange(searcher, range);
                    }
                }
            });
            location += text.length();
        }

        final PapyrusContentsSearcher searcher = this;
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The busy flag is cleared on the main thread, so isSearching stays true until
                // this runs; the flag passed to the delegate tells whether cancellation was
                // requested.
                mSearching = false;
                if (mDelegate != null) {
                    mDelegate.contentsSearcherDidFinishSearching(searcher, mCanceling);
                }
            }
        });
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

}
