package net.jalsavo.papyrus.sbml;

/**
 * Turns a length such as "12", "1.5em", "20dp" or "0.5pw" into pixels. The number is multiplied
 * by the size of one unit, which the delegate gives for every unit but "px"; with no delegate,
 * or for a unit the delegate does not know, em is 16 px and every other unit 1 px.
 */
public class LengthResolver {

    public interface Delegate {
        float resolveLengthUnit(LengthResolver resolver, Node node, String key, String unit);
    }

    private final Delegate mDelegate;

    public LengthResolver(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * key names the property the value came from, for the delegate. A value with no number gives
     * 0, and a value with no unit is in px.
     */
    public float resolveLength(Node node, String key, String value) {
        if (value == null) return 0;
        String text = value.trim();
        int end = 0;
        while (end < text.length()) {
            char c = text.charAt(end);
            if ((c >= '0' && c <= '9') || c == '.' || ((c == '-' || c == '+') && end == 0)) end++;
            else break;
        }
        float number;
        try {
            number = (end > 0 ? Float.parseFloat(text.substring(0, end)) : 0);
        } catch (NumberFormatException e) {
            number = 0;
        }
        String unit = text.substring(end).trim();
        if (unit.length() == 0 || unit.equals("px")) return number;

        float unitLength = (unit.equals("em") ? 16 : 1);
        if (mDelegate != null) {
            unitLength = mDelegate.resolveLengthUnit(this, node, key, unit);
        }
        return number * unitLength;
    }
}
