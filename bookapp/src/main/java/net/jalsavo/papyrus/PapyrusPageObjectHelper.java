/*
 * Supplies the page-specific geometry, properties and fonts that PapyrusObjectHelper needs for one
 * object on a laid-out page. resetWithObject binds the object's box and node to the private
 * implementation and clears the cached font, and every later query reads that state. getBoundary
 * finds the section box that encloses the object and trims it by the section's horizontal padding.
 * Lengths are resolved through a lazily created LengthResolver, which calls back into
 * resolveLengthUnit for page layout units and for the object's font.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Box;
import net.jalsavo.papyrus.sbml.ElementNode;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.LengthResolver;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.ObjectHelper;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.SectionBox;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPageObjectHelper extends PapyrusObjectHelper {

    private PapyrusPageObjectHelperImpl mPageImpl;

    PapyrusPageObjectHelper(PapyrusPage page) {
        super(new PapyrusPageObjectHelperImpl(page));
        // The base constructor stores the implementation as mImpl; this typed reference lets reset
        // be called without a cast each time.
        mPageImpl = (PapyrusPageObjectHelperImpl)mImpl;
    }

    public void resetWithObject(PapyrusObject object) {
        mPageImpl.reset(object.getObjectBox());
    }

    private static class PapyrusPageObjectHelperImpl implements PapyrusObjectHelper.Impl, LengthResolver.Delegate {

        private PapyrusPage mPage;
        private net.jalsavo.papyrus.sbml.Object mBox;
        private Node mObjectNode;
        /**
         * Created on the first resolveLength call and kept across resets, since it is built only
         * from this delegate.
         */
        private LengthResolver mLengthResolver;
        /**
         * Cached font for "em" units; reset clears it so each object computes its own.
         */
        private PapyrusFont mObjectFont;

        public PapyrusPageObjectHelperImpl(PapyrusPage page) {
            mPage = page;
        }

        /**
         * A null object also clears the node, so getBoundary then returns an empty rect.
         * getProperty and getFontSpec still read mBox, so they need a non-null object.
         */
        public void reset(net.jalsavo.papyrus.sbml.Object object) {
            mBox = object;
            mObjectNode = null;
            mObjectFont = null;
            if (mBox != null) {
                mObjectNode = object.getNode();
            }
        }

        @Override
        public Rect getBoundary() {
            Rect objectRect;

            // The boundary is the enclosing section box's rect with left and right padding
            // removed; vertical values are kept. Example: rect x 20, width 300, padding-left 10
            // and padding-right 5 give x 30, width 285.
            Box objectBox = findSectionBox();
            if (objectBox != null) {
                objectRect = objectBox.getRect();

                {
                    float paddingLeft = 0;
                    float paddingRight = 0;

                    {
                        String paddingLeftValue = objectBox.getSection().getDeepProperty("padding-left");
                        if (paddingLeftValue != null) {
                            paddingLeft = resolveLength("padding-left", paddingLeftValue);
                        }
                    }
                    {
                        String paddingRightValue = objectBox.getSection().getDeepProperty("padding-right");
                        if (paddingRightValue != null) {
                            paddingRight = resolveLength("padding-right", paddingRightValue);
                        }
                    }

                    objectRect.x = objectRect.x + paddingLeft;
                    objectRect.width = objectRect.width - (paddingLeft + paddingRight);
                }
            } else {
                // Without a matching section box, the boundary is an empty rect at the origin.
                objectRect = new Rect(0, 0, 0, 0);
            }

            return objectRect;
        }

        @Override
        public Size getImageSize(String name) {
            return mPage.getResourceLoader().getSizeForImageNamed(name);
        }

        @Override
        public float resolveLength(String key, String value) {
            if (mLengthResolver == null) {
                mLengthResolver = new LengthResolver(this);
            }
            // Lengths resolve against the current object node, so reset must come first.
            return mLengthResolver.resolveLength(mObjectNode, key, value);
        }

        /**
         * Linear scan of the page's boxes for the first SectionBox whose section equals the object
         * node's parent. Returns null when there is no node, no parent or no match.
         */
        public Box findSectionBox() {
            if (mObjectNode != null) {
                Section section = mObjectNode.getParent();
                if (section != null) {
                    for (int i = 0; i < mPage.getImpl().getBoxCount(); i++) {
                        Box box = mPage.getImpl().getBoxAt(i);
                        if (box instanceof SectionBox) {
                            if (section.equals(box.getSection())) {
                                return box;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public String getProperty(String key) {
            return mBox.getProps().get(key);
        }

        @Override
        public FontSpec getFontSpec() {
            return ObjectHelper.makeFontSpec(mObjectNode, mBox.getProps());
        }

        @Override
        public PapyrusFontFactory getFontFactory() {
            return mPage.getFontFactory();
        }

        private PapyrusFont createNodeFont(Node node) {
            // A node that is not an element, such as text, takes its font from its parent element.
            ElementNode element = (node instanceof ElementNode) ? (ElementNode)node : node.getParent();
            PapyrusFontFactory fontFactory = mPage.getFontFactory();

            String fontName = element.getDeepProperty("font-family");
            // A missing family falls back to a fixed default name, and a size at or below zero
            // falls back to 14. Weight is always 400 and style 0.
            if (fontName == null) fontName = "RixMj M";
            float fontSize = getElementFontSize(element);
            if (fontSize <= 0) fontSize = 14;
            int fontWeight = 400;
            int fontStyle = 0;
            boolean isFixedNumericFont = false;
            // Only the exact value "yes" marks the font as a fixed-size numeric font.
            String isFixedNumericFontStr = element.getDeepProperty("font-no-scale");
            if (isFixedNumericFontStr != null) {
                isFixedNumericFont = isFixedNumericFontStr.equals("yes");
            }

            Font font = fontFactory.createFont(fontName, fontSize, fontWeight, fontStyle, isFixedNumericFont);

            return (PapyrusFont)font;
        }

        /**
         * Returns 1 when no font-size is set. A value ending in "em" scales by the parent's
         * computed size, recursively: "1.5em" under a parent of "12" gives 18. At the root an "em"
         * value is not scaled, so "2em" gives 2.
         */
        private float getElementFontSize(ElementNode element) {
            float elementFontSize = 1;
            String elementFontSizeStr = element.getDeepProperty("font-size");
            if (elementFontSizeStr != null) {
                elementFontSize = PapyrusObjectHelper.atof(elementFontSizeStr);
                ElementNode parentElement = element.getParent();
                if (parentElement != null) {
                    if (elementFontSizeStr.endsWith("em")) {
                        elementFontSize *= getElementFontSize(parentElement);
                    }
                }
            }
            return elementFontSize;
        }

        @Override
        public float resolveLengthUnit(LengthResolver resolver, Node node, String key, String unit) {
            float length = 1;
            if (unit.equals("pw")) {
                length = mPage.getImpl().getLayout().width;
            } else if (unit.equals("ph")) {
                length = mPage.getImpl().getLayout().height;
            } else if (unit.equals("cw")) {
                length = mPage.getImpl().getLayout().contentWidth();
            } else if (unit.equals("ch")) {
                length = mPage.getImpl().getLayout().contentHeight();
            } else if (unit.equals("mt")) {
                length = mPage.getImpl().getLayout().marginTop;
            } else if (unit.equals("mr")) {
                length = mPage.getImpl().getLayout().marginRight;
            } else if (unit.equals("mb")) {
                length = mPage.getImpl().getLayout().marginBottom;
            } else if (unit.equals("ml")) {
                length = mPage.getImpl().getLayout().marginLeft;
            } else if (unit.equals("sbh")) {
                length = mPage.getImpl().getLayout().statusBarHeight;
            } else if (unit.equals("eb")) {
                length = mPage.getImpl().getLayout().edgeBottom;
            } else if (unit.equals("em")) {
                // The font is built once per reset and reused for later "em" lengths of the same
                // object.
                if (mObjectFont == null) {
                    mObjectFont = createNodeFont(mObjectNode);
                }
                length = mObjectFont.lineHeight();
            } else if (unit.equals("dp")) {
                length = DisplayUtils.DP2PX(1);
            }
            return length;
        }
    }
}
