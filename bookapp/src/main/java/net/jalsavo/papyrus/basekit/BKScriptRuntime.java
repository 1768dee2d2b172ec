/*
 * Creates JavaScript contexts on the LiquidPlayer engine and installs native host functions in
 * each one. These cover console logging, delayed callbacks, a Promise factory, script inclusion,
 * module lookup, a promise-returning fetch, string encode/decode/hash and random bytes, plus
 * bridges to storage, document and keychain objects. One runtime owns a single storage, document,
 * keychain and operation queue, and every context made by createContext shares them, so a value
 * one context writes to storage is visible to the others. Subclasses can override the protected
 * hooks to change module lookup, fetching, delayed calls, logging and exception handling.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.cryptokit.CKRandom;

import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

public class BKScriptRuntime {
    /**
     * When true, createContext evaluates the bundled promise.js asset before defining the promise
     * factory, so Promise is whatever that script defines, provided the asset can be read.
     */
    private static boolean sUsesCustomPromise = true;

    private String mIdentifier;
    protected BKScriptStorage mStorage;
    protected BKScriptDocument mDocument;
    protected BKScriptKeychain mKeychain;
    protected OperationQueue mQueue;

    /**
     * Storage path example: identifier "reader" gives <library>/Runtime/reader, while a null
     * identifier gives <library>/Runtime, which all null-identifier runtimes then share. The
     * BKScriptStorage constructor creates that directory and loads any saved data, so constructing
     * a runtime touches disk.
     */
    public BKScriptRuntime(String identifier) {
        String path;

        path = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Runtime");
        if (identifier != null) {
            path = BKString.getStringByAppendingPathComponent(path, identifier);
        }

        mIdentifier = identifier;
        mStorage = new BKScriptStorage(path);
        mDocument = new BKScriptDocument();
        mKeychain = new BKScriptKeychain();
        mQueue = new OperationQueue();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Writes the storage file only if something changed since the last load or save.
     */
    public void synchronize() {
        mStorage.synchronize();
    }

    /**
     * Empties storage in memory and marks it altered; the file on disk keeps the old data until
     * synchronize is called.
     */
    public void reset() {
        mStorage.clear();
    }

    /**
     * Each call makes a fresh context that shares this runtime's queue and storage. The exception
     * handler is installed first so that errors in the setup scripts evaluated below are reported.
     * The fetch helper looks up __internal_create_promise by name, so that definition must exist
     * in every context created here.
     */
    public BKScriptContext createContext(final String basePath) {
        final BKScriptContext context;

        context = new BKScriptContext(this, basePath, mQueue);

        context.setExceptionHandler(new JSContext.IJSExceptionHandler() {
            @Override
            public void handle(JSException e) {
                // Every uncaught script exception in this context is routed to the overridable
                // hook, which by default prints the stack trace.
                scriptContextHandleException(context, e);
            }
        });

        {
            /* console.log() */
            JSFunction consoleLog;

            // The second argument names the Java method the engine calls, so each anonymous
            // subclass declares a method called function. It is looked up by that name rather than
            // called from Java, which is why the unused warning is suppressed.
            consoleLog = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public void function(String message) {
                    scriptContextWriteLogMessage((BKScriptContext) this.context, message);
                }
            };

            context.property("__internal_console_log", consoleLog);
            // The script-side console.log forwards only its first argument; any further arguments
            // are dropped.
            context.evaluateScript("var console = { log: function(message) { __internal_console_log(message); } }");
        }

        {
            /* timeout() */
            JSFunction timeout;

            timeout = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public void function(float seconds, JSFunction handler) {
                    // Seconds arrive as a float, so timeout(0.25, f) runs f after about 250 ms.
                    scriptContextPerformHandlerAfterDelay((BKScriptContext) this.context, handler, seconds);
                }
            };

            context.property("timeout", timeout);
        }

        /* Promise() */
        if (sUsesCustomPromise) {
            String jsPath = "BaseKit/promise.js";
            String script;

            /* read the custom implementation of Promise */
            script = BKAssetManager.getStringWithContentsOfFile(jsPath);
            // If the asset cannot be read, no custom Promise is installed and the factory relies
            // on whatever Promise the engine already provides.
            if (script != null) {
                context.evaluateScript(script);
            }
        }
        /* enable Promise() */
        context.evaluateScript("var __internal_create_promise = function(executor) {return new Promise(executor);}");

        {
            /* include() */
            JSFunction include;

            include = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public JSValue function(String name, boolean isAbsolutePath) {
                    String path, script;

                    // A relative name is joined to the context's base path, for example base
                    // "scripts" and "util.js" give "scripts/util.js". The included script runs in
                    // this same context, so its globals become visible to the caller.
                    path = (isAbsolutePath ? name : BKString.getStringByAppendingPathComponent(((BKScriptContext) this.context).getBasePath(), name));
                    script = getStringWithContentsOfFile(path);
                    if (script != null) {
                        this.context.evaluateScript(script);
                    }

                    return null;
                }

                /* utility method */
                private String getStringWithContentsOfFile(String path) {
                    // Only paths beginning with "/" are read from the file system; everything
                    // else, including an absolute name without a leading slash, is read from the
                    // app assets. A missing file yields null and nothing is evaluated.
                    return (!path.startsWith("/") ? BKAssetManager.getStringWithContentsOfFile(path) : BKString.getStringWithContentsOfFile(path));
                }
            };

            context.property("include", include);
        }

        {
            /* require() */
            JSFunction require;

            require = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public JSValue function(String name) {
                    Object instance;

                    instance = getModuleForName(name);

                    // An unknown module name yields null to the script. By default only "crypto"
                    // resolves, and each call creates a new BKScriptCrypto.
                    return (instance != null ? new JSValue(this.context, instance) : null);
                }
            };

            context.property("require", require);
        }

        {
            /* fetch() */
            JSFunction fetch;

            fetch = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public JSValue function(String urlString, JSValue params) {
                    Uri url = Uri.parse(BKString.getStringByAddingPercentEscapes(urlString));
                    // A params value that is not a JavaScript object (undefined, a string) becomes
                    // null, so the request keeps its defaults and redirects are followed.
                    return (url != null ? scriptContextFetchURL((BKScriptContext) this.context, url, toDictionary(params)) : null);
                }

                /* utility method */
                private HashMap<String, Object> toDictionary(JSValue object) {
                    return (object != null && object.isObject().booleanValue() ? JSValueUtils.toDictionary(object.toObject()) : null);
                }
            };

            context.property("fetch", fetch);
        }

        {
            /* encode() */
            JSFunction encode;

            encode = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public String function(String scheme, String string, String encoding) {
                    // Only the "html" scheme transforms the text; any other scheme returns it
                    // unchanged.
                    return (scheme.equals("html") ? BKString.HTMLEncodedString(string) : string);
                }
            };

            context.property("encode", encode);
        }

        {
            /* decode() */
            JSFunction decode;

            decode = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public String function(String scheme, String string, String encoding) {
                    return (scheme.equals("html") ? BKString.HTMLDecodedString(string) : string);
                }
            };

            context.property("decode", decode);
        }

        {
            /* hash() */
            JSFunction hash;

            hash = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public String function(String scheme, String string) {
                    // Only "md5" hashes the input; any other scheme returns the string unchanged.
                    return (scheme.equals("md5") ? BKString.md5String(string) : string);
                }
            };

            context.property("hash", hash);
        }

        {
            /* random() */
            JSFunction random;

            random = new JSFunction(context, "function") {
                @SuppressWarnings("unused")
                public ArrayList<Byte> function(int length) {
                    // Returns length bytes from CKRandom as a list for the engine to convert.
                    return CKRandom.getDataWithLength(length);
                }
            };

            context.property("random", random);
        }

        /* storage */
        context.property("storage", new BKScriptStorage.Bridge(context, mStorage));
        /* document */
        context.property("document", new BKScriptDocument.Bridge(context, mDocument));
        /* keychain */
        context.property("keychain", new BKScriptKeychain.Bridge(context, mKeychain));

        return context;
    }

    /**
     * Override point for require(); returning null means the module is unknown.
     */
    protected Object getModuleForName(String name) {
        return (name.equals("crypto") ? new BKScriptCrypto() : null);
    }

    /**
     * Wraps a native HTTP request in a script promise. The executor is passed to the script-side
     * factory, whose Promise constructor calls it with resolve and reject. The executor then
     * starts the request, and on completion exactly one of the two callbacks is invoked through
     * the context.
     */
    protected JSValue scriptContextFetchURL(final BKScriptContext context, final Uri url, final HashMap<String, Object> params) {
        JSFunction executor;

        executor = new JSFunction(context, "function") {
            @SuppressWarnings("unused")
            public void function(final JSValue resolve, final JSValue reject) {
                BKFetchRequest request = new BKFetchRequest((BKScriptContext) context, getRequestForURL(url, params));
                request.setRedirectMode(getRedirectModeForParams(params));
                request.sendRequestWithHandler(new BKFetchRequest.CompletionHandler() {
                    @Override
                    public void onComplete(BKFetchResponse response, BKFetchError error) {
                        // A null error means success: resolve receives the response object,
                        // otherwise reject receives the error object.
                        if (error == null) {
                            ((BKScriptContext) context).callWithArguments(resolve, BKArrayList.getArrayWithObjects(new Object[]{response}));
                        } else {
                            ((BKScriptContext) context).callWithArguments(reject, BKArrayList.getArrayWithObjects(new Object[]{error}));
                        }
                    }
                });
            }
        };

        // The returned value is the promise itself, so scripts can chain then() on the result of
        // fetch().
        return context.callWithArguments(context.property("__internal_create_promise"), BKArrayList.getArrayWithObjects(new Object[]{executor}));
    }

    /**
     * Hops to the main thread, waits there for the delay, then queues the handler call on the
     * context's operation queue instead of calling it from the timer callback. Seconds are
     * truncated to whole milliseconds, so 1.5 becomes 1500 and 0.0004 becomes 0.
     */
    protected void scriptContextPerformHandlerAfterDelay(final BKScriptContext context, final JSFunction handler, final float seconds) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                BaseKit.performBlockAfterDelay((int) (seconds * 1000.0f), new Runnable() {
                    @Override
                    public void run() {
                        Runnable operation;
                        operation = new Runnable() {
                            @Override
                            public void run() {
                                // The handler is called with no arguments.
                                context.callWithArguments(handler, null);
                            }
                        };
                        context.addOperation(operation);
                    }
                });
            }
        });
    }

    protected void scriptContextWriteLogMessage(BKScriptContext context, String message) {
        // Logs at debug level under the class-name tag; subclasses override this to send console
        // output elsewhere.
        Log.d("BKScriptRuntime", message);
    }

    protected void scriptContextHandleException(BKScriptContext context, JSException e) {
        e.printStackTrace();
    }

    /**
     * Reads the optional "method", "body" and "headers" entries from the fetch options; any that
     * are absent leave the request's own default.
     */
    protected URLRequest getRequestForURL(Uri url, HashMap<String, Object> params) {
        URLRequest request;

        /* create a URL request with given parameters */
        request = new URLRequest();
        {
            String method, body;
            HashMap<String, Object> headers;

            method = BKHashMap.getStringForKey(params, "method");
            body = BKHashMap.getStringForKey(params, "body");
            headers = BKHashMap.getDictionaryForKey(params, "headers");

            request.setURL(url);
            if (method != null) {
                request.setHTTPMethod(method);
            }
            if (body != null) {
                // The body is encoded with the platform's default charset.
                request.setHTTPBody(body.getBytes());
            }
            for (String key : BKHashMap.safeDictionary(headers).keySet()) {
                // Each header value must be a string; a number or object value fails the cast with
                // ClassCastException.
                request.setValueForHTTPHeaderField(key, (String) headers.get(key));
            }
        }

        return request;
    }

    protected BKFetchRequest.RedirectMode getRedirectModeForParams(HashMap<String, Object> params) {
        String redirect;

        // An absent "redirect" option counts as "follow".
        redirect = BKHashMap.getStringForKey(params, "redirect", "follow");

        // "manual" maps to Manual and "error" to Error; any other string, including unknown
        // values, falls back to Follow.
        return (redirect.equals("manual") ? BKFetchRequest.RedirectMode.Manual :
                (redirect.equals("error") ? BKFetchRequest.RedirectMode.Error :
                        BKFetchRequest.RedirectMode.Follow));
    }
}
