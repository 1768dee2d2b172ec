/*
 * A themed panel of seven share buttons, each on a circular backdrop, that reports which button
 * was pressed to a delegate along with the text set on it. Views come either from XML inflation by
 * tag or, when built without attributes, from placeholder lists made in onCreateView. setTheme
 * recolours the panel and loads one image per button by its index. loadFromXmlWithText is the XML
 * route and presets the text; setDelegate must be called before any button is pressed, since every
 * handler calls mDelegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ColorUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusShareView extends BKView {

    /**
     * Receives share requests with a service name string, copy requests, and close requests.
     */
    public interface Delegate {
        public void shareViewDidRequestToShareText(PapyrusShareView sender, String text, String service);
        public void shareViewDidRequestToCopyText(PapyrusShareView sender, String text);
        public void shareViewDidRequestToClose(PapyrusShareView sender);
    }

    public PapyrusShareView(Context context) {
        super(context);
    }

    public PapyrusShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusShareView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Without XML attributes there are no tagged children to find, so a bare content frame and
        // lists of seven buttons and circles are created here instead.
        if (attrs == null)  {
            mContentView = new FrameLayout(getContext());
            mButtons = BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), 7);
            mCircles = BKArrayList.getArrayWithObjectForCount(new BKView(getContext()), 7);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mContentView = (ViewGroup) findViewWithTag("contentView");

        // The order of these lookups sets each button's index, which applyTheme pairs with its
        // names array and the lines below pair with handlers; all three must stay in the same
        // order.
        mButtons = new ArrayList<BKButton>();
        mButtons.add((BKButton) findViewWithTag("facebookButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("twitterButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("kakaoTalkButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("kakaoStoryButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("instagramButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("emailButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("copyButton", BKButton.class));

        mCircles = new ArrayList<BKView>();
        mCircles.add((BKView) findViewWithTag("facebookCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("twitterCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("kakaoTalkCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("kakaoStoryCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("instagramCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("emailCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("copyCircle", BKView.class));

        // Each action string matches the name of a public handler method below.
        mButtons.get(0).addTargetWithAction(this, "facebookButtonPressed");
        mButtons.get(1).addTargetWithAction(this, "twitterButtonPressed");
        mButtons.get(2).addTargetWithAction(this, "kakaoTalkButtonPressed");
        mButtons.get(3).addTargetWithAction(this, "kakaoStoryButtonPressed");
        mButtons.get(4).addTargetWithAction(this, "instagramButtonPressed");
        mButtons.get(5).addTargetWithAction(this, "emailButtonPressed");
        mButtons.get(6).addTargetWithAction(this, "copyButtonPressed");
    }

    public void setDelegate(Delegate delegate) { mDelegate = delegate; }

    public void setText(String text) {
        mText = text;
    }

    public void setTheme(String theme) {
        mTheme = theme;
        this.applyTheme(mTheme);
    }

    /**
     * The menu colour at index 0, with alpha 50 applied, tints the panel, and the colour at index
     * 1 fills the circles.
     */
    protected void applyTheme(String theme) {
        PapyrusThemeData temp = PapyrusThemeData.getSharedData();

        int menuBackgroundColor = temp.getMenuColorForTheme(0, theme);
        int colorWithAlpha = ColorUtils.getColorWithAlpha(menuBackgroundColor, 50);
        mContentView.setBackgroundColor(colorWithAlpha);

        String names[] = new String[]{ "facebook", "twitter", "kakaotalk", "kakaostory", "instagram", "mail", "copy" };

        for (BKButton button : mButtons) {
            // A button's list position picks its image name; for example, index 5 loads
            // bookview_share_btn_mail.png from the BookView group of the theme.
            int index = mButtons.indexOf(button);
            String name = names[index];

            String filename = String.format("bookview_share_btn_%s.png", name);
            Drawable buttonImage = temp.getImageNamed(filename, theme, "BookView");
            button.setImageDrawable(buttonImage, 0);
        }

        for (BKView circle : mCircles) {
            circle.setBackgroundColor(temp.getMenuColorForTheme(1, theme));
            // A corner radius of half the width makes the view a circle when it is square; the
            // radius is based on the bounds at the time the theme is applied.
            circle.setCornerRadius(circle.getBounds().width / 2);
        }
    }

    /**
     * Forwards mText, which stays null unless setText or loadFromXmlWithText has set it.
     */
    public void facebookButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Facebook");
    }

    public void twitterButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Twitter");
    }

    public void kakaoTalkButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "KakaoTalk");
    }

    public void kakaoStoryButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "KakaoStory");
    }

    public void instagramButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Instagram");
    }

    public void emailButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Mail");
    }

    /**
     * Copy uses its own delegate callback rather than passing a service name.
     */
    public void copyButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToCopyText(this, mText);
    }

    /**
     * Casts the root of the bookview_shareview layout, which must therefore be a PapyrusShareView.
     */
    public static PapyrusShareView loadFromXmlWithText(String text) {
        PapyrusShareView shareView = (PapyrusShareView) BaseKit.loadFromXml("bookview_shareview");
        shareView.setText(text);
        return shareView;
    }

    protected Delegate mDelegate;
    protected ViewGroup mContentView;
    private ArrayList<BKButton> mButtons;
    private ArrayList<BKView> mCircles;
    private String mText;
    protected String mTheme;
}
