/*
 * Extends the JavaScript context with a runtime, a base path and an operation queue, plus helpers
 * to call script functions, read global properties, unwrap native objects and create promises. It
 * also keeps a stack of paths that pushPath and popPath maintain and getTopPath reads.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class BKScriptContext extends JSContext
{
    private BKScriptRuntime mRuntime;
    private String mBasePath;
    private OperationQueue mQueue;
    protected ArrayList<String> mPaths;

    public BKScriptContext(BKScriptRuntime runtime, String basePath, OperationQueue queue)
    {
        mRuntime = runtime;
        mBasePath = basePath;
        mQueue = queue;
        mPaths = new ArrayList<String>();
    }

    public String getBasePath()
    {
        return mBasePath;
    }

    public OperationQueue getQueue()
    {
        return mQueue;
    }

    public JSValue callWithArguments(JSValue function, ArrayList<Object> arguments)
    {
        JSValue result;
        JSFunction jsFunction = function.toFunction();
        if (jsFunction != null) {
            if (arguments != null) {
                // Calls with a null this object, spreading the list as positional arguments.
                result = jsFunction.call((JSObject)null, arguments.toArray(new Object[0]));
            } else {
                result = jsFunction.call();
            }
        }
        else {
            // A value that is not a function yields a new JSValue made from this context instead
            // of a call.
            result = new JSValue(this);
        }
        return result;
    }

    public JSValue getObjectForKeyedSubscript(String key)
    {
        // Returns null, not a script value, when the context has no such property.
        if (hasProperty(key)) {
            return property(key);
        }
        return null;
    }

    public Object toObjectOfClass(JSValue value, Class klass)
    {
        // Finds the native JSObject wrapper for the value's reference and returns it only if it is
        // an instance of klass, otherwise null.
        JSObject object = getObjectFromRef(value.valueRef().longValue());
        if (!klass.isInstance(object)) {
            object = null;
        }
        return object;
    }

    public JSValue createPromiseWithExecutor(JSFunction executor)
    {
        // Relies on a script-defined function stored as __internal_create_promise, called with the
        // executor as its only argument.
        return callWithArguments(property("__internal_create_promise"), BKArrayList.getArrayWithObjects(new Object[]{executor}));
    }

    public void addOperation(Runnable operation)
    {
        mQueue.addOperation(operation);
    }

    /**
     * Each pushPath should be matched by a popPath so getTopPath keeps reporting the innermost
     * path.
     */
    public void pushPath(String path)
    {
        mPaths.add(path);
    }

    public void popPath()
    {
        BKArrayList.removeLastObject(mPaths);
    }

    public String getTopPath()
    {
        return (String)BKArrayList.getLastObject(mPaths);
    }
}
