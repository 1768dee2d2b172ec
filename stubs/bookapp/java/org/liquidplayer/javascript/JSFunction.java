// Stand-in for LiquidCore's JSFunction (org.liquidplayer.javascript): a JavaScript function. A
// subclass made with a method name is a function that calls that Java method of the subclass, its
// arguments converted to the method's parameter types. Runs on Mozilla Rhino (see JSContext).
package org.liquidplayer.javascript;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JSFunction extends JSObject {

    /** Wraps a function made by JavaScript. */
    JSFunction(JSContext ctx, Function function) {
        super(ctx, function);
    }

    /** A function calling method of target. */
    JSFunction(JSContext ctx, Method method, Object target) {
        init(ctx, method, target);
    }

    /** A function calling the method named methodName of this (sub)class. */
    public JSFunction(JSContext ctx, String methodName) {
        Method method = null;
        for (Class<?> c = getClass(); method == null && c != JSFunction.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && !m.isSynthetic() && !m.isBridge()) {
                    method = m;
                    break;
                }
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " in " + getClass().getName());
        }
        init(ctx, method, this);
    }

    private void init(final JSContext ctx, final Method method, final Object target) {
        context = ctx;
        method.setAccessible(true);
        rhinoValue = ctx.rhinoRun(new JSContext.Op<Object>() {
            public Object run(Context cx) {
                return new JavaMethod(ctx, method, target);
            }
        });
        ctx.associate((Scriptable) rhinoValue, this);
    }

    public JSValue call() {
        return call(null);
    }

    /** The function's result; undefined when it failed (the error went to the handler). */
    public JSValue call(final JSObject thiz, final Object... args) {
        JSValue result = context.rhinoRun(new JSContext.Op<JSValue>() {
            public JSValue run(Context cx) {
                Object[] jsArgs = new Object[args != null ? args.length : 0];
                for (int i = 0; i < jsArgs.length; i++) {
                    jsArgs[i] = context.rhinoToJS(cx, args[i]);
                }
                Scriptable self = thiz != null ? (Scriptable) thiz.rhinoValue : context.scope;
                return context.rhinoWrap(((Function) rhinoValue).call(cx, context.scope, self, jsArgs));
            }
        });
        return result != null ? result : new JSValue(context);
    }

    /** The Rhino function that calls a Java method. */
    static final class JavaMethod extends BaseFunction {
        private final JSContext ctx;
        private final Method method;
        private final Object target;

        JavaMethod(JSContext ctx, Method method, Object target) {
            this.ctx = ctx;
            this.method = method;
            this.target = target;
            ScriptRuntime.setFunctionProtoAndParent(this, ctx.scope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Class<?>[] types = method.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                javaArgs[i] = ctx.rhinoToJava(i < args.length ? args[i] : Undefined.instance, types[i]);
            }
            try {
                Object result = method.invoke(target, javaArgs);
                return method.getReturnType() == void.class ? Undefined.instance : ctx.rhinoToJS(cx, result);
            } catch (InvocationTargetException e) {
                throw Context.throwAsScriptRuntimeEx(e.getCause());
            } catch (IllegalAccessException e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }

        @Override
        public String getFunctionName() {
            return method.getName();
        }

        @Override
        public int getLength() {
            return method.getParameterTypes().length;
        }

        @Override
        public int getArity() {
            return getLength();
        }
    }
}
