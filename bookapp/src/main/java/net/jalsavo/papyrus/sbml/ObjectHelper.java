package net.jalsavo.papyrus.sbml;

/**
 * Helpers for the hosts that measure and build embedded objects.
 */
public class ObjectHelper {

    /**
     * The font an object's text uses: its own props first, then the properties of its element
     * and the elements around it. font-size is relative: "1.5em" or "1.5" multiply the size
     * around it, and a size of 8 or more is taken as pixels of a 14 px base. Bold is weight 600
     * or more, or "bold"; italic is "italic" or "oblique"; font-no-scale is "yes" or not.
     */
    public static FontSpec makeFontSpec(Node node, PropMap props) {
        ElementNode element = (node instanceof ElementNode) ? (ElementNode)node :
                              (node != null ? node.getParent() : null);

        String family = propertyFor(element, props, "font-family");
        String weightValue = propertyFor(element, props, "font-weight");
        String styleValue = propertyFor(element, props, "font-style");
        String noScaleValue = propertyFor(element, props, "font-no-scale");

        int weight = Font.WEIGHT_NORMAL;
        if (weightValue != null) {
            if (weightValue.equals("bold")) {
                weight = Font.WEIGHT_BOLD;
            } else if (weightValue.length() > 0 && Character.isDigit(weightValue.charAt(0))) {
                weight = (parseNumber(weightValue) >= 600 ? Font.WEIGHT_BOLD : Font.WEIGHT_NORMAL);
            }
        }
        int style = (styleValue != null && (styleValue.equals("italic") || styleValue.equals("oblique")) ? Font.STYLE_ITALIC : 0);

        float size = 1;
        String sizeValue = (props != null ? props.get("font-size", null) : null);
        if (sizeValue != null) {
            size = relativeSize(sizeValue) * ((!sizeValue.endsWith("em") && parseNumber(sizeValue) >= 8) ? 1 : fontSizeOf(element));
        } else {
            size = fontSizeOf(element);
        }

        return new FontSpec(family != null ? family : "", size, weight, style, "yes".equals(noScaleValue));
    }

    private static String propertyFor(ElementNode element, PropMap props, String name) {
        String value = (props != null ? props.get(name, null) : null);
        if (value == null && element != null) value = element.getDeepProperty(name);
        return value;
    }

    /**
     * Product of the relative font sizes from the element up to the root.
     */
    private static float fontSizeOf(ElementNode element) {
        float size = 1;
        for (ElementNode e = element; e != null; e = e.getParent()) {
            String value = e.getProperty("font-size");
            if (value != null) {
                float relative = relativeSize(value);
                size *= relative;
                // A size in pixels does not depend on the sizes around it.
                if (!value.endsWith("em") && parseNumber(value) >= 8) break;
            }
        }
        return size;
    }

    private static float relativeSize(String value) {
        float number = parseNumber(value);
        if (!value.endsWith("em") && number >= 8) return number / 14.0f;
        return (number > 0 ? number : 1);
    }

    private static float parseNumber(String value) {
        int end = 0;
        while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.')) end++;
        try {
            return (end > 0 ? Float.parseFloat(value.substring(0, end)) : 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
