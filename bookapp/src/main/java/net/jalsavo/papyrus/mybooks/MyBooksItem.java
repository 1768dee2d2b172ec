/*
 * Keeps one library entry's reading state and metadata, persisted under the base path as an XML
 * data file named after the identifier. The constructor loads that file. From then on, counters,
 * page and progress values are refreshed from a lazily created PapyrusBook and written back by
 * synchronize(). Metadata getters fall back to the MainStore entry whenever the local value is
 * null. Marks and reading steps received for syncing are kept apart from the book's own data, in
 * two more files ("_syncmarks" and "_syncsteps"), each read on first access and written straight
 * away whenever its collection is replaced.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookmark;
import net.jalsavo.papyrus.PapyrusClipMark;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusQuestionMark;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSectionMark;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreItem;

public class MyBooksItem
{
    private String mIdentifier;
    private String mBasePath;
    /**
     * Defaults to "invalid" when no type is stored; hasValidBook() and equals() compare it against
     * the book's type and another item's type.
     */
    private String mType;
    private String mProduct;
    private String mTitle;
    private String mShortTitle;
    private String mAuthor;
    private String mPublisher;
    private Date mPublicationDate;
    private ArrayList<String> mSeries;
    /**
     * Size of the book in location units; the last readable location is mVolume - 1, which
     * updateStatus() and getReadingProgress() rely on.
     */
    private long mVolume;
    private int mNumberOfPages;
    private int mCurrentPage;
    private Date mLastReadingDate;
    private Date mDownloadDate;
    /**
     * Cached mark counts, so lists can show them without loading the book; rebuilt by
     * updateNumberOfMarks() and persisted in the data file.
     */
    private int mNumberOfBookmarks;
    private int mNumberOfHighlights;
    private int mNumberOfMemos;
    private int mNumberOfClipMarks;
    private int mNumberOfQuestionMarks;
    private int mNumberOfReadingTracks;
    private int mNumberOfAudioTracks;
    /**
     * Only set to true here (by updateStatus() or forceReadingDone()); it can become false again
     * only by loading a saved false from the data file.
     */
    private boolean mReadingDone;
    /**
     * True until setRecentLocationForEpisode() records a position, and reset to true by
     * discardBook().
     */
    private boolean mNotReading;
    /**
     * Version numbers stored inside the sync-mark and sync-step files and read back with them.
     */
    private int mVersionOfSyncMarks;
    private int mVersionOfSyncSteps;
    private long mStorageSize;
    private long mFileSize;
    /**
     * Together with mFileSize, gives the download fraction in getFileProgress().
     */
    private long mReceivedSize;
    private boolean mUnzippingFile;
    /**
     * Created on demand by getBook() and cleared by discardBook(); synchronize() and
     * refreshPaths() test this field directly so they never create a book.
     */
    private PapyrusBook mBook;
    protected MainStore mMainStore;
    /**
     * Null until loadSyncMarks() or setSyncMarks() fills them; the public getters hand out copies
     * of these collections.
     */
    protected ArrayList<PapyrusMark> mSyncMarks;
    protected HashMap<String,PapyrusReadingStep> mSyncSteps;

    /**
     * Null means no expiry: getAvailableTime() then returns 0 and expired() returns false.
     */
    private Date mExpiredDate;

    public enum MyBooksSortType {
        BOOKCASE,
        IDENTIFIER,
        DATE,
        TITLE,
        AUTHOR,
        READING,
        EXPIRED,
        DOWNLOAD
    }

    public enum MyBooksSortOrder {
        ASCENDING,
        DESCENDING,
        NOORDER,
    }

    /**
     * mIdentifier and mBasePath must be assigned before loadData(), because they form the data
     * file path. The defaults set here match loadData()'s own fallbacks for a missing file.
     */
    public MyBooksItem(String identifier, String basePath, MainStore mainStore)
    {
        mIdentifier = identifier;
        mBasePath = basePath;
        mMainStore = mainStore;
        mType = "invalid";
        mNotReading = true;
        mExpiredDate = null;

        loadData();
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public String getBasePath()
    {
        return mBasePath;
    }

    /**
     * Every book-facing method goes through here, so the book object is built once and reused
     * until discardBook() drops it.
     */
    public PapyrusBook getBook()
    {
        if (mBook == null)
            mBook = PapyrusBook.createBookForIdentifier(mIdentifier);

        return mBook;
    }

    public void setType(String type)
    {
        mType = type;
    }

    public String getType()
    {
        return mType;
    }

    public void setProduct(String product) { mProduct = product; }

    public String getProduct() { return mProduct; }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    /**
     * When no local title is set, the store entry supplies one on each call without being cached;
     * null comes back if neither has a value. The other metadata getters below follow the same
     * rule. Because saveData() calls these getters, a value taken from the store gets written to
     * the data file and is used locally after the next load.
     */
    public String getTitle()
    {
        if (mTitle == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);

            if (storeItem != null)
                return storeItem.getTitle();
        }

        return mTitle;
    }

    public void setShortTitle(String shortTitle)
    {
        mShortTitle = shortTitle;
    }

    public String getShortTitle()
    {
        if (mShortTitle == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);

            if (storeItem != null)
                return storeItem.getShortTitle();
        }

        return mShortTitle;
    }

    public void setAuthor(String author)
    {
        mAuthor = author;
    }

    public String getAuthor()
    {
        if (mAuthor == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);

            if (storeItem != null)
                return storeItem.getAuthor();
        }

        return mAuthor;
    }

    public void setPublisher(String publisher)
    {
        mPublisher = publisher;
    }

    public String getPublisher()
    {
        if (mPublisher == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);

            if (storeItem != null)
                return storeItem.getPublisher();
        }

        return mPublisher;
    }

    public void setPublicationDate(Date publicationDate)
    {
        mPublicationDate = publicationDate;
    }

    public Date getPublicationDate()
    {
        if (mPublicationDate == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);

            if (storeItem != null)
                return storeItem.getPublicationDate();
        }

        return mPublicationDate;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public void setDownloadDate(Date downloadDate) {
        mDownloadDate = downloadDate;
    }

    public Date getDownloadDate() {
        return mDownloadDate;
    }

    public void setSeries(ArrayList<String> series)
    {
        mSeries = series;
    }

    public ArrayList<String> getSeries()
    {
        if (mSeries == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);

            if (storeItem != null)
                return storeItem.getSeries();
        }

        return mSeries;
    }

    /**
     * Returns null when getBook() yields no book object; the same guard applies to getVersion().
     */
    public String getFormat()
    {
        PapyrusBook book = getBook();

        return (book != null ? book.getFormat() : null);
    }

    public String getVersion()
    {
        PapyrusBook book = getBook();

        return (book != null ? book.getVersion() : null);
    }

    public long getVolume()
    {
        return mVolume;
    }

    public void setNumberOfPages(int numberOfPages)
    {
        mNumberOfPages = numberOfPages;
    }

    public int getNumberOfPages()
    {
        return mNumberOfPages;
    }

    public void setCurrentPage(int currentPage)
    {
        mCurrentPage = currentPage;
    }

    public int getCurrentPage()
    {
        return mCurrentPage;
    }
    
    public int getNumberOfBookmarks()
    {
    	return mNumberOfBookmarks;
    }
    
    public int getNumberOfHighlights()
    {
    	return mNumberOfHighlights;
    }

    public int getNumberOfMemos()
    {
        return mNumberOfMemos;
    }

    public int getNumberOfClipMarks()
    {
        return mNumberOfClipMarks;
    }

    public int getNumberOfQuestionMarks()
    {
        return mNumberOfQuestionMarks;
    }

    public int getNumberOfReadingTracks()
    {
        return mNumberOfReadingTracks;
    }

    public int getNumberOfAudioTracks()
    {
        return mNumberOfAudioTracks;
    }

    public Date getLastReadingDate()
    {
        return mLastReadingDate;
    }

    public boolean isReadingDone()
    {
        return mReadingDone;
    }

    public boolean isNotReading() {
        return mNotReading;
    }

    public int getVersionOfSyncMarks()
    {
        return mVersionOfSyncMarks;
    }

    public int getVersionOfSyncSteps()
    {
        return mVersionOfSyncSteps;
    }

	public long getStorageSize()
	{
		return mStorageSize;
	}

    public void setFileSize(long fileSize)
    {
        mFileSize = fileSize;
    }

    public long getFileSize()
    {
        return mFileSize;
    }

    public void setReceivedSize(long receivedSize)
    {
        mReceivedSize = receivedSize;
    }

    public long getReceivedSize()
    {
        return mReceivedSize;
    }

    public void setUnzippingFile(boolean unzippingFile)
    {
        mUnzippingFile = unzippingFile;
    }

    public boolean isUnzippingFile()
    {
        return mUnzippingFile;
    }
    
    /**
     * Lets an existing book write its own state first, then saves this item's fields; an item
     * whose book was never created only saves its fields.
     */
    public void synchronize()
    {
        if (mBook != null)
            mBook.synchronize();

        saveData();
    }

    /**
     * Deletes only this item's three files, each only if present. The book's storage and the
     * in-memory fields are left untouched.
     */
    public void discard()
    {
        if (BKFileManager.fileExistsAtPath(getPathForDataFile()))
            BKFileManager.removeItemAtPath(getPathForDataFile());

        if (BKFileManager.fileExistsAtPath(getPathForSyncMarks()))
            BKFileManager.removeItemAtPath(getPathForSyncMarks());

        if (BKFileManager.fileExistsAtPath(getPathForSyncSteps()))
            BKFileManager.removeItemAtPath(getPathForSyncSteps());
    }

    public void refreshPaths()
    {
        if (mBook != null)
            mBook.refreshPaths();
    }

    /**
     * Does nothing unless the book is loaded. The last reading date is stamped with the current
     * time. Reading counts as done only when the recent location equals the last location: with
     * volume 1000, offset 999 sets it, offset 998 does not, and nothing here clears it.
     */
    public void updateStatus()
    {
    	PapyrusBook book = getBook();

        if (book.isLoaded()) {
            long offset = book.getRecentLocationForEpisode(null);

            mNumberOfPages = book.getNumberOfPages();
            mCurrentPage = book.getPageIndexForLocation(offset);
            mVolume = book.getVolume();
            mNumberOfReadingTracks = book.getNumberOfReadingTracks();
            mNumberOfAudioTracks = book.getNumberOfAudioTracks();
            mLastReadingDate = new Date();

            if (offset == mVolume - 1)
                mReadingDone = true;

            updateNumberOfMarks();
        }
    }

    /**
     * An unloaded book is only asked to make its marks valid, which lets the counters be rebuilt
     * without a full load.
     */
    public void updateMarks()
    {
        PapyrusBook book = getBook();

    	if (!book.isLoaded())
            book.ensureMarksValid();

        updateNumberOfMarks();
    }

    public void updateStorageSize()
    {
        PapyrusBook book = getBook();
        
        mStorageSize = book.getStorageSize();
    }

    public void forceReadingDone()
    {
        // NOTE: Force reading done
        mReadingDone = true;
    }

    /**
     * Fails both when the book reports no type and when its type differs from the one recorded in
     * the data file.
     */
    public boolean hasValidBook()
    {
        PapyrusBook book = getBook();

        return (book.getType() != null && book.getType().equals(mType));
    }

    /**
     * Dropping mBook makes the next getBook() build a fresh object. The reset flags are not
     * written to disk until synchronize() runs.
     */
    public void discardBook()
    {
        PapyrusBook book = getBook();

        book.discard();
        mBook = null;
        mNotReading = true;
        mStorageSize = 0l;
    }

    /**
     * Refreshes the same cached values as updateStatus() but never sets reading done. On a failed
     * reload every field keeps its previous value and false is returned.
     */
    public boolean loadBook()
    {
        PapyrusBook book = getBook();
        boolean res = book.reloadWithSettings();
        
        if (res) {
            mNumberOfPages = book.getNumberOfPages();

            long offset = book.getRecentLocationForEpisode(null);
            mCurrentPage = book.getPageIndexForLocation(offset);
            mVolume = book.getVolume();
            mNumberOfReadingTracks = book.getNumberOfReadingTracks();
            mNumberOfAudioTracks = book.getNumberOfAudioTracks();
            mLastReadingDate = new Date();

            updateNumberOfMarks();
        }
        
        return res;
    }

    public void unloadBook()
    {
        PapyrusBook book = getBook();

        book.unload();
    }

    public boolean isBookLoaded()
    {
        PapyrusBook book = getBook();

        return book.isLoaded();
    }

    public boolean isUnread()
    {
        return (mLastReadingDate == null);
    }

    /**
     * Milliseconds left until expiry; negative once the date has passed. For example, an expiry
     * two hours ahead gives 7,200,000.
     */
    public long getAvailableTime() {
        Date today = new Date();

        return (mExpiredDate != null ? (mExpiredDate.getTime() - today.getTime()) : 0L);
    }

    /**
     * Strictly before the current time; with no expiry date it is never expired.
     */
    public boolean expired() {
        Date today = new Date();

        return (mExpiredDate != null && mExpiredDate.before(today));
    }

    public boolean hasSeries()
    {
        ArrayList<String> series = getSeries();
        
        return (series != null && series.size() > 0);
    }

    /**
     * Clip and question marks are not reading marks; they have their own checks below.
     */
    public boolean hasReadingMarks()
    {
        return (mNumberOfBookmarks > 0 || mNumberOfHighlights > 0 || mNumberOfMemos > 0);
    }

    public boolean hasClipMarks()
    {
        return (mNumberOfClipMarks > 0);
    }

    public boolean hasQuestionMarks()
    {
        return (mNumberOfQuestionMarks > 0);
    }

    public boolean hasReadingTracks()
    {
        return (mNumberOfReadingTracks > 0);
    }

    public boolean hasAudioTracks()
    {
        return (mNumberOfAudioTracks > 0);
    }

    /**
     * Volume and reading date come from the caller rather than the book. Clearing mNotReading here
     * is what moves the item into the reading state. None of this reaches the data file until
     * synchronize().
     */
    public void setRecentLocationForEpisode(long location, long volume, String episode, Date lastReadingDate)
    {
    	PapyrusBook book = getBook();

        book.setRecentLocationForEpisode(location, episode);
        
        mVolume = volume;
        mLastReadingDate = lastReadingDate;
        mNotReading = false;
    }
    
    public long getRecentLocationForEpisode(String episode)
    {
    	PapyrusBook book = getBook();

    	return book.getRecentLocationForEpisode(episode);
    }

    public long getDefaultLocationForEpisode(String episode)
    {
        PapyrusBook book = getBook();

        return book.getDefaultLocationForEpisode(episode);
    }

    public void setMarks(ArrayList<PapyrusMark> marks)
    {
        PapyrusBook book = getBook();

        book.setMarks(marks);
    }
    
    /**
     * Like the other mark accessors below, makes an unloaded book's marks valid first, so the
     * count reflects stored marks without a full load.
     */
    public int getNumberOfMarks()
    {
    	PapyrusBook book = getBook();

        if (!book.isLoaded())
            book.ensureMarksValid();

    	return mBook.getMarks().size();
    }
    
    /**
     * The index must lie within 0 and getNumberOfMarks() - 1; outside that range the list's get()
     * throws IndexOutOfBoundsException.
     */
    public PapyrusMark getMarkAtIndex(int index)
    {
    	PapyrusBook book = getBook();

        if (!book.isLoaded())
        	book.ensureMarksValid();

        return book.getMarks().get(index);
    }
    
    public void addMark(PapyrusMark mark)
    {
    	PapyrusBook book = getBook();

        if (!book.isLoaded())
        	book.ensureMarksValid();
        
        book.addMark(mark);
    }
    
    public void removeMark(PapyrusMark mark)
    {
    	PapyrusBook book = getBook();

        if (!book.isLoaded())
        	book.ensureMarksValid();

        book.removeMark(mark);
    }
    
    public void removeAllMarks()
    {    
    	PapyrusBook book = getBook();

        if (!book.isLoaded())
        	book.ensureMarksValid();

        book.removeAllMarks();
    }
    
    public void setMarksAltered()
    {
    	PapyrusBook book = getBook();

    	book.setMarksAltered();
    }
    
    /**
     * Keeps a shallow copy of the list, so later changes to the caller's list are not seen. The
     * marks and version are written to disk synchronously.
     */
    public void setSyncMarks(ArrayList<PapyrusMark> marks, int version)
    {
    	mSyncMarks = new ArrayList<PapyrusMark>(marks);
    	mVersionOfSyncMarks = version;
    	saveSyncMarks();
    }

    /**
     * Loads from disk on first access. The returned list is a new ArrayList, so adding or removing
     * does not touch the cache, but its mark objects are shared.
     */
    public ArrayList<PapyrusMark> getSyncMarks()
    {
    	if (mSyncMarks == null)
    		loadSyncMarks();

    	return new ArrayList<PapyrusMark>(mSyncMarks);
    }
    
    public void ensureSyncMarksValid()
    {
    	if (mSyncMarks == null)
    		loadSyncMarks();
    }

    public void setReview(PapyrusReview review)
    {
    	PapyrusBook book = getBook();

        book.setReview(review);
    }

    public PapyrusReview getReview()
    {
    	PapyrusBook book = getBook();

        if (!book.isLoaded())
        	book.ensureReviewValid();

        return book.getReview();
    }

    public void setReadingSteps(HashMap<String,PapyrusReadingStep> steps)
    {
    	PapyrusBook book = getBook();

    	book.setReadingSteps(steps);
    }

    public HashMap<String,PapyrusReadingStep> getReadingSteps()
    {
    	PapyrusBook book = getBook();

        return book.getReadingSteps();
    }

    /**
     * Weights each step by its length: lengths 100 and 300 with progress 50 and 300 give 350 / 400
     * = 0.875. The result is capped at 1, and no steps or zero total length gives 0.
     */
    public float getProgressForReadingSteps()
    {
    	PapyrusBook book = getBook();

    	float value = 0.0f;
    	float total = 0.0f;

    	for (PapyrusReadingStep step: book.getReadingSteps().values()) {
            total += step.getLength();
            value += step.getProgress();
        }

        return (total > 0.0f ? Math.min(value / total, 1.0f) : 0.0f);
    }

    /**
     * Copies the map and writes it with the version straight away, like setSyncMarks().
     */
    public void setSyncStepsWithVersion(HashMap<String,PapyrusReadingStep> steps, int version)
    {
        mSyncSteps = new HashMap<String,PapyrusReadingStep>(steps);
        mVersionOfSyncSteps = version;
        saveSyncSteps();
    }

    /**
     * Same lazy load and shallow-copy rule as getSyncMarks().
     */
    public HashMap<String,PapyrusReadingStep> getSyncSteps()
    {
        if (mSyncSteps == null)
            loadSyncSteps();

        return new HashMap<String,PapyrusReadingStep>(mSyncSteps);
    }

    public void ensureSyncStepsValid()
    {
        if (mSyncSteps == null)
            loadSyncSteps();
    }

    /**
     * Divides as doubles to keep the fraction: 512 of 2048 received gives 0.25. A zero or negative
     * file size gives 0.
     */
    public float getFileProgress()
    {
        return (mFileSize > 0 ? (float)((double)mReceivedSize / (double)mFileSize) : 0.0f);
    }
    
    /**
     * Measures against the last location, volume - 1: volume 1001 with offset 250 gives 0.25. A
     * volume of 1 or less gives 0. It reads the book's recent location, not mCurrentPage.
     */
    public float getReadingProgress()
    {
        float offset = getBook().getRecentLocationForEpisode(null);
        float volume = (float)(getVolume() - 1);
        
        return (volume > 0.0f ? offset / volume : 0.0f);
    }
    
    /**
     * Every keyword must appear as a case-sensitive substring of at least one String value in the
     * store entry's data; non-string values are ignored. With no store entry, only an empty
     * keyword list matches. For keywords ["sea", "map"], a title containing "sea" and an author
     * containing "map" together match.
     */
    public boolean containsKeywords(ArrayList<String> keywords)
    {
        StoreItem item = mMainStore.getItemForIdentifier(mIdentifier);

        if (item == null)
            return keywords.isEmpty();

        for (String keyword: keywords) {
            boolean result = false;

            for (Object value: item.getDataDict().values()) {
                if (value instanceof String && value.toString().contains(keyword))
                    result = true;
            }

            if (!result)
                return false;
        }

        return true;
    }

    /**
     * All five counters are zeroed before counting, so repeated calls do not accumulate. The type
     * checks run in order, so a mark matching several types is counted once under the first. A
     * highlight with a non-empty note counts as a memo instead of a highlight. Marks of other
     * types and the track counts are untouched.
     */
    private void updateNumberOfMarks()
    {
        PapyrusBook book = getBook();

        mNumberOfBookmarks = 0;
        mNumberOfHighlights = 0;
        mNumberOfMemos = 0;
        mNumberOfClipMarks = 0;
        mNumberOfQuestionMarks = 0;
        
        for (PapyrusMark mark: book.getMarks()) {
            if (mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                if (highlight.getNoteText().length() > 0)
                    mNumberOfMemos++;
                else
                    mNumberOfHighlights++;
            } else if (mark instanceof PapyrusBookmark) {
                mNumberOfBookmarks++;
            } else if (mark instanceof PapyrusClipMark) {
                mNumberOfClipMarks++;
            } else if (mark instanceof PapyrusQuestionMark) {
                mNumberOfQuestionMarks++;
            }
        }
    }
    
    /**
     * Each value is guarded on dataDict being null, so a missing or unreadable file leaves type
     * "invalid", notReading true, numbers 0 and the rest null. Key names must stay in step with
     * saveData().
     */
    private void loadData()
    { 
    	HashMap<String,Object> dataDict = BKHashMap.getDictionaryWithContentsOfFile(getPathForDataFile());

    	String type = (dataDict != null ? BKHashMap.getStringForKey(dataDict, "type") : null);
    	mType = (type != null ? type : "invalid");
        mProduct = (dataDict != null ? BKHashMap.getStringForKey(dataDict, "product") : null);
    	mTitle = (dataDict != null ? BKHashMap.getStringForKey(dataDict, "title") : null);
    	mShortTitle = (dataDict != null ? BKHashMap.getStringForKey(dataDict, "shortTitle") : null);
    	mAuthor = (dataDict != null ? BKHashMap.getStringForKey(dataDict, "author") : null);
    	mPublisher = (dataDict != null ? BKHashMap.getStringForKey(dataDict, "publisher") : null);
        mPublicationDate = (dataDict != null ? BKHashMap.getDateForKey(dataDict, "publicationDate") : null);
    	mSeries = (dataDict != null ? BKHashMap.<String>getArrayForKey(dataDict, "series") : null);
    	mVolume = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "volume", 0).longValue() : 0l);
    	mNumberOfPages = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "numberOfPages", 0).intValue() : 0);
    	mCurrentPage = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "currentPage", 0).intValue() : 0);
    	mNumberOfBookmarks = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "numberOfBookmarks", 0).intValue() : 0);
    	mNumberOfHighlights = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "numberOfHighlights", 0).intValue() : 0);
    	mNumberOfMemos = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "numberOfMemos", 0).intValue() : 0);
        mNumberOfClipMarks = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "numberOfClipMarks", 0).intValue() : 0);
        mNumberOfQuestionMarks = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "numberOfQuestionMarks", 0).intValue() : 0);
        mNumberOfReadingTracks = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "numberOfReadingTracks", 0).intValue() : 0);
        mNumberOfAudioTracks = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "numberOfAudioTracks", 0).intValue() : 0);
        mReadingDone = (dataDict != null ? BKHashMap.getBoolForKey(dataDict, "readingDone") : false);
        // Defaults to true when the key is absent, unlike readingDone, which has no explicit
        // default here.
        mNotReading = (dataDict != null ? BKHashMap.getBoolForKey(dataDict, "notReading", true) : true);
    	mStorageSize = (dataDict != null ? BKHashMap.getNumberForKey(dataDict, "storageSize", 0).longValue() : 0l);
        mLastReadingDate = (dataDict != null ? BKHashMap.getDateForKey(dataDict, "lastReadingDate") : null);
        mExpiredDate = (dataDict != null ? BKHashMap.getDateForKey(dataDict, "expiredDate") : null);
        mDownloadDate = (dataDict != null ? BKHashMap.getDateForKey(dataDict, "downloadDate") : null);
    }
    
    /**
     * Optional values are only stored when non-null, so an absent key on load means null. Numbers
     * and flags are always written.
     */
    private void saveData()
    {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();

        if (mType != null)
            dataDict.put("type", mType);
        if (mProduct != null)
            dataDict.put("product", mProduct);
        if (getTitle() != null)
            dataDict.put("title", getTitle());
        if (getShortTitle() != null)
            dataDict.put("shortTitle", getShortTitle());
        if (getAuthor () != null)
            dataDict.put("author", getAuthor());
        if (getPublisher() != null)
            dataDict.put("publisher", getPublisher());
        if (getPublicationDate() != null)
            dataDict.put("publicationDate", getPublicationDate());
        if (getSeries() != null)
            dataDict.put("series", getSeries());
        
        dataDict.put("volume", new Long(mVolume));
        dataDict.put("numberOfPages", new Integer(mNumberOfPages));
        dataDict.put("currentPage", new Integer(mCurrentPage));        
        dataDict.put("numberOfBookmarks", new Integer(mNumberOfBookmarks));
        dataDict.put("numberOfHighlights", new Integer(mNumberOfHighlights));
        dataDict.put("numberOfMemos", new Integer(mNumberOfMemos));
        dataDict.put("numberOfClipMarks", new Integer(mNumberOfClipMarks));
        dataDict.put("numberOfQuestionMarks", new Integer(mNumberOfQuestionMarks));
        dataDict.put("numberOfReadingTracks", new Integer(mNumberOfReadingTracks));
        dataDict.put("numberOfAudioTracks", new Integer(mNumberOfAudioTracks));
        dataDict.put("readingDone", new Boolean(mReadingDone));
        dataDict.put("notReading", new Boolean(mNotReading));
        dataDict.put("storageSize", new Long(mStorageSize));
        
        if (mLastReadingDate != null)
            dataDict.put("lastReadingDate", mLastReadingDate);
        if (mExpiredDate != null)
            dataDict.put("expiredDate", mExpiredDate);
        if (mDownloadDate != null)
            dataDict.put("downloadDate", mDownloadDate);

        // Hands the map to the shared BKAsyncWriter, whereas the sync-mark and sync-step files are
        // written through BKHashMap.writeDictionaryToFile.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), dataDict);
    }

    /**
     * The data file is "<identifier>.xml" inside the base path.
     */
    private String getPathForDataFile()
    {
        String fileName = String.format("%s.xml", mIdentifier);
        
        return BKString.getStringByAppendingPathComponent(mBasePath, fileName);
    }

    /**
     * Replaces the cache with a new list even when the file holds no marks. The version is read
     * from the same file. Each entry's "type" picks the mark class through
     * PapyrusBook.createMarkForType; common fields are set, then the extras for its subtypes. Keys
     * must mirror saveSyncMarks().
     */
    public void loadSyncMarks()
    {
        HashMap<String,Object> dataDict = BKHashMap.getDictionaryWithContentsOfFile(getPathForSyncMarks());
        ArrayList<Object> marksList = BKHashMap.getSafeArrayForKey(dataDict, "marks");
        HashMap<String,Object> markDict;
        ArrayList<PapyrusMark> marks;

        marks = new ArrayList<PapyrusMark>(marksList.size());
        mSyncMarks = marks;

        mVersionOfSyncMarks = BKHashMap.getNumberForKey(dataDict, "version", 0).intValue();
        
        for (Object obj: marksList) {
            markDict = (HashMap<String,Object>)obj;

            String type = BKHashMap.getStringForKey(markDict, "type");

            PapyrusMark mark = PapyrusBook.createMarkForType(type);
            mark.setLocation(BKHashMap.getNumberForKey(markDict, "location", 0).longValue());
            mark.setLength(BKHashMap.getNumberForKey(markDict, "length", 0).longValue());
            mark.setVolume(BKHashMap.getNumberForKey(markDict, "volume", 0).longValue());
            mark.setMarkedTime(BKHashMap.getDateForKey(markDict, "markedTime"));
            mark.setPreviewText(BKHashMap.getStringForKey(markDict, "previewText"));
            mark.setSource(BKHashMap.getStringForKey(markDict, "source"));

            // Colour and note are read only for marks that are both reading marks and highlights,
            // matching the condition used when saving.
            if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                highlight.setColorIndex(BKHashMap.getNumberForKey(markDict, "color", 0).intValue());
                highlight.setNoteText(BKHashMap.getStringForKey(markDict, "noteText"));
            }

            // Object and group extras are nested under input marks, so they are read only for
            // marks that are also input marks.
            if (mark instanceof PapyrusInputMark) {
                PapyrusInputMark inputMark = (PapyrusInputMark)mark;

                inputMark.setStatesDict(BKHashMap.getDictionaryForKey(markDict, "statesDict"));
                inputMark.setQuestion(BKHashMap.getStringForKey(markDict, "question"));
                inputMark.setRightAnswer(BKHashMap.getBoolForKey(markDict, "rightAnswer"));

                if (mark instanceof PapyrusObjectMark) {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;

                    objectMark.setIdentifier(BKHashMap.getStringForKey(markDict, "id"));
                }

                if (mark instanceof PapyrusGroupMark) {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;

                    groupMark.setGroup(BKHashMap.getStringForKey(markDict, "group"));
                }
            }

            if (mark instanceof PapyrusSectionMark) {
                PapyrusSectionMark sectionMark = (PapyrusSectionMark)mark;

                // Section marks share the "id" key with object marks.
                sectionMark.setIdentifier(BKHashMap.getStringForKey(markDict, "id"));
            }

            marks.add(mark);
        }
    }

    /**
     * mSyncMarks must already be non-null, through setSyncMarks() or loadSyncMarks(), or the size
     * call throws. Null field values go into the map as null entries.
     */
    public void saveSyncMarks()
    {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        HashMap<String,Object> markDict;
        ArrayList<HashMap<String,Object>> marksList;

        marksList = new ArrayList<HashMap<String,Object>>(mSyncMarks.size());
        dataDict.put("marks", marksList);

        for (PapyrusMark mark: mSyncMarks) {
            markDict = new HashMap<String,Object>();
            markDict.put("type", mark.getType());
            markDict.put("location", mark.getLocation());
            markDict.put("length", mark.getLength());
            markDict.put("volume", mark.getVolume());
            markDict.put("markedTime", mark.getMarkedTime());
            markDict.put("previewText", mark.getPreviewText());
            markDict.put("source", mark.getSource());

            if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;

                markDict.put("color", highlight.getColorIndex());
                markDict.put("noteText", highlight.getNoteText());
            }

            if (mark instanceof PapyrusInputMark) {
                PapyrusInputMark inputMark = (PapyrusInputMark)mark;

                markDict.put("statesDict", inputMark.getStatesDict());
                markDict.put("question", inputMark.getQuestion());
                markDict.put("rightAnswer", inputMark.isRightAnswer());

                if (mark instanceof PapyrusObjectMark) {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;

                    markDict.put("id", objectMark.getIdentifier());
                }

                if (mark instanceof PapyrusGroupMark) {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;

                    markDict.put("group", groupMark.getGroup());
                }
            }

            if (mark instanceof PapyrusSectionMark) {
                PapyrusSectionMark sectionMark = (PapyrusSectionMark)mark;

                markDict.put("id", sectionMark.getIdentifier());
            }

            marksList.add(markDict);
        }

        // The version is stored next to the marks so loadSyncMarks() can restore
        // mVersionOfSyncMarks.
        dataDict.put("version", mVersionOfSyncMarks);

        BKHashMap.writeDictionaryToFile(dataDict, getPathForSyncMarks());
    }

    /**
     * The sync-mark file is "<identifier>_syncmarks.xml", joined to the base path with a "/".
     */
    private String getPathForSyncMarks()
    {
        String fileName = String.format("%s_syncmarks.xml", mIdentifier);
        
        return String.format("%s/%s", mBasePath, fileName);
    }

    /**
     * Steps are stored as a map from step identifier to its fields. Each step is rebuilt with its
     * key as identifier, so the key is the only stored identity. Progress is not among the stored
     * fields.
     */
    public void loadSyncSteps()
    {
        HashMap<String,Object> dataDict = BKHashMap.getDictionaryWithContentsOfFile(getPathForSyncSteps());
        HashMap<String,Object> stepDict = BKHashMap.getSafeDictionaryForKey(dataDict, "steps");

        mSyncSteps = new HashMap<String,PapyrusReadingStep>(stepDict.size());

        mVersionOfSyncSteps = BKHashMap.getNumberForKey(dataDict, "version", 0).intValue();

        for (String key: stepDict.keySet()) {
            // Each value is cast to a map; a differently shaped entry throws ClassCastException.
            HashMap<String, Object> stepVal = (HashMap<String,Object>)stepDict.get(key);
            PapyrusReadingStep step = new PapyrusReadingStep(key);

            step.setLocation(BKHashMap.getNumberForKey(stepVal, "location", 0).longValue());
            step.setLength(BKHashMap.getNumberForKey(stepVal, "length", 0).longValue());
            step.setPosition(BKHashMap.getNumberForKey(stepVal, "position", 0).longValue());
            step.setSource(BKHashMap.getStringForKey(stepVal, "source"));

            mSyncSteps.put(key, step);
        }
    }

    /**
     * Steps are keyed by getIdentifier(), so two steps sharing an identifier collapse to the last
     * one visited. mSyncSteps must be non-null beforehand.
     */
    public void saveSyncSteps()
    {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        HashMap<String,Object> stepData = new HashMap<String,Object>(mSyncSteps.size());
        HashMap<String,Object> stepDict;

        for (PapyrusReadingStep step: mSyncSteps.values()) {
            stepDict = new HashMap<String,Object>();
            stepDict.put("location", step.getLocation());
            stepDict.put("length", step.getLength());
            stepDict.put("position", step.getPosition());
            stepDict.put("source", step.getSource());

            stepData.put(step.getIdentifier(), stepDict);
        }

        dataDict.put("steps", stepData);
        dataDict.put("version", mVersionOfSyncSteps);

        BKHashMap.writeDictionaryToFile(dataDict, getPathForSyncSteps());
    }

    private String getPathForSyncSteps()
    {
        String fileName = String.format("%s_syncsteps.xml", mIdentifier);

        // The sync-step file is "<identifier>_syncsteps.xml" in the base path.
        return String.format("%s/%s", mBasePath, fileName);
    }

    /**
     * Two items with the same identifier and type are equal even as separate objects; anything
     * else falls back to Object's identity comparison.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof MyBooksItem) {
            MyBooksItem item = (MyBooksItem)object;
            
            if (item == this || (item.getIdentifier().equals(mIdentifier) && item.getType().equals(mType)))
                return true;
        }
        
        return super.equals(object);
    }
}
