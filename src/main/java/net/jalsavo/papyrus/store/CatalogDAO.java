package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.Range;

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
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cur.getString(2));
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.putAll(attr1);
            dataDict.putAll(attr2);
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

}
