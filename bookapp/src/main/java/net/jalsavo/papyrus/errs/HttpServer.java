/*
 * Wraps a native HTTP server behind a long handle that is created in the constructor and freed in
 * finalize when the object is collected. startup and shutdown both pass that handle to native
 * code, and startup returns the native int result unchanged.
 */
package net.jalsavo.papyrus.errs;

public class HttpServer {

    private final long mNativeHttpServer;
    
    public HttpServer() {
        mNativeHttpServer = nativeCreateHttpServer();
        assert(mNativeHttpServer != 0);
    }
    
    @Override
    protected void finalize() throws Throwable {
        nativeDisposeHttpServer(mNativeHttpServer);
    }
    
    public void shutdown() {
        nativeShutdown(mNativeHttpServer);
    }
    
    public int startup(String basePath, byte[] resFolderKey) {
        return nativeStartup(mNativeHttpServer, basePath, resFolderKey);
    }
    
    private native long nativeCreateHttpServer();
    private native void nativeDisposeHttpServer(long server);
    private native void nativeShutdown(long server);
    private native int nativeStartup(long server, String basePath, byte[] resFolderKey);
}
