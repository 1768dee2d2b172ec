/*
 * Controller for a non-main activity showing one app; setInitialParams stores an identifier
 * statically and the next constructed controller takes it once and clears it, so each call feeds
 * one instance.
 */
package net.jalsavo.storebase;

public class AppViewBaseController extends MainViewBaseController {
  
  private static class InitialParams {
    public String identifier;
  }
  
  private static InitialParams sInitialParams;
  
  public static void setInitialParams(String identifier) {
    InitialParams params = new InitialParams();
    params.identifier = identifier;
    sInitialParams = params;
  }
  
  public AppViewBaseController() {
    if (sInitialParams != null) {
      setIdentifier(sInitialParams.identifier);
      sInitialParams = null;
    }
  }
  
  @Override
  protected boolean isMainActivity() {
    return false;
  }
  
  @Override
  public void release() {
    super.release();
  }
}
