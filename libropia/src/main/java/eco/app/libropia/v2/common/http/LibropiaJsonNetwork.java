/*
 * Sends GET or form POST requests over HttpURLConnection and returns the response body as text or
 * raw bytes. All three public calls go through request, which sets the shared networkSuccess flag.
 * Any failure, whether a non-200 status, an I/O error or a runtime error, becomes a null result,
 * and the flag then shows whether a full body arrived. Because the flag is instance state, it
 * should be read right after the call it describes.
 */
package eco.app.libropia.v2.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.variable.GlobalVariable;

/**
 * 라이브로피아 웹서비스 통신. 호출하는 쪽이 만든 주소(url_libropia_web + serviceName=MB_..._SERVICE&...)로
 * 요청을 보내고 응답 본문을 돌려준다. 응답을 받았는지는 isNetworkSuccess() 로 알 수 있다.
 */
public class LibropiaJsonNetwork {

    private static final String CHARSET = "UTF-8";

    /**
     * Reset at the start of each request and set true only after the whole body has been read.
     */
    private boolean networkSuccess = false;

    public boolean isNetworkSuccess() {
        return networkSuccess;
    }

    /**
     * GET 요청 후 응답 본문을 문자열로 돌려준다. 실패하면 null.
     */
    public String getJsonData(String url) {
        byte[] body = request(url, null);
        if (body == null) {
            return null;
        }
        try {
            return new String(body, CHARSET);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 서버가 바이트로 내려주는 파일(SQL 등)을 받는다. 실패하면 null.
     */
    public byte[] getSqlFile(String url) {
        return request(url, null);
    }

    /**
     * 프로필 이미지처럼 큰 값을 보낼 때 쓰는 POST 요청.
     */
    public String getPostJsonData(String url, String serviceName, String userImage, String userId,
                                  String encryptFromId, String deviceType) {
        StringBuilder form = new StringBuilder();
        appendField(form, "serviceName", serviceName);
        appendField(form, "userImage", userImage);
        appendField(form, "userId", userId);
        appendField(form, "encryptFromId", encryptFromId);
        appendField(form, "deviceType", deviceType);

        byte[] body;
        try {
            // A non-null body is what switches request to POST; the other two public methods pass
            // null and send GET.
            body = request(url, form.toString().getBytes(CHARSET));
            return body == null ? null : new String(body, CHARSET);
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] request(String url, byte[] postBody) {
        networkSuccess = false;
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            // toSafeUrl escapes only characters the caller left raw, such as spaces or Hangul, so
            // an already-built query string keeps its separators.
            conn = (HttpURLConnection) new URL(toSafeUrl(url)).openConnection();
            conn.setConnectTimeout(GlobalVariable.TIMEOUT_CONNECTION);
            conn.setReadTimeout(GlobalVariable.TIMEOUT_SOCKET);
            conn.setUseCaches(false);
            // The form body is written and closed before getResponseCode, which sends the request
            // and waits for the status.
            if (postBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
                OutputStream out = conn.getOutputStream();
                out.write(postBody);
                out.close();
            }
            // Any status other than 200 counts as failure, even when the server sends a body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LibropiaLog.show("HTTP " + conn.getResponseCode() + " " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads to end of stream in 8 KB chunks, since a file body may be large and its length
            // is not known in advance.
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            in.close();
            networkSuccess = true;
            return bos.toByteArray();
        } catch (IOException e) {
            LibropiaLog.show(e.getMessage());
            return null;
        } catch (RuntimeException e) {
            LibropiaLog.show(e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 폼 값: 이미 인코딩된 %XX 는 그대로 두고, 나머지 예약 문자만 인코딩한다. */
    private static void appendField(StringBuilder form, String name, String value) {
        // Fields are joined with '&'. A null value still adds "name=" with an empty value.
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(name).append('=');
        if (value != null) {
            // '%' is in the keep set, so an already escaped %XX passes through instead of becoming
            // %25XX.
            form.append(encode(value, "-_.~%"));
        }
    }

    /** 호출하는 쪽이 인코딩하지 않은 공백, 한글 등만 인코딩하고 주소의 구조 문자는 그대로 둔다. */
    static String toSafeUrl(String url) {
        return encode(url, "-_.~%:/?#[]@!$&'()*+,;=");
    }

    /**
     * Works on UTF-8 bytes: ASCII letters, digits and keep characters pass through, and every
     * other byte becomes %XX in upper case. For example, a space gives %20 and "가" (EA B0 80)
     * gives %EA%B0%80. All keep characters are ASCII, so bytes above 127 are always escaped.
     */
    private static String encode(String value, String keep) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes;
        try {
            bytes = value.getBytes(CHARSET);
        } catch (IOException e) {
            return value;
        }
        for (byte b : bytes) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || keep.indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
