/*
 * Converts values from the LiquidPlayer JavaScript engine into plain Java collections and back.
 * toNative dispatches on the value's type and recurses through toArray and toDictionary, so nested
 * JS objects and arrays become nested HashMap and ArrayList instances.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSDate;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class JSValueUtils {

	public static HashMap<String, Object> toDictionary(JSValue value) {
		HashMap<String, Object> retval = new HashMap<String, Object>();
		JSObject object = value.toObject();
		for (String key : object.propertyNames()) {
			retval.put(key, toNative(object.property(key)));
		}
		return retval;
	}

	public static ArrayList<Object> toArray(JSValue value) {
		ArrayList<Object> retval = new ArrayList<Object>();
		List<?> objects = value.toJSArray();
		for (Object o1 : objects) {
			JSValue v1 = (JSValue)o1;
			retval.add(toNative(v1));
		}
		return retval;
	}

	public static Object toNative(JSValue value) {
		// Arrays are tested before objects because a JS array also reports isObject. Numbers
		// always come back as Double, so 3 becomes 3.0. Null and undefined become null, and any
		// other value is returned as the JSValue itself.
		Object retval = value;
		if (value.isArray()) {
			retval = toArray(value);
		} else if (value.isObject()) {
			retval = toDictionary(value);
		} else if (value.isString()) {
			retval = value.toString();
		} else if (value.isBoolean()) {
			retval = Boolean.valueOf(value.toBoolean());
		} else if (value.isNumber()) {
			retval = Double.valueOf(value.toNumber());
		} else if (value.isNull() || value.isUndefined()) {
			retval = null;
		}
		return retval;
	}

	public static JSValue toValue(JSContext context, Date date) {
		// A null date yields null rather than a JSDate; otherwise the date's epoch milliseconds
		// are passed to the engine.
		return date != null ? new JSDate(context, Long.valueOf(date.getTime())) : null;
	}
}
