/*
 * Checks a server for a newer app version and then, depending on flags, tells a callback, asks the
 * user in a dialog, or downloads the package and opens the system installer. checkVersion calls
 * getCurrVer on the caller's thread, sends its fields to MHealthApi.checkVer in the background,
 * and turns the "ver_info" entry into a VersionInfo. Back on the UI thread it checks the result
 * and either notifies, shows showVersionDlg, or starts DownloadVerTask directly. DownloadVerTask
 * saves the stream to external storage, reports bytes to the shared progress dialog, and hands the
 * file to installApk. CURR_VER is one static object that every getCurrVer call overwrites.
 */
package net.calvaren.manhealth.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiConst;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.model.common.VersionInfo;
import net.calvaren.manhealth.service.MainService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionUtil {
	private final static String TAG = VersionUtil.class.getName();

	/**
	 * Created eagerly, so getInstance always returns this one object, though the public
	 * constructor still allows others.
	 */
	private static VersionUtil instance = new VersionUtil();
	
	private static Gson gson = new GsonBuilder()
		.excludeFieldsWithoutExposeAnnotation()
		.create();
	
	public VersionUtil() {
	}

	public static VersionUtil getInstance() {
		return instance;
	}
	
	/**
	 * Kept in a field so the positive button's handler can cancel the dialog it belongs to.
	 */
	private AlertDialog dlgVersion;
	/**
	 * Shared by every DownloadVerTask; each task's onPreExecute replaces it with a new dialog.
	 */
	private ProgressDialog progDlgDownloadApk;

	/**
	 * App id and OS type are set once here; getCurrVer fills in version code, name and SDK level
	 * on each call, changing this same shared object.
	 */
	public static VersionInfo CURR_VER = new VersionInfo();
	static {
		CURR_VER.setAppId(1000);
		CURR_VER.setOsId(ApiConst.OSTYPE_ANDROID);
	}
	
	/**
	 * Returns null when the package manager cannot find the app's own package; checkVersion then
	 * passes null to its task, which yields null and ends in alreadyLatest.
	 */
	public static VersionInfo getCurrVer(Context context) {
		PackageInfo packInfo = null;
		try {
			packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		CURR_VER.setVerCode(packInfo.versionCode);
		CURR_VER.setVerName(packInfo.versionName);
		CURR_VER.setSdkVer(Build.VERSION.SDK_INT);
		
		return CURR_VER;
	}
	
	/**
	 * The Timer runs on its own thread and calls checkVersion with dontAlert false and no
	 * callback, so each found version shows a dialog or forces a download.
	 */
	public void startCheckTimer(final Context context, long delay, long period) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkVersion(context, false, null);
			}
		}, delay, period);
	}
	
	/**
	 * With dontAlert true only notify.newVerNotify is called; with false the user sees a dialog,
	 * or a forced update downloads at once.
	 */
	public void checkVersion(final Context context, final boolean dontAlert, final INewVerNotify notify) {
		new AsyncTask<VersionInfo, Integer, VersionInfo>() {
			private VersionInfo currVer;

			@Override
			protected VersionInfo doInBackground(VersionInfo... params) {
				VersionInfo verInfo = null;
				
				// This is the value from getCurrVer, which may be null; then no request is made.
				currVer = params[0];
				if (currVer != null) {
					Log.d(TAG, "正在获取最新版本 - 当前版本: " + currVer);
					Map<String, Object> verParams = new HashMap<String, Object>();
					// Every value is sent as a string, and site_id is always "0".
					verParams.put("os_id", String.valueOf(currVer.getOsId()));
					verParams.put("sdk_version", String.valueOf(currVer.getSdkVer()));
					verParams.put("site_id", "0");
					verParams.put("ver_code", String.valueOf(currVer.getVerCode()));
					
					ApiResponseResult apr = MHealthApi.checkVer(MainService.apiBaseParam, verParams);
					
					// Only a result of 0 with a non-null data map is used; anything else leaves
					// verInfo null.
					if (apr != null && apr.getResult() == 0 && apr.getData() != null) {
						Object objVerInfo = apr.getData().get("ver_info");
						if (objVerInfo != null) {
							@SuppressWarnings("serial")
							Type type = new TypeToken<VersionInfo>(){}.getType();
							// The map value is serialized back to JSON and parsed again,
							// converting the generic structure into a typed VersionInfo.
							String strVerInfo = gson.toJson(objVerInfo);
							verInfo = gson.fromJson(strVerInfo, type);
						}
					}
				}
				return verInfo;
			}
			
			@Override
			protected void onPostExecute(VersionInfo newVer) {
				// Any missing URL or description, or a code or size of zero or less, counts as
				// "already latest"; the current version code is not compared here, so the server's
				// answer alone decides.
				if (newVer == null 
						|| newVer.getPkgUrl() == null 
						|| newVer.getVerDesc() == null 
						|| newVer.getVerCode() <= 0
						|| newVer.getPkgSize() <= 0) {
					if (notify != null) {
						notify.alreadyLatest();
					}
					return;
				}
				
				if (!dontAlert) {
					// A needUpdate above zero skips the dialog and downloads without asking.
					if (newVer.getNeedUpdate() > 0) {
						new DownloadVerTask(context).execute(newVer);
					}
					else {
						showVersionDlg(context, newVer, notify);
					}
				}
				else if (notify != null) {
					notify.newVerNotify(newVer);
				}
			}
			
		}.execute(getCurrVer(context));
	}
	
	/**
	 * Touching outside does not close the dialog; only the negative button calls cancelUpdate.
	 */
	private void showVersionDlg(final Context context, final VersionInfo newVer, final INewVerNotify notify) {
		this.dlgVersion = new AlertDialog.Builder(context)
			.setTitle(R.string.dlg_title_update)
			.setMessage(newVer.getVerDesc())
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dlgVersion.cancel();
					
					new DownloadVerTask(context).execute(newVer);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.cancel();
					
					if (notify != null) {
						notify.cancelUpdate(newVer);
					}
				}
			})
			.create();
		this.dlgVersion.setCanceledOnTouchOutside(false);
		this.dlgVersion.show();
	}
	
	/**
	 * An inner class so it can reach progDlgDownloadApk and installApk of the enclosing object.
	 * Results: 0 success, -1 storage not mounted, -2 protocol or I/O error, -3 non-200 status.
	 */
	class DownloadVerTask extends AsyncTask <VersionInfo, Integer, Integer> {
		private VersionInfo versionInfo;
		/**
		 * Running total of bytes written, passed to publishProgress.
		 */
		private int currDownSize = 0;
		private Context context;
		private String apkPath;

		public DownloadVerTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog exists when the
			// background work sets its maximum.
			progDlgDownloadApk = new ProgressDialog(context);
			progDlgDownloadApk.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progDlgDownloadApk.setTitle(R.string.dlg_title_downloading_apk);
			progDlgDownloadApk.show();
		}
		
		@Override
		protected Integer doInBackground(VersionInfo... params) {
			int result = 0;
			
			versionInfo = params[0];
			// The maximum is in bytes, so progress is bytes too: with pkgSize 2048000, after three
			// full 1024-byte reads the bar shows 3072 of 2048000.
			progDlgDownloadApk.setMax(versionInfo.getPkgSize());
	        
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return -1;
			}

			DefaultHttpClient df = new DefaultHttpClient();
	        HttpGet getApk = new HttpGet(versionInfo.getPkgUrl());
	        
	        FileOutputStream fileOut = null;
	        InputStream is = null;
	        
		    try {
		    	HttpResponse response = df.execute(getApk);
		    	HttpEntity entity = response.getEntity();
		    	if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
		    		is = entity.getContent();

			    	// A fixed path in the external storage root, so each download overwrites the
			    	// last one.
			    	apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HealthCabin.apk";
	
		    		File file = new File(apkPath);
	                fileOut = new FileOutputStream(file);
	                
	                byte[] buf = new byte[1024];
		    		int len = -1;
		    		while ((len = is.read(buf)) != -1) {
		    			fileOut.write(buf, 0, len);
		    			currDownSize += len;
		    			// Called once per chunk read, up to 1024 bytes each.
		    			publishProgress(currDownSize);
		    		}
		    	} else {
		    		result = -3;
		    	}
		    } catch (ClientProtocolException e) {
		    	e.printStackTrace();
		    	result = -2;
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	result = -2;
		    } finally {
		    	if (fileOut != null) {
			    	try {
						fileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		    	}
		    	// Releases the client's connections whatever the outcome.
		    	df.getConnectionManager().shutdown();
		    }

	        return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progDlgDownloadApk.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed before either the error toast or the installer appears.
			if (progDlgDownloadApk != null && progDlgDownloadApk.isShowing()) {
				progDlgDownloadApk.cancel();
			}
			
			// Every nonzero code shows the same long toast; the cause is only visible in the stack
			// traces logged earlier.
			if (result != 0) {
				Toast.makeText(context, 
						"抱歉，下载安装包失败，请稍后重试", 
						Toast.LENGTH_LONG).show();
			}
			else {
				installApk(context, this.apkPath);
			}
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity; the file Uri
	 * with the package-archive MIME type opens the system installer.
	 */
	private void installApk(Context context, String apkPath) {
		File fileApk = new File(apkPath);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(fileApk), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	/**
	 * Methods are called from onPostExecute or the dialog buttons, so they run on the UI thread.
	 */
	public interface INewVerNotify {
		void newVerNotify(VersionInfo newVer);
		void alreadyLatest();
		void cancelUpdate(VersionInfo newVer);
	}
}
