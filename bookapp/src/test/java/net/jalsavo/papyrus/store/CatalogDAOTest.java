/*
 * Tests CatalogDAO against SQLite files that each case builds itself. The dao helper creates the
 * tables in catalog.sqlite, and in auxiliary.sqlite attached as aux, closes that connection and
 * opens the DAO on both paths. The cases read subviews with their JSON attributes and find an item
 * through the showcase that lists it. They also write a notification, and an item with its series,
 * through the DAO's setters and read them back through its getters.
 */
package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalog's database: a catalog.sqlite and the auxiliary.sqlite attached to it as aux, made by each case with the tables it reads. */
@RunWith(RobolectricTestRunner.class)
public class CatalogDAOTest {
    /** Runs the statements on catalog.sqlite with auxiliary.sqlite attached as aux, then opens the DAO on both. */
    private static CatalogDAO dao(String... statements) {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String catalog = new File(dir, "catalog.sqlite").getPath(), auxiliary = new File(dir, "auxiliary.sqlite").getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(catalog, null);
        // ATTACH holds only for this connection, and SQLite creates the aux file if it is absent.
        // Statements naming aux.table therefore put that table in auxiliary.sqlite.
        db.execSQL("ATTACH DATABASE '" + auxiliary + "' AS aux");
        for (String statement : statements) db.execSQL(statement);
        // The setup connection is closed before the DAO opens the same files on its own.
        db.close();
        return CatalogDAO.initWithResourcePath(catalog, auxiliary, "jalsavo");
    }

    @Test
    public void allSubviewsAreReadWithTheirAttributes() {
        CatalogDAO dao = dao("CREATE TABLE subviews (id TEXT, type TEXT, attr TEXT)",
                "INSERT INTO subviews VALUES ('navibar', 'navigation', '{\"title\":\"메뉴\"}')");
        ArrayList<DisplayUnit> units = dao.getDisplayUnitsForAllSubViews();
        assertEquals(1, units.size());
        assertEquals("navibar", units.get(0).getIdentifier());
        assertEquals("메뉴", units.get(0).getDataDict().get("title"));
    }

    @Test
    public void anItemIsFoundInTheShowcaseThatListsIt() {
        // Only the main showcases table has the item column that ties a row to the item; the aux
        // copy is created empty and has no such column.
        CatalogDAO dao = dao("CREATE TABLE showcases (id TEXT, showcase TEXT, attr TEXT, item TEXT)",
                "CREATE TABLE aux.showcases (id TEXT, showcase TEXT, attr TEXT)",
                "INSERT INTO showcases VALUES ('BK_0001', 'main', '{\"title\":\"봄날의 산책\"}', 'BK_0001')");
        DisplayUnit unit = dao.getDisplayUnitForItem(new StoreItem("BK_0001", "봄날의 산책", null, null));
        // The owner reported for the unit is the row's showcase value, here "main".
        assertEquals("main", unit.getOwner());
        assertEquals("봄날의 산책", unit.getDataDict().get("title"));
    }

    @Test
    public void aSavedNotificationIsFoundByItsIdentifier() {
        // Both tables start empty, so the getter can only return what setNotification wrote.
        CatalogDAO dao = dao("CREATE TABLE notifications (id TEXT PRIMARY KEY, attr TEXT)",
                "CREATE TABLE aux.notifications (id TEXT PRIMARY KEY, attr TEXT)");
        HashMap<String, Object> data = new HashMap<>();
        data.put("title", "새 책 알림");
        dao.setNotification(new StoreNotification("N_0001", "새 책 알림", data));
        assertEquals("새 책 알림", dao.getNotificationForIdentifier("N_0001").getTitle());
    }

    @Test
    public void aSavedItemComesBackWithItsSeries() {
        CatalogDAO dao = dao("CREATE TABLE items (id TEXT PRIMARY KEY, attr TEXT)", "CREATE TABLE item_to_series (item TEXT, series TEXT)",
                "CREATE TABLE aux.items (id TEXT PRIMARY KEY, attr TEXT)", "CREATE TABLE aux.item_to_series (item TEXT, series TEXT)");
        HashMap<String, Object> data = new HashMap<>();
        data.put("title", "네모 만화");
        // getSeries returns SR_COMIC only if setItem stored the item's series link along with its
        // row.
        dao.setItem(new StoreItem("CM_0001", "네모 만화", new ArrayList<>(Arrays.asList("SR_COMIC")), data));
        assertEquals(Arrays.asList("SR_COMIC"), dao.getItemForIdentifier("CM_0001").getSeries());
    }
}
