/*
 * Builds prompt buttons from numbered action parameters, each holding a label, an action name and
 * a parameter map parsed by BKString.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusPromptButton
{
    private String mLabel;
    private String mAction;
    private HashMap<String, Object> mParams;

    public static ArrayList<PapyrusPromptButton> getButtonsWithParams(PapyrusActionParams params) {
        ArrayList<PapyrusPromptButton> buttons = new ArrayList<PapyrusPromptButton>();

        // Reads button-1, button-2 and so on until the first property that is null, so a gap in
        // the numbering ends the list.
        int buttonNumber = 1;

        while (true) {
            String property = String.format("button-%d", buttonNumber++);
            String value = params.valueForProperty(property);

            if (value == null) {
                break;
            }

            ArrayList<String> tokens = BKString.getComponentsSeparatedByString(value, ";");

            // A value must split on semicolons into exactly three parts, label, action and params,
            // each trimmed before use. Other values are skipped, but numbering continues past
            // them.
            if (tokens.size() == 3) {
                PapyrusPromptButton button = new PapyrusPromptButton();

                button.setLabel(tokens.get(0).trim());
                button.setAction(tokens.get(1).trim());
                button.setParams(BKString.toParams(tokens.get(2).trim()));

                buttons.add(button);
            }
        }

        return buttons;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }

    public void setParams(HashMap<String, Object> params) {
        mParams = params;
    }

    public HashMap<String, Object> getParams() {
        return mParams;
    }
}
