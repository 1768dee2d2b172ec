/*
 * Converts an EpubViewerParam to the Base64 text stored as a book's data, and back, using Java
 * serialization. The object becomes bytes through ObjectOutputStream, and the bytes become text in
 * the basic Base64 alphabet; reading reverses both steps.
 */
package kr.co.welletro.eco_epub3_module.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kr.co.welletro.eco_epub3_module.Model.EpubViewerParam;

/**
 * Turns the viewer parameter into the Base64 text kept in the book table (the book data) and back.
 */
public class EpubViewerParamUtil {

	public static EpubViewerParam createNewObject(String contentId, String rootPath) {
		return new EpubViewerParam(contentId, rootPath);
	}

	public static String createNewBase64FromObject(EpubViewerParam param) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(param);
		// Closing flushes the object stream's buffer into bos; reading the array before this point
		// could miss the tail of the data.
		out.close();
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	public static EpubViewerParam createObjectFromBase64(String bookData) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(bookData)));
		try {
			// A decoded object of another class fails this cast with ClassCastException, and text
			// that is not Base64 already fails in decode with IllegalArgumentException.
			return (EpubViewerParam) in.readObject();
		} finally {
			in.close();
		}
	}
}
