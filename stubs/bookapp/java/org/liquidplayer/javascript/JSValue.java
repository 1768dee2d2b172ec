// Stand-in for LiquidCore's JSValue (org.liquidplayer.javascript), a JavaScript value of a JSContext.
// LiquidCore (a JavaScriptCore/V8 binding for Android) is not served by any registry; this stand-in
// runs the scripts on Mozilla Rhino instead (see JSContext).
package org.liquidplayer.javascript;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.ArrayList;
import java.util.List;

public class JSValue {
    protected JSContext context;
    /** The Rhino value: null, Undefined.instance, Boolean, Number, CharSequence or Scriptable. */
    Object rhinoValue = Undefined.instance;

    JSValue() {
    }

    /** undefined */
    public JSValue(JSContext ctx) {
        context = ctx;
    }

    /** A Java value in JavaScript: maps become objects, lists and arrays become arrays. */
    public JSValue(final JSContext ctx, final Object val) {
        context = ctx;
        rhinoValue = ctx.rhinoRun(new JSContext.Op<Object>() {
            public Object run(org.mozilla.javascript.Context cx) {
                return ctx.rhinoToJS(cx, val);
            }
        });
    }

    static JSValue raw(JSContext ctx, Object value) {
        JSValue v = new JSValue();
        v.context = ctx;
        v.rhinoValue = value;
        return v;
    }
    public JSContext getContext() { return context; }


    public Boolean isUndefined() { return Undefined.isUndefined(rhinoValue); }
    public Boolean isNull() { return rhinoValue == null; }
    public Boolean isBoolean() { return rhinoValue instanceof Boolean; }
    public Boolean isNumber() { return rhinoValue instanceof Number; }
    public Boolean isString() { return rhinoValue instanceof CharSequence; }
    public Boolean isObject() { return rhinoValue instanceof Scriptable; }
    public Boolean isArray() { return rhinoValue instanceof Scriptable && ScriptRuntime.isArrayObject(rhinoValue); }

    public Boolean toBoolean() { return ScriptRuntime.toBoolean(rhinoValue); }

    public Double toNumber() {
        final Object v = rhinoValue;
        return context.rhinoRun(new JSContext.Op<Double>() {
            public Double run(org.mozilla.javascript.Context cx) {
                return ScriptRuntime.toNumber(v);
            }
        });
    }

    @Override
    public String toString() {
        final Object v = rhinoValue;
        if (v instanceof CharSequence) {
            return v.toString();
        }
        return context.rhinoRun(new JSContext.Op<String>() {
            public String run(org.mozilla.javascript.Context cx) {
                return ScriptRuntime.toString(v);
            }
        });
    }

    /** The object (a number or string is boxed); null and undefined raise a JSException. */
    public JSObject toObject() {
        final Object v = rhinoValue;
        if (v == null || Undefined.isUndefined(v)) {
            context.throwJSException(new JSException(context, "cannot convert " + v + " to an object"));
            return null;
        }
        return (JSObject) context.rhinoRun(new JSContext.Op<JSValue>() {
            public JSValue run(org.mozilla.javascript.Context cx) {
                return context.rhinoWrap(ScriptRuntime.toObject(cx, context.scope, v));
            }
        });
    }

    /** The function, or null when the value is not one. */
    public JSFunction toFunction() {
        return rhinoValue instanceof Function ? (JSFunction) context.rhinoWrap(rhinoValue) : null;
    }

    /** The elements of an array (empty when the value is not an array). */
    public List<JSValue> toJSArray() {
        final ArrayList<JSValue> list = new ArrayList<JSValue>();
        if (isArray()) {
            context.rhinoRun(new JSContext.Op<Object>() {
                public Object run(org.mozilla.javascript.Context cx) {
                    Scriptable a = (Scriptable) rhinoValue;
                    long n = (long) ScriptRuntime.toNumber(ScriptableObject.getProperty(a, "length"));
                    for (int i = 0; i < n; i++) {
                        Object e = ScriptableObject.getProperty(a, i);
                        list.add(context.rhinoWrap(e == Scriptable.NOT_FOUND ? Undefined.instance : e));
                    }
                    return null;
                }
            });
        }
        return list;
    }

    /** An id of the object behind the value (for JSContext.getObjectFromRef); 0 for other values. */
    public Long valueRef() {
        return rhinoValue instanceof Scriptable ? context.refFor((JSObject) context.rhinoWrap(rhinoValue)) : 0L;
    }
}
