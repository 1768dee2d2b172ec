// Stand-in for LiquidCore's JSObject (org.liquidplayer.javascript): a JavaScript object. A subclass
// created with an interface exports that interface's methods to JavaScript as functions that call
// the Java object. Runs on Mozilla Rhino (see JSContext).
package org.liquidplayer.javascript;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.Method;

public class JSObject extends JSValue {
    long ref;

    JSObject() {
    }

    /** Wraps an object made by JavaScript. */
    JSObject(JSContext ctx, Scriptable object) {
        context = ctx;
        rhinoValue = object;
        ctx.associate(object, this);
    }

    /** A new empty object. */
    public JSObject(final JSContext ctx) {
        context = ctx;
        rhinoValue = ctx.rhinoRun(new JSContext.Op<Object>() {
            public Object run(org.mozilla.javascript.Context cx) {
                return cx.newObject(ctx.scope);
            }
        });
        ctx.associate((Scriptable) rhinoValue, this);
    }

    /** A new object whose properties are the methods of iface, called on this Java object. */
    public JSObject(JSContext ctx, Class<?> iface) {
        this(ctx);
        for (Method m : iface.getMethods()) {
            Method target = m;
            if (!m.getDeclaringClass().isInstance(this)) {
                try {
                    target = getClass().getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    continue;
                }
            }
            property(m.getName(), new JSFunction(ctx, target, this));
        }
    }

    public JSValue property(final String prop) {
        return context.rhinoRun(new JSContext.Op<JSValue>() {
            public JSValue run(org.mozilla.javascript.Context cx) {
                Object v = ScriptableObject.getProperty((Scriptable) rhinoValue, prop);
                return context.rhinoWrap(v == Scriptable.NOT_FOUND ? Undefined.instance : v);
            }
        });
    }

    public void property(final String prop, final Object value) {
        context.rhinoRun(new JSContext.Op<Object>() {
            public Object run(org.mozilla.javascript.Context cx) {
                ScriptableObject.putProperty((Scriptable) rhinoValue, prop, context.rhinoToJS(cx, value));
                return null;
            }
        });
    }

    public boolean hasProperty(final String prop) {
        return context.rhinoRun(new JSContext.Op<Boolean>() {
            public Boolean run(org.mozilla.javascript.Context cx) {
                return ScriptableObject.hasProperty((Scriptable) rhinoValue, prop);
            }
        });
    }

    /** The names of the object's own enumerable properties. */
    public String[] propertyNames() {
        return context.rhinoRun(new JSContext.Op<String[]>() {
            public String[] run(org.mozilla.javascript.Context cx) {
                Object[] ids = ((Scriptable) rhinoValue).getIds();
                String[] names = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    names[i] = String.valueOf(ids[i]);
                }
                return names;
            }
        });
    }

    @Override
    public JSObject toObject() {
        return this;
    }
}
