/*
 * Builds a PUT that uploads an item's full mark list at "<userID>/marks/<item identifier>". The
 * constructor flattens each mark into a map of plain values. Fields are added according to the
 * mark's concrete types, and the whole list is sent as "marks" along with mark_list_version.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusReadingMark;

public class CloudMarkListRegisterRequest extends CloudDataRequest {
    private CloudItem mItem;
    /**
     * Keeps the caller's mark objects for getMarks, while the flattened copy lives only in the
     * parameters.
     */
    private ArrayList<PapyrusMark> mMarks;

    public CloudMarkListRegisterRequest(final CloudItem item, final ArrayList<PapyrusMark> marks, int markListVersion)
    {
        mItem = item;
        mMarks = marks;

        //
        // build a ArrayList instance from marks
        //
        ArrayList<Object> markList = new ArrayList<Object>();
        for (PapyrusMark mark : mMarks) {
            HashMap<String,Object> markDict = new HashMap<String,Object>();
            markDict.put("type", mark.getType());
            markDict.put("location", mark.getLocation());
            markDict.put("length", mark.getLength());
            markDict.put("volume", mark.getVolume());
            // Converts milliseconds to whole seconds by integer division, so 1500 ms becomes 1.
            // Every mark needs a non-null marked time or this throws.
            markDict.put("marked_time", mark.getMarkedTime().getTime() / 1000L);
            markDict.put("preview_text", mark.getPreviewText());
            // Colour and note are added only when a mark is both a reading mark and a highlight; a
            // highlight that is not a reading mark sends neither.
            if( mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight ) {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;
                markDict.put("color", highlight.getColorIndex());
                markDict.put("note_text", highlight.getNoteText());
            }
            if( mark instanceof PapyrusInputMark ) {
                PapyrusInputMark inputMark = (PapyrusInputMark)mark;
                markDict.put("states_dict", inputMark.getStatesDict());
                markDict.put("question", inputMark.getQuestion());
                markDict.put("right_answer", inputMark.isRightAnswer());
                // id and group are checked only inside the input-mark branch, so an object or
                // group mark that is not an input mark sends neither.
                if( mark instanceof PapyrusObjectMark ) {
                    markDict.put("id", ((PapyrusObjectMark)mark).getIdentifier());
                }
                if( mark instanceof PapyrusGroupMark ) {
                    markDict.put("group", ((PapyrusGroupMark)mark).getGroup());
                }
            }
            markList.add(markDict);
        }

        // Set after the loop so the complete list goes in as one value; an empty marks list sends
        // an empty array.
        this.setValueForKey("marks",markList);
        this.setValueForKey("mark_list_version",markListVersion);
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public ArrayList<PapyrusMark> getMarks()
    {
        return mMarks;
    }

    @Override
    public String getPathForURL()
    {
        return String.format("%s/marks/%s",this.getUserID(),mItem.getIdentifier());
    }

    @Override
    public String getHttpMethod()
    {
        return "PUT";
    }

    @Override
    public boolean isRelatedToItem(final CloudItem item)
    {
        // Matches any item with the same identifier, so separate CloudItem instances compare equal
        // here.
        return mItem.getIdentifier().equals(item.getIdentifier());
    }
}
