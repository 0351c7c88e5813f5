/*
 * Shows one web page in a WebView and bridges it to native code through methods exposed to the
 * page's JavaScript as wbn. The URL and flags come from the intent extras. When the URL contains
 * Daka or Statistical, a location client reports fixes, and the page is loaded from onResume
 * rather than from initWebView. Native code calls into the page through javascript: URLs such as
 * SetUser, SetLocation and reloadpage, with strings escaped by escapeJs. File uploads pass from
 * FileChooserChromeClient to openFileChooser, then to a picker dialog and onActivityResult, and
 * finally to the stored callback.
 */
package com.ralnozo.sdkdemo.work;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.accounts.Login;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.work.FileChooserChromeClient.ChooserCallback;

import java.io.File;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class WorkMainDetail extends BaseActivity implements ChooserCallback{
	private WebView webView;
	// URL from the loadUrl extra; loaded at start and by reloadWebView and refresh.
	private String pageUrl = "";
	private boolean useBrowser = false;
	// Last accepted fix; stays null until the first GPS or network fix, and GetLocation sends
	// nothing while it is null.
	public LatLng currentLatLng = null;
	public String currentAddress = "";
	private BaiduLocationListener locationListener = new BaiduLocationListener();
	private RelativeLayout loadingLayout;
	private LocationClient locationClient;
	// True only for Daka or Statistical pages; while true, onResume reloads pageUrl, and picking a
	// file sets it false.
	private boolean locationEnabled = false;
	private LocationManager locationManager;
	private Dialog warningDialog;
	private boolean loadAdvert = false;
	// False until a fix is stored; the first fix after a start or after stopLocation is taken
	// without a reload.
	boolean hasFixedLocation = false;

	// Builds and starts the location client on the UI thread; any failure is only printed.
	private void initLocationClient() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					locationClient = new LocationClient(WorkMainDetail.this);
					locationClient.registerLocationListener(locationListener);
					LocationClientOption option = new LocationClientOption();
					option.setIsNeedAddress(true);
					option.setNeedDeviceDirect(true);
					option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
					option.setOpenGps(true);
					option.setCoorType("bd09ll");
					// Asks for a fix every 3000 ms with the cache disabled; coordinates come in
					// the bd09ll type and reach the page unchanged through GetLocation.
					option.setScanSpan(3000);
					option.disableCache(true);
					option.setIsNeedAltitude(true);
					option.setNeedDeviceDirect(true);
					option.setIsNeedLocationDescribe(true);
					locationClient.setLocOption(option);
					startLocation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private class BaiduLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(final BDLocation location) {
			try {
				if (location == null) {
					return;
				}
				
				// Only GPS and network fixes are used; other result types are dropped.
				if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								double distance = 0;
								if (currentLatLng != null) {
									// Distance from the stored fix, in the units
									// CommonUtil.distanceBetween returns; it stays 0 when no fix
									// is stored yet.
									distance = CommonUtil.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, location.getLatitude(), location.getLongitude());
								}
								currentAddress = location.getAddrStr();
								// The first fix is stored silently; a later one replaces it only
								// when it is more than 5 away, and then the page's reloadpage()
								// runs, so small jitter never reloads the page.
								if (!hasFixedLocation) {
									currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
									hasFixedLocation = true;
								}else {
									if (distance > 5) {
										currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
										reloadpage();
									}
								}
							} catch (Exception e) {
								// On an error, location is stopped and then restarted after 3
								// seconds on a separate thread; stopping also resets
								// hasFixedLocation, so the next fix counts as a first one.
								try {
									stopLocation();
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											try {
												SystemClock.sleep(3000);
												startLocation();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).start();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								e.printStackTrace();
							}
						}
					});
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		stopLocation();
		super.onDestroy();
	}
	
	public void stopLocation() {
		try {
			// Reset first so that a later start treats its first fix as new.
			hasFixedLocation = false;
			if (locationClient != null) {
				locationClient.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startLocation() {
		locationClient.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_main_detail);
		// Reads loadUrl, isUseBrowser and isLoadAdvert; both flags default to false.
		pageUrl = getIntent().getStringExtra("loadUrl");
		useBrowser = getIntent().getBooleanExtra("isUseBrowser", false);
		loadAdvert = getIntent().getBooleanExtra("isLoadAdvert", false);
		telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Location pages are loaded by reloadWebView in onResume, which runs after onCreate,
		// instead of in initWebView.
		if (!TextUtils.isEmpty(pageUrl) && (pageUrl.contains("Daka") || pageUrl.contains("Statistical"))) {
			locationEnabled = true;
			initLocationClient();
		}
		
		initWebView();
	}
	
	private TelephonyManager telephonyManager;
	
	// Shows a warning that cannot be cancelled and stops system location updates; any fix sent to
	// systemLocationListener leads here.
	private void showLocationWarning() {
		warningDialog = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle("警告").setIcon(android.R.drawable.stat_sys_warning).setMessage("发现非法定位软件，已被禁止使用！").create();
		warningDialog.show();
		if (locationManager != null) {
			locationManager.removeUpdates(systemLocationListener);
		}
	}
	
	private LocationListener systemLocationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			showLocationWarning();
		}
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the intent so that onResume reads the new extras, such as type and loadUrl.
		setIntent(intent);
	}
	
	private String pageType;
	@Override
	protected void onResume() {
		reloadWebView();
		// An intent whose type is th_tag_approval opens its own loadUrl on resume.
		pageType = getIntent().getStringExtra("type");
		if (TextUtils.equals("th_tag_approval", pageType)) {
			openUrl(getIntent().getStringExtra("loadUrl"));
		}
		super.onResume();
	}
	
	private void openUrl(String loadUrl) {
		loadingLayout.setVisibility(View.VISIBLE);
		webView.loadUrl(loadUrl);
		// Clears type so the next onResume does not open the same URL again.
		getIntent().putExtra("type", "");
	}

	@JavascriptInterface
	public void reloadWebView() {
		if (locationEnabled) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						loadingLayout.setVisibility(View.VISIBLE);
						webView.loadUrl(pageUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	@JavascriptInterface
	public void reloadpage() {
		// JavaScript interface methods are called on a background thread, so each one posts its
		// WebView work to the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Runs the page's own global reloadpage() function; the location listener
					// calls this after a move.
					webView.loadUrl("javascript: reloadpage()");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void initWebView() {
		loadingLayout = (RelativeLayout)findViewById(R.id.RelativeLayoutJiazai);
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the overlay also hides it, without waiting for the page to finish.
				loadingLayout.setVisibility(View.GONE);
			}
		});
		webView = (WebView)findViewById(R.id.webView1);
		// The cache is cleared and disabled, so each load fetches the page again.
		webView.clearCache(true); 
		webView.clearHistory();
		webView.setDrawingCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new FileChooserChromeClient(this));
		webView.setWebViewClient(new DetailWebViewClient(this));
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);  
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		ensureCacheDir();
		// Exposes this activity to the page as wbn; from API 17 on, only methods marked
		// @JavascriptInterface can be reached.
		webView.addJavascriptInterface(this, "wbn");
		// Location pages skip this load and get it from onResume.
		if (!locationEnabled) {
			webView.loadUrl(pageUrl);
		}
		// Replaces the DetailWebViewClient set above, so this client alone handles URLs, errors
		// and page finish.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// With useBrowser set, every link goes to an outside app through a VIEW intent
					// and the WebView does not load it; if starting the app throws, the default
					// handling applies.
					if (useBrowser) {
						if (url.startsWith("mailto:") || url.startsWith("geo:")
								|| url.startsWith("tel:") || url.startsWith("rtsp:")) {
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error swaps in the bundled error page.
				webView.loadUrl("file:///android_asset/workerror/error.html");
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the loading overlay that openUrl and reloadWebView show.
				loadingLayout.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

		});
	}

	@JavascriptInterface
	public void refresh() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					webView.loadUrl(pageUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@JavascriptInterface
	public void RingUp(final String url){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Intent intent =new Intent("android.intent.action.VIEW",Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@JavascriptInterface
	public void QuitWeb(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Sends the user to the home screen; this activity is not finished.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@JavascriptInterface
	public void JumpURL(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					webView.loadUrl("javascript: JumpURL()");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@JavascriptInterface
	public void GetUserInfo(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String user =AccountManager.getInstance().getLoginName();
					String pass = AccountManager.getInstance().getPassword();
					// Login name and password reach the page's SetUser only when
					// CommonUtil.isOwnServer accepts the current URL.
					if (CommonUtil.isOwnServer(webView.getUrl())) {
						webView.loadUrl("javascript: SetUser('" + escapeJs(user) + "','" + escapeJs(pass) + "')");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Hands the page the last position, the same way GetUserInfo hands it the user. */
	@JavascriptInterface
	public void GetLocation(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (currentLatLng != null) {
						// Builds a call such as SetLocation(39.9,116.4,'addr'); a null address is
						// sent as an empty string.
						webView.loadUrl("javascript: SetLocation(" + currentLatLng.latitude + "," + currentLatLng.longitude
								+ ",'" + (currentAddress == null ? "" : escapeJs(currentAddress)) + "')");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** 转义后放入单引号的JS字符串中 */
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added afterwards are not doubled again: a'b
		// becomes a\'b, while escaping quotes first would give a\\'b and end the string early.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. With no history left, an advert start opens Login
		// and finishes, and the key then reaches the default handling either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}else if (loadAdvert) {
				startActivity(new Intent(this, Login.class));
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/** 确保缓存目录存在 */
	public void ensureCacheDir() {
		// mkdirs also creates any missing parent directories.
		File file = new File(FileChooserHelper.getCacheDirPath());
		if (!file.exists())
			file.mkdirs();
	}
	// The intent last launched from the dialog; it is passed to resolveResultPath together with
	// the result data.
	private Intent chooserIntent;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 0 and 1 come from the two dialog choices; a cancelled pick answers the
		// pending callback with null.
		if (resultCode != RESULT_OK) {
			if (requestCode == 1 || requestCode == 0) {
				clearFileCallbacks();
			}
		} else {
			switch (requestCode) {
				case 0:
				case 1:
					try {
						if (uploadCallback != null) {
							String p = FileChooserHelper.resolveResultPath(this, chooserIntent,
									data);
							// The file is sent only if its resolved path exists; otherwise the
							// callbacks get null.
							if (!TextUtils.isEmpty(p)
									&& new File(p).exists()) {
								Uri u = Uri.fromFile(new File(p));
								uploadCallback.onReceiveValue(u);
							} else {
								Log.w("MyActivity", "sourcePath empty or not exists.");
								clearFileCallbacks();
							}
						} else if (uploadCallbackMulti != null) {
							String p = FileChooserHelper.resolveResultPath(this, chooserIntent,
									data);
							if (!TextUtils.isEmpty(p)
									&& new File(p).exists()) {
								Uri u = Uri.fromFile(new File(p));
								// The WebView callback takes an array, so the single file goes
								// into a one-element array.
								uploadCallbackMulti.onReceiveValue(new Uri[]{u});
							} else {
								Log.w("MyActivity", "sourcePath empty or not exists.");
								clearFileCallbacks();
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	
	public void showFileChooserDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
			// Cancelling the dialog answers the callback with null, so the page is not left
			// waiting.
			b.setOnCancelListener(new FileChooserCancelListener());
			b.setTitle("选择");
			b.setItems(R.array.options, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Turned off so that the onResume which follows the picker does not reload
					// pageUrl while the upload is pending.
					locationEnabled = false;
					if (which == 0) {
						// Choice 0 starts the primary chooser with request code 0; any other
						// choice starts the secondary one with code 1.
						chooserIntent = FileChooserHelper.createPrimaryChooserIntent();
						startActivityForResult(chooserIntent, 0);
					} else {
						chooserIntent = FileChooserHelper.createSecondaryChooserIntent();
						startActivityForResult(chooserIntent, 1);
					}
				}
			});
			b.show();
	}

	private class FileChooserCancelListener implements
			DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			clearFileCallbacks();
		}
	}

	private void clearFileCallbacks() {
		try {
			// Answering with null ends the pending request, and each field is then cleared so that
			// a callback is answered at most once.
			if (uploadCallback != null) {
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}

			if (uploadCallbackMulti != null) {
				uploadCallbackMulti.onReceiveValue(null);
				uploadCallbackMulti = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ValueCallback<Uri> uploadCallback;

	public ValueCallback<Uri[]> uploadCallbackMulti;

	@Override
	public void openFileChooser(ValueCallback<Uri[]> uploadMsg, String acceptType) {
		// The WebView's callback is held until onActivityResult or a cancel answers it.
		uploadCallbackMulti = uploadMsg;
		showFileChooserDialog();
	}
	
	
	
}
