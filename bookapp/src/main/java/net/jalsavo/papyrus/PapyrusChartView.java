/*
 * Shows a chart whose data comes from a JSON text resource, drawn by an embedded BKChartView that
 * fills the view. setObject stores the "filename" property, and didActivate calls loadChart when a
 * filename is set. loadChart gets the parsed map from loadChartData, which asks the delegate's
 * resource loader for the file in the "Texts" group, reads it and parses it with Jackson. It then
 * passes the labels, datasets, type and options to the chart view. A static registry maps type
 * strings to classes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKChartView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusChartView extends PapyrusObjectView
{
    /**
     * Created lazily on the first registration, so a lookup made before any registration returns
     * null.
     */
    private static HashMap<String, Class> sClassMap = null;

    public static void registerObjectClassForType(Class objectClass, String type)
    {
        if (sClassMap == null) {
            sClassMap = new HashMap<>();
        }

        sClassMap.put(type, objectClass);
    }

    public static Class getObjectClassForType(String type)
    {
        return sClassMap != null ? sClassMap.get(type) : null;
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds)
    {
        // Returns a zero size whatever the helper and bounds are.
        return new Size(0, 0);
    }

    private String mFilename;

    protected BKChartView mChartView;

    public PapyrusChartView(Context context, Rect frame)
    {
        super(context, frame);
    }

    protected void initSubviews()
    {
        super.initSubviews();

        // Created here, so loadChart can run only after initSubviews has run.
        mChartView = new BKChartView(getContext(), getBounds());
        // flexible width and height
        mChartView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mChartView.setBackgroundColor(Color.TRANSPARENT);
        addView(mChartView);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        setFilename(valueForProperty("filename"));
    }

    public void setFilename(String filename)
    {
        mFilename = filename;
    }

    public String getFilename()
    {
        return mFilename;
    }

    protected void didActivate()
    {
        super.didActivate();

        // Without a filename, nothing loads and the chart stays as it is.
        if (mFilename != null) {
            loadChart();
        }
    }

    protected void didDeactivate()
    {
        super.didDeactivate();
    }

    public void loadChart()
    {
        HashMap<String, Object> chartData = loadChartData();

        // A null map (unreadable file or failed parse) or an empty map skips loading and leaves
        // the chart unchanged.
        if (chartData != null && chartData.size() > 0) {
            // Only labels and datasets go into the data dictionary; type and options are read from
            // the same map and passed as separate arguments.
            ArrayList<String> labels = BKHashMap.getArrayForKey(chartData, "labels");
            ArrayList<String> datasets = BKHashMap.getArrayForKey(chartData, "datasets");
            HashMap<String, Object> dict = new HashMap<>();
            dict.put("labels", labels);
            dict.put("datasets", datasets);

            mChartView.loadWithData(dict, BKHashMap.getStringForKey(chartData, "type"), BKHashMap.getDictionaryForKey(chartData, "options"));
        }
    }

    public HashMap<String, Object> loadChartData()
    {
        PapyrusResourceLoader resourceLoader = getDelegate().getResourceLoaderForObjectView(this);
        // The file name is resolved inside the "Texts" resource group.
        String path = resourceLoader.getResourcePathWithName(mFilename, "Texts");

        String contents = resourceLoader.getStringWithContentsOfFile(path);
        // Returns null when the file contents cannot be read, without attempting a parse.
        return contents != null ? parseText(contents) : null;
    }

    private HashMap<String, Object> parseText(String text)
    {
        HashMap<String, Object> map = null;

        ObjectMapper mapper = new ObjectMapper();
        try {
            // The anonymous TypeReference subclass keeps the generic map type for Jackson. Any
            // parse error is printed, and null is returned.
            map = mapper.readValue(text, new TypeReference<HashMap<String, Object>>() {
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return map;
    }
}
