/*
 * Implements a checkbox input control. It is built from a BKButton that draws and toggles the box
 * and a hidden BKImageView that shows the answer mark. setObject reads the object's properties
 * into the label, image, color and behaviour setters. Each image setter retains its new image and
 * releases the old one, and release() lets go of all of them. A tap, or toggleState, goes through
 * buttonPressed, which flips the button's selection, applies the group and visibility rules in
 * setSelected and then fires the selected or deselected action and script. Selection and pairing
 * are saved as a single "state" string and checked against the "answer" and "pair" properties when
 * grading.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCheckBox extends PapyrusInputControl {

    protected BKButton mButton;
    private PapyrusImage mImage;
    private PapyrusImage mHighlightedImage;
    private PapyrusImage mSelectedImage;
    private PapyrusImage mDisabledImage;
    private PapyrusImage mAnswerImage;
    protected BKImageView mAnswerView;
    private PapyrusImage mBackgroundImage;

    private PapyrusImage mHighlightedBackgroundImage;
    private PapyrusImage mSelectedBackgroundImage;
    private PapyrusImage mDisabledBackgroundImage;

    private String mLabel;
    private String mSelectedLabel;
    private String mDisabledLabel;

    private int mLabelColor;
    private int mHighlightedLabelColor;
    private int mSelectedLabelColor;
    private int mDisabledLabelColor;

    private boolean mLabelHidden;

    private PapyrusObject.PapyrusSelectMode mSelectMode;

    /**
     * Computes the preferred size from the helper's properties alone. It takes content-size, or
     * the image's size when content-size is zero, then adds the label beside it and finally the
     * padding. Example: an image of 40x40, a label of 100x20 and a 10dp gap that becomes 10px give
     * 150x40, and padding of 5 on every side then makes it 160x50.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        Size contentSize = helper.resolveSizeForProperty("content-size");
        // A zero content-size counts as unset, and only then is the image measured; if there is
        // also no image name, the width and height stay 0.
        if(contentSize.equals(new Size(0f, 0f))) {
            String imageFilename = helper.valueForProperty("image");
            if(imageFilename.length() > 0) {
                contentSize = PapyrusObjectView.getSizeForImageNamed(imageFilename, helper);
            }
        }

        // The label defaults to null, so a box with no label skips label measurement entirely and
        // gets no gap.
        String contentLabel = helper.valueForProperty("label", null);
        PapyrusFont contentLabelFont = helper.resolveFontForProperty("label-font", "1");
        float contentLabelLineSpacing = helper.resolveLengthForProperty("line-spacing");
        BKView.BKLineBreakMode contentLabelLineBreakMode = helper.lineBreakModeForProperty("line-break-mode", BKView.BKLineBreakMode.WordWrapping);
        int contentLabelNumberOfLines = helper.intValueForProperty("number-of-lines", 1);

        if(contentLabel != null) {
            Size labelSize = PapyrusObjectView.getSizeForLabel(contentLabel, contentLabelFont, contentLabelLineSpacing, contentLabelLineBreakMode, contentLabelNumberOfLines, helper);
            // A label that measures 0x0 adds neither its own width nor the 10dp gap that separates
            // it from the image.
            if(labelSize.equals(new Size(0f, 0f)) == false) {
                contentSize.width += labelSize.width + DisplayUtils.DP2PX(10f);
                contentSize.height = Math.max(contentSize.height, labelSize.height);
            }
        }

        Side contentPadding = helper.resolveSideForProperty("content-padding");
        if(contentPadding.equals(new Side(0,0,0,0)) == false) {
            contentSize.width += contentPadding.left + contentPadding.right;
            contentSize.height += contentPadding.top + contentPadding.bottom;
        }

        return contentSize;
    }

    public PapyrusCheckBox(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Defaults are opaque black for every state except disabled, which is light grey;
        // setObject passes these as fallbacks when a color property is absent.
        mLabelColor = Color.argb(255,0x00,0x00,0x00);
        mHighlightedLabelColor = Color.argb(255,0x00,0x00,0x00);
        mSelectedLabelColor = Color.argb(255,0x00,0x00,0x00);
        mDisabledLabelColor = Color.argb(255,0xB3,0xB3,0xB3);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Button
        mButton = new BKButton(getContext(), getBounds());
        mButton.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mButton.setTitleAlignment(BKView.BKTextAlignment.Center);
        mButton.setLineBreakMode(BKView.BKLineBreakMode.WordWrapping);
        mButton.setNumberOfLines(1);
        mButton.setScaleMode(BKView.BKContentMode.FIT);
        mButton.setActualMode(true);
        mButton.addTargetWithAction(this, "buttonPressed");
        addView(mButton);

        // Answer
        mAnswerView = new BKImageView(getContext(), getBounds());
        mAnswerView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mAnswerView.setScaleMode(BKView.BKContentMode.FIT);
        mAnswerView.setActualMode(true);
        mAnswerView.setHidden(true);
        addView(mAnswerView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // The order below matters. setLabelHidden runs after the label setters because it rewrites
        // titles from mLabel and mSelectedLabel. setSelected runs after setEnabled so that its
        // enable-when-selected and disable-when-selected rules can override the plain "enabled"
        // property.
        super.setObject(object, helper);

        // Label
        setLabel(valueForProperty("label"));
        setSelectedLabel(valueForProperty("selected-label", null));
        setDisabledLabel(valueForProperty("disable-label", null));

        // Image
        setImage(object.isLazyLoading() ? null : imageForProperty("image", isImageDownloadable()));
        // Background colors are first turned into images; the background-image loads at the end of
        // this method replace them if their callbacks deliver an image.
        setHighlightedBackgroundImage(imageWithColorForProperty("highlight-background-color"));
        setSelectedBackgroundImage(imageWithColorForProperty("selected-background-color"));
        setDisabledBackgroundImage(imageWithColorForProperty("disable-background-color"));

        // Appearance
        setLabelFont(helper.resolveFontForProperty("label-font", "1"));
        setLineBreakMode(lineBreakModeForProperty("line-break-mode", mButton.getLineBreakMode()));
        setLabelAlignment(textAlignmentForProperty("label-align", mButton.getTitleAlignment()));
        setNumberOfLines(intValueForProperty("number-of-lines", mButton.getNumberOfLines()));
        setLabelColor(colorForProperty("label-color", mLabelColor));
        setHighlightedLabelColor(colorForProperty("highlight-label-color", mHighlightedLabelColor));
        setSelectedLabelColor(colorForProperty("selected-label-color", mSelectedLabelColor));
        setDisabledLabelColor(colorForProperty("disable-label-color", mDisabledLabelColor));
        setContentPadding(helper.resolveSideForProperty("content-padding"));
        setContentSpacing(helper.resolveLengthForProperty("content-spacing"));

        // Appearance
        setScaleMode(contentModeForProperty("scale-mode", mButton.getScaleMode()));

        // Properties
        setSelectMode(selectModeForProperty("select-mode", PapyrusObject.PapyrusSelectMode.Multiple));
        setEnabled(boolValueForProperty("enabled", true));
        setSelected(boolValueForProperty("selected", false));
        setLabelHidden(boolValueForProperty("label-hidden", false));

        // Fallback chain for the main image: an image-url served from the cache, otherwise a URL
        // download, otherwise an async load of the "image" property. Both loads hand their result
        // to didLoadImage.
        if(getImage() == null) {
            Uri imageURL = URLForProperty("image-url");
            if(imageURL != null) {
                String cacheName = getImageCacheNameForURL(imageURL);
                PapyrusImage cachedImage = getResourceLoader().cachedImageNamed(cacheName);
                if(cachedImage == null) {
                    loadImageAtURL(imageURL, null, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            PapyrusImage loadedImage = (PapyrusImage) param;
                            didLoadImage(loadedImage);
                        }
                    });
                } else {
                    setImage(cachedImage);
                }
            }
            else {
                loadImageForProperty("image", new RunBlock() {
                    @Override
                    public void run(Object param) {
                        PapyrusImage loadedImage = (PapyrusImage)param;
                        didLoadImage(loadedImage);
                    }
                });
            }

            // If no load has filled the image by this point, the default image is shown; a later
            // callback replaces it through didLoadImage.
            if(getImage() == null) {
                setImage(getDefaultImage());
            }
        }

        loadImageForProperty("highlight-image", new RunBlock() {
            @Override
            public void run(Object param) {
                PapyrusImage loadedImage = (PapyrusImage) param;
                setHighlightedImage(loadedImage);
            }
        });

        loadImageForProperty("selected-image", new RunBlock() {
            @Override
            public void run(Object param) {
                PapyrusImage loadedImage = (PapyrusImage) param;
                setSelectedImage(loadedImage);
            }
        });

        loadImageForProperty("disable-image", new RunBlock() {
            @Override
            public void run(Object param) {
                PapyrusImage loadedImage = (PapyrusImage) param;
                setDisabledImage(loadedImage);
            }
        });

        loadImageForProperty("answer-image", new RunBlock() {
            @Override
            public void run(Object param) {
                PapyrusImage loadedImage = (PapyrusImage) param;
                setAnswerImage(loadedImage);
            }
        });

        loadImageForProperty("content-background-image", new RunBlock() {
            @Override
            public void run(Object param) {
                PapyrusImage loadedImage = (PapyrusImage) param;
                setContentBackgroundImage(loadedImage);
            }
        });

        loadImageForProperty("highlight-background-image", new RunBlock() {
            @Override
            public void run(Object param) {
                PapyrusImage loadedImage = (PapyrusImage) param;
                setHighlightedBackgroundImage(loadedImage);
            }
        });

        loadImageForProperty("selected-background-image", new RunBlock() {
            @Override
            public void run(Object param) {
                PapyrusImage loadedImage = (PapyrusImage) param;
                setSelectedBackgroundImage(loadedImage);
            }
        });

        loadImageForProperty("disable-background-image", new RunBlock() {
            @Override
            public void run(Object param) {
                PapyrusImage loadedImage = (PapyrusImage) param;
                setDisabledBackgroundImage(loadedImage);
            }
        });

    }

    /**
     * Recomputes which related sections and objects are shown from the current selection once the
     * superclass step is done.
     */
    @Override
    public void restoreState() {
        super.restoreState();
        updateRelatedSections();
        updateRelatedObjects();
    }

    // Label

    public void setLabel(String label) {
        mLabel = label;
        // Writes the title only for state 0; setLabelHidden later reads the stored mLabel to put
        // it back.
        mButton.setTitle(mLabel, 0);
    }

    public String getLabel() {
        return mLabel;
    }

    public void setSelectedLabel(String label) {
        mSelectedLabel = label;
        mButton.setTitle(mSelectedLabel, 4);
    }

    public String getSelectedLabel() {
        return mSelectedLabel;
    }

    public void setDisabledLabel(String label) {
        mDisabledLabel = label;
        mButton.setTitle(mDisabledLabel, 2);
    }

    public String getDisabledLabel() {
        return mDisabledLabel;
    }

    // Image

    public void setImage(PapyrusImage image) {
        // The old image is released before the new one is retained, keeping one retain per field
        // for release() to balance. The drawable goes to states 0 and 2, and setDisabledImage also
        // writes state 2, so whichever setter runs last decides that state.
        releaseImage(mImage);
        mImage = retainImage(image);

        Drawable drawable = mImage != null ? mImage.getDrawable() : null;
        mButton.setImageDrawable(drawable, 0);
        mButton.setImageDrawable(drawable, 2);
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    public void setHighlightedImage(PapyrusImage image) {
        releaseImage(mHighlightedImage);
        mHighlightedImage = retainImage(image);

        // Writes states 1 and 5, the same pair that setHighlightedBackgroundImage uses for
        // backgrounds.
        Drawable drawable = mHighlightedImage != null ? mHighlightedImage.getDrawable() : null;
        mButton.setImageDrawable(drawable, 1);
        mButton.setImageDrawable(drawable, 5);
    }

    public PapyrusImage getHighlightedImage() {
        return mHighlightedImage;
    }

    public void setSelectedImage(PapyrusImage image) {
        releaseImage(mSelectedImage);
        mSelectedImage = retainImage(image);

        // States 4 and 6; state 6 is also written by setDisabledImage, so the later call wins.
        Drawable drawable = mSelectedImage != null ? mSelectedImage.getDrawable() : null;
        mButton.setImageDrawable(drawable, 4);
        mButton.setImageDrawable(drawable, 6);
    }

    public PapyrusImage getSelectedImage() {
        return mSelectedImage;
    }

    public void setDisabledImage(PapyrusImage image) {
        releaseImage(mDisabledImage);
        mDisabledImage = retainImage(image);

        Drawable drawable = mDisabledImage != null ? mDisabledImage.getDrawable() : null;
        mButton.setImageDrawable(drawable, 2);
        mButton.setImageDrawable(drawable, 6);
    }

    public PapyrusImage getDisabledImage() {
        return mDisabledImage;
    }

    public void setAnswerImage(PapyrusImage image) {
        releaseImage(mAnswerImage);
        mAnswerImage = retainImage(image);

        // A null image clears the field, but the view keeps whatever drawable it showed before.
        if(image != null) {
            mAnswerView.setImageDrawable(mAnswerImage.getDrawable());
        }
    }

    public PapyrusImage getAnswerImage() {
        return mAnswerImage;
    }

    public void setContentBackgroundImage(PapyrusImage image) {
        releaseImage(mBackgroundImage);
        mBackgroundImage = retainImage(image);

        // Same state pair as setImage, 0 and 2; setDisabledBackgroundImage also writes state 2.
        Drawable drawable = mBackgroundImage != null ? mBackgroundImage.getDrawable() : null;
        mButton.setBackgroundDrawable(drawable, 0);
        mButton.setBackgroundDrawable(drawable, 2);
    }

    public PapyrusImage getContentBackgroundImage() {
        return mBackgroundImage;
    }

    public void setHighlightedBackgroundImage(PapyrusImage image) {
        releaseImage(mHighlightedBackgroundImage);
        mHighlightedBackgroundImage = retainImage(image);

        Drawable drawable = mHighlightedBackgroundImage != null ? mHighlightedBackgroundImage.getDrawable() : null;
        mButton.setBackgroundDrawable(drawable, 1);
        mButton.setBackgroundDrawable(drawable, 5);
    }

    public PapyrusImage getHighlightBackgroundImage() {
        return mHighlightedBackgroundImage;
    }

    public void setSelectedBackgroundImage(PapyrusImage image) {
        releaseImage(mSelectedBackgroundImage);
        mSelectedBackgroundImage = retainImage(image);

        Drawable drawable = mSelectedBackgroundImage != null ? mSelectedBackgroundImage.getDrawable() : null;
        mButton.setBackgroundDrawable(drawable, 4);
        mButton.setBackgroundDrawable(drawable, 6);
    }

    public PapyrusImage getSelectedBackgroundImage() {
        return mSelectedBackgroundImage;
    }

    public void setDisabledBackgroundImage(PapyrusImage image) {
        releaseImage(mDisabledBackgroundImage);
        mDisabledBackgroundImage = retainImage(image);

        Drawable drawable = mDisabledBackgroundImage != null ? mDisabledBackgroundImage.getDrawable() : null;
        mButton.setBackgroundDrawable(drawable, 2);
        mButton.setBackgroundDrawable(drawable, 6);
    }

    public PapyrusImage getDisabledBackgroundImage() {
        return mDisabledBackgroundImage;
    }

    // Label Font

    public void setLabelFont(PapyrusFont font) {
        mButton.setTitleFont(font);
    }

    public PapyrusFont getLabelFont() {
        return mButton.getTitleFont();
    }

    // Label Alignment

    public void setLabelAlignment(BKView.BKTextAlignment labelAlignment) {
        mButton.setTitleAlignment(labelAlignment);
    }

    public BKView.BKTextAlignment getLabelAlignment() {
        return mButton.getTitleAlignment();
    }

    // Number of Lines

    public void setNumberOfLines(int numberOfLines) {
        mButton.setNumberOfLines(numberOfLines);
    }

    public int getNumberOfLines() {
        return mButton.getNumberOfLines();
    }

    // Line Break Mode

    public void setLineBreakMode(BKView.BKLineBreakMode lineBreakMode) {
        mButton.setLineBreakMode(lineBreakMode);
    }

    public BKView.BKLineBreakMode getLineBreakMode() {
        return mButton.getLineBreakMode();
    }

    // Label Color

    public void setLabelColor(int labelColor) {
        mLabelColor = labelColor;
        mButton.setTitleColor(mLabelColor, 0);
        mButton.setTitleColor(mLabelColor, 2);
    }

    public int getLabelColor() {
        return mLabelColor;
    }

    // Highlight Label Color

    public void setHighlightedLabelColor(int highlightedLabelColor) {
        mHighlightedLabelColor = highlightedLabelColor;
        mButton.setTitleColor(mHighlightedLabelColor, 1);
        mButton.setTitleColor(mHighlightedLabelColor, 5);
    }

    public int getHighlightedLabelColor() {
        return mHighlightedLabelColor;
    }

    // Selected Label Color

    public void setSelectedLabelColor(int selectedLabelColor) {
        mSelectedLabelColor = selectedLabelColor;
        mButton.setTitleColor(mSelectedLabelColor, 4);
        mButton.setTitleColor(mSelectedLabelColor, 6);
    }

    public int getSelectedLabelColor() {
        return mSelectedLabelColor;
    }

    // Disabled Label Color

    public void setDisabledLabelColor(int disabledLabelColor) {
        mDisabledLabelColor = disabledLabelColor;
        mButton.setTitleColor(mDisabledLabelColor, 2);
        mButton.setTitleColor(mDisabledLabelColor, 6);
    }

    public int getDisabledLabelColor() {
        return mDisabledLabelColor;
    }

    // Label Hidden

    public void setLabelHidden(boolean labelHidden) {
        mLabelHidden = labelHidden;

        if(mLabelHidden) {
            mButton.setTitle(null, 0);
            mButton.setTitle(null, 4);
        } else {
            mButton.setTitle(mLabel, 0);
            mButton.setTitle(mSelectedLabel, 4);
        }
    }

    public boolean isLabelHidden() {
        return mLabelHidden;
    }

    // Content Padding

    public void setContentPadding(Side contentPadding) {
        mButton.setContentEdgeInsets(contentPadding);
    }

    public Side getContentPadding() {
        return mButton.getContentEdgeInsets();
    }

    // Content Spacing

    public void setContentSpacing(float contentSpacing) {
    }

    public float getContentSpacing() {
        return 0f;
    }

    // Scale Mode

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mButton.setScaleMode(scaleMode);
        mAnswerView.setScaleMode(scaleMode);
    }

    public BKView.BKContentMode getScaleMode() {
        return mButton.getScaleMode();
    }

    // Select Mode

    public void setSelectMode(PapyrusObject.PapyrusSelectMode selectMode) {
        mSelectMode = selectMode;
    }

    public PapyrusObject.PapyrusSelectMode getSelectMode() {
        return mSelectMode;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mButton.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return mButton.isEnabled();
    }

    @Override
    public void setSelected(boolean selected) {
        mButton.setSelected(selected);

        if(boolValueForProperty("enable-when-selected", false)) {
            setEnabled(selected);
        }

        if(boolValueForProperty("disable-when-selected", false)) {
            setEnabled(!selected);
        }

        if(boolValueForProperty("shows-when-selected", false)) {
            setHidden(!selected);
        }

        if(boolValueForProperty("hides-when-selected", false)) {
            setHidden(selected ? true : false);
        }

        // Runs on every selection change, including the deselections that deselectButtonsForGroup
        // makes on group siblings.
        updateRelatedSections();
        updateRelatedObjects();
    }

    @Override
    public boolean isSelected() {
        return mButton.isSelected();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        for(String key : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, key);
            if(key.equals("selected")) {
                setSelected(value.equals("yes"));
            } else if(key.equals("label")) {
                setLabel(value);
            }
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        // Selected
        String state = BKHashMap.getStringForKey(params, "state", "deselected");
        setSelected(state.equals("selected"));

        // Paired
        if(state.equals("paired")) {
            setPaired(true);
        }
    }

    @Override
    public void resetStateParams() {
        boolean selected = boolValueForProperty("selected", false);
        setSelected(selected);
        setPaired(false);
        mAnswerView.setHidden(true);
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> stateParams = new HashMap<>();
        String state = isSelected() ? "selected" : "deselected";
        stateParams.put("state", isPaired() ? "paired" : state);
        return stateParams;
    }

    @Override
    public void toggleState() {
        if(isEnabled()) {
            buttonPressed(mButton);
        }
    }

    @Override
    public void setAnswerVisible(boolean visible) {
        String answer = valueForProperty("answer", "undefined");
        if(answer.equals("undefined")) {
            return;
        }

        if(visible) {
            mAnswerView.setHidden(false);
        } else {
            mAnswerView.setHidden(true);
        }
    }

    @Override
    public String getValue() {
        return isSelected() ? super.getValue() : "";
    }

    @Override
    public boolean isRightAnswer() {
        String pair = valueForProperty("pair", null);
        if(pair != null && isPaired()) {
            return true;
        }

        String answer = valueForProperty("answer", "undefined");
        if(answer.equals("selected") && isSelected()) {
            return true;
        }

        if(answer.equals("deselected") && isSelected() == false) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isWrongAnswer() {
        String pair = valueForProperty("pair", null);
        if(pair != null && isPaired()) {
            return false;
        }

        String answer = valueForProperty("answer", "undefined");
        if(answer.equals("selected") && isSelected()) {
            return false;
        }

        if(answer.equals("deselected") && isSelected() == false) {
            return false;
        }

        return true;
    }

    @Override
    public boolean validate() {
        if(boolValueForProperty("valid-when-selected", false) == true) {
            String group = valueForProperty("group", null);
            if(group != null && getSelectMode() == PapyrusObject.PapyrusSelectMode.Single) {
                if(isButtonsSelectedForGroup(group) == false) {
                    // Validation failed
                    String message = valueForProperty("message-when-invalid", null);
                    if(message == null) {
                        message = "";
                    }

                    alertMessage(message);
                    return false;
                }
            } else {
                String identifier = valueForProperty("id", null);
                if(identifier != null) {
                    if(isSelected() == false) {
                        // Validation failed
                        String message = valueForProperty("message-when-invalid", null);
                        if(message == null) {
                            message = "";
                        }

                        alertMessage(message);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void invokeAction() {
        super.invokeAction();

        if(isSelected()) {
            performActionWhenSelected();
            performScriptWhenSelected();
        } else if (isSelected() == false) {
            performActionWhenDeselected();
            performScriptWhenDeselected();
        }
    }

    public void didLoadImage(PapyrusImage image) {
        setImage(image);
    }

    @SuppressWarnings("unused")
    public void buttonPressed(View sender) {
        if(mSelectMode == PapyrusObject.PapyrusSelectMode.Single) {
            String group = valueForProperty("group", null);
            if(group != null) {
                deselectButtonsForGroup(group);
            }
        }

        boolean selected = isSelected() ? false : true;
        setSelected(selected);
        handleInput();
        invokeAction();
    }

    public void updateRelatedSections() {
        // Copies the list so that removeAll does not change what getRelatedSections holds.
        ArrayList<String> sectionIdentifiers = new ArrayList<>(getRelatedSections());

        String group = valueForProperty("group", null);
        // When this box is being deselected, sections that a selected sibling also lists stay
        // shown. Example: box A lists s1 and s2 and a selected box B lists s2, so deselecting A
        // hides only s1. During a single-mode press, siblings are deselected while this box is
        // still unselected; its own setSelected(true) then shows its sections again.
        if(group != null && isSelected() == false) {
            ArrayList<PapyrusCheckBox> checkBoxList = getCheckBoxesForGroup(group);
            for(PapyrusCheckBox cb : checkBoxList) {
                if(cb.isSelected()) {
                    sectionIdentifiers.removeAll(cb.getRelatedSections());
                }
            }
        }

        if(isSelected()) {
            showSectionsForIdentifiers(sectionIdentifiers);
        } else {
            hideSectionsForIdentifiers(sectionIdentifiers);
        }
    }

    public void updateRelatedObjects() {
        // Same rules as updateRelatedSections, applied to object views instead: a selected sibling
        // keeps shared objects visible.
        ArrayList<String> objectIdentifiers = new ArrayList<>(getRelatedObjects());

        String group = valueForProperty("group", null);
        if(group != null && isSelected() == false) {
            ArrayList<PapyrusCheckBox> checkBoxList = getCheckBoxesForGroup(group);
            for(PapyrusCheckBox cb : checkBoxList) {
                if(cb.isSelected()) {
                    objectIdentifiers.removeAll(cb.getRelatedObjects());
                }
            }
        }

        if(isSelected()) {
            showObjectViewsForIdentifiers(objectIdentifiers);
        } else {
            hideObjectViewsForIdentifiers(objectIdentifiers);
        }
    }

    private void deselectButtonsForGroup(String group) {
        ArrayList<PapyrusCheckBox> checkBoxList = getCheckBoxesForGroup(group);
        for(PapyrusCheckBox cb : checkBoxList) {
            // Paired boxes keep their selection, and the box being pressed is skipped because
            // buttonPressed toggles it itself.
            if(cb == this) continue;
            if(cb.isPaired()) continue;
            cb.setSelected(false);
        }
    }

    private boolean isButtonsSelectedForGroup(String group) {
        // This is true if any box the delegate returns for the group is selected; an empty or null
        // group gives false, so validate then fails.
        ArrayList<PapyrusCheckBox> checkBoxList = getCheckBoxesForGroup(group);
        for(PapyrusCheckBox cb : checkBoxList) {
            if(cb.isSelected()) {
                return true;
            }
        }

        return false;
    }

    private ArrayList<PapyrusCheckBox> getCheckBoxesForGroup(String group) {
        ArrayList<PapyrusCheckBox> checkBoxList = new ArrayList<>();
        // Only checkboxes from the delegate's result are kept; a null result gives an empty list,
        // which makes the group loops do nothing.
        ArrayList<PapyrusObjectView> objectViewList = getDelegate().objectViewGetObjectViewsForGroup(this, group);
        if(objectViewList != null) {
            for(PapyrusObjectView ov : objectViewList) {
                if(ov instanceof PapyrusCheckBox) {
                    checkBoxList.add((PapyrusCheckBox)ov);
                }
            }
        }

        return checkBoxList;
    }

    public void performActionWhenSelected() {
        // Fires only when an action is named. Its params come from params-when-selected and are
        // wrapped for the delegate.
        String action = valueForProperty("action-when-selected", null);
        if(action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-selected");
            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, dataParams);
        }
    }

    public void performScriptWhenSelected() {
        // The script is requested together with an optional form that may be null.
        String script = valueForProperty("script-when-selected", null);
        if(script != null) {
            String form = valueForProperty("form-when-selected", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void performActionWhenDeselected() {
        String action = valueForProperty("action-when-deselected", null);
        if(action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-deselected");
            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, dataParams);
        }
    }

    public void performScriptWhenDeselected() {
        String script = valueForProperty("script-when-deselected", null);
        if(script != null) {
            String form = valueForProperty("form-when-deselected", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    // Release

    @Override
    public void release() {
        // Releases every image that the setters retained, one release for each of the nine fields.
        super.release();

        releaseImage(mImage);
        releaseImage(mHighlightedImage);
        releaseImage(mSelectedImage);
        releaseImage(mDisabledImage);
        releaseImage(mAnswerImage);
        releaseImage(mBackgroundImage);

        releaseImage(mHighlightedBackgroundImage);
        releaseImage(mSelectedBackgroundImage);
        releaseImage(mDisabledBackgroundImage);
    }

}
