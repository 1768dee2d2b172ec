/*
 * Wraps one laid-out box from the sbml layer, together with the page it sits on and the view
 * attached to it later, and answers questions about it from the box's node and property map. The
 * object counts as inline when its node is a text node, and getDisplay also walks up that node's
 * element ancestors. Property lookups return an empty string instead of null. Most of the static
 * helpers turn such strings into geometry, enum or style values and fall back to a fixed default
 * when the text is not recognised.
 */
package net.jalsavo.papyrus;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.ElementNode;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.TextNode;

public class PapyrusObject {

    /**
     * NONE applies when any ancestor element sets display to none; otherwise the kind of node
     * picks INLINE or BLOCK.
     */
    public enum Display {
        NONE,
        BLOCK,
        INLINE,
    }

    /**
     * Layout box holding the node, frame, type and property map that the getters read from.
     */
    private net.jalsavo.papyrus.sbml.Object mBox;
    private int mPageIndex;
    /**
     * View attached after construction; PapyrusObjectActionParams casts it to PapyrusObjectView to
     * read property values through it.
     */
    private View mView;

    /**
     * The page index is stored as given, and the view stays unset until setView is called.
     */
    public PapyrusObject(net.jalsavo.papyrus.sbml.Object box, int pageIndex) {
        mBox = box;
        mPageIndex = pageIndex;
    }

    public net.jalsavo.papyrus.sbml.Object getObjectBox() {
        return mBox;
    }

    public boolean isBlockObject() {
        return !isInlineObject();
    }

    public boolean isInlineObject() {
        // A box whose node is a text node counts as inline; any other kind of node makes it a
        // block object.
        return mBox.getNode() instanceof TextNode;
    }

    public String getType() {
        return mBox.getType();
    }

    public Rect getFrame() {
        return mBox.getRect();
    }

    public long getLocation() {
        return mBox.getNode().getOffset();
    }

    public Display getDisplay() {
        boolean isInline = isInlineObject();
        // Inline objects start the walk at the text node's parent element. Block objects cast the
        // node itself to ElementNode, so a block object's node must be one.
        ElementNode node = isInline ? mBox.getNode().getParent() : (ElementNode)mBox.getNode();
        while (node != null) {
            String display = node.getProperty("display");
            if (display != null) {
                // Only the value none is acted on. Any other display value is ignored, and the
                // walk continues upward until there are no more parents.
                if (display.equals("none")) return Display.NONE;
            }
            node = node.getParent();
        }
        // No ancestor hid the object, so the kind of node decides.
        return isInline ? Display.INLINE : Display.BLOCK;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setView(android.view.View view) {
        mView = view;
    }

    public android.view.View getView() {
        return mView;
    }

    public ArrayList<String> getProperties() {
        ArrayList<String> properties = new ArrayList<String>();
        PropMap props = mBox.getProps();
        // Keys are copied in the property map's iteration order; the values are read separately
        // through valueForProperty.
        Iterator<String> iter = props.keyIterator();
        while (iter.hasNext()) {
            String key = iter.next();
            properties.add(key);
        }
        return properties;
    }

    public enum PapyrusGutterAlignment { Left, Right, None }
    public enum PapyrusSelectMode { Single, Multiple, None }

    // =================================================================================================================
    // Common Properties
    // =================================================================================================================

    public String getIdentifier() {
        // These common-property getters return an empty string, never null, when the property is
        // missing.
        return valueForProperty("id");
    }

    public String getOwner() {
        return valueForProperty("owner");
    }

    public String getGroup() {
        return valueForProperty("group");
    }

    public String getPair() {
        return valueForProperty("pair");
    }

    public String getValue() {
        return valueForProperty("value");
    }

    public boolean isLazyLoading() {
        // Only the exact lowercase string yes turns the flag on; a missing property reads as empty
        // and gives false.
        String lazyLoading = valueForProperty("lazy-loading");
        return (lazyLoading != null && lazyLoading.equals("yes"));
    }

    public boolean isRandom() {
        String random = valueForProperty("random");
        return (random != null && random.equals("yes"));
    }

    public boolean isVisible() {
        return true;
    }

    public String valueForProperty(String property) {
        // A missing key becomes an empty string, so callers test its length rather than checking
        // for null.
        String value = mBox.getProps().get(property);
        return value != null ? value : "";
    }

    public String valueForPropertyWithModifier(String property, String modifier) {
        // For example, property image with modifier pressed looks up image@pressed and falls back
        // to image when that key is missing or empty.
        String key = String.format("%s@%s", property, modifier);
        String value = valueForProperty(key);
        if (value.length() == 0) {
            value = valueForProperty(property);
        }
        return value;
    }

    public boolean isEqualToObject(PapyrusObject another, String property) {
        // Two objects that both lack the property compare equal, since both read as an empty
        // string.
        return valueForProperty(property).equals(another.valueForProperty(property));
    }

    // =================================================================================================================
    // Utils
    // =================================================================================================================

    public static boolean boolForValue(String value) {
        // The comparison is case-sensitive: only yes gives true, while Yes, true or null give
        // false.
        return (value != null && value.equals("yes"));
    }

    public static int intForValue(String value) {
        return BKString.getIntegerValue(value);
    }

    public static float floatForValue(String value) {
        return BKString.getFloatValue(value);
    }

    public static double doubleForValue(String value) {
        return BKString.getDoubleValue(value);
    }

    public static Rect rectForValue(String value) {
        Rect rect;
        // x, y, width, height
        String[] t = value.split(",");
        if (t.length != 4) {
            rect = new Rect(0, 0, 0, 0);
        }
        else {
            float x1 = floatForValue(t[0].trim());
            float y1 = floatForValue(t[1].trim());
            float w = floatForValue(t[2].trim());
            float h = floatForValue(t[3].trim());
            rect = new Rect(x1, y1, w, h);
        }
        return rect;
    }

    public static Point pointForValue(String value) {
        Point point;
        // x, y
        String[] t = value.split(",");
        if (t.length != 2) {
            point = new Point(0, 0);
        }
        else {
            float x = floatForValue(t[0].trim());
            float y = floatForValue(t[1].trim());
            point = new Point(x, y);
        }
        return point;
    }

    public static Size sizeForValue(String value) {
        Size size;
        // width, height
        String[] t = value.split(",");
        if (t.length != 2) {
            size = new Size(0, 0);
        }
        else {
            float w = floatForValue(t[0].trim());
            float h = floatForValue(t[1].trim());
            size = new Size(w, h);
        }
        return size;
    }

    public static Range rangeForValue(String value) {
        Range range;
        // location, length
        String[] t = value.split(",");
        if (t.length != 2) {
            range = new Range(0, 0);
        }
        else {
            int location = intForValue(t[0].trim());
            int length = intForValue(t[1].trim());
            range = new Range(location, length);
        }
        return range;
    }

    public static int autoresizingForValue(String value) {
        // Unrecognised strings leave the mask at 0. The comparisons are exact and case-sensitive,
        // and each corner name is accepted in either word order.
        int autoresizing = 0;
        if (value.equals("flexible-size")) {
            // flexible width and height
            autoresizing = 18;
        }
        else if (value.equals("flexible-margins")) {
            // all margins flexible
            autoresizing = 45;
        }
        else if (value.equals("left-top") || value.equals("top-left")) {
            // flexible bottom and right margins
            autoresizing = 36;
        }
        else if (value.equals("right-top") || value.equals("top-right")) {
            // flexible bottom and left margins
            autoresizing = 33;
        }
        else if (value.equals("left-bottom") || value.equals("bottom-left")) {
            // flexible top and right margins
            autoresizing = 12;
        }
        else if (value.equals("right-bottom") || value.equals("bottom-right")) {
            // flexible top and left margins
            autoresizing = 9;
        }
        return autoresizing;
    }

    public static BKView.BKContentMode contentModeForValue(String value) {
        // Any value other than the four names handled below, including center, keeps CENTER.
        BKView.BKContentMode contentMode = BKView.BKContentMode.CENTER;
        if (value.equals("fit")) {
            contentMode = BKView.BKContentMode.FIT;
        }
        else if (value.equals("fill")) {
            contentMode = BKView.BKContentMode.FILL;
        }
        else if (value.equals("scale")) {
            contentMode = BKView.BKContentMode.SCALE;
        }
        else if (value.equals("auto")) {
            contentMode = BKView.BKContentMode.AUTOMATIC;
        }
        return contentMode;
    }

    public static BKView.BKTextAlignment textAlignmentForValue(String value) {
        // Unrecognised values also end up as Center.
        BKView.BKTextAlignment textAlignment = BKView.BKTextAlignment.Center;
        if (value.equals("left")) {
            textAlignment = BKView.BKTextAlignment.Left;
        }
        else if (value.equals("right")) {
            textAlignment = BKView.BKTextAlignment.Right;
        }
        else if (value.equals("center")) {
            textAlignment = BKView.BKTextAlignment.Center;
        }
        return textAlignment;
    }

    public static BKView.BKLineBreakMode lineBreakModeForValue(String value) {
        // CharWrapping is both the default and the result for character-wrap.
        BKView.BKLineBreakMode mode = BKView.BKLineBreakMode.CharWrapping;
        if (value.equals("word-wrap")) {
            mode = BKView.BKLineBreakMode.WordWrapping;
        }
        else if (value.equals("character-wrap")) {
            mode = BKView.BKLineBreakMode.CharWrapping;
        }
        else if (value.equals("word-wrap")) {
            mode = BKView.BKLineBreakMode.WordWrapping;
        }
        else if (value.equals("tail-truncation")) {
            mode = BKView.BKLineBreakMode.TruncatingTail;
        }
        else if (value.equals("middle-truncation")) {
            mode = BKView.BKLineBreakMode.TruncatingMiddle;
        }
        else if (value.equals("head-truncation")) {
            mode = BKView.BKLineBreakMode.TruncatingHead;
        }
        return mode;
    }

    public static int colorForValue(String value) {
        return PapyrusUtil.getColorFromString(value);
    }

    public static BKGeometry.BKGravity gravityForValue(String value) {
        // Corner names are accepted in either word order, and anything unrecognised gives Center.
        BKGeometry.BKGravity gravity = BKGeometry.BKGravity.Center;
        if (value.equals("center")) {
            gravity = BKGeometry.BKGravity.Center;
        }
        else if (value.equals("top")) {
            gravity = BKGeometry.BKGravity.Top;
        }
        else if (value.equals("bottom")) {
            gravity = BKGeometry.BKGravity.Bottom;
        }
        else if (value.equals("left")) {
            gravity = BKGeometry.BKGravity.Left;
        }
        else if (value.equals("right")) {
            gravity = BKGeometry.BKGravity.Right;
        }
        else if (value.equals("top-left") || value.equals("left-top")) {
            gravity = BKGeometry.BKGravity.TopLeft;
        }
        else if (value.equals("bottom-left") || value.equals("left-bottom")) {
            gravity = BKGeometry.BKGravity.BottomLeft;
        }
        else if (value.equals("top-right") || value.equals("right-top")) {
            gravity = BKGeometry.BKGravity.TopRight;
        }
        else if (value.equals("bottom-right") || value.equals("right-bottom")) {
            gravity = BKGeometry.BKGravity.BottomRight;
        }
        return gravity;
    }

    public static BKGeometry.BKOrientation orientationForValue(String value) {
        // Only vertical changes the result; every other value gives Horizontal.
        BKGeometry.BKOrientation orientation = BKGeometry.BKOrientation.Horizontal;
        if (value.equals("horizontal")) {
            orientation = BKGeometry.BKOrientation.Horizontal;
        }
        else if (value.equals("vertical")) {
            orientation = BKGeometry.BKOrientation.Vertical;
        }
        return orientation;
    }

    public static int indicatorStyleForValue(String value) {
        int style = android.R.attr.progressBarStyleInverse;
        if (value.equals("white")) {
        }
        if (value.equals("gray")) {
        }
        return style;
    }

    public static int controlStyleForValue(String value) {
        int style = 0;
        return style;
    }

    public static PapyrusSelectMode selectModeForValue(String value) {
        // Anything other than single or multiple, including the empty string from a missing
        // property, gives None.
        PapyrusSelectMode mode = PapyrusSelectMode.None;
        if (value.equals("single")) {
            mode = PapyrusSelectMode.Single;
        }
        else if (value.equals("multiple")) {
            mode = PapyrusSelectMode.Multiple;
        }
        else {
            mode = PapyrusSelectMode.None;
        }
        return mode;
    }

    public static PapyrusGutterAlignment gutterAlignmentForValue(String value) {
        // Likewise, the result is None unless the value is left or right.
        PapyrusGutterAlignment alignment = PapyrusGutterAlignment.None;
        if (value.equals("left")) {
            alignment = PapyrusGutterAlignment.Left;
        }
        else if (value.equals("right")) {
            alignment = PapyrusGutterAlignment.Right;
        }
        else {
            alignment = PapyrusGutterAlignment.None;
        }
        return alignment;
    }
}
