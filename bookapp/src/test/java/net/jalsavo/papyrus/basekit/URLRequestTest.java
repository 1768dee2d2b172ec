package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLRequestTest {
    @Test
    public void requestIsGetUntilSetAndHeadersCanBeRemoved() {
        URLRequest request = new URLRequest();
        request.setURL(Uri.parse("http://127.0.0.1:8080/store?x=1"));
        assertEquals("GET", request.getHTTPMethod());
        request.setHTTPMethod("post");
        request.setValueForHTTPHeaderField("Content-Type", "application/json");
        assertEquals("POST", request.getHTTPMethod());
        assertEquals("application/json", request.getValueForHTTPHeaderField("content-type"));
        request.setValueForHTTPHeaderField("Content-Type", null);
        assertNull(request.getAllHTTPHeaderField().get("Content-Type"));
    }
}
