/*
 * Ranges nearby beacons in the background with the AltBeacon library, reports each ranging result
 * to a web endpoint, and works out when the user has arrived at or left the library.
 * onStartCommand configures the shared BeaconManager and binds to it, and the bind leads to
 * onBeaconServiceConnect, which installs the range notifier and starts ranging. The notifier
 * counts detections, polls the server for arrival once enough have been seen, and feeds accepted
 * beacons to BeaconControlManager. onBeaconProcess receives a beacon pair, orders it, and sends it
 * through BeasonAsyncTask, whose IN or OUT reply raises the arrival or departure notification. The
 * counters and the libArrival and canDataLoad flags are shared by the notifier, onBeaconProcess
 * and the tasks' main-thread callbacks.
 */
package eco.app.libropia.v2.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.ShowPushActivity;
import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.Serializable;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.json.JSONObject;

/**
 * Started-only service that also acts as the BeaconListener receiving ordered beacon pairs through
 * onBeaconProcess.
 */
public class BeaconService extends Service implements BeaconConsumer, BeaconListener {
	private BeaconManager beaconManager = null;

	private String TAG = "BeaconService";

	private int beaconIndex = 0;
	/**
	 * Cleared in onPreExecute of LibArrivalAsyncTask and BeasonAsyncTask and set again in their
	 * onPostExecute and onCancelled, so onBeaconProcess starts no new pair request while one is in
	 * flight.
	 */
	private boolean canDataLoad = true;

	private BeaconControlManager beaconControlManager = null;

	/**
	 * Read once in onCreate and sent with every request; a change to the stored value is not seen
	 * until the service is created again.
	 */
	private String libCode = "";

	/**
	 * The ordered pair set by onBeaconProcess and cleared to null once a reply settles arrival or
	 * departure.
	 */
	private Beacon outerBeacon = null;
	private Beacon innerBeacon = null;
	/**
	 * First element of the latest non-empty ranging result, in whatever order the collection
	 * yields.
	 */
	private Beacon firstBeacon = null;

	/**
	 * Set to true when an arrival or departure request is sent and set back to false when the
	 * reply confirms it.
	 */
	private boolean inFlag = false;
	private boolean outFlag = false;

	/**
	 * True from an IN reply until an OUT reply; it decides the order of the pair sent by
	 * onBeaconProcess and stops the notifier's arrival polling.
	 */
	private boolean libArrival = false;

	private Messenger messenger = null;

	/**
	 * Number of non-empty ranging results, capped at 10 by the range notifier and reset to 0 by
	 * onBeaconProcess, an IN reply from LibArrivalAsyncTask and libOutNotification.
	 */
	private int detectCount = 0;
	/**
	 * Reset to 0 on each non-empty ranging result.
	 */
	private int nDetectCount = 0;

	/**
	 * Returning null means clients cannot bind; the service only runs when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		libCode = LibropiaUtil.getSharedData(this, getString(R.string.last_user_use_lib_code));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// BeaconControlManager is a singleton, so beacons it holds persist across calls here until
		// clearBeacon.
		beaconControlManager = BeaconControlManager.getInstance(this);

		beaconManager = BeaconManager.getInstanceForApplication(this);
		// iBeacon layout
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
		// Samples expire after 2500 ms, the same length as one background scan, so a ranged value
		// reflects roughly the latest scan.
		RangedBeacon.setSampleExpirationMilliseconds(2500);

		// A 2500 ms background scan with a 0 ms pause between scans keeps scanning continuous;
		// updateScanPeriods applies these values, and if it fails the error is only logged.
		beaconManager.setBackgroundMode(true);
		beaconManager.setBackgroundScanPeriod(2500);
		beaconManager.setBackgroundBetweenScanPeriod(0);
		try {
			beaconManager.updateScanPeriods();
		} catch (RemoteException e) {
			LibropiaLog.show(e.getMessage());
		}

		// Binding is asynchronous; ranging starts only when onBeaconServiceConnect is called back.
		beaconManager.bind(this);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Control-manager state is cleared before unbinding so a later start begins with no
		// current or previous beacon.
		beaconControlManager.clearBeacon();
		beaconManager.unbind(this);
	}

	@Override
	public void onBeaconServiceConnect() {
		final Handler handler = new Handler(getApplicationContext().getMainLooper());

		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(final Collection beacons, final Region region) {
				// An empty result is ignored entirely, leaving the counters and beacon state
				// unchanged.
				if(beacons.size() > 0) {
					detectCount++;
					nDetectCount = 0;

					firstBeacon = (Beacon)(beacons.toArray())[0];

					// Keeps detectCount at most 10: a detection at 10 raises it to 11 and this
					// brings it back to 10.
					if(detectCount > 10) {
						detectCount--;
					}

					LibropiaUtil.setCurrentBeacon(firstBeacon);

					StringBuffer sb = new StringBuffer();
					sb.append(getString(R.string.url_libropia_web));
					sb.append("serviceName=MB_25_03_03_SERVICE");
					sb.append("&deviceNumber="+ LibropiaUtil.getOriginDeviceId(BeaconService.this));
					sb.append("&libCode="+libCode);
					sb.append("&uuid="+ firstBeacon.getId1().toString());
					sb.append("&major="+firstBeacon.getId2().toString());
					sb.append("&minor="+firstBeacon.getId3().toString());
					sb.append("&rssi="+firstBeacon.getRssi());
					sb.append("&accuracy="+ firstBeacon.getDistance());
					sb.append("&deviceType=003");

					// The detection report's reply is not read.
					new LibropiaJsonNetwork().getJsonData(sb.toString());

					Intent intent = new Intent("eco.app.libropia.beacon.detect");
					// Receivers of this broadcast get firstBeacon under the "beacons" extra.
					intent.putExtra("beacons", (Serializable) firstBeacon);
					sendBroadcast(intent);

					LibropiaLog.show("beacon : "+beacons.toString());

					Object[] beaconArray = beacons.toArray();
					for (int i = 0; i < beaconArray.length; i++) {
						LibropiaLog.show(" beacon : "+((Beacon)beaconArray[i]).getRssi());
					}

					if(detectCount > 1) {
						if(outerBeacon != null && innerBeacon != null) {
							if(!libArrival) {
								if(canDataLoad) {
								}
							}
						}
					}

					// Before arrival the rest of the callback is skipped until detectCount reaches
					// 6; from 0 that is the sixth non-empty result. From then on each callback
					// before an IN reply starts another LibArrivalAsyncTask, which does not check
					// canDataLoad.
					if(! libArrival) {
						if(detectCount < 6) {
							return;
						}

						inFlag = true;
						new LibArrivalAsyncTask().execute();
					}

					// The control manager is only updated while it is not processing a pair, and
					// only with a beacon whose RSSI is non-zero and whose major and minor match
					// one of the eleven listed pairs.
					if(!beaconControlManager.isBeaconProcessing()) {
						if(beaconControlManager.getCurrentBeacon() == null) {
							if(((Beacon)(beacons.toArray())[0]).getRssi() != 0) {
								Beacon beacon = (Beacon)(beacons.toArray())[0];
								if((beacon.getId2().toString().equals("57827") && beacon.getId3().toString().equals("49016"))
										|| (beacon.getId2().toString().equals("1734") && beacon.getId3().toString().equals("55964"))
										|| (beacon.getId2().toString().equals("65213") && beacon.getId3().toString().equals("4995"))
										|| (beacon.getId2().toString().equals("8297") && beacon.getId3().toString().equals("4811"))
										|| (beacon.getId2().toString().equals("46962") && beacon.getId3().toString().equals("58118"))
										|| (beacon.getId2().toString().equals("54811") && beacon.getId3().toString().equals("15446"))
										|| (beacon.getId2().toString().equals("54827") && beacon.getId3().toString().equals("8279"))
										|| (beacon.getId2().toString().equals("56653") && beacon.getId3().toString().equals("44982"))
										|| (beacon.getId2().toString().equals("58871") && beacon.getId3().toString().equals("15528"))
										|| (beacon.getId2().toString().equals("60036") && beacon.getId3().toString().equals("29301"))
										|| (beacon.getId2().toString().equals("63735") && beacon.getId3().toString().equals("56408"))) {
									beaconControlManager.setCurrentBeacon(beacon);
								}
							}
						} else if(! beaconControlManager.getCurrentBeacon().equals((Beacon)(beacons.toArray())[0])) {
							if(((Beacon)(beacons.toArray())[0]).getRssi() != 0) {
								Beacon beacon = (Beacon)(beacons.toArray())[0];
								if((beacon.getId2().toString().equals("57827") && beacon.getId3().toString().equals("49016"))
										|| (beacon.getId2().toString().equals("1734") && beacon.getId3().toString().equals("55964"))
										|| (beacon.getId2().toString().equals("65213") && beacon.getId3().toString().equals("4995"))
										|| (beacon.getId2().toString().equals("8297") && beacon.getId3().toString().equals("4811"))
										|| (beacon.getId2().toString().equals("46962") && beacon.getId3().toString().equals("58118"))
										|| (beacon.getId2().toString().equals("54811") && beacon.getId3().toString().equals("15446"))
										|| (beacon.getId2().toString().equals("54827") && beacon.getId3().toString().equals("8279"))
										|| (beacon.getId2().toString().equals("56653") && beacon.getId3().toString().equals("44982"))
										|| (beacon.getId2().toString().equals("58871") && beacon.getId3().toString().equals("15528"))
										|| (beacon.getId2().toString().equals("60036") && beacon.getId3().toString().equals("29301"))
										|| (beacon.getId2().toString().equals("63735") && beacon.getId3().toString().equals("56408"))) {
									beaconControlManager.setPrevBeacon(beaconControlManager.getCurrentBeacon());
									beaconControlManager.setCurrentBeacon(beacon);
								}
							}
						}
					}
				}
			}
		});

		try {
			// Major and minor are null, so any beacon with the resource UUID is ranged; if
			// starting fails the error is only logged and nothing is ranged.
			beaconManager.startRangingBeaconsInRegion(new Region("test", Identifier.parse(getString(R.string.ys_beacon_uuid)), null, null));
		} catch (RemoteException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	@Override
	public void onBeaconProcess(Beacon outerBeacon, Beacon innerBeacon) {
		// Clearing the control manager lets the range notifier accept beacons again, and the reset
		// count restarts the six-detection wait.
		beaconControlManager.clearBeacon();
		detectCount = 0;

		// Whether the outerBeacon argument matches one of the first four listed pairs decides the
		// first role assignment.
		if((outerBeacon.getId2().toString().equals("57827") && outerBeacon.getId3().toString().equals("49016"))
				|| (outerBeacon.getId2().toString().equals("1734") && outerBeacon.getId3().toString().equals("55964"))
				|| (outerBeacon.getId2().toString().equals("65213") && outerBeacon.getId3().toString().equals("4995"))
				|| (outerBeacon.getId2().toString().equals("8297") && outerBeacon.getId3().toString().equals("4811"))) {
			this.innerBeacon = innerBeacon;
			this.outerBeacon = outerBeacon;
		} else {
			this.outerBeacon = innerBeacon;
			this.innerBeacon = outerBeacon;
		}

		// The same four-pair test on the innerBeacon argument assigns both fields in either
		// branch, so this test alone sets the final order: a match swaps the two roles, otherwise
		// they stay as passed.
		if((innerBeacon.getId2().toString().equals("57827") && innerBeacon.getId3().toString().equals("49016"))
				|| (innerBeacon.getId2().toString().equals("1734") && innerBeacon.getId3().toString().equals("55964"))
				|| (innerBeacon.getId2().toString().equals("65213") && innerBeacon.getId3().toString().equals("4995"))
				|| (innerBeacon.getId2().toString().equals("8297") && innerBeacon.getId3().toString().equals("4811"))) {
			this.outerBeacon = innerBeacon;
			this.innerBeacon = outerBeacon;
		} else {
			this.innerBeacon = innerBeacon;
			this.outerBeacon = outerBeacon;
		}

		// Before arrival the outer beacon is sent as the first pair and the inner as the second;
		// after arrival the order is reversed.
		if(canDataLoad) {
			if(this.outerBeacon != null && this.innerBeacon != null) {
					if(!libArrival) {
						inFlag = true;
						new BeasonAsyncTask().execute(this.outerBeacon.getId2().toString(), this.outerBeacon.getId3().toString(), this.innerBeacon.getId2().toString(), this.innerBeacon.getId3().toString());
					} else {
						outFlag = true;
						new BeasonAsyncTask().execute(this.innerBeacon.getId2().toString(), this.innerBeacon.getId3().toString(), this.outerBeacon.getId2().toString(), this.outerBeacon.getId3().toString());
				}
			}
		}
	}

	/**
	 * Asks the server whether the user is inside the library, identified by user and libCode with
	 * no beacon identifiers.
	 */
	private class LibArrivalAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks onBeaconProcess from starting a pair request while this one runs.
			canDataLoad = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String... param) {
			LibropiaDataVO result = null;

			// execute() with no arguments passes an empty array, not null, so this branch always
			// runs.
			if(param != null) {
				StringBuffer sb = new StringBuffer();
				sb.append(getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_25_03_05_SERVICE");
				sb.append("&userId=" + LibropiaUtil.getUserId(BeaconService.this, true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&userNo=" + LibropiaUtil.getUserLibNumber(BeaconService.this, libCode));
				sb.append("&libCode=" + libCode);
				sb.append("&deviceType=003");

				// The result may be null; onPostExecute handles that case.
				result = LibropiaData.getBeaconProcessData(sb.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaDataVO) {
			super.onPostExecute(libropiaDataVO);
			// Reset before the result is checked, so a null or failed reply still re-enables pair
			// requests.
			canDataLoad = true;

			if (libropiaDataVO != null) {
				JSONObject jsonObject = (JSONObject) libropiaDataVO.getContent();
				if (jsonObject != null) {
					String in_out_code = jsonObject.optString("MoveInOut");

					// Any stored value other than "N", compared case-insensitively, counts as
					// enabled; when it is "N" the reply is ignored and libArrival stays unchanged.
					if (!LibropiaUtil.getSharedData(BeaconService.this, getString(R.string.show_libropia_push_use)).equalsIgnoreCase("N")) {
						// optString returns an empty string when MoveInOut is missing, so such a
						// reply matches neither case.
						if (in_out_code.equalsIgnoreCase("IN")) {
							if (!libArrival) {
								inFlag = false;

								NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

								Intent it = new Intent(BeaconService.this, LibropiaActivity.class);
								PendingIntent pi = PendingIntent.getActivity(BeaconService.this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BeaconService.this);
								mBuilder.setSmallIcon(R.drawable.icon_libropia_app);
								mBuilder.setTicker("도서관 도착 알림");
								mBuilder.setWhen(System.currentTimeMillis());
								mBuilder.setContentTitle("도서관에 도착하였습니다");
								mBuilder.setContentText("앱을 실행하시려면 터치해 주세요");
								mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
								mBuilder.setContentIntent(pi);
								mBuilder.setAutoCancel(true);

								// A fixed ID of 111 makes a repeated arrival notification replace
								// the earlier one.
								nm.notify(111, mBuilder.build());

								// Setting libArrival stops arrival polling in the range notifier
								// and makes onBeaconProcess send pairs in exit order.
								libArrival = true;
							}

							// The counter and pair are reset even when arrival was already
							// recorded.
							detectCount = 0;

							outerBeacon = null;
							innerBeacon = null;
						}
					}
				}
			}
		}
		@Override
		protected void onCancelled(LibropiaDataVO libropiaDataVO) {
			super.onCancelled(libropiaDataVO);
			canDataLoad = true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			canDataLoad = true;
		}
	}

	/**
	 * Sends the ordered pair to the server, which answers IN or OUT; param holds first major,
	 * first minor, second major and second minor, and every execute call here passes all four.
	 */
	private class BeasonAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String... param) {
			LibropiaDataVO result = null;

			if(param != null) {
				StringBuffer sb = new StringBuffer();
				sb.append(getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_25_03_02_SERVICE");
				sb.append("&userId=" + LibropiaUtil.getUserId(BeaconService.this, true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&userNo=" + LibropiaUtil.getUserLibNumber(BeaconService.this, libCode));
				sb.append("&uuid="+getString(R.string.ys_beacon_uuid));
				sb.append("&firstMajor="+param[0]);
				sb.append("&firstMinor="+param[1]);
				sb.append("&secondMajor="+param[2]);
				sb.append("&secondMinor="+param[3]);
				sb.append("&deviceType=003");

				result = LibropiaData.getBeaconProcessData(sb.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaDataVO) {
			super.onPostExecute(libropiaDataVO);
			// Re-enables pair requests before the reply is examined, so a null reply does not
			// leave them blocked.
			canDataLoad = true;

			if (libropiaDataVO != null) {
				JSONObject jsonObject = (JSONObject) libropiaDataVO.getContent();
				if (jsonObject != null) {
					String in_out_code = jsonObject.optString("MoveInOut");

					if (!LibropiaUtil.getSharedData(BeaconService.this, getString(R.string.show_libropia_push_use)).equalsIgnoreCase("N")) {
						// IN is handled as in LibArrivalAsyncTask, except that detectCount is not
						// reset here.
						if (in_out_code.equalsIgnoreCase("IN")) {
							if (!libArrival) {
								inFlag = false;

								NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

								Intent it = new Intent(BeaconService.this, LibropiaActivity.class);
								PendingIntent pi = PendingIntent.getActivity(BeaconService.this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BeaconService.this);
								mBuilder.setSmallIcon(R.drawable.icon_libropia_app);
								mBuilder.setTicker("도서관 도착 알림");
								mBuilder.setWhen(System.currentTimeMillis());
								mBuilder.setContentTitle("도서관에 도착하였습니다");
								mBuilder.setContentText("앱을 실행하시려면 터치해 주세요");
								mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
								mBuilder.setContentIntent(pi);
								mBuilder.setAutoCancel(true);

								nm.notify(111, mBuilder.build());

								libArrival = true;
							}
							outerBeacon = null;
							innerBeacon = null;
						} else if (in_out_code.equalsIgnoreCase("OUT")) {
							if(libArrival) {
								outFlag = false;

								libArrival = false;
								libOutNotification();

								outerBeacon = null;
								innerBeacon = null;
							}
						}
					}
				}
			}
		}
		@Override
		protected void onCancelled(LibropiaDataVO libropiaDataVO) {
			super.onCancelled(libropiaDataVO);
			canDataLoad = true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			canDataLoad = true;
		}
	}

	/**
	 * Asks for the user's current seat allocation for libCode, after the user has left the library.
	 */
	private class BeaconOutAsyncTask extends AsyncTask<Beacon, Integer, LibropiaDataVO> {
		@Override
		protected LibropiaDataVO doInBackground(Beacon... param) {
			LibropiaDataVO result = null;

			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_25_01_12_SERVICE");
			sb.append("&libCode="+libCode);
			sb.append("&userId="+ LibropiaUtil.getUserId(BeaconService.this, true, true));
			sb.append("&encryptFromId=Y");	// 아이디가 암호화 되어있으므로
			sb.append("&userNo="+LibropiaUtil.getUserLibNumber(BeaconService.this, libCode));
			sb.append("&deviceType=003");

			// Runs whenever libOutNotification is called, without checking canDataLoad.
			result = LibropiaData.getBeaconProcessData(sb.toString());

			return result;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaDataVO) {
			super.onPostExecute(libropiaDataVO);
			if(libropiaDataVO != null) {
				JSONObject jsonObject = (JSONObject)libropiaDataVO.getContent();
				if(jsonObject != null) {
					// The seat notification is suppressed when the stored setting equals "N",
					// ignoring case.
					if (!LibropiaUtil.getSharedData(BeaconService.this, getString(R.string.show_libropia_push_use)).equalsIgnoreCase("N")) {

						// optString gives an empty string for each missing field, so the text
						// below is still built when fields are absent.
						String room_no = jsonObject.optString("RoomNo");
						String room_name = jsonObject.optString("RoomName");
						String seat_name = jsonObject.optString("SeatName");
						String seat_no = jsonObject.optString("SeatNo");

						String start_date = jsonObject.optString("AllotStartTime");
						String end_date = jsonObject.optString("AllotEndTime");
						String reseat_service_url = jsonObject.optString("SeatExtendServiceUrl");
						String return_service_url = jsonObject.optString("SeatOutServiceUrl");

						// Example: room_name "A" and seat_name "12" give "A 12번 좌석".
						String roomNo = room_name + " " + seat_name + "번 좌석";
						String seat_start_date = "시작시간 : " + start_date;
						String seat_end_date = "종료시간 : " + end_date;

						// Only a reply with a non-blank AllotStartTime, meaning the user still
						// holds a seat, produces a notification.
						if (start_date.trim().length() != 0) {
							NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

							// ShowPushActivity receives the action "libOut" with the room and seat
							// identifiers and the text to show.
							Intent it = new Intent(BeaconService.this, ShowPushActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("action", "libOut");
							bundle.putString("roomNo", room_no);
							bundle.putString("seatNo", seat_no);
							bundle.putString("seatName", seat_name);
							bundle.putString("title", "이용중인 열람실 정보가 있습니다.");
							bundle.putString("content", roomNo + "\n" + seat_start_date + "\n" + seat_end_date + "\n" + "\n" + getString(R.string.msg_exit, seat_name));
							it.putExtras(bundle);

							PendingIntent mp = PendingIntent.getActivity(BeaconService.this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BeaconService.this);
							mBuilder.setSmallIcon(R.drawable.icon_libropia_app);
							mBuilder.setTicker("도서관 떠남 알림");
							mBuilder.setWhen(System.currentTimeMillis());
							mBuilder.setContentTitle("도서관을 나갔습니다");
							mBuilder.setContentText("배정중인 좌석이 있습니다. 끌어서 정보 보기");
							mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
							mBuilder.setContentIntent(mp);
							mBuilder.setAutoCancel(true);
							// Maximum priority makes the notification more prominent than the
							// arrival one.
							mBuilder.setPriority(Notification.PRIORITY_MAX);

							// The inbox style shows the room, seat and time lines when the
							// notification is expanded.
							NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
							style.setSummaryText("퇴실처리 하시려면 터치해 주세요");

							style.addLine("이용중 열람실 정보");
							style.addLine(roomNo);
							style.addLine(seat_start_date);
							style.addLine(seat_end_date);

							mBuilder.setStyle(style);

							// Notification ID 11 differs from the arrival notification's 111, so
							// the two do not replace each other.
							nm.notify(11, mBuilder.build());   // 11은 Notification ID 입니다.
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the count so arrival detection restarts from zero after leaving.
	 */
	private void libOutNotification() {
		detectCount = 0;
		new BeaconOutAsyncTask().execute();
	}

	/**
	 * Stores the Messenger sent in a message's obj; an obj of any other type throws
	 * ClassCastException.
	 */
	private class BeaconHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			messenger = (Messenger)msg.obj;
		}
	}
}
