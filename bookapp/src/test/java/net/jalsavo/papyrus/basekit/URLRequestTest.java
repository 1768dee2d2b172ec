/*
 * Checks three basekit pieces under Robolectric. URLRequest's method and headers are tested first.
 * Then BKTableView deletes rows from one section, fed by a proxy that acts as both its data source
 * and its delegate. Last, BKWebViewBridge passes on a message that the page returns.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import net.jalsavo.papyrus.sbml.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class URLRequestTest {
    @Test
    public void requestIsGetUntilSetAndHeadersCanBeRemoved() {
        URLRequest request = new URLRequest();
        request.setURL(Uri.parse("http://127.0.0.1:8080/store?x=1"));
        // A new request is GET until a method is set.
        assertEquals("GET", request.getHTTPMethod());
        // The method is stored upper case.
        request.setHTTPMethod("post");
        request.setValueForHTTPHeaderField("Content-Type", "application/json");
        assertEquals("POST", request.getHTTPMethod());
        // Header names are looked up without regard to case.
        assertEquals("application/json", request.getValueForHTTPHeaderField("content-type"));
        // Setting a header to null removes it.
        request.setValueForHTTPHeaderField("Content-Type", null);
        assertNull(request.getAllHTTPHeaderField().get("Content-Type"));
    }

    @Test
    public void tableDeletesTwoRowsOfOneSection() {
        final ArrayList<String> rows = new ArrayList<String>(Arrays.asList("A", "B", "C"));
        BKTableView table = new BKTableView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 320, 480));
        // One dynamic proxy implements both interfaces and answers by method name. Any other
        // method returns null.
        Object source = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BKTableView.DataSource.class, BKTableView.Delegate.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getNumberOfSectionsInTableView": return 1;
                        case "tableViewGetNumberOfRowsInSection": return rows.size();
                        case "tableViewGetHeightForHeaderInSection": return 0f;
                        case "tableViewGetHeightForRowAtIndexPath": return 44f;
                        case "tableViewGetCellForRowAtIndexPath":
                            TextView cell = new TextView(table.getContext());
                            // args[1] is the index path, and its row picks the text from the rows
                            // list.
                            cell.setText(rows.get(((BKTableView.IndexPath) args[1]).row));
                            return cell;
                        default: return null;
                    }
                });
        table.setDataSource((BKTableView.DataSource) source);
        table.setDelegate((BKTableView.Delegate) source);
        table.reloadData();
        // The model is changed before the table is told. Index 2 is removed before index 0 so the
        // first removal does not shift the second, which leaves only "B".
        rows.remove(2);
        rows.remove(0);
        // Rows 0 and 2 of section 0, "A" and "C", leave the table's first row showing "B".
        table.deleteRowsAtIndexPaths(new ArrayList<BKTableView.IndexPath>(Arrays.asList(
                new BKTableView.IndexPath(0, 0), new BKTableView.IndexPath(0, 2))));
        assertEquals("B", ((TextView) table.getCellForRowAtIndexPath(new BKTableView.IndexPath(0, 0))).getText().toString());
    }

    public static class BridgeTarget {
        public String saved;

        public void webViewBridgeSave(BKWebViewBridge bridge, String message) {
            saved = message;
        }
    }

    @Test
    public void bridgeHandsThePagesQueuedMessageToTheTargetAsWritten() {
        BKWebView web = new BKWebView(RuntimeEnvironment.getApplication());
        BKWebViewBridge bridge = new BKWebViewBridge();
        bridge.setWebView(web);
        BridgeTarget target = new BridgeTarget();
        bridge.setTarget(target);
        // Handling the URL makes the bridge evaluate script in the web view to fetch the page's
        // queued message.
        bridge.handleURL(Uri.parse("wvb://save"));
        // the page's message {"memo":"봄날"} as the web view hands it back: a JSON string
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"memo\\\":\\\"봄날\\\"}\"");
        // The target receives the message as the page wrote it, with that one layer of encoding
        // removed.
        assertEquals("{\"memo\":\"봄날\"}", target.saved);
    }
}
