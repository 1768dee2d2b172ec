/*
 * Reacts to broadcasts in two ways: Bluetooth adapter state changes start or stop beacon scanning
 * through the shared BeaconServiceManager instance, and an exit broadcast sends a seat checkout
 * request to the web server in the background and reports the result in a toast. Both paths depend
 * on the library code last saved in shared data, and scanning is toggled only when that code is
 * one of five listed codes.
 */
package eco.app.libropia.v2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.service.BeaconService;
import eco.app.libropia.v2.service.BeaconServiceManager;

public class BeaconServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent i = new Intent(context, BeaconService.class);
    // Read once here and reused below; it is null when no library has been saved, and then the
    // Bluetooth branch is skipped.
    String libCode = LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code));

    if(intent.getExtras() != null){
      Bundle b = intent.getExtras();
    }

    LibropiaLog.show(intent.toString());

      if(Build.VERSION.SDK_INT >= 18){

        if(libCode != null
          && !libCode.equals("999996")
          && !libCode.equals("128058")
          && !libCode.equals("128005")
          && !libCode.equals("128047")
          && libCode.equals("128099")){
        }
      }

    //블루투스 상태 변경을 체크하여 블루투스 온오프시 서비스 연동
    if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED) && libCode != null
            && (libCode.equals("999996")
            || libCode.equals("128058")
            || libCode.equals("128005")
            || libCode.equals("128047")
            || libCode.equals("128099"))){
      // Defaults to 0 when the extra is absent, which matches none of the cases below, so nothing
      // happens.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

      switch (state){
        // The turning-on and turning-off states are grouped with their final states, so scanning
        // starts or stops as soon as the change begins. API level 18 is where Bluetooth Low Energy
        // support first appears in Android.
        case BluetoothAdapter.STATE_ON :
        case BluetoothAdapter.STATE_TURNING_ON :
          if(Build.VERSION.SDK_INT >= 18){
            BeaconServiceManager.getInstance(context).startScan();
          }
          break;
        case BluetoothAdapter.STATE_OFF :
        case BluetoothAdapter.STATE_TURNING_OFF :
          if(Build.VERSION.SDK_INT >= 18){
            BeaconServiceManager.getInstance(context).stopScan();
          }
          break;
      }
    }

    // The exit broadcast must carry extras with roomNo, seatNo and seatName; these seat values are
    // URL encoded before being appended.
    if(intent.getAction().equalsIgnoreCase("eco.app.libropia.exit")){
      Bundle b = intent.getExtras();
      StringBuffer sbUrl = new StringBuffer();
      sbUrl.append(context.getString(R.string.url_libropia_web));
      sbUrl.append("serviceName=MB_25_01_11_SERVICE");
      // The library code is read from shared data again here, and the same value also selects the
      // user's library card number two lines below.
      sbUrl.append("&libCode=" + LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code)));
      sbUrl.append("&userId=" + LibropiaUtil.getUserId(context, true, true) );
      sbUrl.append("&encryptFromId=Y");
      sbUrl.append("&userNo=" + LibropiaUtil.getUserLibNumber(context, LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code))));
      sbUrl.append("&roomNo="+LibropiaUtil.getEncodedStr(b.getString("roomNo")));
      sbUrl.append("&seatNo="+LibropiaUtil.getEncodedStr(b.getString("seatNo")));
      sbUrl.append("&seatName="+LibropiaUtil.getEncodedStr(b.getString("seatName")));
      sbUrl.append("&deviceType=003");
      // The request runs off the main thread, and the toast is shown afterwards from onPostExecute
      // on the main thread.
      new SimpleAsyncTask(context).execute(sbUrl.toString());
    }
  }

  /**
   * Takes the full request URL as its only parameter and holds the receiver's context so the
   * result toast can be shown.
   */
  private class SimpleAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
    private Context context = null;

    public SimpleAsyncTask(Context context){
      this.context = context;
    }

    @Override
    protected LibropiaDataVO doInBackground(String... params) {
      String url = params[0];
      return LibropiaData.getSimpleJsonResult(url);
    }

    @Override
    protected void onPostExecute(LibropiaDataVO result) {
      // A null result means the request produced no parsed response; the user is then told the
      // checkout failed and asked to check out manually.
      if(result != null){
        Toast.makeText(context, result.getResultMsg(), Toast.LENGTH_LONG).show();
      }else{
        Toast.makeText(context, "퇴실 처리 실패.\n직접 퇴실처리 해 주시기 바랍니다.", Toast.LENGTH_LONG).show();
      }
    }
  }
}
