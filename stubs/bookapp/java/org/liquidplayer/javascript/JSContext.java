// Stand-in for LiquidCore's JSContext (org.liquidplayer.javascript), the JavaScript engine that runs
// the catalog scripts (through BKScriptRuntime). LiquidCore is not served by any registry; this
// stand-in hands the work to Mozilla Rhino (org.mozilla:rhino, ES6 mode, interpreted), so scripts
// really run. The context is its global object. As in JavaScriptCore, one lock guards the engine,
// so contexts may be used from any thread. Script errors go to the exception handler when one is
// set, else they are thrown as JSException.
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JSContext extends JSObject {

    public interface IJSExceptionHandler {
        void handle(JSException exception);
    }

    interface Op<T> {
        T run(Context cx);
    }

    private static final Object LOCK = new Object();
    private static final String KEY = "org.liquidplayer.javascript.JSObject";
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            return cx;
        }
    };
    private static int sDepth;

    final ScriptableObject scope;
    private IJSExceptionHandler mExceptionHandler;
    private final HashMap<Long, WeakReference<JSObject>> mRefs = new HashMap<Long, WeakReference<JSObject>>();
    private long mNextRef = 1;

    public JSContext() {
        context = this;
        scope = rhinoRun(new Op<ScriptableObject>() {
            public ScriptableObject run(Context cx) {
                return cx.initStandardObjects();
            }
        });
        rhinoValue = scope;
        associate(scope, this);
    }

    public void setExceptionHandler(IJSExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    /** Hands the exception to the handler, or throws it when there is none. */
    public void throwJSException(JSException exception) {
        if (mExceptionHandler == null) {
            throw exception;
        }
        mExceptionHandler.handle(exception);
    }

    /** The value of the script; undefined when it failed (the error went to the handler). */
    public JSValue evaluateScript(final String script) {
        JSValue result = rhinoRun(new Op<JSValue>() {
            public JSValue run(Context cx) {
                return rhinoWrap(cx.evaluateString(scope, script, "script", 1, null));
            }
        });
        return result != null ? result : new JSValue(this);
    }

    /** The Java object behind a valueRef(), or null. */
    public JSObject getObjectFromRef(long ref) {
        synchronized (LOCK) {
            WeakReference<JSObject> o = mRefs.get(ref);
            return o != null ? o.get() : null;
        }
    }

    long refFor(JSObject object) {
        synchronized (LOCK) {
            if (object.ref == 0) {
                object.ref = mNextRef++;
                mRefs.put(object.ref, new WeakReference<JSObject>(object));
            }
            return object.ref;
        }
    }

    void associate(Scriptable object, JSObject wrapper) {
        if (object instanceof ScriptableObject) {
            ((ScriptableObject) object).associateValue(KEY, wrapper);
        }
    }

    /**
     * Runs op in the engine (under its lock). A script error becomes a JSException for
     * throwJSException, at any depth, as in LiquidCore; with a handler set, op's result is then null.
     */
    <T> T rhinoRun(Op<T> op) {
        synchronized (LOCK) {
            Context cx = FACTORY.enterContext();
            sDepth++;
            try {
                T result = op.run(cx);
                if (sDepth == 1) {
                    cx.processMicrotasks();
                }
                return result;
            } catch (RhinoException e) {
                throwJSException(toJSException(e));
                return null;
            } finally {
                sDepth--;
                Context.exit();
            }
        }
    }

    private JSException toJSException(RhinoException e) {
        JSValue error;
        Throwable cause = e;
        if (e instanceof JavaScriptException) {
            error = JSValue.raw(this, ((JavaScriptException) e).getValue());
        } else {
            error = JSValue.raw(this, e.details());
        }
        if (e instanceof WrappedException) {
            cause = ((WrappedException) e).getWrappedException();
            if (cause instanceof JSException) {
                return (JSException) cause;
            }
        }
        return new JSException(error, e.getMessage(), cause);
    }

    /** The JSValue for a Rhino value; an object keeps its one wrapper (the Java object that made it). */
    JSValue rhinoWrap(Object v) {
        if (v instanceof Scriptable) {
            Scriptable s = (Scriptable) v;
            if (s instanceof ScriptableObject) {
                Object known = ((ScriptableObject) s).getAssociatedValue(KEY);
                if (known != null) {
                    return (JSValue) known;
                }
            }
            return s instanceof Function ? new JSFunction(this, (Function) s) : new JSObject(this, s);
        }
        return JSValue.raw(this, v);
    }

    /** A Java value in JavaScript. */
    Object rhinoToJS(Context cx, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof JSValue) {
            return ((JSValue) v).rhinoValue;
        }
        if (v instanceof Boolean) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof CharSequence || v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Date) {
            return cx.newObject(scope, "Date", new Object[]{(double) ((Date) v).getTime()});
        }
        if (v instanceof Map) {
            Scriptable o = cx.newObject(scope);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                ScriptableObject.putProperty(o, String.valueOf(e.getKey()), rhinoToJS(cx, e.getValue()));
            }
            return o;
        }
        if (v instanceof Collection) {
            v = ((Collection<?>) v).toArray();
        }
        if (v.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(v)];
            for (int i = 0; i < items.length; i++) {
                items[i] = rhinoToJS(cx, Array.get(v, i));
            }
            return cx.newArray(scope, items);
        }
        return Context.javaToJS(v, scope);
    }

    /** A JavaScript value as a Java parameter of the given type. */
    Object rhinoToJava(Object v, Class<?> type) {
        if (JSValue.class.isAssignableFrom(type)) {
            JSValue w = rhinoWrap(v);
            return type.isInstance(w) ? w : null;
        }
        boolean missing = v == null || Undefined.isUndefined(v);
        if (type == boolean.class || type == Boolean.class) {
            return ScriptRuntime.toBoolean(v);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            double d = missing ? 0 : ScriptRuntime.toNumber(v);
            if (type == int.class || type == Integer.class) return (int) d;
            if (type == long.class || type == Long.class) return (long) d;
            if (type == float.class || type == Float.class) return (float) d;
            if (type == short.class || type == Short.class) return (short) d;
            if (type == byte.class || type == Byte.class) return (byte) d;
            return d;
        }
        if (missing) {
            return null;
        }
        if (type == String.class) {
            return ScriptRuntime.toString(v);
        }
        if (type == Object.class) {
            return toNative(v);
        }
        return Context.jsToJava(v, type);
    }

    /** Arrays become ArrayLists, objects HashMaps, numbers Doubles; functions stay JSFunctions. */
    private Object toNative(Object v) {
        if (v == null || Undefined.isUndefined(v)) {
            return null;
        }
        if (v instanceof NativeJavaObject) {
            return ((NativeJavaObject) v).unwrap();
        }
        if (v instanceof Function) {
            return rhinoWrap(v);
        }
        if (v instanceof Scriptable) {
            Scriptable s = (Scriptable) v;
            if (ScriptRuntime.isArrayObject(s)) {
                ArrayList<Object> list = new ArrayList<Object>();
                long n = (long) ScriptRuntime.toNumber(ScriptableObject.getProperty(s, "length"));
                for (int i = 0; i < n; i++) {
                    Object e = ScriptableObject.getProperty(s, i);
                    list.add(e == Scriptable.NOT_FOUND ? null : toNative(e));
                }
                return list;
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Object id : s.getIds()) {
                Object e = id instanceof Integer ? ScriptableObject.getProperty(s, (Integer) id)
                        : ScriptableObject.getProperty(s, String.valueOf(id));
                map.put(String.valueOf(id), toNative(e));
            }
            return map;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        return v;
    }
}
