/*
 * Builds a navigation bar from SBML content and keeps its controls in step with view state. As
 * each button, check box or label is created, its "type" property sorts it into one of the role
 * lists. updateStatus then fills title views from the owning store object view, or from the bar's
 * own title, and makes edit check boxes mirror the owner's editing state. Popup mode and the
 * back-button flag decide which of the sidebar, close and back buttons are visible, both when a
 * button is created and whenever either flag changes.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class StoreNavibarBaseView extends StoreBaseView {
    private String mTitle;
    /**
     * Both flags start false, so until a setter runs, sidebar buttons show and close and back
     * buttons stay hidden.
     */
    private boolean mPopupMode;
    private boolean mBackButtonsHidden;

    protected ArrayList<PapyrusObjectView> mTitleViews;
    protected ArrayList<PapyrusButton>     mSidebarButtons;
    protected ArrayList<PapyrusButton>     mCloseButtons;
    protected ArrayList<PapyrusButton>     mBackButtons;
    protected ArrayList<PapyrusCheckBox>   mEditButtons;

    public StoreNavibarBaseView(Context context) {
        super(context);
    }

    public StoreNavibarBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreNavibarBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreNavibarBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // The role lists are created here, and sbmlViewCreateViewForObject and updateStatus both
        // assume this has already run.
        mTitleViews    = new ArrayList<PapyrusObjectView>();
        mSidebarButtons= new ArrayList<PapyrusButton>();
        mCloseButtons  = new ArrayList<PapyrusButton>();
        mBackButtons   = new ArrayList<PapyrusButton>();
        mEditButtons   = new ArrayList<PapyrusCheckBox>();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        for (PapyrusObjectView titleView : mTitleViews) {
            StoreObjectView storeView = getOwnerViewForObjectView(titleView);
            // The owner's navibar title takes precedence over mTitle. If the chosen title is null,
            // the view keeps whatever text it already has.
            String title = ((storeView != null) ? storeView.getNavibarTitle() : mTitle);

            if (title != null) {
                if (titleView instanceof PapyrusButton) {
                    PapyrusButton buttonView = (PapyrusButton)titleView;
                    buttonView.setLabel(title);
                }
                else if (titleView instanceof PapyrusCheckBox) {
                    PapyrusCheckBox checkBoxView = (PapyrusCheckBox)titleView;
                    checkBoxView.setLabel(title);
                }
                else if (titleView instanceof PapyrusLabel) {
                    PapyrusLabel labelView = (PapyrusLabel)titleView;
                    labelView.setText(title);
                }
            }
        }

        for (PapyrusCheckBox checkBox : mEditButtons) {
            StoreObjectView storeView = getOwnerViewForObjectView(checkBox);
            // An edit check box without a resolvable owner keeps its current selection.
            if (storeView != null) checkBox.setSelected(storeView.isEditing());
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        // Refreshes right away, so title views that have no owner show the new text.
        updateStatus();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setPopupMode(boolean popupMode) {
        mPopupMode = popupMode;

        for (PapyrusButton view : mSidebarButtons) view.setHidden(popupMode);
        for (PapyrusButton view : mCloseButtons  ) view.setHidden(!popupMode);
        // Back buttons show only in popup mode and only while they are not hidden. For example,
        // popupMode true with mBackButtonsHidden true leaves them hidden.
        for (PapyrusButton view : mBackButtons   ) view.setHidden(!popupMode || mBackButtonsHidden);
    }

    public void setBackButtonsHidden(boolean hidden) {
        mBackButtonsHidden = hidden;

        // Applies the same rule as setPopupMode, so the two setters can be called in either order.
        for (PapyrusButton view : mBackButtons) view.setHidden(mBackButtonsHidden || !mPopupMode);
    }

    public StoreObjectView getOwnerViewForObjectView(PapyrusObjectView objectView) {
        // The "owner" property is checked before "showcase". Returns null when neither is set or
        // when the identifier does not resolve to a StoreObjectView.
        String ownerIdentifier = objectView.valueForProperty("owner", null);
        if (ownerIdentifier == null) {
            ownerIdentifier = objectView.valueForProperty("showcase", null);
        }

        if (ownerIdentifier != null) {
            // The identifier is looked up from the topmost store view, so the owner can live
            // outside this bar.
            StoreBaseView storeView = getTopmostStoreView();
            PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(ownerIdentifier);
            if (ownerView instanceof StoreObjectView) return (StoreObjectView)ownerView;
        }

        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // The superclass creates the view first, and this method only sorts it into a list. Views
        // of any other class are returned unchanged.
        PapyrusObjectView objectView = super.sbmlViewCreateViewForObject(sbmlView, object, helper);

        if (objectView instanceof PapyrusButton) {
            PapyrusButton buttonView = (PapyrusButton)objectView;
            String type = buttonView.valueForProperty("type");
            if (type.equals("title")) {
                mTitleViews.add(buttonView);
            }
            else if (type.equals("sidebar")) {
                mSidebarButtons.add(buttonView);
                // Sets the same visibility rule as setPopupMode, so buttons created after a mode
                // change still match the current mode.
                buttonView.setHidden(!mPopupMode ? false : true);
            }
            else if (type.equals("close")) {
                mCloseButtons.add(buttonView);
                buttonView.setHidden(!mPopupMode ? true : false);
            }
            else if (type.equals("back")) {
                mBackButtons.add(buttonView);
                // The || binds tighter than ?:, so this reads as (mBackButtonsHidden ||
                // !mPopupMode) ? true : false.
                buttonView.setHidden(mBackButtonsHidden || !mPopupMode ? true : false);
            }
        }
        else if (objectView instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBoxView = (PapyrusCheckBox)objectView;
            String type = checkBoxView.valueForProperty("type");
            if (type.equals("title")) {
                mTitleViews.add(checkBoxView);
            }
            else if (type.equals("edit")) {
                // Only check boxes can be edit toggles. Labels can only join the title list.
                mEditButtons.add(checkBoxView);
            }
        }
        else if (objectView instanceof PapyrusLabel) {
            PapyrusLabel labelView = (PapyrusLabel)objectView;
            String type = labelView.valueForProperty("type");
            if (type.equals("title")) {
                mTitleViews.add(labelView);
            }
        }

        return objectView;
    }
}
