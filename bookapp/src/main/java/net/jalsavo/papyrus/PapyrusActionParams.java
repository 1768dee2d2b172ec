/*
 * Wraps a string-to-string map of properties and reads them back as typed values. An optional
 * prefix is added to each name on lookup, so one map can hold several groups of keys. Every typed
 * reader goes through valueForProperty. When the key is absent, each falls back to a default,
 * null, an empty map or zero.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusActionParams {
    private String mPrefix;
    private DisplayUnit mDisplayUnit;
    protected HashMap<String, String> mExtraDict;

    public PapyrusActionParams() {
        mExtraDict = new HashMap<String, String>();
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public void setDisplayUnit(DisplayUnit unit) {
        mDisplayUnit = unit;
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    /**
     * With a prefix, only keys that start with it are returned, and they keep the prefix: prefix
     * "btn-" keeps "btn-title" and drops "title". Without a prefix, every key is returned. The
     * order comes from the HashMap and is unspecified.
     */
    public ArrayList<String> getProperties() {
        if (mPrefix != null) {
            ArrayList<String> properties = new ArrayList<String>();
            for (String key : mExtraDict.keySet()) {
                if (key.indexOf(mPrefix) == 0) {
                    properties.add(key);
                }
            }
            return properties;
        }
        else {
            return new ArrayList<String>(mExtraDict.keySet());
        }
    }

    /**
     * The prefix is added before the lookup, so with prefix "btn-" a request for "title" reads the
     * key "btn-title".
     */
    public String valueForProperty(String property) {
        property = getActualProperty(property);
        return mExtraDict.get(property);
    }

    public String getActualProperty(String property) {
        return (mPrefix != null) ? String.format("%s%s", mPrefix, property) : property;
    }

    /**
     * The key is stored exactly as given, with no prefix added, so a value meant for prefixed
     * reads must be stored under its full key.
     */
    public void setValueForProperty(String property, String value) {
        mExtraDict.put(property, value);
    }

    public String valueForProperty(String property, String defaultValue) {
        String value = valueForProperty(property);
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    public int intValueForProperty(String property, int defaultValue) {
        String str = valueForProperty(property);
        // The default is used only when the key is missing; a value that is present is passed to
        // PapyrusObject's converter unchanged.
        return (str != null) ? PapyrusObject.intForValue(str) : defaultValue;
    }

    public float floatValueForProperty(String property, float defaultValue) {
        String str = valueForProperty(property);
        return (str != null) ? PapyrusObject.floatForValue(str) : defaultValue;
    }

    public boolean boolValueForProperty(String property, boolean defaultValue) {
        String str = valueForProperty(property);
        return (str != null) ? PapyrusObject.boolForValue(str) : defaultValue;
    }

    public Uri URLForProperty(String property) {
        String str = valueForProperty(property);
        return (str != null) ? URLUtils.getURLWithString(str) : null;
    }

    /**
     * The pattern comes from "date-format", defaulting to yyyy-MM-dd, and the locale from
     * "date-locale". Both are read through the same prefix as the property. Any parse exception is
     * swallowed and the method returns null.
     */
    public Date dateForProperty(String property) {
        String str = valueForProperty(property);

        if (str != null) {
            String format = valueForProperty("date-format", "yyyy-MM-dd");
            Locale locale = localeForProperty("date-locale");
            if (locale == null) {
                locale = Locale.getDefault();
            }

            SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
            try {
                return formatter.parse(str);
            }
            catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Expects a language and a country joined by an underscore, such as "ja_JP". A value with any
     * other number of parts, such as "ja" or "en_US_POSIX", gives null.
     */
    public Locale localeForProperty(String property) {
        String str = valueForProperty(property);

        if (str != null) {
            String comps[] = str.split("_");
            if (comps.length == 2) {
                return new Locale(comps[0], comps[1]);
            }
        }

        return null;
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so " a, ,b " gives [a, b]. A
     * missing key gives null, not an empty list.
     */
    public ArrayList<String> valuesForProperty(String property) {
        String value = valueForProperty(property);

        if (value != null) {
            ArrayList<String> values = new ArrayList<String>();
            for (String val : value.split(",")) {
                val = val.trim();
                if (val.length() > 0) {
                    values.add(val);
                }
            }
            return values;
        }
        else {
            return null;
        }
    }

    public HashMap<String, Object>paramsForProperty(String property) {
        String value = valueForProperty(property);

        // A missing property gives a new empty map rather than null.
        return (value != null) ? BKString.toParams(value) : new HashMap<String, Object>();
    }

    public long timeIntervalForProperty(String property) {
        String value = valueForProperty(property);

        // A missing property gives 0.
        return (value != null) ? BKString.toTimeInterval(value) : 0;
    }

    /**
     * Returns true as soon as one of the names has a value; an empty list gives false.
     */
    public boolean hasValueForProperties(ArrayList<String> properties) {
        for (String property : properties) {
            if (valueForProperty(property) != null) {
                return true;
            }
        }

        return false;
    }
}
