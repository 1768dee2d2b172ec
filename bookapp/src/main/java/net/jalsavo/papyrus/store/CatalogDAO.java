package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.Range;
import java.util.List;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class CatalogDAO {

/**
 * Opens the catalog database at resourcePath and attaches the file at auxiliaryPath. The resulting
 * DAO reads from both and writes pane data only to the auxiliary one.
 */
public static CatalogDAO initWithResourcePath(String resourcePath, String auxiliaryPath, String defaultStore) {

try {
    // open database file
    SQLiteDatabase database = SQLiteDatabase.openDatabase(resourcePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    // The auxiliary file is attached under the schema name aux, which the pane queries and
    // setDisplayUnitInPanesOfName address as aux.panes and aux.panes_to_category. It must be
    // attached before any of them run.
    String sql = String.format("ATTACH DATABASE '%s' AS aux", auxiliaryPath);
    database.execSQL(sql);
    return new CatalogDAO(database, defaultStore);

} catch (Exception ex) {
    // A failure to open or attach returns null instead of an instance, so callers must check the
    // result.
    ex.printStackTrace();
    return null;
}

}

protected SQLiteDatabase mDatabase;
protected String mDefaultStore;

private CatalogDAO(SQLiteDatabase database, String defaultStore) {
this.mDatabase = database;
this.mDefaultStore = defaultStore;
}

public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {

try {

    // Rows come back in ascending rowid order. The result is an empty list when the table has no
    // rows and null if anything throws.
    String sql = "SELECT id, attr FROM subviews ORDER BY rowid";

    Cursor cur = this.mDatabase.rawQuery(sql, null);
    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

    if (cur.moveToFirst()) {

        while (!cur.isAfterLast()) {

            String identifier = cur.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cur.getString(1));
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.putAll(attr1);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
            displayUnits.add(displayUnit);
            cur.moveToNext();

        }

    }

    cur.close();

    return displayUnits;

} catch (Exception e) {
    return null;
}

}

public String getSubViewForType(String type) {

try {

    // Only the first matching row is used. If several subviews share a type, the query does not
    // fix which one is returned.
    String sql = "SELECT id FROM subviews WHERE type = ?";
    ArrayList<String> args = new ArrayList<>();

    args.add(type);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    String subviewIdentifier = null;

    if (cur.getCount() == 0) {

        cur.close();
        return null;

    } else {

        cur.moveToFirst();
        subviewIdentifier = cur.getString(0);
        cur.close();

    }

    return subviewIdentifier;

} catch (Exception e) {
    return null;
}

}

public DisplayUnit getDisplayUnitForSubView(String subView) {

try {

    // This reads only the main database. Unlike the pane readers, nothing from aux is merged in.
    String sql = "SELECT id, attr FROM subviews WHERE id = ?";
    ArrayList<String> args = new ArrayList<>();

    args.add(subView);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    DisplayUnit displayUnit = null;

    if (cur.getCount() == 0) {

        cur.close();
        return null;

    } else {

        cur.moveToFirst();
        String identifier = cur.getString(0);
        String attr1 = cur.getString(1);
        HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attr1);
        displayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
        cur.close();

    }

    return displayUnit;

} catch (Exception e) {
    return null;
}

}

public DisplayUnit getDisplayUnitForSubcatalog(String subcatalog) {

try {

    // This also reads only the main database, with no aux attr merged in.
    String sql = "SELECT id, attr FROM subcatalogs WHERE id = ?";
    ArrayList<String> args = new ArrayList<>();

    args.add(subcatalog);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    DisplayUnit displayUnit = null;

    if (cur.getCount() == 0) {

        cur.close();
        return null;

    } else {

        cur.moveToFirst();
        String identifier = cur.getString(0);
        String attr1 = cur.getString(1);
        HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attr1);
        displayUnit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
        cur.close();

    }

    return displayUnit;

} catch (Exception e) {
    return null;
}

}

public int getNumberOfCategoriesInSubcatalog(String subcatalog) {

try {

    String sql = "SELECT COUNT(*) FROM categories WHERE subcatalog = ?";
    ArrayList<String> args = new ArrayList<>();

    args.add(subcatalog);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    // This value is returned when no row comes back or the query throws: Integer.MAX_VALUE - 1,
    // that is 2147483646, not 0 or -1.
    int count = Integer.MAX_VALUE - 1;

    if (cur.getCount() == 0) {

        cur.close();
        return count;

    } else {

        cur.moveToFirst();
        count = cur.getInt(0);
        cur.close();

    }

    return count;

} catch (Exception e) {
    // On any exception the method returns the same 2147483646 as the no-row case.
    return Integer.MAX_VALUE - 1;
}

}

public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String subcatalog) {

try {

    // LIMIT offset,1 returns the index-th matching row counting from zero. There is no ORDER BY,
    // so the position follows the order SQLite reads the rows in.
    String sql = "SELECT id, attr FROM categories WHERE subcatalog = ? LIMIT ?, 1";
    ArrayList<String> args = new ArrayList<>();

    args.add(subcatalog);
    args.add(String.valueOf(index));

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    DisplayUnit displayUnit = null;

    if (cur.getCount() == 0) {

        cur.close();
        // An index at or past the number of categories in the subcatalog lands here.
        return null;

    } else {

        cur.moveToFirst();
        String identifier = cur.getString(0);
        String attr1 = cur.getString(1);
        HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attr1);
        displayUnit = new DisplayUnit(identifier, "category", subcatalog, dataDict);
        cur.close();

    }

    return displayUnit;

} catch (Exception e) {
    return null;
}

}

public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {

try {

    String sql = "SELECT attr FROM categories WHERE subcatalog = ? AND id = ?";
    ArrayList<String> args = new ArrayList<>();

    args.add(subcatalog);
    args.add(identifier);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    DisplayUnit displayUnit = null;

    if (cur.getCount() == 0) {

        cur.close();
        return null;

    } else {

        // The identifier comes from the argument, since only attr is selected.
        cur.moveToFirst();
        String attr1 = cur.getString(0);
        HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attr1);
        displayUnit = new DisplayUnit(identifier, "category", subcatalog, dataDict);
        cur.close();

    }

    return displayUnit;

} catch (Exception e) {
    return null;
}

}

public String getSubcatalogContainsCategory(DisplayUnit category) {

try {

    // If the category id appears under several subcatalogs, only the first row's subcatalog is
    // returned. A null category throws inside the try and yields null.
    String sql = "SELECT subcatalog FROM categories WHERE id = ?";
    ArrayList<String> args = new ArrayList<>();

    args.add(category.getIdentifier());

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    String result = null;

    if (cur.getCount() == 0) {

        cur.close();
        return null;

    } else {

        cur.moveToFirst();
        result = cur.getString(0);
        cur.close();

    }

    return result;

} catch (Exception e) {
    return null;
}

}

public int getNumberOfDisplayUnitsInPanesOfName(String panesName) {

try {

    // The inner query joins main and aux pane rows by id in both directions. The first half keeps
    // every main row, with its aux attr when one exists. The second half adds aux rows whose id
    // has no main row. An id stored in both databases is therefore counted once.
    String sql = "SELECT COUNT(id) FROM ( " +
            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id,  attr AS attr1 FROM panes WHERE panes = ? " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? " +
            " ) b " +
            " ON a.id = b.id " +

            " UNION ALL " +

            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr1 FROM panes WHERE panes = ? " +
            " ) b " +
            " ON a.id = b.id " +
            " WHERE b.id is NULL " +
            " )";

    // All four placeholders take the pane name, in the order they appear in the SQL. Adding or
    // moving a subquery means changing this list to match.
    ArrayList<String> args = new ArrayList<>();

    args.add(panesName);
    args.add(panesName);
    args.add(panesName);
    args.add(panesName);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    // As in the other count methods, 2147483646 is returned when there is no row or the query
    // fails.
    int count = Integer.MAX_VALUE - 1;

    if (cur.getCount() == 0) {

        cur.close();
        return count;

    } else {

        cur.moveToFirst();
        count = cur.getInt(0);
        cur.close();

    }

    return count;

} catch (Exception e) {
    return Integer.MAX_VALUE - 1;
}

}

public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String panesName) {

try {

    // This uses the same combined row set as getNumberOfDisplayUnitsInPanesOfName, so valid
    // indices run from 0 to that count minus one. An index past the end returns no row, and the
    // method returns null.
    String sql = "SELECT id, attr1, attr2 FROM ( " +
            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id,  attr AS attr1 FROM panes WHERE panes = ? " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? " +
            " ) b " +
            " ON a.id = b.id " +

            " UNION ALL " +

            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr1 FROM panes WHERE panes = ? " +
            " ) b " +
            " ON a.id = b.id " +
            " WHERE b.id is NULL " +
            " ) LIMIT ?, 1";

    ArrayList<String> args = new ArrayList<>();

    args.add(panesName);
    args.add(panesName);
    args.add(panesName);
    args.add(panesName);

    args.add(String.format("%d", index));

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    DisplayUnit displayUnit = null;

    if (cur.getCount() == 0) {

        cur.close();
        return null;

    } else {

        cur.moveToFirst();
        String identifier = cur.getString(0);
        HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cur.getString(1));
        HashMap<String, Object> attr2 = this.getDictionaryWithUTF8String(cur.getString(2));
        HashMap<String, Object> dataDict = new HashMap<>();
        // attr2 is merged after attr1, so on a shared key the aux value replaces the main one. For
        // example, main {"title":"A","size":1} with aux {"title":"B"} gives
        // {"title":"B","size":1}.
        dataDict.putAll(attr1);
        dataDict.putAll(attr2);
        displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
        cur.close();

    }

    return displayUnit;

} catch (Exception e) {
    return null;
}

}

public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(Range range, String panesName) {
return null;
}

public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String panesName) {

try {

    String sql = "SELECT id, attr1, attr2 FROM ( " +
            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id,  attr AS attr1 FROM panes WHERE panes = ? " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? " +
            " ) b " +
            " ON a.id = b.id " +

            " UNION ALL " +

            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr1 FROM panes WHERE panes = ? " +
            " ) b " +
            " ON a.id = b.id " +
            " WHERE b.id is NULL " +
            " ) ";

    ArrayList<String> args = new ArrayList<>();

    args.add(panesName);
    args.add(panesName);
    args.add(panesName);
    args.add(panesName);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

    if (cur.moveToFirst()) {

        while (!cur.isAfterLast()) {

            String identifier = cur.getString(0);
            // A pane that exists in only one database has a null attr column on the other side.
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cur.getString(1));
            HashMap<String, Object> attr2 = this.getDictionaryWithUTF8String(cur.getString(2));
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.putAll(attr1);
            dataDict.putAll(attr2);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
            displayUnits.add(displayUnit);
            cur.moveToNext();

        }

    }

    cur.close();

    return displayUnits;

} catch (Exception e) {
    return null;
}

}

public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {

try {

    // Membership comes from panes_to_category rows in either database that match both the pane
    // name and the category. The matching ids are then joined main-to-aux and aux-only exactly as
    // in the unfiltered variant.
    String sql = "SELECT COUNT(id) FROM ( " +
            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id,  attr AS attr1 FROM panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) a " +

            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) b " +
            " ON a.id = b.id " +

            " UNION ALL " +

            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr1 FROM panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) b " +
            " ON a.id = b.id " +
            " WHERE b.id is NULL " +
            " ) ";

    // The sixteen placeholders alternate pane name and category, four pairs for each of the four
    // subquery blocks, in the order they appear in the SQL. Any change to the query must keep this
    // list in step.
    ArrayList<String> args = new ArrayList<>();

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    int count = Integer.MAX_VALUE - 1;

    if (cur.getCount() == 0) {

        cur.close();
        return count;

    } else {

        cur.moveToFirst();
        count = cur.getInt(0);
        cur.close();

    }

    return count;

} catch (Exception e) {
    return Integer.MAX_VALUE - 1;
}

}

public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, String panesName, String category) {

try {

    // This is the same row set as getNumberOfDisplayUnitsInPanesOfNameForCategory, with LIMIT
    // offset,1 picking the index-th row counting from zero.
    String sql = "SELECT id, attr1, attr2 FROM ( " +
            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id,  attr AS attr1 FROM panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) a " +

            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) b " +
            " ON a.id = b.id " +

            " UNION ALL " +

            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr1 FROM panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) b " +
            " ON a.id = b.id " +
            " WHERE b.id is NULL " +
            " )" +
            "LIMIT ?, 1";


// 정상적인 POSITION을 전달한 경우 위 SQL은 1개의 RECORD를 반환함.
    ArrayList<String> args = new ArrayList<>();

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(String.format("%d", index));

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    DisplayUnit displayUnit = null;

    if (cur.getCount() == 0) {

        cur.close();
        return null;

    } else {

        cur.moveToFirst();
        String identifier = cur.getString(0);
        HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cur.getString(1));
        HashMap<String, Object> attr2 = this.getDictionaryWithUTF8String(cur.getString(2));
        HashMap<String, Object> dataDict = new HashMap<>();
        // As in the other pane readers, aux attr overrides main attr on a shared key.
        dataDict.putAll(attr1);
        dataDict.putAll(attr2);
        displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
        cur.close();

    }

    return displayUnit;

} catch (Exception e) {
    return null;
}

}

public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(Range range, String panesName, String category) {
return null;
}

public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {

try {

    String sql = "SELECT id, attr1, attr2 FROM ( " +
            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id,  attr AS attr1 FROM panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) a " +

            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) b " +
            " ON a.id = b.id " +

            " UNION ALL " +

            " SELECT a.id AS id, attr1, attr2 FROM " +
            " ( " +
            "   SELECT id, attr AS attr2 FROM aux.panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) a " +
            " LEFT JOIN " +
            " ( " +
            "   SELECT id, attr AS attr1 FROM panes WHERE id IN " +
            "   ( " +
            "     SELECT id FROM ( " +
            "       SELECT id FROM panes_to_category WHERE panes = ? AND category = ? " +

            "       UNION ALL " +

            "       SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? " +
            "     ) " +
            "   ) ORDER BY rowid  " +
            " ) b " +
            " ON a.id = b.id " +
            " WHERE b.id is NULL " +
            " ) ";

    ArrayList<String> args = new ArrayList<>();

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    args.add(panesName);
    args.add(category);
    args.add(panesName);
    args.add(category);

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));
    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

    if (cur.moveToFirst()) {

        while (!cur.isAfterLast()) {

            String identifier = cur.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cur.getString(1));
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cur.getString(2));
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.putAll(attr1);
            dataDict.putAll(attr2);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
            displayUnits.add(displayUnit);
            cur.moveToNext();

        }

    }

    cur.close();

    return displayUnits;

} catch (Exception e) {
    return null;
}

}

/**
 * Any failure, including a null displayUnit, is swallowed, and the caller gets no sign that
 * nothing was stored.
 */
public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String panesName) {

try {

    // Writes go only to the attached aux database, and the main file is never changed here. The
    // pane readers merge aux attr over main attr, so a saved unit overrides the main row with the
    // same id on the next read. INSERT OR REPLACE replaces an existing row with the same key
    // instead of failing.
    String sql = "INSERT OR REPLACE INTO aux.panes (id, panes, attr) VALUES (?, ?, ?)";
    ArrayList<String> args = new ArrayList<>();

    args.add(displayUnit.getIdentifier());
    args.add(panesName);
    args.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));

    Cursor cur = this.mDatabase.rawQuery(sql, args.toArray(new String[0]));

    // moving the cursor makes the statement actually run
    cur.moveToLast();
    cur.close();

} catch (Exception e) { }

}

    /**
     * Returns the pane unit with this identifier, with attributes merged from both schemas, or
     * null when neither schema has it or anything fails.
     */
    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String panesName) {
        DisplayUnit displayUnit = null;
        try {
            // Emulates a full outer join with LEFT JOIN and UNION ALL. The first half yields main
            // rows, with any aux match in attr2. The second half adds aux-only rows (b.id is
            // NULL), whose attr1 is NULL. A unit present in both schemas therefore comes back
            // once, not twice.
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM panes " +
                    "WHERE id = ? AND panes = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.panes " +
                    "WHERE id = ? AND panes = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.panes " +
                    "WHERE id = ? AND panes = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM panes " +
                    "WHERE id = ? AND panes = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") ";
            // Placeholders bind in textual order, so the four id/panes pairs must stay in this
            // order to line up with the four subqueries.
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                // Only the first row is used, so if one schema holds the same id more than once,
                // the other rows are ignored.
                cursor.moveToFirst();
                // One of the two columns is NULL whenever the unit exists in only one schema.
                HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> dataDict = new HashMap<>();
                // Aux attributes go in last, so for a key present in both, the aux value wins. For
                // example, main {title:"A", color:"red"} and aux {title:"B"} give {title:"B",
                // color:"red"}.
                dataDict.putAll(dict1);
                dataDict.putAll(dict2);

                displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Deletes only the aux row. A unit that also lives in the main table stays visible to the
     * getters and the has-checks.
     */
    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String panesName) {
        try {
            String sql = "DELETE FROM aux.panes WHERE id = ? AND panes = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(panesName);
            // rawQuery does not run the statement until the cursor is moved, so moveToLast is what
            // actually executes the DELETE. Dropping it would leave the row in place.
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes aux pane rows whose ids are mapped to this category in the aux mapping table. The
     * panes filter applies only to the mapping, so rows with the same id under other pane names
     * are deleted as well. The mapping rows themselves are kept.
     */
    public void removeDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {
        try {
            String sql = "DELETE FROM aux.panes WHERE id IN ( SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ";
            ArrayList<String> args = new ArrayList<>();
            args.add(panesName);
            args.add(category);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears every aux row for this pane name, leaving main rows untouched.
     */
    public void removeDisplayUnitsInPanesOfName(String panesName) {
        try {
            String sql = "DELETE FROM aux.panes WHERE panes = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(panesName);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * True when either schema has this id under this pane name.
     */
    public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String panesName) {
        boolean result = false;
        try {
            // COUNT(*) always yields exactly one row, so the getCount() == 0 branch only guards an
            // unusual cursor. UNION ALL may count a unit twice, which does not matter because only
            // > 0 is tested.
            String sql = "SELECT COUNT(*) FROM ( " +
                    "SELECT id FROM panes WHERE id = ? AND panes = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.panes WHERE id = ? AND panes = ? " +
                    ") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                int numDisplayUnits = cursor.getInt(0);
                result = (numDisplayUnits > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Same check as above, but across every pane name.
     */
    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        boolean result = false;
        try {
            String sql = "SELECT COUNT(*) FROM ( " +
                    "SELECT id FROM panes WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.panes WHERE id = ? " +
                    ") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                int numDisplayUnits = cursor.getInt(0);
                result = (numDisplayUnits > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Inserts one aux mapping row per category, with the unit's owner stored in the panes column.
     */
    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            String sqlFormat = "INSERT INTO " +
                    "aux.panes_to_category (id, panes, category) VALUES %s";
            // The clause must hold one three-placeholder group per category, because the loop
            // below binds id, owner and category in that order for each entry.
            String valuesClause = getValuesClauseForCategories(categories);
            String sql = String.format(sqlFormat, valuesClause);
            ArrayList<String> args = new ArrayList<>();
            for (String category : categories) {
                args.add(displayUnit.getIdentifier());
                args.add(displayUnit.getOwner());
                args.add(category);
            }
            // As with the deletes, moveToLast is what executes the INSERT. A single multi-row
            // INSERT is atomic, so any failure drops the whole batch silently.
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes only aux mappings. Categories mapped in the main table remain.
     */
    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            String sqlFormat = "DELETE FROM aux.panes_to_category " +
                    "WHERE id = ? AND panes = ? AND category IN (%s)";
            // The clause must hold one placeholder per category; categories are bound after id and
            // owner.
            String inClause = getInClauseForCategories(categories);
            String sql = String.format(sqlFormat, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            for (String category : categories) {
                args.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns categories from both schemas: an empty list when there are none, or null on failure.
     * A category mapped in both schemas appears twice.
     */
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> result = null;
        try {
            String sql = "SELECT category FROM ( " +
                    "SELECT category FROM panes_to_category WHERE id = ? AND panes = ? " +
                    "UNION ALL " +
                    "SELECT category FROM aux.panes_to_category WHERE id = ? AND panes = ? " +
                    ") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            result = new ArrayList<>();

            if (cursor.moveToFirst() == true) {
                while (!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    result.add(category);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * True when any of the given categories is mapped to the unit in either schema.
     */
    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        boolean result;
        try {
            String sqlFormat = "SELECT COUNT(*) FROM ( " +
                    "SELECT id FROM panes_to_category WHERE id = ? AND panes = ? AND category IN (%s) " +
                    "UNION ALL " +
                    "SELECT id FROM aux.panes_to_category WHERE id = ? AND panes = ? AND category IN (%s) " +
                    ") ";
            // The same IN clause fills both %s slots, so the category list is bound twice, each
            // time after its own id/owner pair. For example, two categories give 2 + 2 + 2 + 2 = 8
            // arguments.
            String inClause = getInClauseForCategories(categories);
            String sql = String.format(sqlFormat, inClause, inClause);
            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            for (String category : categories) {
                args.add(category);
            }
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            for (String category : categories) {
                args.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                result = false;
            } else {
                cursor.moveToFirst();
                int numDisplayUnits = cursor.getInt(0);
                result = (numDisplayUnits > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Counts banner units across both schemas, counting an id once when it is in both. The
     * sentinel 2147483646 is Integer.MAX_VALUE - 1.
     */
    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        int result;
        try {
            String sql = "SELECT COUNT(id) FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL )";
            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                // sentinel returned when the count can't be read
                result = BaseKit.NotFound;
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            result = BaseKit.NotFound;
        }

        return result;
    }

    /**
     * LIMIT ?, 1 skips index rows and returns one, so index is zero-based: index 2 gives LIMIT 2,
     * 1, the third row. The outer query has no ORDER BY, so the position follows whatever order
     * SQLite produces for the union. An index past the end returns null.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        DisplayUnit displayUnit = null;
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL ) " +
                    "LIMIT ?, 1";

            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);
            // The offset is bound as decimal text, which SQLite converts to an integer for LIMIT.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> dataDict = new HashMap<>();
                dataDict.putAll(dict1);
                dataDict.putAll(dict2);

                displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(Range range, String bannerName) {
        return null;
    }

    /**
     * Returns every unit of the banner: an empty list when there are none, or null on failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String bannerName) {
        ArrayList<DisplayUnit> result;
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL ) ";

            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            result = new ArrayList<>();

            if (cursor.moveToFirst() == true) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> dataDict = new HashMap<>();
                    dataDict.putAll(dict1);
                    dataDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);

                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Counts only ids mapped to the category in either schema's banner_to_category table. The
     * banner filter applies to the mapping, not to the banners tables.
     */
    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        // sentinel returned when the count can't be read
        int result = BaseKit.NotFound;
        try {
            // Each ORDER BY rowid orders only its own derived table. It does not fix the order of
            // the joined and unioned result.
            String sql = "SELECT COUNT(id) FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) " +
                    "a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) b " +
                    "ON a.id = b.id WHERE b.id is NULL )";
            // Sixteen arguments are needed. Each of the four outer subqueries contains an inner
            // UNION ALL with two banner/category pairs, giving 4 × 2 × 2 = 16, bound in textual
            // order.
            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            // With no row, result keeps the sentinel set above.
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = BaseKit.NotFound;
        }
        return result;
    }

    /**
     * Index lookup over the category-filtered set, with the same zero-based LIMIT semantics as the
     * unfiltered version.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String bannerName, String category) {
        DisplayUnit displayUnit = null;
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) " +
                    "a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) b " +
                    "ON a.id = b.id WHERE b.id is NULL )" +
                    "LIMIT ?, 1";

            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            // The LIMIT offset must be bound last, because its placeholder follows all sixteen
            // banner/category ones.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> dataDict = new HashMap<>();
                dataDict.putAll(dict1);
                dataDict.putAll(dict2);

                displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }

        return displayUnit;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(Range range, String bannerName, String category) {
        return null;
    }

    /**
     * Returns every unit of the banner mapped to the category in either schema: an empty list when
     * there are none, or null on failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        ArrayList<DisplayUnit> result;
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) " +
                    "a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) b " +
                    "ON a.id = b.id WHERE b.id is NULL )";

            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            result = new ArrayList<>();

            if (cursor.moveToFirst() == true) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> dataDict = new HashMap<>();
                    dataDict.putAll(dict1);
                    dataDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    // Banner

    // 指定した項目をバナーに設定する。
    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String bannerName) {
        // Every writer in this class runs its statement through rawQuery rather than execSQL. The
        // statement only executes when the cursor is first moved, so the moveToLast call is what
        // applies the insert. All writes go to the aux tables. Any exception is swallowed, so a
        // failed write gives no sign to the caller.
        try {
            // OR REPLACE lets a repeat call for a conflicting aux row overwrite it instead of
            // failing. The attributes are stored as JSON text written from the unit's data
            // dictionary.
            String queryString = "INSERT OR REPLACE INTO aux.banners (id, banner, attr) VALUES (?, ?, ?)";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(bannerName);
            queryArgs.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    // バナーに指定されている項目を取得する。
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        DisplayUnit displayUnit;
        try {
            // This merges the two tables into one row per id. The first half takes every main row
            // and LEFT JOINs any aux row with the same id, so attr2 may be NULL. The second half
            // adds aux rows that have no main counterpart, so attr1 is NULL there. The eight
            // arguments follow that order in pairs of (id, banner).
            String queryString = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM banners WHERE id = ? AND banner = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE id = ? AND banner = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.banners WHERE id = ? AND banner = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE id = ? AND banner = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                displayUnit = null;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> attr = new HashMap<String, Object>();
                attr.putAll(attr1);
                // attr2 is applied after attr1, so a key found in both the aux and main attributes
                // takes the aux value. Swapping these two lines would let main data win.
                attr.putAll(attr2);
                // The unit is built with type "banner" and the banner name as its owner. The
                // identifier comes from the argument, not from the row.
                displayUnit = new DisplayUnit(identifier, "banner", bannerName, attr);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    // バナーから指定した項目を削除する。
    public void removeDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        try {
            // Only the aux row is removed. A matching row in banners stays, so the has and get
            // methods can still find the item afterwards.
            String queryString = "DELETE FROM aux.banners WHERE id = ? AND banner = ?";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    // バナーから項目を削除する。
    public void removeDisplayUnitsInBannerOfName(String bannerName) {
        try {
            String queryString = "DELETE FROM aux.banners WHERE banner = ?";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(bannerName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    // バナーから指定したカテゴリーに属する項目を削除する。
    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        try {
            // The subquery selects ids by banner and category, but the outer DELETE matches on id
            // alone. An id listed under this banner and category is therefore removed from
            // aux.banners for every banner it appears in.
            String queryString = "DELETE FROM aux.banners WHERE id IN ( SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(bannerName);
            queryArgs.add(category);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    // 指定した項目がバナーに指定されているかどうか確認する。
    public boolean hasDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        boolean result;
        try {
            // UNION ALL keeps a row from each table, so an id in both counts 2. Only count > 0
            // matters here.
            String queryString = "SELECT COUNT(*) FROM ( SELECT id FROM banners WHERE id = ? AND banner = ? UNION ALL SELECT id FROM aux.banners WHERE id = ? AND banner = ? ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                result = false;
            }
            else {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                result = (count > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // 指定した項目がどこかのバナーに指定されているかどうか確認する。
    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        boolean result;
        try {
            // This checks every banner in both tables, not one named banner.
            String queryString = "SELECT COUNT(*) FROM ( SELECT id FROM banners WHERE id = ? UNION ALL SELECT id FROM aux.banners WHERE id = ? ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(identifier);
            queryArgs.add(identifier);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                result = false;
            }
            else {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                result = (count > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            // getValuesClauseForCategories must produce one placeholder group per category, each
            // with three placeholders. The loop below adds three arguments per category in (id,
            // owner, category) order.
            String queryFormat = "INSERT INTO aux.banner_to_category (id, banner, category) VALUES %s";
            String valuesClause = getValuesClauseForCategories(categories);
            String queryString = String.format(queryFormat, valuesClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            for (String category: categories) {
                queryArgs.add(displayUnit.getIdentifier());
                // The banner column of banner_to_category receives the unit's owner, not a
                // separate banner name.
                queryArgs.add(displayUnit.getOwner());
                queryArgs.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            // The first two placeholders are id and owner; the IN list placeholders come after
            // them, one per category.
            String queryFormat = "DELETE FROM aux.banner_to_category WHERE id = ? AND banner = ? AND category IN (%s)";
            String inClause = getInClauseForCategories(categories);
            String queryString = String.format(queryFormat, inClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            for (String category: categories) {
                queryArgs.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> categories;
        try {
            // UNION ALL keeps duplicates, so a category stored in both tables appears twice. No
            // match gives an empty list; an exception gives null.
            String queryString = "SELECT category FROM ( SELECT category FROM banner_to_category WHERE id = ? AND banner = ? UNION ALL SELECT category FROM aux.banner_to_category WHERE id = ? AND banner = ? ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            categories = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    categories.add(category);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            categories = null;
        }
        return categories;
    }

    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        boolean result;
        try {
            String queryFormat = "SELECT COUNT(*) FROM (SELECT id FROM banner_to_category WHERE id = ? AND banner = ? AND category IN (%s) UNION ALL SELECT id FROM aux.banner_to_category WHERE id = ? AND banner = ? AND category IN (%s) ) ";
            String inClause = getInClauseForCategories(categories);
            // The same IN clause fills both %s slots. The argument list repeats id, owner and
            // categories once for each half, in the same order.
            String queryString = String.format(queryFormat, inClause, inClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            for (String category: categories) {
                queryArgs.add(category);
            }
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            for (String category: categories) {
                queryArgs.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                result = false;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                result = (count > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // Showcase

    // ショーケースに登録された項目数を取得する。
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName) {
        int result;
        try {
            // Uses the same main-then-aux-only merge as the banner lookup, so an id present in
            // both tables is counted once. For example, main {A,B,C} and aux {B,D} give A, B, C,
            // D, a count of 4.
            String queryString = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                // Integer.MAX_VALUE - 1 is returned both here and on any exception, so callers
                // cannot tell a failure from a real count by range alone.
                result = Integer.MAX_VALUE - 1;
            }
            else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            result = Integer.MAX_VALUE - 1;
        }
        return result;
    }

    // 指定した位置の項目を取得する。
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName) {
        DisplayUnit displayUnit;
        try {
            // The LIMIT takes the offset first and then a row count of 1. The index runs over the
            // combined list: main rows first, then aux-only rows. With main {A,B,C} and aux {B,D},
            // index 3 is D and index 4 returns null.
            String queryString = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            // Bind arguments are strings, so the index is formatted as text for the LIMIT offset.
            queryArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                displayUnit = null;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> attr = new HashMap<String, Object>();
                attr.putAll(attr1);
                attr.putAll(attr2);
                displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    // 指定した位置の項目を指定したソートルールに従って取得する。
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, CatalogSortRule sortRule) {
        DisplayUnit displayUnit;
        try {
            // The two %s slots are different ORDER BY clauses. The first applies to the main
            // subquery and the second to the aux-only subquery, so each half is ordered on its own
            // before the halves are concatenated.
            String queryFormat = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            // true selects the clause for the aux table. The two results must stay in this order
            // to match the %s slots in queryFormat.
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);
            String queryString = String.format(queryFormat, orderClause, auxOrderClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                displayUnit = null;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> attr = new HashMap<String, Object>();
                attr.putAll(attr1);
                attr.putAll(attr2);
                displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    // 指定した範囲の項目を取得する。
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            String queryString = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, ?";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            // Range fields are cast to int before formatting. Location is the LIMIT offset and
            // length is the maximum number of rows returned.
            queryArgs.add(String.format("%d", (int) range.location));
            queryArgs.add(String.format("%d", (int) range.length));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            // No matching rows gives an empty list; only an exception gives null.
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    // 指定した範囲の項目を指定したソートルールに従って取得する。
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            String queryFormat = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, ?";
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);
            String queryString = String.format(queryFormat, orderClause, auxOrderClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(String.format("%d", (int) range.location));
            queryArgs.add(String.format("%d", (int) range.length));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    // ショーケースに登録された項目数を取得する。
    // 指定したメンバーシップ情報を保持する項目のみに絞り込んで項目数を取得する。
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName, String membership) {
        int result;
        try {
            // The membership filter applies only to the main half. Aux-only rows in the second
            // half are counted whatever their membership.
            String queryString = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            // The order must match the placeholders: showcase and showcase for the membership
            // subquery, membership, then three more showcase values for the joins.
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(membership);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                result = Integer.MAX_VALUE - 1;
            }
            else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            result = Integer.MAX_VALUE - 1;
        }
        return result;
    }

    // 指定した位置の項目を取得する。ショーケースに登録された項目のうち、指定したメンバーシップ情報を保持する項目のみを対象とする。
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName, String membership) {
        DisplayUnit displayUnit;
        try {
            // Main rows are ordered by rowid before the join. As in the count above, aux-only rows
            // are not filtered by membership, so the index range matches the count given for the
            // same showcase and membership.
            String queryString = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(membership);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                displayUnit = null;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> attr = new HashMap<String, Object>();
                attr.putAll(attr1);
                attr.putAll(attr2);
                displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

	// - showcases

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, String membership, CatalogSortRule sortRule) {
		try {
			// The outer query has no ORDER BY, so the LIMIT offset counts over whatever order the
			// union produces. Branch one yields main rows with matching aux attrs. Branch two
			// yields aux rows with no main match. An id in both tables comes out once, from branch
			// one, as long as id is unique within each table.
			String sql = "SELECT id, attr1, attr2 FROM ( " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
									") " +
								") ORDER BY %s " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
							") b ON a.id = b.id " +
							"UNION ALL " +
								"SELECT a.id AS id, attr1, attr2 FROM ( " +
									"SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s " +
								") a LEFT JOIN ( " +
									"SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
								") b ON a.id = b.id WHERE b.id is NULL " +
						") LIMIT ?, 1";
			String order1 = this.getOrderClauseForSortRule(sortRule, false);
			// The second argument is true only for the clause placed in the aux-only branch.
			String order2 = this.getOrderClauseForSortRule(sortRule, true);
			// The order clauses are spliced into the SQL text, not bound, and the whole string
			// passes through String.format. Any literal % later added to this SQL must be written
			// as %% or formatting breaks.
			sql = String.format(sql, order1, order2);
			// Values bind to the ? marks in text order: showcase and membership for the membership
			// subquery, then showcase for the aux join, the aux-only branch and its main join,
			// then the offset.
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(membership);
			params.add(showcaseName);
			params.add(showcaseName);
			params.add(showcaseName);
			params.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			// An index at or past the end of the combined rows leaves the cursor empty and yields
			// null. Any exception also yields null.
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			String itemName = cursor.getString(0);
			String jsonString1 = cursor.getString(1);
			String jsonString2 = cursor.getString(2);
			HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
			HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
			HashMap<String, Object> dataDict = new HashMap<String, Object>();
			// Putting dict2 last lets keys from aux.showcases overwrite the same keys from the
			// main table.
			dataDict.putAll(dict1);
			dataDict.putAll(dict2);
			DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
			cursor.close();
			return displayUnit;
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Same union as the sorted variant, with no ORDER BY anywhere, so rows come in whatever order
     * SQLite produces. Here the main showcases rows are also filtered by showcase.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName, String membership) {
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                                "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( " +
                                    "SELECT id FROM ( " +
                                        "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                                    ") " +
                                ") " +
                            ") a LEFT JOIN ( " +
                                "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                                ") a LEFT JOIN ( " +
                                    "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                                ") b ON a.id = b.id WHERE b.id is NULL " +
                        ") LIMIT ?, ?";
            // Eight values for eight ? marks: showcase for the main table, showcase and membership
            // for the membership subquery, three more showcase values, then offset and count.
            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(membership);
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(showcaseName);
            // SQLite reads LIMIT a, b as offset a, count b. Location 20 with length 10 returns the
            // 21st through 30th rows, and a negative length removes the upper bound. The casts are
            // there because %d accepts only integral types.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            // An empty list means no rows matched. Null, from the catch, means the query or JSON
            // handling failed.
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String itemName = cursor.getString(0);
                    String jsonString1 = cursor.getString(1);
                    String jsonString2 = cursor.getString(2);
                    HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
                    HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(dict1);
                    dataDict.putAll(dict2);
                    DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Range form of getDisplayUnitAtIndexInShowcaseOfNameWithSortRule: same SQL and binding order,
	 * ending in offset and count instead of a single row.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, String membership, CatalogSortRule sortRule) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM ( " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
									") " +
								") ORDER BY %s " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
							") b ON a.id = b.id " +
							"UNION ALL " +
								"SELECT a.id AS id, attr1, attr2 FROM ( " +
									"SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s " +
								") a LEFT JOIN ( " +
									"SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
								") b ON a.id = b.id WHERE b.id is NULL " +
						") LIMIT ?, ?";
			String order1 = this.getOrderClauseForSortRule(sortRule, false);
			String order2 = this.getOrderClauseForSortRule(sortRule, true);
			sql = String.format(sql, order1, order2);
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(membership);
			params.add(showcaseName);
			params.add(showcaseName);
			params.add(showcaseName);
			params.add(String.format("%d", (int)range.location));
			params.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
			// moveToFirst returns false on an empty cursor, so the loop is skipped and an empty
			// list is returned.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String itemName = cursor.getString(0);
					String jsonString1 = cursor.getString(1);
					String jsonString2 = cursor.getString(2);
					HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
					HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
					HashMap<String, Object> dataDict = new HashMap<String, Object>();
					dataDict.putAll(dict1);
					dataDict.putAll(dict2);
					DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
					displayUnits.add(displayUnit);
					cursor.moveToNext();
				}
			}
			cursor.close();
			return displayUnits;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Counts ids for a showcase and category whose mapping may sit in either the main or the aux
	 * showcase_to_category table. Each lookup goes through IN, so an id mapped in both tables is
	 * counted once per branch, not twice.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
		try {
			String sql = "SELECT COUNT(id) FROM ( " +
						"SELECT a.id AS id, attr1, attr2 FROM ( " +
							"SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") " +
						") a LEFT JOIN ( " +
							"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") " +
						") b ON a.id = b.id " +
						"UNION ALL " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") " +
							") b ON a.id = b.id WHERE b.id is NULL " +
					")";
			// Sixteen values: four id subqueries, each reading two mapping tables, each needing
			// showcase and category (4 × 2 × 2 = 16).
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			// COUNT without GROUP BY always returns one row, so the failure value normally comes
			// from the catch, not from this branch.
			if (cursor.getCount() == 0) {
				cursor.close();
				// Failure returns 2147483646 (Integer.MAX_VALUE - 1), not 0. Callers cannot tell
				// it apart from a real count of that size.
				return BaseKit.NotFound;
			}
			cursor.moveToFirst();
			int numberOfDisplayUnits = cursor.getInt(0);
			cursor.close();
			return numberOfDisplayUnits;
		} catch (Exception e) {
			return BaseKit.NotFound;
		}
	}

	/**
	 * Same union as the count method, with each side ordered by rowid. Valid indexes run from 0 to
	 * that count minus 1, provided the data does not change between the calls.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM ( " +
						"SELECT a.id AS id, attr1, attr2 FROM ( " +
							"SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") ORDER BY rowid " +
						") a LEFT JOIN ( " +
							"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") ORDER BY rowid " +
						") b ON a.id = b.id " +
						"UNION ALL " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") ORDER BY rowid " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") ORDER BY rowid " +
							") b ON a.id = b.id WHERE b.id is NULL " +
					") LIMIT ?, 1";
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			// The seventeenth value is the offset; index 0 selects the first row of the union.
			params.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			String itemName = cursor.getString(0);
			String jsonString1 = cursor.getString(1);
			String jsonString2 = cursor.getString(2);
			HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
			HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
			HashMap<String, Object> dataDict = new HashMap<String, Object>();
			dataDict.putAll(dict1);
			dataDict.putAll(dict2);
			DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
			cursor.close();
			return displayUnit;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The sort clause orders only the leading showcases subquery of each branch; the joined side
	 * is unordered. Here the IN lists are unions directly, not wrapped in a further subquery.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String category, CatalogSortRule sortRule) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM ( " +
						"SELECT a.id AS id, attr1, attr2 FROM (" +
							"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
								"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
								"UNION ALL " +
								"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
							") " +
							"ORDER BY %s " +
						") a LEFT JOIN (" +
							"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
								"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
								"UNION ALL " +
								"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
							") " +
						") b ON a.id = b.id " +
						"UNION ALL " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
								"ORDER BY %s " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") b ON a.id = b.id WHERE b.id is NULL " +
					") LIMIT ?, 1";
			String order1 = this.getOrderClauseForSortRule(sortRule, false);
			String order2 = this.getOrderClauseForSortRule(sortRule, true);
			sql = String.format(sql, order1, order2);
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			// Seventeen values in all: sixteen showcase and category pairs, then the offset.
			params.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			String itemName = cursor.getString(0);
			String jsonString1 = cursor.getString(1);
			String jsonString2 = cursor.getString(2);
			HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
			HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
			HashMap<String, Object> dataDict = new HashMap<String, Object>();
			dataDict.putAll(dict1);
			dataDict.putAll(dict2);
			DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
			cursor.close();
			return displayUnit;
		} catch (Exception e) {
			// This is the only method here that logs the exception before returning null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Range over the same rowid-ordered union as getDisplayUnitAtIndexInShowcaseOfNameForCategory,
	 * so location and length line up with its single-index offsets.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String category) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM ( " +
						"SELECT a.id AS id, attr1, attr2 FROM ( " +
							"SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") ORDER BY rowid " +
						") a LEFT JOIN ( " +
							"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") ORDER BY rowid " +
						") b ON a.id = b.id " +
						"UNION ALL " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") ORDER BY rowid " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") ORDER BY rowid " +
							") b ON a.id = b.id WHERE b.id is NULL " +
					") LIMIT ?, ?";
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			// Offset then count; with location 0 and length 5, the first five rows come back.
			params.add(String.format("%d", (int)range.location));
			params.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
			// The loop runs until isAfterLast, so every row in the requested window is converted,
			// with attr2 keys winning over attr1 keys in each unit.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String itemName = cursor.getString(0);
					String jsonString1 = cursor.getString(1);
					String jsonString2 = cursor.getString(2);
					HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
					HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
					HashMap<String, Object> dataDict = new HashMap<String, Object>();
					dataDict.putAll(dict1);
					dataDict.putAll(dict2);
					DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
					displayUnits.add(displayUnit);
					cursor.moveToNext();
				}
			}
			cursor.close();
			return displayUnits;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sorted range form: order1 orders main showcases rows in branch one, and order2 orders
	 * aux-only rows in branch two.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String category, CatalogSortRule sortRule) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM (" +
						"SELECT a.id AS id, attr1, attr2 FROM (" +
							"SELECT id,  attr AS attr1 FROM showcases WHERE id IN (" +
								"SELECT id FROM (" +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") ORDER BY %s " +
						") a LEFT JOIN (" +
							"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") " +
						") b ON a.id = b.id " +
						"UNION ALL " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") ORDER BY %s " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") " +
							") b ON a.id = b.id WHERE b.id is NULL " +
					") LIMIT ?, ?";
			String order1 = this.getOrderClauseForSortRule(sortRule, false);
			String order2 = this.getOrderClauseForSortRule(sortRule, true);
			// Both %s marks are filled before the ? values bind, so the sort clause text must
			// itself contain no ? or % characters.
			sql = String.format(sql, order1, order2);
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			// The range values follow all sixteen pair values because LIMIT ?, ? is the last
			// placeholder pair in the text.
			params.add(String.format("%d", (int)range.location));
			params.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String itemName = cursor.getString(0);
					String jsonString1 = cursor.getString(1);
					String jsonString2 = cursor.getString(2);
					HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
					HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
					HashMap<String, Object> dataDict = new HashMap<String, Object>();
					dataDict.putAll(dict1);
					dataDict.putAll(dict2);
					DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
					displayUnits.add(displayUnit);
					cursor.moveToNext();
				}
			}
			cursor.close();
			return displayUnits;
		} catch (Exception e) {
			return null;
		}
	}

    /*!
     * @brief getNumberOfDisplayUnitsInShowcaseOfNameForCategory
     * @details 카테고리의 전시 컨텐츠 개수를 구한다.
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @return int 구할 수 없으면 2147483646
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category, String membership) {
        int count = 0;

        try {
            // First arm: main rows whose id is in either database's showcase_to_category and also
            // in main's showcase_to_membership, left-joined to the aux row with the same id.
            // Second arm: aux rows with no category-matching main row. The anti-join checks main
            // rows by category only. An id that exists in main but fails the membership test is
            // therefore dropped from both arms, not picked up from aux. An aux-only id is never
            // checked against membership.
            String sql = "SELECT COUNT(id) FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ")";

            // Arguments bind positionally to the eighteen placeholders. Every pair is
            // (showcaseName, category) except the third, which is (showcaseName, membership) for
            // the membership subquery. Reordering the SQL means reordering these adds.
            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            // An aggregate query normally yields exactly one row, so the empty branch is a
            // fallback. Both it and the catch return 2147483646, one less than Integer.MAX_VALUE,
            // which callers must treat as "unknown", not as a real count.
            if (cursor.getCount() == 0) {
                cursor.close();
                count = BaseKit.NotFound;
            } else {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            count = BaseKit.NotFound;
        }

        return count;
    }

    /*!
     * @brief getDisplayUnitAtIndexInShowcaseOfNameForCategory
     * @details 카테고리의 인덱스에 해당하는 DisplayUnit을 전시회에서 가져온다.
     * @param int index
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @return DisplayUnit 없으면 null 리턴
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category, String membership) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, 1";

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            // The offset is bound as the decimal text of index, after the eighteen category and
            // membership values.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String id = cursor.getString(0);
                // Column 1 is the main database's attr and column 2 is the aux attr. For aux-only
                // rows the left join leaves column 1 NULL, and for main rows without an aux match
                // column 2 is NULL.
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                HashMap<String, Object> attr = new HashMap<>();
                // attr2 is applied second, so on a key present in both the aux value wins.
                // Swapping these two lines would flip that precedence.
                attr.putAll(attr1);
                attr.putAll(attr2);

                // The unit id is the showcases id, and "showcase" is passed as the unit's kind for
                // every unit built here.
                displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }

        return displayUnit;
    }

    /*!
     * @brief getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule
     * @details 카테고리의 인덱스에 해당하는 DisplayUnit을 전시회에서 정렬기준에 따라 가져온다.
     * @param int index
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @param CatalogSortRule sortRule
     * @return DisplayUnit 없으면 null 리턴
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName,
                                                                                    String category, String membership, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            // The two %s markers are filled by String.format below. A literal percent sign added
            // to this text would have to be written as %% or the format call would fail.
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM (" +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY %s " +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, 1";

            // The first %s orders the main-database arm and the second orders the aux arm, hence
            // false then true. The returned clauses are spliced into the SQL text, not bound.
            String order1ClauseFormat = getOrderClauseForSortRule(sortRule, false);
            String order2ClauseFormat = getOrderClauseForSortRule(sortRule, true);

            sql = String.format(sql, order1ClauseFormat, order2ClauseFormat);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String id = cursor.getString(0);
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                HashMap<String, Object> attr = new HashMap<>();
                attr.putAll(attr1);
                attr.putAll(attr2);

                displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            displayUnit = null;
        }

        return displayUnit;
    }

    /*!
     * @brief getDisplayUnitsAtRangeInShowcaseOfNameForCategory
     * @details 카테고리에 해당하는 DisplayUnit을 전시회에서 범위만큼 가져온다.
     * @param Range range
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @return ArrayList<DisplayUnit> 실패하면 null 리턴
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String category, String membership) {
        ArrayList<DisplayUnit> displayUnits = null;

        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            // location and length are cast to int before formatting and fill the last two
            // placeholders, offset first, then count.
            args.add(String.format("%d", (int) range.location));

            args.add(String.format("%d", (int) range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            // The list is created before reading, so no matching rows gives an empty list, while
            // any exception gives null. Callers can tell "nothing here" from "failed".
            displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {

                while(!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> attr = new HashMap<>();
                    // As in the single-row lookup, aux attributes overwrite main ones with the
                    // same key.
                    attr.putAll(attr1);
                    attr.putAll(attr2);

                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }

        return displayUnits;
    }

    /*!
     * @brief getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule
     * @details 카테고리에 해당하는 DisplayUnit을 전시회에서 정렬기준에 따라 범위만큼 가져온다.
     * @param Range range
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @param CatalogSortRule sortRule
     * @return ArrayList<DisplayUnit> 정렬된 데이터를 반환한다. 실패하면 null 리턴
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName,
                                                                                                String category, String membership, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;

        try {
            String sql = "SELECT id, attr1, attr2 FROM (" +
                    "SELECT a.id AS id, attr1, attr2 FROM (" +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN (" +
                    "SELECT id FROM (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY %s " +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, ?";

            // false fills the main-arm ORDER BY and true the aux-arm ORDER BY, in the order the %s
            // markers appear.
            String order1ClauseFormat = getOrderClauseForSortRule(sortRule, false);
            String order2ClauseFormat = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, order1ClauseFormat, order2ClauseFormat);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(String.format("%d", (int) range.location));
            args.add(String.format("%d", (int) range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);

                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }

        return displayUnits;
    }

    /*!
     * @brief getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers
     * @details 식별자들의 전시컨텐츠 개수를 가져온다.
     * @param String showcaseName
     * @param ArrayList<String> identifiers
     * @return int 구할 수 없으면 2147483646
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> identifiers) {
        int count = 0;

        try {
            String sql = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND series IN (%s)";
            // The identifier list is formatted into the SQL text, so showcaseName is the only
            // bound argument here.
            String identifiersAsClause = getInClauseForIdentifiers(identifiers);
            sql = String.format(sql, identifiersAsClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                count = BaseKit.NotFound;
            } else {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            count = BaseKit.NotFound;
        }

        return count;
    }

    /*!
     * @brief getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers
     * @details 식별자들의 해당 Index에 있는 컨텐츠를 전시회에서 가져온다.
     * @param int index
     * @param String showcaseName
     * @param ArrayList<String> identifiers
     * @return DisplayUnit 없으면 null 리턴
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, ArrayList<String> identifiers) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) LIMIT ?, 1";
            String identifiersAsClause = getInClauseForIdentifiers(identifiers);
            sql = String.format(sql, identifiersAsClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                String id = cursor.getString(0);
                HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));

                // Copies the parsed attributes into a new map before handing them to DisplayUnit.
                HashMap<String, Object> dataDict = new HashMap<>();
                dataDict.putAll(attr);

                displayUnit = new DisplayUnit(id, "showcase", showcaseName, dataDict);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }

        return displayUnit;
    }

    /*!
     * @brief getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule
     * @details 식별자 중에서 index에 해당하는 컨텐츠를 전시회에서 정렬기준에 따라 가져온다.
     * @param int index
     * @param String showcaseName
     * @param ArrayList<String> identifiers
     * @param CatalogSortRule sortRule
     * @return DisplayUnit 없으면 null 리턴
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName,
                                                                                              ArrayList<String> identifiers, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String identifiersAsClause = getInClauseForIdentifiers(identifiers);
            String order1ClauseFormat = getOrderClauseForSortRule(sortRule, false);

            sql = String.format(sql, identifiersAsClause, order1ClauseFormat);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String id = cursor.getString(0);
                HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));

                HashMap<String, Object> dataDict = new HashMap<>();
                dataDict.putAll(attr);

                displayUnit = new DisplayUnit(id, "showcase", showcaseName, dataDict);

                cursor.close();
            }
        } catch(Exception e) {
            displayUnit = null;
        }

        return displayUnit;
    }

    /*!
     * @brief getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers
     * @param Range range
     * @param String showcaseName
     * @param ArrayList<String> identifiers
     * @return ArrayList<DisplayUnit> 실패하면 null 리턴
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, ArrayList<String> identifiers) {
        ArrayList<DisplayUnit> displayUnits = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) LIMIT ?, ?";
            String identifiersAsClause = getInClauseForIdentifiers(identifiers);
            sql = String.format(sql, identifiersAsClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(String.format("%d", (int) range.location));
            args.add(String.format("%d", (int) range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<>();
                    dataDict.putAll(attr);

                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, dataDict);

                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }

        return displayUnits;
    }

    // MARK: - Getting Showcase from Catalog Layer

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        // Returns one page of units from a showcase in sort-rule order. A page with no rows gives
        // an empty list, while any exception gives null, so callers must treat null and empty
        // differently.
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            // SQLite reads "LIMIT a, b" as offset a and count b, so location 20 with length 10
            // yields the 21st through 30th matching rows. The values are bound as text, which
            // SQLite accepts here because they convert to integers without loss.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    // If the attr column parses to null, putAll below throws. The catch then
                    // discards every unit read so far, and the method returns null.
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    // Copying into a new map gives each DisplayUnit its own top-level map, but the
                    // values inside are shared with the parsed map.
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Counts units in a showcase that also belong to the membership. 2147483646 comes back both
     * when the query fails and when no row is returned, so a caller must check for it before using
     * the result as a count or a loop bound.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        int number;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s)";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            // The showcase name is bound twice: once for showcases.showcase and once for the
            // membership subquery. The args must stay in the order of the ? marks in the template.
            args.add(showcaseName);
            args.add(membershipName);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                number = BaseKit.NotFound;
            }
            else {
                cursor.moveToFirst();
                number = cursor.getInt(0);
                cursor.close();
            }
        }
        catch (Exception e) {
            number = BaseKit.NotFound;
        }
        return number;
    }

    /**
     * Returns the unit at a zero-based position among membership matches. Returns null when the
     * position is past the end or when the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            // There is no ORDER BY here, so SQLite decides which row sits at a given index. Use
            // the WithSortRule variant when positions must stay the same across calls.
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(showcaseName);
            args.add(membershipName);
            // Index 0 is the first matching row, and "LIMIT ?, 1" returns at most one row.
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Same lookup as the unsorted index method, but positions follow the sort rule. Index n here
     * matches element n of the sorted range query for the same filters and rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Returns a page of membership matches with no defined order. A page past the end gives an
     * empty list, and any failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Returns a page of membership matches in sort-rule order. Pass the same sort rule used for
     * index lookups so that pages and single lookups agree.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Counts units in a category of the showcase. Here showcases.showcase is not compared; the
     * showcase name only filters showcase_to_category. Returns the same 2147483646 result on
     * failure or when no row comes back.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        int number;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s)";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            // These bind to showcase_to_category.showcase and then category, in the order of the ?
            // marks.
            args.add(showcaseName);
            args.add(categoryName);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                number = BaseKit.NotFound;
            }
            else {
                cursor.moveToFirst();
                number = cursor.getInt(0);
                cursor.close();
            }
        }
        catch (Exception e) {
            number = BaseKit.NotFound;
        }
        return number;
    }

    /**
     * Returns the unit at a zero-based position within a showcase category. Returns null past the
     * end or on failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Sorted variant of the category index lookup, where the position follows the sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Returns a page of category matches with no defined order. A page past the end gives an empty
     * list, and any failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Returns a page of category matches in sort-rule order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Counts units listed both in the category and in the membership; an id must appear in both
     * subqueries to count. Returns the same 2147483646 result on failure or when no row comes
     * back.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        int number;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s)";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);

            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            // Four values fill four ? marks: the category pair first, then the membership pair,
            // matching the order of the subqueries in the template.
            args.add(showcaseName);
            args.add(categoryName);
            args.add(showcaseName);
            args.add(membershipName);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                number = BaseKit.NotFound;
            }
            else {
                cursor.moveToFirst();
                number = cursor.getInt(0);
                cursor.close();
            }
        }
        catch (Exception e) {
            number = BaseKit.NotFound;
        }
        return number;
    }

    /**
     * Returns the unit at a zero-based position among ids that are in both the category and the
     * membership. Returns null past the end or on failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(showcaseName);
            args.add(membershipName);
            // The offset goes last because the LIMIT mark follows every WHERE mark in the
            // template.
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Sorted variant of the category-and-membership index lookup.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Returns a page of ids in both the category and the membership, with no defined order. A page
     * past the end gives an empty list, and any failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Returns one page of showcase rows that match the category, the membership and any listed
     * series, in sort-rule order. An empty match gives an empty list. Only a failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(
            Range range, String showcaseName,
            String category, String userServiceName,
            ArrayList<String> seriesIdentifiers,
            CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            // The ? markers bind in text order: showcase and category, then showcase and
            // membership, then offset and count. The binding list below must follow that order.
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            // The IN list and ORDER BY text are spliced into the SQL before binding, because a
            // single ? can stand for neither a value list nor a column. The bindings assume this
            // spliced text adds no ? markers of its own.
            sql = String.format(sql,
                    getInClauseForIdentifiers(seriesIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);
            // The showcase name is bound a second time because each subquery needs it.
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            // SQLite reads "LIMIT a, b" as offset a, count b. For example, location 20 and length
            // 10 return the 21st to 30th rows. A negative count means no upper bound in SQLite.
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            // rawQuery accepts only String arguments, so the numbers were formatted as decimal
            // text above.
            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<DisplayUnit>();

            // moveToFirst is false for an empty result, and the list then stays empty rather than
            // null.
            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    // If the parser yields null for a row, putAll throws. That drops the whole
                    // page, and the method returns null.
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    // Each unit gets a fresh map, so it never shares the parser's map.
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * Counts showcase rows for the item list. The WHERE clause matches the index and range queries
     * below that take no membership, so indexes from 0 to this count minus one select a row.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(
            String showcaseName,
            ArrayList<String> itemIdentifiers) {
        // 2147483646 is Integer.MAX_VALUE minus one. Callers get it both when no row comes back
        // and on any failure, so it cannot be told apart from a real count.
        int number = BaseKit.NotFound;

        try {
            String sql = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND item IN (%s)";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            // COUNT returns a single row, so this branch covers only a cursor with no rows.
            if (resultSet.getCount() == 0) {
                resultSet.close();
                return number;
            }

            resultSet.moveToFirst();
            number = resultSet.getInt(0);

            resultSet.close();
        } catch (Exception e) {
            return BaseKit.NotFound;
        }

        return number;
    }

    /**
     * Returns the row at a zero-based index: index 3 gives the 4th match. With no ORDER BY, SQLite
     * does not fix the row order, so the same index may give a different row from one call to the
     * next.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(
            int index, String showcaseName,
            ArrayList<String> itemIdentifiers) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            // null here means no row at that index. A failure also gives null, so callers cannot
            // tell the two apart.
            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Like the unsorted overload, but the sort rule fixes the order, so an index keeps pointing at
     * the same row while the data is unchanged.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(
            int index, String showcaseName,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Returns a page with no ORDER BY. Consecutive pages are not guaranteed to be disjoint or
     * complete.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(
            Range range, String showcaseName,
            ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * Sorted page over the same filter as the count without membership. The ORDER BY comes before
     * LIMIT, so the whole match set is sorted and then sliced.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
            Range range, String showcaseName,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * This overload also requires membership of the user service through showcase_to_membership.
     * Its filter matches the index and range overloads below that take userServiceName.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(
            String showcaseName, String userServiceName,
            ArrayList<String> itemIdentifiers) {
        int number = BaseKit.NotFound;

        try {
            // Bind order is showcase, showcase, membership. Any offset or count markers come after
            // the spliced IN list.
            String sql = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s)";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return number;
            }

            resultSet.moveToFirst();
            number = resultSet.getInt(0);

            resultSet.close();
        } catch (Exception e) {
            return BaseKit.NotFound;
        }

        return number;
    }

    /**
     * Zero-based, unsorted row lookup within the membership filter. Without ORDER BY, the row
     * order is not guaranteed.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(
            int index, String showcaseName,
            String userServiceName,
            ArrayList<String> itemIdentifiers) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            // The offset is bound last because its ? comes after the spliced IN list in the SQL
            // text.
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Sorted form of the membership lookup. The ORDER BY text is spliced in after the IN list,
     * matching the two %s in order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(
            int index, String showcaseName,
            String userServiceName,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Unsorted page within the membership filter. An empty match gives an empty list, and only a
     * failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(
            Range range, String showcaseName,
            String userServiceName,
            ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * Sorted page within the membership filter. Keep its WHERE clause in step with the count at
     * 247, so that page bounds worked out from that count stay valid.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
            Range range, String showcaseName,
            String userServiceName,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * Counts item rows linked to the category for this showcase. The showcase name filters
     * showcase_to_category here, not a column of showcases itself.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(
            String showcaseName, String category,
            ArrayList<String> itemIdentifiers) {
        int number = BaseKit.NotFound;

        try {
            // Only two values are bound: the showcase and the category, both used inside the
            // subquery.
            String sql = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s)";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return number;
            }

            resultSet.moveToFirst();
            number = resultSet.getInt(0);

            resultSet.close();
        } catch (Exception e) {
            return BaseKit.NotFound;
        }

        return number;
    }

    /**
     * Zero-based, unsorted lookup using the same filter as the category count. Without ORDER BY,
     * the order is not guaranteed.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(
            int index,
            String showcaseName,
            String category,
            ArrayList<String> itemIdentifiers) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s) LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Sorted category lookup. The index counts rows in sort-rule order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
            int index, String showcaseName,
            String category,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Unsorted page over the category filter. The offset and count bind after the showcase and
     * category.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
            Range range,
            String showcaseName,
            String category,
            ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s) LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    // CATEGORY AND SHOWCASE MEMBERS
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String showcaseName, String category, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            // This overload reads only the main showcases table and has no membership filter, so
            // aux overrides and aux-only units are not included. The IN list and ORDER BY text are
            // spliced in with String.format because neither can be a bound parameter.
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?";
            // itemIdentifiers add nothing to params, so the text from getInClauseForIdentifiers
            // goes into the SQL as is. Only the ? placeholders are bound, in order: showcase,
            // category, offset, count.
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            sql = String.format(sql, in, order);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            // LIMIT offset, count: range.location is the zero-based offset and range.length the
            // row count, each cast to int. Example: location 20, length 10 returns at most the
            // 21st to 30th rows.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String unitId = cursor.getString(0);
                    HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attributes= new HashMap<String, Object>();
                    attributes.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception e) {
        }

        // null comes only after an exception; a query with no matches returns an empty list.
        return null;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers)
    {
        try {
            // showcaseName is bound twice because both subqueries filter by showcase. The four ?
            // are showcase, category, showcase, membership.
            String sql = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s)";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            sql = String.format(sql, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                // With no row here, or after any exception below, the count is Integer.MAX_VALUE -
                // 1 rather than 0, and callers must treat that value as the failure result.
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
        }

        return BaseKit.NotFound;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers)
    {
        try {
            // Without ORDER BY, index counts rows in whatever order SQLite returns them. The
            // sorted overload below applies sortRule first. Only the main table is read.
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            sql = String.format(sql, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            // There is no row at that offset, for example when index is past the end, so the
            // result is null.
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String unitId = cursor.getString(0);
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> attributes= new HashMap<String, Object>();
            attributes.putAll(attr1);

            DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            sql = String.format(sql, in, order);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String unitId = cursor.getString(0);
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> attributes= new HashMap<String, Object>();
            attributes.putAll(attr1);

            DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range range, String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers)
    {
        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            sql = String.format(sql, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String unitId = cursor.getString(0);
                    HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attributes= new HashMap<String, Object>();
                    attributes.putAll(attr1);

                    DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception e) {
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            sql = String.format(sql, in, order);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String unitId = cursor.getString(0);
                    HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> attributes= new HashMap<String, Object>();
                    attributes.putAll(attr1);

                    DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception e) {
        }

        return null;
    }

    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String showcaseName)
    {
        try {
            // Writes go to aux.showcases only, since this class never writes the main showcases
            // table. An existing row is replaced only when the new one clashes with a unique key
            // on that table.
            String sql = "INSERT OR REPLACE INTO aux.showcases (id, showcase, attr) VALUES (?, ?, ?)";

            ArrayList<String> params = new ArrayList<String>();
            params.add(displayUnit.getIdentifier());
            params.add(showcaseName);
            // The unit's data dict is stored as JSON in attr, and the identifier lookup reads it
            // back as attr2.
            params.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));

            // Android's rawQuery does not run the statement until the cursor is moved, so
            // moveToLast is what makes the write execute before close. The remove and add methods
            // below rely on the same step.
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String unitId, String showcaseName)
    {
        try {
            // The UNION ALL of two LEFT JOINs acts as a full outer join on id. The first half
            // gives every main-table row with its aux row if one exists, and the second half adds
            // aux rows that have no main row (b.id is NULL). Each id comes back once, with attr1
            // from showcases and attr2 from aux.showcases, and either may be NULL. The eight
            // parameters are unitId, showcaseName pairs in the order of the placeholders.
            String sql = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE id = ? AND showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE id = ? AND showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE id = ? AND showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE id = ? AND showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(unitId);
            params.add(showcaseName);
            params.add(unitId);
            params.add(showcaseName);
            params.add(unitId);
            params.add(showcaseName);
            params.add(unitId);
            params.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attr2 = this.getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> attributes= new HashMap<String, Object>();
            attributes.putAll(attr1);
            // attr2 is merged after attr1, so for a key in both maps the aux value wins. Example:
            // main {"title":"A","price":3} and aux {"price":5} give {"title":"A","price":5}.
            attributes.putAll(attr2);

            DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
        }

        return null;
    }

    public void removeDisplayUnitForIdentifierInShowcaseOfName(String unitId, String showcaseName)
    {
        try {
            String sql = "DELETE FROM aux.showcases WHERE id = ? AND showcase = ?";

            ArrayList<String> params = new ArrayList<String>();
            params.add(unitId);
            params.add(showcaseName);

            // Moving the cursor is what executes the DELETE.
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInShowcaseOfName(String showcaseName)
    {
        try {
            String sql = "DELETE FROM aux.showcases WHERE showcase = ?";

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category)
    {
        try {
            // The subquery filters links by showcase and category, but the outer DELETE matches on
            // id alone, so a matching id is removed from aux.showcases under every showcase. The
            // rows in aux.showcase_to_category are left in place.
            String sql = "DELETE FROM aux.showcases WHERE id IN ( SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String unitId, String showcaseName)
    {
        try {
            // This is true when the id is in either table for that showcase. UNION ALL may count
            // it twice, which only matters as > 0.
            String sql = "SELECT COUNT(*) FROM ( SELECT id FROM showcases WHERE id = ? AND showcase = ? UNION ALL SELECT id FROM aux.showcases WHERE id = ? AND showcase = ? ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(unitId);
            params.add(showcaseName);
            params.add(unitId);
            params.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int count1 = cursor.getInt(0);
            cursor.close();
            if ( count1 > 0 ) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * This is the same check without a showcase filter, so a match under any showcase counts.
     */
    public boolean hasDisplayUnitForIdentifierInShowcases(String unitId)
    {
        try {
            String sql = "SELECT COUNT(*) FROM ( SELECT id FROM showcases WHERE id = ?"
                         + " UNION ALL SELECT id FROM aux.showcases WHERE id = ? ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(unitId);
            params.add(unitId);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int count1 = cursor.getInt(0);
            cursor.close();
            if ( count1 > 0 ) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String sql = "INSERT INTO aux.showcase_to_category (id, showcase, category) VALUES %s";
            String values = this.getValuesClauseForCategories(categories);
            // The params supply three values per category (id, owner, category) in that order, and
            // these must line up with the placeholders in the VALUES text. The unit's owner is
            // stored as the showcase.
            sql = String.format(sql, values);

            ArrayList<String> params = new ArrayList<String>();
            for ( String category : categories ) {
                params.add(displayUnit.getIdentifier());
                params.add(displayUnit.getOwner());
                params.add(category);
            }

            // A multi-row INSERT is one statement, so if a constraint rejects any row, no row is
            // added and the exception is dropped.
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String sql = "DELETE FROM aux.showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s)";
            String in = this.getInClauseForCategories(categories);
            sql = String.format(sql, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());
            for ( String category : categories ) {
                params.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit)
    {
        try {
            // UNION ALL keeps duplicates, so a category linked in both the main and aux table
            // appears twice in the result.
            String sql = "SELECT category FROM ( SELECT category FROM showcase_to_category WHERE id = ? AND showcase = ? UNION ALL SELECT category FROM aux.showcase_to_category WHERE id = ? AND showcase = ? ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<String> categories = new ArrayList<String>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String category = cursor.getString(0);
                    categories.add(category);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return categories;

        } catch (Exception e) {
        }

        return null;
    }

    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String sql = "SELECT COUNT(*) FROM (SELECT id FROM showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s) UNION ALL SELECT id FROM aux.showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s) )";
            String in = this.getInClauseForCategories(categories);
            // The same IN text is used for both halves, so the categories are bound twice: id,
            // owner and categories for the main table, then again for aux.
            sql = String.format(sql, in, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());
            for ( String category : categories ) {
                params.add(category);
            }
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());
            for ( String category : categories ) {
                params.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int count1 = cursor.getInt(0);
            cursor.close();
            if ( count1 > 0 ) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }


    // COLLECTION MEMBERS
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName)
    {
        try {
            // This uses the same full-outer-join pattern as the showcase lookup, so an id in both
            // collections and aux.collections is counted once, not twice.
            String sql = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,"
                    + "  attr AS attr1 FROM collections WHERE collection = ? ) a LEFT JOIN ( SELECT id,"
                    + " attr AS attr2 FROM aux.collections WHERE collection = ? ) b ON a.id = b.id UNION ALL"
                    + " SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? )"
                    + " a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id"
                    + " WHERE b.id is NULL ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
        }

        return BaseKit.NotFound;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName)
    {
        try {
            // LIMIT ?, 1 picks the one row at zero-based offset index from the merged set. With no
            // ORDER BY, the index follows whatever row order SQLite yields for the union.
            String sql = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,"
                         + "  attr AS attr1 FROM collections WHERE collection = ? ) a LEFT JOIN ( SELECT id, attr AS attr2"
                         + " FROM aux.collections WHERE collection = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id,"
                         + " attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) a"
                         + " LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id"
                         + " WHERE b.id is NULL ) LIMIT ?, 1";


            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            // The row may come from aux alone, in which case attr1 is NULL, or from the main table
            // alone, in which case attr2 is NULL.
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String unitId = cursor.getString(0);
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attr2 = this.getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> attributes= new HashMap<String, Object>();
            attributes.putAll(attr1);
            attributes.putAll(attr2);
            DisplayUnit displayUnit = new DisplayUnit(unitId, "collection", collectionName, attributes);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the unit at zero-based index in the sorted merged list. Returns null when index is
     * past the end or when any step throws.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;
        try {
            //
            // Step 1: Construct an unified SQL.
            // Main rows joined with their aux attributes, followed by the rows that exist only in aux.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM (" +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM (" +
                    "SELECT id,  attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1";

            // String.format fills the first %s (main subquery) with the main clause and the second
            // (aux subquery) with the aux clause, so the false/true order must match the template.
            // Every % in sql is read as a format specifier, so any literal % added to the SQL must
            // be written %%.
            String orderString = getOrderClauseForSortRule(sortRule, false);
            String orderStringAux = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, orderString, orderStringAux);

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Bind values follow the ? positions: main subquery, aux join, aux-only subquery, main
            // anti-join, then the offset.
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            // LIMIT ?, 1 is offset, count. Index 0 gives the first row; index 5 skips five rows
            // and returns the sixth.
            selectionArgs.add(String.format("%d", index));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            // A past-the-end offset returns no rows, which ends here with null rather than an
            // exception.
            int count = cursor.getCount();
            if (count == 0) {
                cursor.close();
                return displayUnit;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            String pk = cursor.getString(0);
            // attr1 is NULL for aux-only rows and attr2 is NULL for main rows without an aux
            // counterpart. Both are passed to getDictionaryWithUTF8String as they come.
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Step 3.1: Add.
            HashMap<String, Object> fullDict = new HashMap<String, Object>();
            // Aux attributes are put last, so on a duplicate key the aux value wins over the main
            // one.
            fullDict.putAll(dict1);
            fullDict.putAll(dict2);

            displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);

            // Step 4: Close.
            cursor.close();
        }
        catch (Exception e) {
            // A SQL error and a missing row both reach the caller as null.
            return null;
        }
        return displayUnit;
    }

    /**
     * Returns up to range.length units starting at range.location. The SQL has no ORDER BY, so row
     * order is left to SQLite.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName) {

        ArrayList< DisplayUnit > displayUnits;

        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?";


            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            // Location becomes the offset and length the count. Location 20 with length 10 gives
            // the rows at zero-based positions 20 to 29. SQLite treats a negative count as no
            // upper bound.
            selectionArgs.add(String.format("%d", (int) range.location));
            selectionArgs.add(String.format("%d", (int) range.length));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);

            // The list exists before the cursor is read, so an empty result gives an empty list.
            // Null means only that something threw.
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {

                    // Step 3.0: Get the cursor with SQL (single tuple)
                    String pk = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    // Step 3.1: Add.
                    HashMap<String, Object> fullDict = new HashMap<String, Object>();
                    fullDict.putAll(dict1);
                    fullDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);
                    displayUnits.add(displayUnit);

                    // Stepping past the last row makes isAfterLast true and ends the loop.
                    cursor.moveToNext();
                }
            }

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnits;
    }

    /**
     * Same as the unsorted range query, except each half is ordered by the clause built from
     * sortRule for its own table.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, CatalogSortRule sortRule) {

        ArrayList< DisplayUnit > displayUnits;

        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM (" +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM (" +
                    "SELECT id,  attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?";

            // The main clause fills the first %s and the aux clause the second. Swapping them
            // applies main columns to the aux subquery.
            String orderString = getOrderClauseForSortRule(sortRule, false);
            String orderStringAux = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, orderString, orderStringAux);

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(String.format("%d", (int) range.location));
            selectionArgs.add(String.format("%d", (int) range.length));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);

            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {

                    // Step 3.0: Get the cursor with SQL (single tuple)
                    String pk = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    // Step 3.1: Add.
                    HashMap<String, Object> fullDict = new HashMap<String, Object>();
                    fullDict.putAll(dict1);
                    fullDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnits;
    }

    /**
     * Counts the rows that the membership index and range queries page through. The membership
     * filter only narrows main rows; every aux-only row of the collection is counted whatever the
     * membership.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName, String membership) {
        int count = 0;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT COUNT(id) " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "AND id IN ( " +
                    "SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") ";

            //
            // Step 2: SQL
            //
            List<String> selectionArgs = new ArrayList<String>();
            // Order of ?: main collection, then collection and membership for
            // collection_to_membership, then the aux join, aux-only and anti-join collection
            // names.
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membership);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            // COUNT without GROUP BY always yields one row, so this branch only guards. The
            // fallback 0x7fffffff - 1 is 2147483646, returned here and on any exception, so a
            // failure shows up as a very large count, not as 0.
            if (cursor.getCount() == 0) {
                cursor.close();
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            count = cursor.getInt(0);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return BaseKit.NotFound;
        }
        return count;
    }

    /**
     * Returns the unit at zero-based index among members of the collection, with main rows ordered
     * by rowid, or null when index is past the end or anything throws.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName, String membership) {
        DisplayUnit displayUnit = null;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "AND id IN ( " +
                    "SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") " +
                    "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1";

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Binding order matches the ? order of the SQL; the membership value must stay third.
            selectionArgs.add(collectionName);  // 1
            selectionArgs.add(collectionName);  // 2
            selectionArgs.add(membership);      // 3
            selectionArgs.add(collectionName);  // 4
            selectionArgs.add(collectionName);  // 5
            selectionArgs.add(collectionName);  // 6
            // The offset is always the last ?, after the six filter values.
            selectionArgs.add(String.format("%d", index));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            String pk = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Step 3.1: Add.
            HashMap<String, Object> fullDict = new HashMap<String, Object>();
            fullDict.putAll(dict1);
            fullDict.putAll(dict2);

            displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * In this variant the main subquery does not test collections.collection. It keeps only ids
     * that collection_to_membership lists for the collection and membership. This leaves five
     * filter ? instead of six.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, String membership, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE id IN ( " +
                    "SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1";

            // The first %s is the main subquery and the second is the aux-only one, in that order.
            String orderString = getOrderClauseForSortRule(sortRule, false);
            String orderStringAux = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, orderString, orderStringAux);

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // The first two values feed collection_to_membership. This variant binds one
            // collection name fewer than the unsorted one, so copying bindings between them shifts
            // every later value.
            selectionArgs.add(collectionName);  // 1
            selectionArgs.add(membership);      // 2
            selectionArgs.add(collectionName);  // 3
            selectionArgs.add(collectionName);  // 4
            selectionArgs.add(collectionName);  // 5
            // Offset for LIMIT ?, 1; index 3 returns the fourth merged row.
            selectionArgs.add(String.format("%d", index));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            String pk = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Step 3.1: Add.
            HashMap<String, Object> fullDict = new HashMap<String, Object>();
            fullDict.putAll(dict1);
            fullDict.putAll(dict2);

            displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Returns up to range.length members of the collection starting at range.location, or an empty
     * list. The SQL has no ORDER BY, so row order is left to SQLite. The membership filter narrows
     * main rows only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName, String membership) {
        ArrayList< DisplayUnit > displayUnits;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "AND id IN ( " +
                    "SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?";

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Same six filter values and order as the membership count query, followed by offset
            // and count.
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membership);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(String.format("%d", (int)range.location));
            selectionArgs.add(String.format("%d", (int)range.length));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);

            // An empty page gives an empty list; null is returned only when something throws.
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {

                    // Step 3.0: Get the cursor with SQL (single tuple)
                    String pk = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    // Step 3.1: Add.
                    HashMap<String, Object> fullDict = new HashMap<String, Object>();
                    fullDict.putAll(dict1);
                    fullDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnits;
    }

    /**
     * Sorted range over members. As in the sorted index variant, the main subquery filters by the
     * membership mapping alone, so there are five filter ? before offset and count.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, String membership, CatalogSortRule sortRule) {
        ArrayList< DisplayUnit > displayUnits;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id, attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                            ") " +
                        "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE collection = ? " +
                        "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr1 " +
                        "FROM collections " +
                        "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                ") " +
                "LIMIT ?, ?";

            //
            // Step 2: SQL
            //

            String orderString = getOrderClauseForSortRule(sortRule, false);
            // String.format runs before binding and leaves the ? markers untouched, so bindings
            // can be built afterwards.
            String orderStringAux = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, orderString, orderStringAux);

            List<String> selectionArgs = new ArrayList<String>();
            // Order: collection and membership for the mapping subquery, then three collection
            // names, then offset and count.
            selectionArgs.add(collectionName);
            selectionArgs.add(membership);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            // Location 0 with length 25 returns the first 25 merged rows.
            selectionArgs.add(String.format("%d", (int)range.location));
            selectionArgs.add(String.format("%d", (int)range.length));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);

            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {

                    // Step 3.0: Get the cursor with SQL (single tuple)
                    String pk = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    // Step 3.1: Add.
                    HashMap<String, Object> fullDict = new HashMap<String, Object>();
                    fullDict.putAll(dict1);
                    fullDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnits;
    }

    /**
     * Counts units of the collection in a category. Category ids come from both the main and the
     * aux collection_to_category tables, and all four subqueries are narrowed by that id set. IN
     * tests membership only, so an id listed in both mapping tables still counts once per matching
     * collection row.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category) {
        int count = 0;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT COUNT(id) " +
                "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id,  attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                    ") b ON a.id = b.id" +
                " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                ")";

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Sixteen values in four groups, one per id IN subquery. Each group is a (collection,
            // category) pair for the main mapping table followed by one for the aux mapping table.
            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            // COUNT always returns one row, so this is only a guard. The fallback is 2147483646,
            // the same value returned on an exception.
            if (cursor.getCount() == 0) {
                cursor.close();
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            count = cursor.getInt(0);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return BaseKit.NotFound;
        }
        return count;
    }

    /**
     * Returns the unit at zero-based index among the collection's units in a category, with
     * subqueries ordered by rowid. Returns null when index is past the end or anything throws.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category) {
        DisplayUnit displayUnit = null;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id,  attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                        "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                        "ORDER BY rowid " +
                    ") b ON a.id = b.id" +
                " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                        "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                        "ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                ") " +
                "LIMIT ?, 1";

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Same sixteen-value layout as the category count: four subqueries, each binding main
            // then aux (collection, category) pairs.
            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            // The offset comes last, after all sixteen category values.
            selectionArgs.add(String.format("%d", index));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            String pk = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Step 3.1: Add.
            HashMap<String, Object> fullDict = new HashMap<String, Object>();
            // Aux attributes are put after main ones, so on a duplicate key the aux value wins.
            fullDict.putAll(dict1);
            fullDict.putAll(dict2);

            displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Returns the entry at zero-based position index among the entries of collectionName filed
     * under category in either database, ordered by sortRule within each half of the result.
     * Returns null both when index is past the last entry and when the query or attribute parsing
     * fails, so a caller cannot tell the two apart.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(
            int index,
            String collectionName,
            String category,
            CatalogSortRule sortRule)
    {
        DisplayUnit outputDisplayUnit = null;

        // Any exception, from the query or from building the result, lands in the catch below and
        // yields null.
        try
        {
            // Rows of the main database joined with their auxiliary attributes,
            // followed by the rows that exist only in the auxiliary database.
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY %s                                     " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY %s                                          " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, 1                                              ";

            // The sort clauses are spliced into the SQL text because a bound parameter can stand
            // only for a value, not an ORDER BY expression; whatever these calls return runs
            // verbatim. The first orders the rows present in the main database, the second the
            // rows found only in aux.
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);

            // Must run before rawQuery. The two %s markers are filled in text order: first the
            // main-database ORDER BY, then the aux-only ORDER BY. The query holds no other percent
            // sign; a literal % added later, for example in a LIKE pattern, would have to be
            // written %%.
            query1 = String.format(query1, orderClause, auxOrderClause);

            // Binds are positional and must match the ? markers in text order. Each of the four id
            // filters has two (collection, category) pairs, one for the main mapping table and one
            // for aux, so there are 4 x 2 x 2 = 16 values, followed by the LIMIT offset.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // LIMIT ?, 1 takes the offset first, so index 0 is the first row and index 5 skips
            // five rows. No ORDER BY spans the UNION ALL, so the sort rule never orders both
            // halves together.
            binds.add(String.format("%d", index));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // An index at or beyond the number of matching rows gives an empty cursor, reported as
            // null.
            if (cursor1.getCount() == 0)
            {
                cursor1.close();
                return null;
            }

            // A new cursor sits before its first row, so it must be moved before any column is
            // read.
            cursor1.moveToFirst();

            // Column positions follow the outer SELECT: 0 is id, 1 is attr1 from the main
            // database, 2 is attr2 from aux.
            String identifier = cursor1.getString(0);
            // In the main-database half attr2 is NULL when aux has no row for the id; in the
            // aux-only half attr1 is always NULL, because that half keeps only rows whose join to
            // the main database found nothing.
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

            // attr2 is merged last, so aux values replace main values under the same key: {title:
            // A, price: 1} merged with {price: 2} gives {title: A, price: 2}.
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.putAll(attr1);
            data.putAll(attr2);

            // The type is always "collection", and the collection name comes from the argument,
            // not from the row.
            outputDisplayUnit = new DisplayUnit(identifier, "collection", collectionName, data);

            cursor1.close();
        }
        catch (Exception e)
        {
            outputDisplayUnit = null;
        }

        return outputDisplayUnit;
    }


    /**
     * Returns up to range.length entries starting at zero-based position range.location.
     * Main-database rows are ordered by main rowid and aux-only rows by aux rowid, with the main
     * half first in the UNION ALL. No match gives an empty list; only a failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(
            Range range,
            String collectionName,
            String category) {
        ArrayList<DisplayUnit> outputDisplayUnits = null;

        try {
            // Each IN filter combines the main and aux mapping tables with UNION ALL. An id mapped
            // in both still matches its collections row once, because IN tests membership and does
            // not join.
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY rowid                                       " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, ?                                              ";

            // Sixteen filter values (four id filters, each with a main and an aux (collection,
            // category) pair), then the offset and the row count for LIMIT ?, ?.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // LIMIT takes the offset first: location 20 with length 10 returns rows 20 through 29,
            // or fewer if the result runs out. Both values are narrowed to int before formatting.
            binds.add(String.format("%d", (int) range.location));
            binds.add(String.format("%d", (int) range.length));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // Created before the cursor is walked, so a query with no rows returns an empty list
            // and not null.
            outputDisplayUnits = new ArrayList<>();

            // moveToFirst returns false for an empty cursor, which skips the loop.
            if (cursor1.moveToFirst()) {

                while (!cursor1.isAfterLast()) {

                    String identifier = cursor1.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.putAll(attr1);
                    // Same precedence as the single-entry lookup: aux attributes overwrite main
                    // ones with the same key.
                    data.putAll(attr2);

                    DisplayUnit du = new DisplayUnit(identifier, "collection", collectionName, data);
                    outputDisplayUnits.add(du);

                    cursor1.moveToNext();
                }
            }

            cursor1.close();

        } catch (Exception e) {
            // A failure partway through discards the rows collected so far; the method returns
            // null, never a partial list.
            outputDisplayUnits = null;
        }

        return outputDisplayUnits;
    }


    /**
     * Same as the rowid range lookup, except that each half is ordered by the clause built from
     * sortRule. The main half is ordered by the first clause and the aux-only half by the second,
     * and no ORDER BY covers both.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(
            Range range,
            String collectionName,
            String category,
            CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> outputDisplayUnits = null;

        try {
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY %s                                     " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY %s                                          " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, ?                                              ";

            // Spliced as SQL text, since a bound parameter cannot hold an ORDER BY expression.
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);

            // The first %s goes to the main-database rows and the second to the aux-only rows.
            // Filling them does not move any ? marker, so the bind list below is unaffected.
            query1 = String.format(query1, orderClause, auxOrderClause);

            // Sixteen filter values, then the LIMIT offset and row count, in the order the ?
            // markers appear.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // Offset first, then count: location 0 with length 50 returns the first 50 rows.
            binds.add(String.format("%d", (int) range.location));
            binds.add(String.format("%d", (int) range.length));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // Stays empty, not null, when no rows match.
            outputDisplayUnits = new ArrayList<>();

            if (cursor1.moveToFirst()) {

                while (!cursor1.isAfterLast()) {

                    String identifier = cursor1.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.putAll(attr1);
                    // aux attributes override main ones with the same key.
                    data.putAll(attr2);

                    DisplayUnit du = new DisplayUnit(identifier, "collection", collectionName, data);
                    outputDisplayUnits.add(du);

                    cursor1.moveToNext();
                }
            }

            cursor1.close();

        } catch (Exception e) {
            // Any failure returns null instead of a partial list.
            outputDisplayUnits = null;
        }

        return outputDisplayUnits;
    }


    /**
     * Counts the entries that the membership-filtered lookups below can address, so their valid
     * indices run from 0 to the count minus one. The membership filter applies only to rows
     * present in the main database; aux-only rows are counted whatever the membership.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(
            String collectionName,
            String category,
            String membership
    ) {
        // Every path below overwrites this value, so -1 is never returned.
        int outputCount = -1;

        try {
            // Selects the same rows as the membership-filtered lookups only to count their ids.
            // The attribute columns and the inner ORDER BY clauses do not change the count.
            String query1 =
                    "SELECT COUNT(id) FROM (                                 " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        AND id IN (                                     " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id                               " +
                    "                FROM collection_to_membership           " +
                    "                WHERE collection = ?                    " +
                    "                AND membership = ?                      " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY rowid                                       " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       ";

            // Binds follow the ? markers: the first id filter's two (collection, category) pairs,
            // then the (collection, membership) pair, then the six pairs of the remaining three
            // filters. That makes 18 values, with no LIMIT.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            // The only place membership is bound; it filters the main-database half alone.
            binds.add(membership);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // COUNT over an empty set still returns one row holding 0, so no matches reports 0.
            // This branch covers only a cursor with no rows at all and returns Integer.MAX_VALUE -
            // 1, the same value as a failure.
            if (cursor1.getCount() == 0)
            {
                cursor1.close();
                return Integer.MAX_VALUE - 1;
            }

            // Moves to the single aggregate row before reading it.
            cursor1.moveToFirst();
            outputCount = cursor1.getInt(0);

            cursor1.close();
        }
        catch (Exception e)
        {
            // Failure reports Integer.MAX_VALUE - 1, not 0 or -1.
            outputCount = Integer.MAX_VALUE - 1;
        }

        return outputCount;
    }


    /**
     * Returns the entry at zero-based index among those counted by
     * getNumberOfDisplayUnitsInCollectionOfNameForCategory with the same arguments, ordered by
     * rowid within each half. Returns null past the end and on failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(
            int index,
            String collectionName,
            String category,
            String membership)
    {
        DisplayUnit outputDisplayUnit = null;

        try
        {
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        AND id IN (                                     " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id                               " +
                    "                FROM collection_to_membership           " +
                    "                WHERE collection = ?                    " +
                    "                AND membership = ?                      " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY rowid                                       " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, 1                                              ";

            // The same 18 filter values, in the same order as the count query with membership
            // sixth, then the LIMIT offset.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(membership);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // Offset for LIMIT ?, 1: index 3 skips three rows and returns the fourth.
            binds.add(String.format("%d", index));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // Past the last entry the cursor is empty and the result is null.
            if (cursor1.getCount() == 0)
            {
                cursor1.close();
                return null;
            }

            cursor1.moveToFirst();

            String identifier = cursor1.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
            // attr1 is NULL for aux-only rows; attr2 is NULL for main rows that have no aux
            // counterpart.
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.putAll(attr1);
            // Merged after attr1, so aux values win on duplicate keys.
            data.putAll(attr2);

            outputDisplayUnit = new DisplayUnit(identifier, "collection", collectionName, data);

            cursor1.close();
        }
        catch (Exception e)
        {
            outputDisplayUnit = null;
        }

        return outputDisplayUnit;
    }


    /**
     * Membership-filtered single-entry lookup, ordered by sortRule within each half. Here the
     * inner filters apply IN directly to the UNION ALL without a wrapping SELECT; the ids they
     * match are the same.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(
            int index,
            String collectionName,
            String category,
            String membership,
            CatalogSortRule sortRule)
    {
        DisplayUnit outputDisplayUnit = null;

        try
        {
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM collection_to_category   " +
                    "            WHERE collection = ?                    " +
                    "            AND category = ?                        " +
                    "            UNION ALL                               " +
                    "            SELECT id FROM aux.collection_to_category    " +
                    "            WHERE collection = ?                    " +
                    "            AND category = ?                        " +
                    "        )                                               " +
                    "        AND id IN (                                     " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id                               " +
                    "                FROM collection_to_membership           " +
                    "                WHERE collection = ?                    " +
                    "                AND membership = ?                      " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY %s                                     " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM collection_to_category   " +
                    "            WHERE collection = ?                    " +
                    "            AND category = ?                        " +
                    "            UNION ALL                               " +
                    "            SELECT id FROM aux.collection_to_category    " +
                    "            WHERE collection = ?                    " +
                    "            AND category = ?                        " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "   )                                                    " +
                    "   ORDER BY %s                                          " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, 1                                              ";


            // The first clause orders the membership-filtered main rows, the second the aux-only
            // rows. Both are inserted as SQL text.
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);

            // Must run before rawQuery, so the query sent to SQLite holds no %s marker.
            query1 = String.format(query1, orderClause, auxOrderClause);


            // Only the order of the ? markers matters, so this list matches the count query even
            // though the filters are written differently: 18 filter values with membership sixth,
            // then the offset.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(membership);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(String.format("%d", index));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // An index past the last entry gives an empty cursor and null.
            if (cursor1.getCount() == 0)
            {
                cursor1.close();
                return null;
            }

            cursor1.moveToFirst();

            String identifier = cursor1.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.putAll(attr1);
            // aux attributes override main ones with the same key.
            data.putAll(attr2);

            outputDisplayUnit = new DisplayUnit(identifier, "collection", collectionName, data);

            cursor1.close();
        }
        catch (Exception e)
        {
            outputDisplayUnit = null;
        }

        return outputDisplayUnit;
    }



    /**
     * Membership-filtered range lookup, ordered by rowid within each half. It pages over the rows
     * counted by getNumberOfDisplayUnitsInCollectionOfNameForCategory: with a count of 45 and
     * pages of 20, the last page is location 40, length 20, and it returns 5 rows.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(
            Range range,
            String collectionName,
            String category,
            String membership) {
        ArrayList<DisplayUnit> outputDisplayUnits = null;

        try {
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        AND id IN (                                     " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id                               " +
                    "                FROM collection_to_membership           " +
                    "                WHERE collection = ?                    " +
                    "                AND membership = ?                      " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY rowid                                       " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, ?                                              ";

            // The same 18 filter values as the count query, with membership sixth, then the LIMIT
            // offset and row count.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(membership);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // Offset first, then count.
            binds.add(String.format("%d", (int) range.location));
            binds.add(String.format("%d", (int) range.length));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // Stays empty, not null, when nothing matches or the range starts past the end.
            outputDisplayUnits = new ArrayList<>();

            if (cursor1.moveToFirst()) {

                while (!cursor1.isAfterLast()) {

                    String identifier = cursor1.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.putAll(attr1);
                    // aux attributes override main ones with the same key.
                    data.putAll(attr2);

                    DisplayUnit du = new DisplayUnit(identifier, "collection", collectionName, data);
                    outputDisplayUnits.add(du);

                    cursor1.moveToNext();
                }
            }

            cursor1.close();

        } catch (Exception e) {
            // Any failure returns null instead of the rows read so far.
            outputDisplayUnits = null;
        }

        return outputDisplayUnits;
    }

	// Rows of the main and the attached aux database are merged: main rows joined with their aux
	// attributes, followed by aux-only rows.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range,
																								  String collectionName, String categoryName,
																								  String membershipName,
																								  CatalogSortRule sortRule) {
		ArrayList<DisplayUnit> displayUnits;

		try {
			// Membership is checked only for main-database rows, against the main
			// collection_to_membership table; aux-only rows are filtered by category alone. The
			// template passes through String.format, so a literal percent sign in it would have to
			// be written %%.
			final String sql = "SELECT id, attr1, attr2 FROM ("
					+ "SELECT a.id AS id, attr1, attr2 FROM "

					+ "(SELECT id, attr AS attr1 FROM collections WHERE id IN "
					+ "(SELECT id FROM "
					+ "(SELECT id FROM collection_to_category WHERE collection = ? AND category = ? "
					+ "UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) "
					+ "AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) "
					+ "ORDER BY %s ) a "

					+ "LEFT JOIN "
					+ "(SELECT id, attr AS attr2 FROM aux.collections WHERE id IN "
					+ "( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? "
					+ "UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ORDER BY rowid ) b "
					+ "ON a.id = b.id "

					+ "UNION ALL "

					+ "SELECT a.id AS id, attr1, attr2 FROM "
					+ "( SELECT id, attr AS attr2 FROM aux.collections WHERE id IN "
					+ "( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? "
					+ "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) "
					+ "ORDER BY %s ) a "

					+ "LEFT JOIN "
					+ "( SELECT id, attr AS attr1 FROM collections WHERE id IN "
					+ "( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? "
					+ "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ORDER BY rowid ) b "
					+ "ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, ?";

			// Sort clauses are spliced into the SQL text because ORDER BY terms can't be bound as
			// parameters. The first fills the main-row subquery and the second the aux-only
			// subquery.
			String orderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, false);
			String auxiliaryOrderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, true);
			String statement = String.format(sql, orderClauseForSortRule, auxiliaryOrderClauseForSortRule);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Bound in the order the ? marks appear. The main rows take six (two
			// collection/category pairs and the collection/membership pair), then each of the
			// three other subqueries takes four. That makes 18 in all before the two LIMIT values.
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(membershipName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			// LIMIT takes the offset first, then the count. A range at location 40 with length 20
			// yields rows 41 to 60 of the combined list.
			selectionArgs.add(String.format("%d", (int)range.location));
			selectionArgs.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));
			displayUnits = new ArrayList<DisplayUnit>();
			// With no rows the loop doesn't run and an empty list comes back; null here only means
			// an exception was caught.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String identifier = cursor.getString(0);
					String jsonString1 = cursor.getString(1);
					String jsonString2 = cursor.getString(2);
					HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
					HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
					HashMap<String, Object> dataDict = new HashMap<String,Object>();
					// Aux attributes go in last, so for a key present in both maps the aux value
					// wins. Aux-only rows have no attr1 and unmatched main rows have no attr2. If
					// getDictionaryWithUTF8String returned null for those, HashMap.putAll would
					// throw and the call would return null via the catch.
					dataDict.putAll(dataDict1);
					dataDict.putAll(dataDict2);
					DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
					displayUnits.add(displayUnit);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		catch (Exception e) {
			// Any failure ends here, including a missing aux schema or a mismatch between ? marks
			// and bound arguments.
			displayUnits = null;
		}

		return displayUnits;
	}


	// Returns 2147483646 when the count can't be determined.
	public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categoryNames) {
		int numberOfDisplayUnits;

		try {
			// The same main-plus-aux-only merge as the range queries, counted, so the total lines
			// up with the pages those queries return.
			final String sql = "SELECT COUNT(id) FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) ";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String statement = String.format(sql, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Each of the eight subquery filters binds collectionName, then one value per
			// category. The placeholder list must therefore hold exactly one ? per name, in the
			// same order. With 3 categories that is 8 × (1 + 3) = 32 arguments.
			for (int i = 0; i < 8; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			// COUNT always yields one row, even when nothing matches, so zero matches give 0 here,
			// not the sentinel.
			if (cursor.getCount() == 0) {
				numberOfDisplayUnits = BaseKit.NotFound;
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				numberOfDisplayUnits = cursor.getInt(0);
				cursor.close();
			}
		}
		catch (Exception e) {
			numberOfDisplayUnits = BaseKit.NotFound;
		}

		return numberOfDisplayUnits;
	}

	/**
	 * Zero-based index into the merged list, with both halves in rowid order. Returns null when
	 * the index is past the end or the query fails.
	 */
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categoryNames) {
		DisplayUnit displayUnit;

		try {
			final String sql = "SELECT id, attr1, attr2 FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, 1";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String statement = String.format(sql, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			for (int i = 0; i < 8; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			// The offset is bound last, matching "LIMIT ?, 1". With 3 categories it is argument
			// 33.
			selectionArgs.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			if (cursor.getCount() == 0) {
				displayUnit = null;
				cursor.close();
			} else {
				cursor.moveToFirst();
				String identifier = cursor.getString(0);
				String jsonString1 = cursor.getString(1);
				String jsonString2 = cursor.getString(2);
				HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
				HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
				HashMap<String, Object> dataDict = new HashMap<String,Object>();
				dataDict.putAll(dataDict1);
				dataDict.putAll(dataDict2);
				displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
				cursor.close();
			}
		}
		catch (Exception e) {
			displayUnit = null;
		}

		return displayUnit;
	}

	/**
	 * Zero-based index into the merged list, with main rows ordered by the sort rule. Returns null
	 * when the index is past the end or the query fails.
	 */
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName,
																						ArrayList<String> categoryNames,
																						CatalogSortRule sortRule) {
		DisplayUnit displayUnit;

		try {
			final String sql = "SELECT id, attr1, attr2 FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY %s ) a "

					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "

					+ "UNION ALL "

					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") ORDER BY rowid ) a "

					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY %s ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, 1";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String orderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, false);
			String auxiliaryOrderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, true);
			// The ten %s slots are filled in text order: two category lists, the main order
			// clause, six more category lists, then the auxiliary order clause in the last
			// subquery. Moving a slot in the SQL means reordering these arguments to match.
			String statement = String.format(sql, categoryPlaceholders, categoryPlaceholders, orderClauseForSortRule, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, auxiliaryOrderClauseForSortRule);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Four pairs, one per subquery, each binding collectionName and then every category
			// name. Together they match the eight "collection = ? AND category IN (...)" groups in
			// text order, the same total as the eight-iteration loop in the unsorted variants.
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			selectionArgs.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			if (cursor.getCount() == 0) {
				displayUnit = null;
				cursor.close();
			} else {
				cursor.moveToFirst();
				String identifier = cursor.getString(0);
				String jsonString1 = cursor.getString(1);
				String jsonString2 = cursor.getString(2);
				HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
				HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
				HashMap<String, Object> dataDict = new HashMap<String,Object>();
				dataDict.putAll(dataDict1);
				dataDict.putAll(dataDict2);
				displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
				cursor.close();
			}
		}
		catch (Exception e) {
			displayUnit = null;
		}

		return displayUnit;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(Range range,
																						String collectionName, ArrayList<String> categoryNames) {
		ArrayList<DisplayUnit> displayUnits;

		try {
			final String sql = "SELECT id, attr1, attr2 FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) ORDER BY rowid ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, ?";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String statement = String.format(sql, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			for (int i = 0; i < 8; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			// Offset, then count, for "LIMIT ?, ?". With 3 categories these are arguments 33 and
			// 34.
			selectionArgs.add(String.format("%d", range.location));
			selectionArgs.add(String.format("%d", range.length));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			// Unlike the membership range query, an empty page gives null here, the same value as
			// a failure.
			if (cursor.getCount() == 0) {
				displayUnits = null;
				cursor.close();
			} else {
				displayUnits = new ArrayList<DisplayUnit>();
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String identifier = cursor.getString(0);
						String jsonString1 = cursor.getString(1);
						String jsonString2 = cursor.getString(2);
						HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
						HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
						HashMap<String, Object> dataDict = new HashMap<String,Object>();
						dataDict.putAll(dataDict1);
						dataDict.putAll(dataDict2);
						DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
						displayUnits.add(displayUnit);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
		catch (Exception e) {
			displayUnits = null;
		}

		return displayUnits;
	}


	/**
	 * Sorted page of the merged list. An empty page and a failed query both return null.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(Range range,
																									String collectionName,
																									ArrayList<String> categoryNames,
																									CatalogSortRule sortRule) {
		ArrayList<DisplayUnit> displayUnits;

		try {
			final String sql = "SELECT id, attr1, attr2 FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) "
					+ "ORDER BY %s ) a "

					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) ORDER BY rowid ) b ON a.id = b.id "

					+ "UNION ALL "

					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) ORDER BY rowid ) a "

					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) ) ) "
					+ "ORDER BY %s ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, ?";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String orderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, false);
			String auxiliaryOrderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, true);
			// Same slot order as the single-row sorted lookup: the main order clause third, the
			// auxiliary clause tenth and last, category lists everywhere else.
			String statement = String.format(sql, categoryPlaceholders, categoryPlaceholders, orderClauseForSortRule, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, auxiliaryOrderClauseForSortRule);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Four pairs matching the eight collection/category groups in text order, as in the
			// single-row sorted lookup.
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			selectionArgs.add(String.format("%d", range.location));
			selectionArgs.add(String.format("%d", range.length));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			// An empty page gives null, the same value as a failure.
			if (cursor.getCount() == 0) {
				displayUnits = null;
				cursor.close();
			} else {
				displayUnits = new ArrayList<DisplayUnit>();
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String identifier = cursor.getString(0);
						String jsonString1 = cursor.getString(1);
						String jsonString2 = cursor.getString(2);
						HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
						HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
						HashMap<String, Object> dataDict = new HashMap<String,Object>();
						dataDict.putAll(dataDict1);
						dataDict.putAll(dataDict2);
						DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
						displayUnits.add(displayUnit);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			displayUnits = null;
		}

		return displayUnits;
	}



	/**
	 * Returns 2147483646 when the count can't be determined, the same sentinel as the category
	 * count.
	 */
	public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, ArrayList<String> seriesIdentifiers) {
		int numberOfDisplayUnits;

		try {
			// Reads only the main database; series lookups don't merge in aux rows.
			final String sql = "SELECT COUNT(id) FROM collections WHERE collection = ? AND series IN (%s)";
			// Only collectionName and the offset are bound, so this IN list carries the series
			// identifiers as SQL text rather than as ? marks.
			String seriesPlaceholders = this.getInClauseForIdentifiers(seriesIdentifiers);
			String statement = String.format(sql, seriesPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(collectionName);
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				numberOfDisplayUnits = BaseKit.NotFound;
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				numberOfDisplayUnits = cursor.getInt(0);
				cursor.close();
			}
		}
		catch (Exception e) {
			numberOfDisplayUnits = BaseKit.NotFound;
		}

		return numberOfDisplayUnits;
	}

	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers) {
		DisplayUnit displayUnit;

		try {
			final String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) LIMIT ?, 1";
			String seriesPlaceholders = this.getInClauseForIdentifiers(seriesIdentifiers);
			String statement = String.format(sql, seriesPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(collectionName);
			selectionArgs.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			if (cursor.getCount() == 0) {
				displayUnit = null;
				cursor.close();
			} else {
				cursor.moveToFirst();
				String identifier = cursor.getString(0);
				String jsonString = cursor.getString(1);
				// A single attr column, with no aux overlay, unlike the category queries.
				HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString);
				HashMap<String, Object> dataDict = new HashMap<String,Object>();
				dataDict.putAll(dataDict1);
				displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
				cursor.close();
			}
		}
		catch (Exception e) {
			displayUnit = null;
		}

		return displayUnit;
	}

    /**
     * Returns the unit at the zero-based index after sorting by sortRule. Returns null when the
     * index is past the end or the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            // Both %s slots are filled into the SQL text before binding, in order: the IN list
            // first, then the ORDER BY clause. Only the ? marks are bound, so the parameter list
            // has entries for those alone. Swapping the format arguments would put the sort clause
            // inside IN.
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            // The index is a zero-based offset, so 0 selects the first match. An index at or past
            // the last matching row gives an empty cursor and a null result.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            // The parsed attributes are copied into a fresh HashMap, so the DisplayUnit holds its
            // own map. The copy is shallow, so nested values stay shared. If the parse yields
            // null, putAll throws and the catch turns that into a null result.
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            // Every unit built in this class is tagged "collection" and carries the collection
            // name, whichever filter selected it.
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * There is no ORDER BY here, so rows come back in SQLite's scan order. Consecutive ranges fit
     * together only while that order stays the same.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            // rawQuery binds every argument as text, so the offset and count go in as decimal
            // strings. SQLite accepts them for LIMIT because they convert to integers without
            // loss. Both are narrowed to int before formatting.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            // An empty result gives an empty list, not null. Null comes back only when an
            // exception is caught, for example when mDatabase is not set or the SQL fails to
            // prepare.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Counts collection rows that belong to the given membership of this collection and whose
     * series is in seriesIdentifiers. Sorting does not affect the count, so the sorted and
     * unsorted fetches share this total.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT COUNT(id) FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                // An empty cursor and any caught exception both report Integer.MAX_VALUE - 1
                // rather than 0. COUNT yields one row even when nothing matches, so a true zero
                // comes back as 0 and only this value marks a failure.
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch(Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Without ORDER BY, the row a given index reaches follows SQLite's scan order. It need not
     * match the row at the same index from the WithSortRule variant.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            // Parameters follow the ? marks left to right: collection, collection again for the
            // membership table, membership, then the offset.
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * The range is applied after sorting, so location counts positions in the sorted order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Counts rows linked to the category within this collection and limited to the given series.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String category, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s)";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch(Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * The offset indexes rows in scan order, because this query has no ORDER BY.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String category, ArrayList<String> seriesIdentifiers) {
        try {
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, 1";
            // LIMITING WITH INDEX
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Rows come back in scan order, so the range slices an unsorted sequence. Parameters are
     * collection, category, offset, count.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String collectionName, String category, ArrayList<String> seriesIdentifiers) {
        try {
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, ?";
            // [RANGING WITH LOCATION, LENGTH]
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String collectionName, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * This overload adds a membership argument after category. It counts rows that have both the
     * category and the membership, filtered by series.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String category, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            // Parameters bind in text order: collection and category for the category subquery,
            // then collection and membership for the membership subquery. A row must be linked in
            // both tables to be counted.
            String format = "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND " +
                    "id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(collectionName);
            params.add(membership);
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch(Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * This uses the same filter as the category-and-membership count above, so an index below that
     * count should find a row. The offset is zero-based over unsorted rows.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String category, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND " +
                    "id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(collectionName);
            params.add(membership);
            // The offset is bound last because LIMIT is the last ? in the SQL text.
            params.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();
            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    // ================================================================
    // MARK: - Querying Data for Display Unit Instances
    // ================================================================

    // Collection

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String category, ArrayList<String> identifiers)
    {
        // Returned when the query fails or yields no row. It sits just below Integer.MAX_VALUE, so
        // callers must compare against it explicitly instead of treating any large number as a
        // real count.
        final int kError = Integer.MAX_VALUE - 1;

        try {
            // Restricts to the collection only through the collection column of
            // collection_to_category; collections.collection itself is never compared. Only rows
            // whose item is among the given identifiers are counted.
            String query =
                "SELECT COUNT(id)" +
                " FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND item IN (%s)";

            String where = this.getInClauseForIdentifiers(identifiers);
            // The identifier list is spliced into the SQL text here, not bound. Only the values in
            // args fill the ? placeholders, and they must follow the order in which the
            // placeholders appear.
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            // COUNT always yields exactly one row, so an empty cursor is treated as failure rather
            // than as zero.
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return kError;
            }

            cursor.moveToFirst();
            int numberOfDisplayUnits = cursor.getInt(0);

            cursor.close();

            return numberOfDisplayUnits;
        }
        catch (Exception e) {
            return kError;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String category, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);
            // LIMIT ?, 1 treats the first value as a zero-based offset, so index 0 is the first
            // matching row. rawQuery binds strings only, hence the formatting.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            // An index at or past the number of matching rows returns no row, and the method
            // returns null.
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            // If attr is null, putAll throws, and the catch turns the whole call into null. A row
            // with unreadable attributes therefore looks the same as a missing row.
            dataDict.putAll(attr);
            // Every unit gets the fixed kind "collection" and the caller's collectionName rather
            // than a value read from the row.
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Filters on series rather than item, and also requires the row to belong to the membership
     * within the collection. Both subqueries must match.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String collectionName, String category, String membership, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND series IN (%s)" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);
            // collectionName is bound a second time because the membership subquery matches on its
            // own collection column. Dropping either copy shifts every later placeholder.
            args.add(collectionName);
            args.add(membership);
            // location is the offset and length is the maximum row count. For example, location 20
            // and length 10 returns the matching rows at offsets 20 through 29, or fewer near the
            // end. Both are cast to int before formatting.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            // moveToFirst is false when there are no rows, so an empty list means nothing matched,
            // while null means the query or a row conversion failed.
            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            // One failing row discards the units already collected; the caller gets null, not a
            // partial list.
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND series IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            // The two %s slots are filled in order: the IN list first, then the ORDER BY clause.
            // Swapping them puts the sort text inside IN ( ).
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            // The offset applies after ORDER BY, so the same index picks a different row under a
            // different sort rule.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Same filters as the unsorted range method, but rows are taken in the order the sort rule
     * gives before the offset and count apply.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String collectionName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND series IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    // in the collection

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, ArrayList<String> identifiers)
    {
        // Same sentinel as the category count; a real count never reaches it.
        final int kError = Integer.MAX_VALUE - 1;

        try {
            // Filters on collections.collection directly, with no category or membership table
            // involved.
            String query =
                "SELECT COUNT(id)" +
                " FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return kError;
            }

            cursor.moveToFirst();
            int numberOfDisplayUnits = cursor.getInt(0);

            cursor.close();

            return numberOfDisplayUnits;
        }
        catch (Exception e) {
            return kError;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, ArrayList<String> identifiers)
    {
        try {
            // Paging here relies on the row order SQLite returns. The WithSortRule variant fixes
            // the order with ORDER BY.
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            // No row at this offset means the index is past the last match, and null is returned.
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Same filter as the unsorted index lookup, with the row chosen after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Range form of the plain collection filter; location and length map to LIMIT offset, count.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String collectionName, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Sorted range form; the ORDER BY clause comes before LIMIT in the text, as SQLite requires.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    // belonging to the membership in the collection

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, String membership, ArrayList<String> identifiers)
    {
        // Shares its name with the two-argument count; passing membership selects this overload.
        final int kError = Integer.MAX_VALUE - 1;

        try {
            // Requires both collections.collection and a membership row for the same collection,
            // so a row can match one condition and still be excluded.
            String query =
                "SELECT COUNT(id)" +
                " FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            // Three values in placeholder order: the outer collection, then the collection and
            // membership of the subquery.
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return kError;
            }

            cursor.moveToFirst();
            int numberOfDisplayUnits = cursor.getInt(0);

            cursor.close();

            return numberOfDisplayUnits;
        }
        catch (Exception e) {
            return kError;
        }
    }

    /**
     * Overload of the plain index lookup; the extra membership argument narrows the rows before
     * the offset applies.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, String membership, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);
            // The offset is bound last because LIMIT is the last placeholder in the text.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Membership-filtered single lookup with the row chosen after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Membership-filtered range; an empty result comes back as an empty list, not null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String collectionName, String membership, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);
            // For example, location 0 and length 5 returns at most the first five matching rows.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Membership-filtered sorted range. Its args match the unsorted form because the sort clause
     * is spliced in as text, not bound.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String collectionName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the zero-based index-th unit of the collection that is in the category and whose
     * item is among itemIdentifiers, in sort-rule order. Returns null when there is no such row or
     * on any error.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(
            int index, String collectionName, String category,
            ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        DisplayUnit result = null;

        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " ORDER BY %s" +
                    " LIMIT ?, 1";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);

            // The %s slots become literal SQL text before execution; only the ? markers are bound.
            // No arguments are added for the identifiers, so the IN clause must carry its values
            // inline.
            query = String.format(query, inClause, orderClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            // rawQuery binds strings only, so the offset goes in as text, which SQLite converts to
            // an integer for LIMIT. LIMIT ?, 1 puts the offset first: index 5 skips five rows and
            // returns the sixth.
            args.add(String.format("%d", index));

            // Arguments bind by position: collection, then category, then offset. A null anywhere
            // in the list makes binding throw, and the catch turns that into a null result.
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[] {}));

            // getCount executes the query. Zero rows means the index is past the last match, and
            // the method returns null.
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String itemIdentifier = cursor.getString(0);
                // The attr column holds a serialized dictionary. Copying it into a new map gives
                // each DisplayUnit its own HashMap. If parsing yields null, putAll throws and the
                // whole call returns null.
                HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dataDict = new HashMap<String, Object>();
                dataDict.putAll(attrDict);

                result = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);

                cursor.close();
            }

        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(
            Range range, String collectionName, String category,
            ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        ArrayList<DisplayUnit> results = null;
        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " ORDER BY %s" +
                    " LIMIT ?, ?";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);

            query = String.format(query, inClause, orderClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            // LIMIT offset, count: a range with location 20 and length 10 returns rows 21–30, or
            // fewer near the end. In SQLite a negative length removes the upper bound, and a
            // negative offset acts as 0.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            // The list is created only once the query has run. An exception on any later row
            // replaces it with null, so callers get every row or null, never a partial page.
            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String itemIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attrDict);

                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);
                    results.add(displayUnit);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(
            Range range, String collectionName, String category,
            ArrayList<String> itemIdentifiers)
    {
        ArrayList<DisplayUnit> results = null;
        try {
            // There is no ORDER BY, so rows come in whatever order SQLite scans them. The same
            // range can select different units after the data changes.
            String query =
                    "SELECT id, attr FROM collections WHERE id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " LIMIT ?, ?";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);

            query = String.format(query, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String itemIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attrDict);

                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);
                    results.add(displayUnit);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(
            String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers)
    {
        // The failure value is Integer.MAX_VALUE - 1, not 0. COUNT always yields one row, so a
        // successful query returns the real count, including 0.
        int result = Integer.MAX_VALUE - 1;
        try {
            String query =
                    "SELECT COUNT(id) FROM collections WHERE id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);

            query = String.format(query, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            // collectionName is bound twice, once per subquery. The list must follow the ? order:
            // collection, category, collection, membership.
            args.add(collectionName);
            args.add(membership);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            result = Integer.MAX_VALUE - 1;
        }
        return result;
    }

    /**
     * Same as the overload above, with the added condition that the unit is listed under the
     * membership in collection_to_membership for this collection.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(
            int index, String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        DisplayUnit result = null;

        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " ORDER BY %s" +
                    " LIMIT ?, 1";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);

            query = String.format(query, inClause, orderClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            // The offset is the fifth argument because it follows the four subquery placeholders.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[] {}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String itemIdentifier = cursor.getString(0);
                HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dataDict = new HashMap<String, Object>();
                dataDict.putAll(attrDict);

                result = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);

                cursor.close();
            }

        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(
            int index, String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers)
    {
        DisplayUnit result = null;

        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " LIMIT ?, 1";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);

            query = String.format(query, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[] {}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String itemIdentifier = cursor.getString(0);
                HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dataDict = new HashMap<String, Object>();
                dataDict.putAll(attrDict);

                result = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);

                cursor.close();
            }

        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(
            Range range, String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        ArrayList<DisplayUnit> results = null;
        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " ORDER BY %s" +
                    " LIMIT ?, ?";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);

            query = String.format(query, inClause, orderClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String itemIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attrDict);

                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);
                    results.add(displayUnit);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(
            Range range, String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers)
    {
        ArrayList<DisplayUnit> results = null;
        try {
            String query =
                    "SELECT id, attr FROM collections WHERE id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " LIMIT ?, ?";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);

            query = String.format(query, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String itemIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attrDict);

                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);
                    results.add(displayUnit);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    /*****************************************************************************
        Custom Display Units
     *****************************************************************************/

    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName)
    {
        try {
            // This writes only to aux, and the main collections table is left as is. Whether an
            // existing row is replaced depends on aux.collections' unique constraints. The data
            // dict is stored as JSON text in attr.
            String query = "INSERT OR REPLACE INTO aux.collections (id, collection, attr) VALUES (?, ?, ?)";

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(collectionName);
            args.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // rawQuery only compiles the statement. The INSERT runs when the cursor is first
            // moved, so without moveToLast nothing is written. Any error lands in the empty catch
            // and is dropped without notice.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        DisplayUnit result = null;
        try {
            // The first branch takes each main row with its aux overlay, and attr2 is NULL when
            // there is none. The second branch adds an aux row only when no main row has that id,
            // leaving attr1 NULL. So a unit stored in either schema is found, and one stored in
            // both comes back merged rather than twice.
            String query =
                    "SELECT id, attr1, attr2 FROM (" +
                    " SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr1 FROM collections WHERE id = ? AND collection = ?" +
                    " )" +
                    " a LEFT JOIN (" +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id = ? AND collection = ?" +
                    " )" +
                    " b ON a.id = b.id UNION ALL" +
                    " SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id = ? AND collection = ?" +
                    " )" +
                    " a LEFT JOIN (" +
                    " SELECT id, attr AS attr1 FROM collections WHERE id = ? AND collection = ?" +
                    " )" +
                    " b ON a.id = b.id WHERE b.id is NULL" +
                    " )";

            // The eight arguments fill the four id/collection pairs in textual order. Each side is
            // filtered before the join.
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                HashMap<String, Object> attrDict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attrDict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> dataDict = new HashMap<String, Object>();
                // The order of putAll matters: aux values (attr2) go in after main values (attr1),
                // so a custom key overrides the catalog one. Example: main {"title":"A","price":1}
                // plus aux {"price":2} gives {"title":"A","price":2}.
                dataDict.putAll(attrDict1);
                dataDict.putAll(attrDict2);

                // The identifier comes from the parameter rather than column 0; the WHERE clauses
                // make them equal.
                result = new DisplayUnit(identifier, "collection", collectionName, dataDict);

                cursor.close();
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        try {
            String query = "DELETE FROM aux.collections WHERE id = ? AND collection = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor is what executes the DELETE. This affects aux rows only.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInCollectionOfName(String collectionName)
    {
        try {
            String query = "DELETE FROM aux.collections WHERE collection = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the DELETE. Only units in aux go; catalog units in the main
            // table remain.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category)
    {
        try {
            // This deletes aux units whose id is linked to the category in
            // aux.collection_to_category. The links themselves are kept, and links in the main
            // table are not consulted.
            String query =
                    "DELETE FROM aux.collections WHERE id IN (" +
                    " SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " )";

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the DELETE.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }

    }

    public void removeDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName)
    {
        try {
            String query = "DELETE FROM aux.collections WHERE id = ? AND collection = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the DELETE.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        boolean result = false;
        try {
            // UNION ALL keeps duplicates, so a unit in both schemas counts 2. Only the test for a
            // count above 0 matters.
            String query =
                    "SELECT COUNT(*) FROM (" +
                    " SELECT id FROM collections WHERE id = ? AND collection = ?" +
                    " UNION ALL SELECT id FROM aux.collections WHERE id = ? AND collection = ?" +
                    " )";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0) > 0;
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Collection is not checked: true if the id exists in any collection of either schema.
     */
    public boolean hasDisplayUnitForIdentifierInCollections(String identifier)
    {
        boolean result = false;
        try {
            String query =
                    "SELECT COUNT(*) FROM (" +
                    " SELECT id FROM collections WHERE id = ?" +
                    " UNION ALL SELECT id FROM aux.collections WHERE id = ?" +
                    " )";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0) > 0;
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /*****************************************************************************
     Categories in Collections
     *****************************************************************************/

    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String query = "INSERT INTO aux.collection_to_category (id, collection, category) VALUES %s";

            // The VALUES clause needs one three-placeholder group per category, because the loop
            // adds id, owner and category in that order for each one. A count mismatch throws and
            // is dropped silently.
            String valuesClause = getValuesClauseForCategories(categories);
            query = String.format(query, valuesClause);
            ArrayList<String> args = new ArrayList<>();

            for (String category : categories) {
                args.add(displayUnit.getIdentifier());
                // getOwner() supplies the collection column, so links are keyed by the unit's
                // owner.
                args.add(displayUnit.getOwner());
                args.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the INSERT.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String query = "DELETE FROM aux.collection_to_category WHERE id = ? AND collection = ? AND category IN (%s)";

            // Categories are bound after id and owner, so the IN clause needs one placeholder per
            // category. Only aux links are removed; links in the main table still appear from
            // getCategoriesInCollectionsForDisplayUnit.
            String inClause = getInClauseForCategories(categories);
            query = String.format(query, inClause);
            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            for (String category : categories) {
                args.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the DELETE.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit)
    {
        ArrayList<String> results = null;
        try {
            // UNION ALL keeps duplicates, so a category linked in both schemas is listed twice.
            // There is no ORDER BY.
            String query =
                    "SELECT category FROM (" +
                    " SELECT category FROM collection_to_category WHERE id = ? AND collection = ?" +
                    " UNION ALL SELECT category FROM aux.collection_to_category WHERE id = ? AND collection = ?" +
                    " )";

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            // An empty list means no links were found; null means the query failed.
            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String category = cursor.getString(0);
                    results.add(category);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }
        return results;
    }

    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> searchCategories, DisplayUnit displayUnit)
    {
        boolean result = false;
        try {
            String query =
                    "SELECT COUNT(*) FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " id = ? AND collection = ? AND category IN (%s)" +
                    " UNION ALL SELECT id FROM aux.collection_to_category WHERE" +
                    " id = ? AND collection = ? AND category IN (%s)" +
                    " )";

            // The same IN clause fills both branches. The argument list repeats id, owner and the
            // categories for each branch, in placeholder order.
            String inClause = getInClauseForCategories(searchCategories);
            query = String.format(query, inClause, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            for (String category : searchCategories) {
                args.add(category);
            }

            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            for (String category : searchCategories) {
                args.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                // A single matching link in either schema is enough for true.
                result = cursor.getInt(0) > 0;
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
	
	////////////////////////////////////////////////////////////////////////////////////
	//	States
	
	public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier) {
		try {
			// Keeps one params row per identifier; a second call with the same id replaces the
			// first row.
			String sql = "INSERT OR REPLACE INTO aux.states (id, params) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(BKJsonWriter.stringWithDict(params));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			// rawQuery only prepares the statement; stepping the cursor is what runs the INSERT.
			// Without this move the write never happens. The same pattern is used for every write
			// below.
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Removes the saved params for one identifier; an unknown id deletes nothing and is not an
	 * error.
	 */
	public void resetStateParamsForIdentifier(String identifier) {
		try {
			String sql = "DELETE FROM aux.states WHERE id = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public void resetAllStateParams() {
		try {
			// No placeholders, so the argument array is empty; this clears every saved state.
			String sql = "DELETE FROM aux.states";
			
			ArrayList<String> arguments = new ArrayList<String>();
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
		// Returns null when no row exists: moveToFirst fails on an empty cursor and getString then
		// throws, which the catch turns into null.
		HashMap<String, Object> params = null;
		
		try {
			String sql = "SELECT params FROM aux.states WHERE id = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			params = getDictionaryWithUTF8String(string);
			
			cursor.close();
		}
		catch (Exception e) {
			params = null;
		}
		
		return params;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Products
	
	public void setProduct(StoreProduct product) {
		try {
			// The product row and its link rows are written by separate statements with no
			// transaction, so a failure part way leaves the earlier writes in place.
			String sql = "INSERT OR REPLACE INTO aux.products (id, free_of_charge, attr) VALUES (?, ?, ?)";
			
			// Bound as text "1" or "0" because rawQuery takes only string arguments; it is read
			// back with getInt and tested against zero.
			int isFreeOfCharge = (product.isFreeOfCharge() ? 1 : 0);
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(product.getIdentifier());
			arguments.add(String.valueOf(isFreeOfCharge));
			arguments.add(BKJsonWriter.stringWithDict(product.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
		
		// The link tables are rewritten even when the product insert above failed.
		setStoresForProduct(product.getStores(), product);
		setItemsForProduct(product.getItems(), product);
	}
	
	protected void setStoresForProduct(ArrayList<String> stores, StoreProduct product) {
		// Deleting first makes the stored links equal the given list, so a product that loses a
		// store does not keep the old row.
		removeStoresForProduct(product);
		
		for (String store : BKArrayList.safeArray(stores)) {
			// Each insert has its own try, so one failing row is skipped and the remaining stores
			// are still written.
			try {
				String sql = "INSERT INTO aux.product_to_store (product, store) VALUES (?, ?)";
				
				ArrayList<String> arguments = new ArrayList<String>();
				arguments.add(product.getIdentifier());
				arguments.add(store);
				
				Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
				cursor.moveToLast();
				cursor.close();
			}
			catch (Exception e) {}
		}
	}
	
	protected void removeStoresForProduct(StoreProduct product) {
		try {
			String sql = "DELETE FROM aux.product_to_store WHERE product = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(product.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	protected void setItemsForProduct(ArrayList<String> items, StoreProduct product) {
		// Same delete-then-insert replacement as for stores, applied to item links.
		removeItemsForProduct(product);
		
		for (String item : BKArrayList.safeArray(items)) {
			try {
				String sql = "INSERT INTO aux.product_to_item (product, item) VALUES (?, ?)";
				
				ArrayList<String> arguments = new ArrayList<String>();
				arguments.add(product.getIdentifier());
				arguments.add(item);
				
				Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
				cursor.moveToLast();
				cursor.close();
			}
			catch (Exception e) {}
		}
	}
	
	protected void removeItemsForProduct(StoreProduct product) {
		try {
			String sql = "DELETE FROM aux.product_to_item WHERE product = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(product.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreProduct getProductForIdentifier(String identifier) {
		// Builds a product from the aux or unqualified row plus its store and item links. Returns
		// null when neither table has the id or when any step throws.
		StoreProduct product = null;
		
		// The link lookups run before and apart from the product row, so a failure there gives
		// null lists rather than aborting the product.
		ArrayList<String> stores = getStoresOfProductForIdentifier(identifier);
		ArrayList<String> items = getItemsOfProductForIdentifier(identifier);
		
		try {
			// The aux arm is listed first and only the first returned row is read below.
			String sql = "SELECT free_of_charge, attr FROM aux.products WHERE id = ? UNION ALL SELECT free_of_charge, attr FROM products WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			// No row in either table: the cursor is closed and product stays null.
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				
				int isFreeOfCharge = cursor.getInt(0);
				String string = cursor.getString(1);
				
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
				
				// Stores are also null when the store lookup threw, so that case falls back here
				// as well. Free products get the fixed store, and paid ones get mDefaultStore.
				if (stores == null || stores.size() == 0) {
					if (isFreeOfCharge != 0) {
						// Fixed store for free-of-charge products
						stores = BKArrayList.getArrayWithObjects(new String[] { "jalsavo" });
					} else {
						// Default store when none is set
						stores = BKArrayList.getArrayWithObjects(new String[] { mDefaultStore });
					}
				}

				product = new StoreProduct(identifier, stores, isFreeOfCharge != 0, items, dataDict);
				cursor.close();
			}
		}
		catch (Exception e) {
			product = null;
		}
		
		return product;
	}
	
	protected ArrayList<String> getStoresOfProductForIdentifier(String identifier) {
		ArrayList<String> stores = null;
		
		try {
			// The join pairs each link table with the products table of the same schema, so a
			// store row counts only when its product row sits beside it. Rows from both schemas
			// are concatenated, which can repeat a store.
			String sql = "SELECT s.store, p.free_of_charge FROM aux.product_to_store s, aux.products p WHERE s.product = ? AND s.product = p.id UNION ALL SELECT s.store, p.free_of_charge FROM product_to_store s, products p WHERE s.product = ? AND s.product = p.id ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			String store;
			
			stores = new ArrayList<String>();
			
			// An id with no links gives an empty list, not null; null means the query threw.
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					store = cursor.getString(0);
					stores.add(store);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		catch (Exception e) {
			stores = null;
		}
		
		return stores;
	}
	
	protected ArrayList<String> getItemsOfProductForIdentifier(String identifier) {
		ArrayList<String> items = null;
		
		try {
			// Items from aux and unqualified tables are concatenated with no join or
			// de-duplication.
			String sql = "SELECT item FROM aux.product_to_item WHERE product = ? UNION ALL SELECT item FROM product_to_item WHERE product = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			String item;
			
			items = new ArrayList<String>();
			
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					item = cursor.getString(0);
					items.add(item);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		catch (Exception e) {
			items = null;
		}
		
		return items;
	}

	////////////////////////////////////////////////////////////////////////////////////
	//	Series
	
	public void setSeries(StoreSeries series) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.series (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(series.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(series.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreSeries getSeriesForIdentifier(String identifier) {
		StoreSeries series = null;
		
		try {
			// The aux arm is listed first and only the first returned row is read.
			String sql = "SELECT attr FROM aux.series WHERE id = ? UNION ALL SELECT attr FROM series WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			// The title is taken from the "title" key of the stored attr JSON rather than from its
			// own column. The item, membership, points, event, app, ad and notification getters
			// below follow the same pattern.
			String title = BKHashMap.getStringForKey(dataDict, "title");
			series = new StoreSeries(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			series = null;
		}
		
		return series;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Items
	
	public void setItem(StoreItem item) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.items (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(item.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(item.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
		
		// Series links are rewritten after the item row, even if that insert failed.
		setSeriesForItem(item.getSeries(), item);
	}
	
	protected void setSeriesForItem(ArrayList<String> series, StoreItem item) {
		// Delete-then-insert replacement, so the stored series links equal the given list.
		removeSeriesForItem(item);
		
		for (String s : BKArrayList.safeArray(series)) {
			try {
				String sql = "INSERT INTO aux.item_to_series (item, series) VALUES (?, ?)";
				
				ArrayList<String> arguments = new ArrayList<String>();
				arguments.add(item.getIdentifier());
				arguments.add(s);
				
				Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
				cursor.moveToLast();
				cursor.close();
			}
			catch (Exception e) {}
		}
	}
	
	protected void removeSeriesForItem(StoreItem item) {
		try {
			String sql = "DELETE FROM aux.item_to_series WHERE item = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreItem getItemForIdentifier(String identifier) {
		StoreItem item = null;
		
		// Read before the item row; a failed lookup passes null series into the item.
		ArrayList<String> series = getSeriesOfItemForIdentifier(identifier);
		
		try {
			String sql = "SELECT attr FROM aux.items WHERE id = ? UNION ALL SELECT attr FROM items WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			item = new StoreItem(identifier, title, series, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			item = null;
		}
		
		return item;
	}
	
	protected ArrayList<String> getSeriesOfItemForIdentifier(String identifier) {
		ArrayList<String> series = null;
		
		try {
			// As in the product link lookups, series from aux and unqualified tables are
			// concatenated.
			String sql = "SELECT series FROM aux.item_to_series WHERE item = ? UNION ALL SELECT series FROM item_to_series WHERE item = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			String s;
			
			series = new ArrayList<String>();
			
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					s = cursor.getString(0);
					series.add(s);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		catch (Exception e) {
			series = null;
		}
		
		return series;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Memberships
	
	public void setMembership(StoreMembership membership) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.memberships (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(membership.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(membership.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreMembership getMembershipForIdentifier(String identifier) {
		StoreMembership membership = null;
		
		try {
			String sql = "SELECT attr FROM aux.memberships WHERE id = ? UNION ALL SELECT attr FROM memberships WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			membership = new StoreMembership(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			membership = null;
		}
		
		return membership;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Points
	
	public void setPoints(StorePoints points) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.points (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(points.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(points.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StorePoints getPointsForIdentifier(String identifier) {
		StorePoints points = null;
		
		try {
			String sql = "SELECT attr FROM aux.points WHERE id = ? UNION ALL SELECT attr FROM points WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			points = new StorePoints(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			points = null;
		}

		return points;
	}

	////////////////////////////////////////////////////////////////////////////////////
	//	Events

	public void setEvent(StoreEvent event) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.events (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(event.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(event.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreEvent getEventForIdentifier(String identifier) {
		StoreEvent event = null;
		
		try {
			String sql = "SELECT attr FROM aux.events WHERE id = ? UNION ALL SELECT attr FROM events WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			event = new StoreEvent(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			event = null;
		}
		
		return event;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Apps
	
	public void setApp(StoreApp app) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.apps (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(app.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(app.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreApp getAppForIdentifier(String identifier) {
		StoreApp app = null;
		
		try {
			String sql = "SELECT attr FROM aux.apps WHERE id = ? UNION ALL SELECT attr FROM apps WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			app = new StoreApp(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			app = null;
		}
		
		return app;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Ads
	
	public void setAd(StoreAd ad) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.ads (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(ad.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(ad.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreAd getAdForIdentifier(String identifier) {
		StoreAd ad = null;
		
		try {
			String sql = "SELECT attr FROM aux.ads WHERE id = ? UNION ALL SELECT attr FROM ads WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			ad = new StoreAd(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			ad = null;
		}
		
		return ad;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Notifications
	
	public void setNotification(StoreNotification notification) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.notifications (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(notification.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(notification.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreNotification getNotificationForIdentifier(String identifier) {
		StoreNotification notification = null;
		
		try {
			String sql = "SELECT attr FROM aux.notifications WHERE id = ? UNION ALL SELECT attr FROM notifications WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			notification = new StoreNotification(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			notification = null;
		}
		
		return notification;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Categories
	
	public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {
		DisplayUnit displayUnit = null;
		
		try {
			// Categories are only read here; there is no matching setter in this class.
			String sql = "SELECT subcatalog, attr FROM categories WHERE id = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String subcatalog = cursor.getString(0);
			String string = cursor.getString(1);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			// The "category" kind string tags where this display unit came from, and subcatalog is
			// passed through unchanged from the first column.
			displayUnit = new DisplayUnit(identifier, "category", subcatalog, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			displayUnit = null;
		}
		
		return displayUnit;
	}
	
	/**
	 * Looks up a pane by id in both the main table and the attached "aux" schema. The first half
	 * of the UNION ALL yields the main row joined with any aux row. The second half yields an aux
	 * row only when no main row exists. So at most one row per id in each table gives at most one
	 * result row. Returns null when neither table has the id, or on any exception.
	 */
	public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
		DisplayUnit result;
		
		try {
			// All four placeholders take the same identifier, in the order they appear: main, aux,
			// aux, main. Adding a placeholder means adding a matching args entry at the right
			// position.
			String sql = "SELECT panes, attr1, attr2 FROM (" +
					" SELECT a.panes AS panes, attr1, attr2 FROM (" +
					" SELECT id, panes, attr AS attr1 FROM panes WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ?" +
					"	) b ON a.id = b.id UNION ALL" +
					"	SELECT a.panes AS panes, attr1, attr2 FROM (" +
					" SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, panes, attr AS attr1 FROM panes WHERE id = ?" +
					"	) b ON a.id = b.id WHERE b.id is NULL" +
					" ) ";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			
			// attr1 is the main table's attr and attr2 is the aux table's. Either may be NULL when
			// that side has no row, which is why both go through getDictionaryWithUTF8String.
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String name = cursor.getString(0);
				HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
				HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
				
				HashMap<String, Object> dataDict = new HashMap<String, Object>();
				
				// Order matters: aux attributes are put last, so on a duplicate key the aux value
				// replaces the main one.
				dataDict.putAll(attrs1);
				dataDict.putAll(attrs2);
				
				result = new DisplayUnit(identifier, "panes", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Same main/aux merge as getDisplayUnitInPanesForIdentifier, over the banners tables. Aux
	 * attributes win on duplicate keys.
	 */
	public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT banner, attr1, attr2 FROM (" +
					" SELECT a.banner AS banner, attr1, attr2 FROM (" +
					" SELECT id, banner, attr AS attr1 FROM banners WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ?" +
					"	) b ON a.id = b.id UNION ALL" +
					"	SELECT a.banner AS banner, attr1, attr2 FROM (" +
					" SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, banner, attr AS attr1 FROM banners WHERE id = ?" +
					"	) b ON a.id = b.id WHERE b.id is NULL" +
					" ) ";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String name = cursor.getString(0);
				HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
				HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
				
				HashMap<String, Object> dataDict = new HashMap<String, Object>();
				
				// Aux attributes go in second so they override main ones with the same key.
				dataDict.putAll(attrs1);
				dataDict.putAll(attrs2);
				
				result = new DisplayUnit(identifier, "banner", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Same main/aux merge as getDisplayUnitInPanesForIdentifier, over the showcases tables. Aux
	 * attributes win on duplicate keys.
	 */
	public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT showcase, attr1, attr2 FROM (" +
					" SELECT a.showcase AS showcase, attr1, attr2 FROM (" +
					" SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ?" +
					"	) b ON a.id = b.id UNION ALL" +
					"	SELECT a.showcase AS showcase, attr1, attr2 FROM (" +
					" SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ?" +
					"	) b ON a.id = b.id WHERE b.id is NULL" +
					" ) ";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String name = cursor.getString(0);
				HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
				HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
				
				HashMap<String, Object> dataDict = new HashMap<String, Object>();
				
				dataDict.putAll(attrs1);
				dataDict.putAll(attrs2);
				
				result = new DisplayUnit(identifier, "showcase", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Same main/aux merge as getDisplayUnitInPanesForIdentifier, over the collections tables. Aux
	 * attributes win on duplicate keys.
	 */
	public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT collection, attr1, attr2 FROM (" +
					" SELECT a.collection AS collection, attr1, attr2 FROM (" +
					" SELECT id, collection, attr AS attr1 FROM collections WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ?" +
					"	) b ON a.id = b.id UNION ALL" +
					"	SELECT a.collection AS collection, attr1, attr2 FROM (" +
					" SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, collection, attr AS attr1 FROM collections WHERE id = ?" +
					"	) b ON a.id = b.id WHERE b.id is NULL" +
					" ) ";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String name = cursor.getString(0);
				HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
				HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
				
				HashMap<String, Object> dataDict = new HashMap<String, Object>();
				
				dataDict.putAll(attrs1);
				dataDict.putAll(attrs2);
				
				result = new DisplayUnit(identifier, "collection", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * The purchases column selects the kind of row. Returns null when no row matches, when series
	 * is null, or when attr is not a JSON object; each of these either finds no row or throws
	 * inside the try.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'series'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(series.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "purchase", "series", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'items'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "purchase", "items", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * The filter value here is 'memberships', but the unit is named "membership". Keep the two
	 * apart when editing.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'memberships'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(membership.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				// The name "membership" is singular even though the stored kind is 'memberships'.
				result = new DisplayUnit(identifier, "purchase", "membership", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'points'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(points.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "purchase", "points", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'series'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(series.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "promo", "series", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'items'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "promo", "items", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * The filter value is 'memberships' while the unit name is "membership", as in the purchase
	 * lookup.
	 */
	public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'memberships'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(membership.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "promo", "membership", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'points'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(points.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "promo", "points", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM readings WHERE id = ? AND readings = 'series'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(series.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "reading", "series", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM readings WHERE id = ? AND readings = 'items'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "reading", "items", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns null when there is no auxiliary row, but an empty map when the row exists with a
	 * NULL attr. Callers can tell "absent" from "present but empty".
	 */
	public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
		HashMap<String, Object> result;
		
		try {
			String sql = "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'products'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(product.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String attrs = cursor.getString(0);
				result = getDictionaryWithUTF8String(attrs);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
		HashMap<String, Object> result;
		
		try {
			String sql = "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'series'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(series.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String attrs = cursor.getString(0);
				result = getDictionaryWithUTF8String(attrs);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
		HashMap<String, Object> result;
		
		try {
			String sql = "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'items'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String attrs = cursor.getString(0);
				result = getDictionaryWithUTF8String(attrs);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Only the first matching row is used; if several showcases list the item, which one is
	 * returned depends on row order.
	 */
	public DisplayUnit getDisplayUnitForItem(StoreItem item) {
		DisplayUnit result;
		
		try {
			// The aux rows have no item column, so each gets a literal '' to line up with the
			// UNION ALL.
			String sql = "SELECT id, showcase, attr FROM (SELECT id, showcase, attr, item FROM showcases UNION ALL SELECT id, showcase, attr, '' as item FROM aux.showcases) WHERE item = ?";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String name = cursor.getString(1);
				String attrs = cursor.getString(2);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "showcase", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Any exception, including a null product or a released database, reports false, not an error.
	 */
	public boolean containsProduct(StoreProduct product) {
		boolean result;
		
		try {
			String sql = "SELECT COUNT(*) FROM products WHERE id = ?";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(product.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			// COUNT(*) yields one row; the count value, not the row count, decides the answer.
			if (cursor.getCount() == 0) {
				cursor.close();
				result = false;
			}
			else {
				cursor.moveToFirst();
				
				int count = cursor.getInt(0);
				
				if (count > 0)
					result = true;
				else
					result = false;
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
	public boolean containsItem(StoreItem item) {
		boolean result;
		
		try {
			String sql = "SELECT COUNT(*) FROM items WHERE id = ?";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = false;
			}
			else {
				cursor.moveToFirst();
				
				int count = cursor.getInt(0);
				
				if (count > 0)
					result = true;
				else
					result = false;
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Builds the ORDER BY expression, without the keyword. RANDOM ignores the key entirely. Any
	 * order other than ASCENDING sorts descending.
	 */
	private String getOrderClauseForSortRule(CatalogSortRule sortRule, boolean useAuxiliary) {
		String result;
		
		if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM)
			result = "RANDOM()";
		else {
			// Sort keys use hyphens while column names use underscores, e.g. "sale-price" becomes
			// "sale_price".
			String key = sortRule.sortKey.replace("-", "_");
			String order = (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) ?
				"ASC": "DESC";
			ArrayList<String> keys = BKString.getComponentsSeparatedByString(sortRule.sortKey, ";");
			
			// "column;expression" form: "$_" in the expression stands for the column
			if (keys.size() == 2) {
				// Only the column part has hyphens replaced; the expression is used as written.
				// For example, "sale-price;IFNULL($_, 0)" with DESC gives "IFNULL(sale_price, 0)
				// DESC".
				key = keys.get(0).replace("-", "_");
				key = keys.get(1).replace("$_", key);
			}
			
			// For the auxiliary query the key is forced to id, but the chosen direction is kept,
			// e.g. "id DESC".
			if (useAuxiliary)
				key = "id";
			
			result = String.format("%s %s", key, order);
		}
		
		return result;
	}
	
	/**
	 * Returns one "?" per category, e.g. 3 categories give "?,?,?". An empty list gives "". The
	 * caller must bind exactly one argument per category, in list order.
	 */
	private String getInClauseForCategories(ArrayList<String> categories) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < categories.size(); i++) {
			if (i != 0)
				sb.append(",");
			
			sb.append("?");
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns one "(?, ?, ?)" group per category, e.g. 2 categories give "(?, ?, ?),(?, ?, ?)".
	 * The caller must bind three arguments per category, so 2 categories need 6 arguments.
	 */
	private String getValuesClauseForCategories(ArrayList<String> categories) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < categories.size(); i++) {
			if (i != 0)
				sb.append(",");
			
			sb.append("(?, ?, ?)");
		}
		
		return sb.toString();
	}
	
	/**
	 * Unlike the two builders above, this inlines the values instead of using placeholders. Each
	 * is wrapped in double quotes with inner double quotes doubled, e.g. a"b becomes "a""b". An
	 * empty list gives "".
	 */
	private String getInClauseForIdentifiers(ArrayList<String> identifiers) {
		StringBuilder sb = new StringBuilder();
		
		for (String identifier : identifiers) {
			if (sb.length() > 0)
				sb.append(",");
			
			sb.append(String.format("\"%s\"", identifier.replace("\"", "\"\"")));
		}
		
		return sb.toString();
	}
	
	/**
	 * A null string yields a new empty map, which lets callers putAll the result without a null
	 * check. Text that parses to something other than a JSON object makes the cast throw. In every
	 * caller here that throw is caught and turned into a null result.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getDictionaryWithUTF8String(String string) {
		return (string != null)? (HashMap<String, Object>)BKJsonParser.parseText(string): new HashMap<String, Object>();
	}
	
	// Internals
	public void release() {
		// Safe to call more than once. After this, every lookup hits a null database inside its
		// try block and returns null or false.
		if (mDatabase != null)
			mDatabase.close();
		
		mDatabase = null;
	}
}
