/*
 * Reads numbered "choice-N" properties and splits each one at ';' into a symbol and a text. For
 * example, "A; Paris" gives symbol "A", text "Paris" and full text "A Paris".
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusChoice
{
    public static ArrayList<PapyrusChoice> getChoicesWithHelper(PapyrusObjectHelper helper)
    {
        ArrayList<PapyrusChoice> choiceArray = new ArrayList<>();
        // Reads choice-1, choice-2 and so on until the first empty value, so a gap in the
        // numbering ends the scan.
        for (int index = 1; ; index++) {
            String key = String.format("choice-%d", index);
            String value = helper.valueForProperty(key);
            if (value.length() == 0) {
                break;
            }
            ArrayList<String> valueArray = BKString.getComponentsSeparatedByString(value, ";");
            // A value that does not split into exactly two parts is skipped, but the scan still
            // moves on to the next number.
            if (valueArray.size() == 2) {
                PapyrusChoice choice = new PapyrusChoice();
                choice.setSymbol(valueArray.get(0).trim());
                choice.setText(valueArray.get(1).trim());
                choiceArray.add(choice);
            }
        }
        return choiceArray;
    }

    private String mSymbol;
    private String mText;

    public String getFullText()
    {
        // Joins symbol and text with a single space; the layout measures this combined string.
        return String.format("%s %s", mSymbol, mText);
    }

    public void setSymbol(String symbol)
    {
        mSymbol = symbol;
    }

    public String getSymbol()
    {
        return mSymbol;
    }

    public void setText(String text)
    {
        mText = text;
    }

    public String getText()
    {
        return mText;
    }
}
