/*
 * Renders one row in a list of audio marks: preview text, playback time, percentage through the
 * audio, the date it was marked, and its note. Rows come from a tablet or phone XML layout, with
 * widgets bound by tag on inflation and fonts applied per label from localized resources. Setting
 * a mark fills every label at once, while setting the theme or orientation recolors the background
 * and selection highlight. The static height helper loads a whole cell just to read its laid-out
 * height.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ColorUtils;

public class PapyrusAudioMarkTableViewCell extends BKTableViewCell {
    /**
     * The reuse identifier is accepted but the layout is chosen only by device class, and the cast
     * requires the layout root to be this class.
     */
    public static PapyrusAudioMarkTableViewCell loadFromXmlWithReuseIdentifier(String reuseIdentifier) {
        PapyrusAudioMarkTableViewCell cell;
        if (BaseKit.isTablet()) {
            cell = (PapyrusAudioMarkTableViewCell) BaseKit.loadFromXml("audiomarktableview_cell_tablet");
        } else {
            cell = (PapyrusAudioMarkTableViewCell) BaseKit.loadFromXml("audiomarktableview_cell_phone");
        }
        return cell;
    }

    /**
     * height starts at 0 on each call, so every call inflates a fresh cell and returns its bounds
     * height.
     */
    public static float getHeightThatFitsWithReuseIdentifier(String reuseIdentifier) {
        float height = 0;
        if (height == 0) {
            PapyrusAudioMarkTableViewCell cell = loadFromXmlWithReuseIdentifier(reuseIdentifier);
            height = cell.getBounds().height;
        }
        return height;
    }

    protected BKView mBackgroundView;
    protected BKLabel mTitleLabel;
    protected BKLabel mTimeLabel;
    protected BKLabel mPositionLabel;
    protected BKLabel mNoteTextLabel;
    protected BKLabel mDateLabel;

    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;

    private PapyrusBook mBook;
    private PapyrusAudioMark mMark;

    public PapyrusAudioMarkTableViewCell(Context context) {
        super(context);
    }

    public PapyrusAudioMarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Plain labels are built when there are no attributes so that initSubviews and setMark
        // never meet a null field.
        if (attrs == null) {
            mBackgroundView = new BKView(getContext());
            mTitleLabel = new BKLabel(getContext());
            mTimeLabel = new BKLabel(getContext());
            mPositionLabel = new BKLabel(getContext());
            mNoteTextLabel = new BKLabel(getContext());

            mDateLabel = new BKLabel(getContext());
        }
    }

    protected void onInflateView() {
        super.onInflateView();

        // Tag names must match the row layouts exactly.
        mBackgroundView = findViewWithTag("backgroundView", BKView.class);
        mTitleLabel = findViewWithTag("titleLabel", BKLabel.class);
        mTimeLabel = findViewWithTag("timeLabel", BKLabel.class);
        mPositionLabel = findViewWithTag("positionLabel", BKLabel.class);
        mNoteTextLabel = findViewWithTag("noteTextLabel", BKLabel.class);
        mDateLabel = findViewWithTag("dateLabel", BKLabel.class);
    }

    protected void initAttributes() {
        super.initAttributes();
        // Clearing the cell's own color leaves the themed mBackgroundView as the visible row
        // background.
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected void initSubviews() {
        super.initSubviews();

        // Each font is looked up under the cell key and the label key, passing the label's current
        // font along with the request.
        mTitleLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "TitleLabel", mTitleLabel.getFont()));
        mTimeLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "TimeLabel", mTimeLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "PositionLabel", mPositionLabel.getFont()));
        mNoteTextLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "NoteTextLabel", mNoteTextLabel.getFont()));
        mDateLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "DateLabel", mDateLabel.getFont()));
    }

    /**
     * Both setters reapply the theme with the latest pair of values, so either order of calls ends
     * in the same colors; mTheme stays null until setTheme runs.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    /**
     * Requires inflated labels. Percentage example: a mark at 45000 ms in a 180000 ms track gives
     * 0.25, shown as "25%", truncated by the int cast.
     */
    public void setMark(PapyrusAudioMark mark) {
        mMark = mark;
        mTitleLabel.setText(mark.getPreviewText());
        mTimeLabel.setText(getStringFromTime(mMark.getTime()));
        mPositionLabel.setText(String.format("%s%%", (int)(((float)mMark.getTime() / (float)mMark.getDuration()) * 100.0f)));
        mDateLabel.setText(getStringFromMarkedTime(mMark.getMarkedTime()));
        mNoteTextLabel.setText(mark.getNoteText());
    }

    public PapyrusAudioMark getMark() {
        return mMark;
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // Menu color 2 fills the row, and menu color 1 at alpha 76 tints the row while it is
        // selected.
        mBackgroundView.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
        setSelectedColor(ColorUtils.getColorWithAlpha(themeData.getMenuColorForTheme(1, theme), 76));
    }

    /**
     * Formats the date in the default locale's medium date style.
     */
    private String getStringFromMarkedTime(Date date) {
        String string;
        Date recentLimit = new Date(date.getTime() - 172800);
        DateFormat formatter;

        if (date.before(recentLimit))
            formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        else
            formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);

        string = formatter.format(date);
        return string;
    }

    /**
     * Same formatting as the add view, so list times read alike: 59000 ms shows as "0:59", 3600000
     * ms as "1:00:00".
     */
    private String getStringFromTime(long time) {
        int hours = (int)(time / 1000) / 3600;
        int mins = (int)(time / 1000) / 60 % 60;
        int secs = (int)(time / 1000) % 60;

        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, mins, secs);
        return String.format("%d:%02d", mins, secs);
    }
}
