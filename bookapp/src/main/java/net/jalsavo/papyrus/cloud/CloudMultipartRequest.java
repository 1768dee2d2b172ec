/*
 * Assembles a multipart/form-data body in a fixed order: a file part from mBinaryData when it is
 * set, then a part named json holding the superclass's body bytes when parameters exist, and the
 * closing delimiter in every case. getContentType and each delimiter read the same getBoundaryKey
 * value, so overriding it keeps the header and the body in step.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.basekit.DataUtils;

public class CloudMultipartRequest extends CloudDataRequest {
    /**
     * Raw file bytes for the first part; null leaves the file part out entirely.
     */
    protected byte[] mBinaryData;
    /**
     * Name sent in the file part's filename attribute; null falls back to image.jpg in
     * getBinaryFilename.
     */
    protected String mBinaryFileName;

    public byte[] getBodyData() {
        // define content data
        byte[] body = new byte[0];

        // make binary
        if (mBinaryData != null) {
            // Each append reassigns body, so a throw keeps the pieces already added and skips the
            // rest of this part. With boundary B and no parameters, the body reads --B, the
            // disposition line, the Content-Type line, a blank line, the bytes, CRLF, then --B--.
            try {
                body = DataUtils.appendData(body, getDataForStartBoundary());
                body = DataUtils.appendData(body, getDataForBoundaryName(getBinaryParamKey(), getBinaryFilename()));
                body = DataUtils.appendData(body, getDataForBoundaryContentType(getBinaryContentType()));
                body = DataUtils.appendData(body, mBinaryData);
                body = DataUtils.appendData(body, getDataForEndBoundary());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // make json parameters
        if (super.mParams.size() > 0) {
            try {
                body = DataUtils.appendData(body, getDataForStartBoundary());
                body = DataUtils.appendData(body, getDataForBoundaryName("json"));
                body = DataUtils.appendData(body, getDataForBoundaryContentType("application/json"));
                body = DataUtils.appendData(body, super.getBodyData());
                body = DataUtils.appendData(body, getDataForEndBoundary());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // end body
        try {
            body = DataUtils.appendData(body, getDataForEndBody());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

    public String getContentType() {
        return String.format("multipart/form-data; boundary=%s", getBoundaryKey());
    }

    //
    // private
    //
    private byte[] getDataForStartBoundary() throws Exception {
        return String.format("--%s\r\n", getBoundaryKey()).getBytes("UTF-8");
    }

    private byte[] getDataForEndBoundary() throws Exception {
        return "\r\n".getBytes("UTF-8");
    }

    private byte[] getDataForEndBody() throws Exception {
        return String.format("--%s--\r\n", getBoundaryKey()).getBytes("UTF-8");
    }

    private byte[] getDataForBoundaryName(String key) throws Exception {
        return String.format("Content-Disposition: form-data; name=\"%s\"\r\n", key).getBytes("UTF-8");
    }

    private byte[] getDataForBoundaryName(String key, String filename) throws Exception {
        return String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", key, filename).getBytes("UTF-8");
    }

    private byte[] getDataForBoundaryContentType(String content) throws Exception {
        // The doubled CRLF ends the part headers, so the next bytes are the part content.
        return String.format("Content-Type: %s\r\n\r\n", content).getBytes("UTF-8");
    }

    //
    // Override properties
    //
    protected String getBoundaryKey() {
        return "----WebKitFormBoundaryvEItoOVs9VIZLnOG";
    }

    protected String getBinaryContentType() {
        return "application/octet-stream";
    }

    protected String getBinaryParamKey() {
        return "file";
    }

    protected String getBinaryFilename() {
        return (mBinaryFileName != null ? mBinaryFileName : "image.jpg");
    }
}
