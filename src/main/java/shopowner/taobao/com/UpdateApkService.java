/*
 * Background service that downloads an update APK and opens the system installer for it. An
 * "update" action carrying Url and AppName extras starts an AsyncTaskInstallUpdateApk, but only
 * when no download is already running and the external cache directory is writable. The file is
 * downloaded under a ".dwl" temporary name, and progress is mirrored in one notification. On
 * success the temporary file is renamed to its final name and viewed with an ACTION_VIEW intent.
 * Destroying the service cancels a running task, and the download loop polls isCancelled to stop.
 */
package shopowner.taobao.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;

import shopowner.taobao.com.trans.RequestPacket;
import shopowner.taobao.com.trans.ResponseError;
import shopowner.taobao.com.trans.ResponseHandler;
import shopowner.taobao.com.trans.ServerException;
import shopowner.taobao.com.trans.TransServer;
import shopowner.taobao.com.util.FileUtils;
import shopowner.taobao.com.util.Utility;

public class UpdateApkService extends Service {
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_CANCEL_ALL = "cancelall";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_UPDATE = "update";
	public static final String CACHE_FILE_EXTENSION = ".dwl";
	public static final int ON_START = 1;
	public static final int ON_STOP = 2;
	public static final int ON_QUEUE_CHANGED = 3;
	public static final int ON_DONWLOAD_PROGRESS = 4;
	public static final int ON_DONWLOAD_SUCCESSED = 5;
	public static final int ON_DONWLOAD_FAILED = 6;
	public static final int ON_DONWLOAD_NEXT = 7;
	public static final int ON_DONWLOAD_CANCELED = 8;
	/**
	 * Holds the single current download; its status decides whether a new update request is
	 * refused.
	 */
	AsyncTaskInstallUpdateApk asyncInstallUpdate = null;
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and works only through start intents.
		return null;
	}
	
	@Override 
	public void onCreate() { 
		Log.i("APP", "UpdateApkService onCreate");
	} 
	
	@Override  
	public void onStart(Intent intent, int startId) { 
		super.onStart(intent, startId);
		// The intent may be null when the system restarts the service; such starts are ignored.
		if (intent!=null)
		{	
			String action = intent.getAction();
			Log.i("APP", "UpdateApkService onStart, action:"+ action);
			
			if (action != null && action.equals(ACTION_UPDATE))
			{
				String url = intent.getStringExtra("Url");
				String appName = intent.getStringExtra("AppName");
				installUpdateApk(appName, url);
			}
		}
	}
	
	@Override
	public void onDestroy(){
		// Cancelling also makes the download stop, because the handler's isStop reports
		// isCancelled.
		if (asyncInstallUpdate != null && asyncInstallUpdate.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			asyncInstallUpdate.cancel(true);
		}
	}
	
	
	/**
	 * 下载并且安装新版本
	 */
	private void installUpdateApk(String appname, String url)
	{
		// A second request while one is running only shows a toast; a finished or cancelled task
		// is replaced by a new one.
		if (asyncInstallUpdate!=null && asyncInstallUpdate.getStatus() == AsyncTask.Status.RUNNING)
		{
			Utility.showToast(this, R.string.setting_version_updateing, Toast.LENGTH_SHORT);
		}else if (getExternalCacheDir() != null && FileUtils.isSDWriteable())
		{
			//创建下载任务
			String saveAs = getExternalCacheDir() + "/" + FileUtils.getFileName(url);
			// Example: if the file name taken from the URL is app.apk, the data is written to
			// <cache>/app.apk.dwl and renamed to <cache>/app.apk when complete.
			Utility.println("saveAs:" + saveAs);
			asyncInstallUpdate = new AsyncTaskInstallUpdateApk(appname, url, saveAs);
			asyncInstallUpdate.execute();	
		}else
			Utility.showToast(this, R.string.error_SDCardInvalid, Toast.LENGTH_SHORT);
	}

    /**
     * A single id is shared by every state, so each call replaces the previous notification and
     * cancel removes it.
     */
    public final static int DOWNLOAD_NOTIFYCATION_ID=23512;

	/**
	 * 显示下载提示条与进度条
	 * @param status
	 * @param infos
	 * @param progress 0-100
	 */
	public void showDownloadNotifycation(int status, String infos, int progress){
		Notification downloadNotifycation = new Notification();

        // Only the progress, success and failure states set an icon; any other status leaves the
        // icon at its default.
        if (status==ON_DONWLOAD_PROGRESS)
        	downloadNotifycation.icon = android.R.drawable.stat_sys_download;
        else if (status==ON_DONWLOAD_SUCCESSED)
        	downloadNotifycation.icon = android.R.drawable.stat_sys_download_done;
        else if (status==ON_DONWLOAD_FAILED)
        	downloadNotifycation.icon = android.R.drawable.stat_notify_error;
        
        downloadNotifycation.tickerText = infos;
        downloadNotifycation.defaults = Notification.DEFAULT_LIGHTS;
        
        // Final states play a sound and clear when tapped, while an in-progress notification is
        // ongoing and cannot be swiped away.
        if ((status==ON_DONWLOAD_FAILED || status==ON_DONWLOAD_SUCCESSED)){
        	downloadNotifycation.defaults |= Notification.DEFAULT_SOUND;
        	downloadNotifycation.flags |= Notification.FLAG_AUTO_CANCEL;
        }else{
        	downloadNotifycation.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_download);
        contentView.setTextViewText(R.id.labInfo, infos);
        // A failed download hides the bar, which is why the failure path passes -1; otherwise
        // progress is shown against a maximum of 100.
        if (status == ON_DONWLOAD_FAILED)
        	contentView.setViewVisibility(R.id.progressBar1, View.GONE);
        else
        	contentView.setProgressBar(R.id.progressBar1, 100, progress, false);
        downloadNotifycation.contentView = contentView;
        
        // Tapping the notification starts EmptyService through a PendingIntent.
        Intent intentForGogo=new Intent(this, EmptyService.class);
        downloadNotifycation.contentIntent = PendingIntent.getService(this, 0, intentForGogo, 0);
		
		// Errors from posting the notification are only printed, so they cannot break the download
		// flow.
		try{
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(DOWNLOAD_NOTIFYCATION_ID, downloadNotifycation);
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	//移除进度条,下载完成或取消时
	private void cancelDownloadNotifycation(){
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(DOWNLOAD_NOTIFYCATION_ID);
	}

	class AsyncTaskInstallUpdateApk  extends AsyncTask<Void, Integer, ResponseError>{
		private String url = null;
		private String saveAs = null;
		private String taskName = null;
		
		public AsyncTaskInstallUpdateApk(String taskName, String url, String saveAs)
		{
			this.taskName = taskName;
			this.url = url;
			this.saveAs = saveAs;
		}

		@Override
		protected ResponseError doInBackground(Void... URLParams) {	
			final ResponseError errorInfo = new ResponseError();

			TransServer transServer = new TransServer();
			// The handler callbacks fill errorInfo, which is final so the anonymous class can
			// capture it.
			transServer.Download(url, saveAs + CACHE_FILE_EXTENSION, true, new ResponseHandler(){

				@Override
				public void onArriveSlice(Object source, int totalSize,
						int sliceSize, int offSet, byte[] sliceData,
						int slicePos) {
					publishProgress(totalSize, offSet);
				}

				@Override
				public boolean isStop() {
					// The downloader polls this, so cancel(true) on the task ends the transfer.
					return isCancelled();
				}

				@Override
				public void onStop(Object source, RequestPacket request) {
					errorInfo.ErrorCode = R.string.alert_action_cancel;
					errorInfo.ErrorMsg = getString(R.string.alert_action_cancel);
				}

				@Override
				public void onError(Object source, Exception exp) {
					// Only the exact ServerException class counts as a server error; any other
					// exception, subclasses included, is reported as a network error.
					if (exp.getClass().equals(ServerException.class)){
						errorInfo.ErrorCode = R.string.error_ServerErr;
						errorInfo.ErrorMsg = getString(R.string.error_ServerErr);
					}else{
						errorInfo.ErrorCode = R.string.error_NetWorkErr;
						errorInfo.ErrorMsg = getString(R.string.error_NetWorkErr);
					}
				}});
			// Reading errorInfo right after Download returns depends on the callbacks having run
			// by then; a null ErrorCode means success, and the task returns null.
			if (errorInfo.ErrorCode == null)
			{
				return null;
			}else {
				return errorInfo;
			}
		}
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	int totalBytes = progress[0].intValue();
	    	int downloadBytes = progress[1].intValue();
	    	int per = 0;
	    	// Zero or an unknown total leaves the bar at 0. For example, 500,000 of 2,000,000
	    	// bytes gives (int)(100f*500000/2000000) = 25.
	    	if (totalBytes > 0)
	    		per = (int)(100f * downloadBytes / totalBytes);
	    	showDownloadNotifycation(ON_DONWLOAD_PROGRESS, taskName, per);
	    }
		@Override
		protected void onPostExecute(ResponseError result) {
			// A cancelled task neither installs nor posts a failure notification.
			if (isCancelled())
				return;
			
			if (result !=null)
			{
				Utility.showToast(UpdateApkService.this, result.ErrorMsg, Toast.LENGTH_LONG);
				showDownloadNotifycation(ON_DONWLOAD_FAILED, getString(R.string.setting_version_update_faild, result.ErrorMsg), -1);
				return;
			} else {

				// Success removes the progress notification before the installer opens.
				cancelDownloadNotifycation();
				
				//重命名
				File saveFile = new File(saveAs);
				// The old final file is deleted first so the rename has a free target; a failed
				// rename is not logged.
				if (saveFile.exists())
					saveFile.delete();
				File downFile = new File(saveAs + CACHE_FILE_EXTENSION);
				if (downFile.renameTo(saveFile))
					Utility.println("rename download cache to:" + saveFile.getName() + ",size=" + saveFile.length());
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is required because startActivity is called from a Service context, not
				// from an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The MIME type comes from the final file's extension, which lets the system offer
				// a matching handler such as the package installer.
				intent.setDataAndType(Uri.fromFile(saveFile),
				MimeTypeMap
				.getSingleton()
				.getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(saveFile.getPath())));
				startActivity(intent);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation removes the notification so no progress bar is left stuck on screen.
			cancelDownloadNotifycation();
			Utility.println("AsyncTaskDownload.onCancelled:" + url);
		}
	}
}
