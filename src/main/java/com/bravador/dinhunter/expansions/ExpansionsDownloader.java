/*
 * Drives the download of one APK expansion file through the downloader library. Static helpers
 * resolve the file's name, path and readability; an instance checks delivery, starts the download
 * service and mirrors its broadcasts in a progress dialog. The constructor connects a
 * DownloaderProxy and registers this client as a broadcast receiver at once, so state and progress
 * callbacks may arrive before any dialog exists. The host must forward onStop and onResume, which
 * pair unregister and register, and onDestroy, which dismisses the dialog and disconnects the
 * proxy. Completion, whether found on disk or reported by the service, always ends in
 * callback.onDownloadFinished.
 */
package com.bravador.dinhunter.expansions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.BroadcastDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderProxy;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExpansionsDownloader extends BroadcastDownloaderClient implements Constants {
	/**
	 * Describes APK Expansion Files status
	 */	
	@Retention(RetentionPolicy.SOURCE)
	public @interface ExpansionFileStatus {
		int READABLE = 0;
		int DOES_NOT_EXIST = 1;
		int CANNOT_READ = 2;
	}
	
	private final static boolean DEBUG = false;
	private final static String TAG = ExpansionsDownloader.class.getSimpleName();
	
	public void onPause() {};
	public void onResume() {
		// onStop unregistered the receiver; progress and state come again from here on.
		if (!receiverRegistered) {
			register(context);
			receiverRegistered = true;
		}
	};
	
	public interface ExpansionsDownloaderCallback {		
		public void onDownloadFinished();
		public void onProgressDialogDismissed();
	}
	
	/**
	 * Used for every Helpers call and for registering the receiver; not final, but never
	 * reassigned after construction.
	 */
	private Context context;
	/**
	 * Byte size the file on disk must match before it counts as delivered.
	 */
	private final long expansionSize;
	private final int versionCode;
	private final boolean isMainFile;
	private final ExpansionsDownloaderCallback callback;
	private DownloaderProgressDialog progressDialog;
	private DownloaderProxy mDownloaderProxy;
	/**
	 * True between register and unregister, so onResume registers again only after onStop.
	 */
	private boolean receiverRegistered;
	
	public static String getExpansionFileName(Context context, boolean isMainFile, int versionCode) {
		return Helpers.getExpansionAPKFileName(context, isMainFile, versionCode);
	}
	
	public static String getExpansionFilePath(Context context, boolean isMainFile, int versionCode) {
		// The path joins the library's save location with the name above; the static forms take
		// explicit arguments, while the instance forms use the constructor's values.
		return Helpers.generateSaveFileName(context, getExpansionFileName(context, isMainFile, versionCode)); 
	}
	
	public String getExpansionFileName() {
		return Helpers.getExpansionAPKFileName(context, isMainFile, versionCode);
	}
	
	public String getExpansionFilePath() {
		return Helpers.generateSaveFileName(context, getExpansionFileName());
	}
	
	@ExpansionFileStatus
	public static int getExpansionFilesStatus(Context context, boolean isMainFile, int versionCode, long expansionSize) {
		// Existence with the expected size is checked first; only an existing file is asked for
		// its status, where 0 maps to READABLE, 2 to CANNOT_READ and any other value falls back to
		// DOES_NOT_EXIST.
		final String fileName = getExpansionFileName(context, isMainFile, versionCode);
		if (!Helpers.doesFileExist(context, fileName, expansionSize, true))
			return ExpansionFileStatus.DOES_NOT_EXIST;
		
		final int fileStatus = Helpers.getFileStatus(context, fileName);
		if (fileStatus == 0)
			return ExpansionFileStatus.READABLE;
		if (fileStatus == 2)
			return ExpansionFileStatus.CANNOT_READ;
		
		return ExpansionFileStatus.DOES_NOT_EXIST;
	}
	
	public static boolean canWriteOBBFile(Context context) {
		// A NullPointerException from the helper is reported as not writable instead of
		// propagating.
		try {
			return Helpers.canWriteOBBFile(context);
		} catch (NullPointerException e) {
			return false;
		}
	}

	public ExpansionsDownloader(Context context, int versionCode, long expansionSize, boolean isMainFile, ExpansionsDownloaderCallback callback) {
		this.context = context;
		this.expansionSize = expansionSize;
		this.versionCode = versionCode;
		this.isMainFile = isMainFile;
		this.callback = callback;
		// Connected here so the dialog's pause, resume and abort requests can reach the service.
		mDownloaderProxy = new DownloaderProxy(context);
		mDownloaderProxy.connect();
		register(context);
		receiverRegistered = true;
	}
	
	public void startDownloadIfNeeded(final byte[] salt, final String publicKey, final String packageName) {
		// Files already on disk with the expected size skip the service and report completion at
		// once.
		if (expansionFilesDelivered()) {
			if (callback != null) callback.onDownloadFinished();
			return;
		}

		Intent launchIntent = new Intent(context, DinHunterAndroid.class);
		// The pending intent handed to the service reopens DinHunterAndroid; NEW_TASK is needed
		// when context is not an activity, and CLEAR_TOP drops activities above an existing
		// instance.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			int startResult = DownloaderService.startDownloadServiceIfRequired(context, packageName, pendingIntent, salt, publicKey);
			if (startResult == 0) { // means files are delivered
				if (callback != null) callback.onDownloadFinished();
			} else {
				showProgressDialog();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is rethrown unchecked, so callers get no recoverable error.
			throw new RuntimeException(e);
		}
	}
	
	public void onStop() {
		unregister(context);
		receiverRegistered = false;
	}
	
	public void onDestroy() {
		// Receiver unregistration is left to onStop; this only releases the dialog and the proxy,
		// nulling the proxy so a second call skips it.
		if (progressDialog != null) progressDialog.dismiss();
		if (mDownloaderProxy != null) {
            mDownloaderProxy.disconnect();
            mDownloaderProxy = null;
        }
	}
	
	public boolean expansionFilesDelivered() {
		String fileName = getExpansionFileName();
		// Unlike getExpansionFilesStatus, this passes false as the last argument and never checks
		// readability.
		boolean fileExists = Helpers.doesFileExist(context, fileName, expansionSize, false);
		
		return fileExists;
	}
	
	@Override
	public void onDownloadStateChanged(int newState) {
		// States outside the listed cases change no dialog mode but still update the status text
		// below.
		switch (newState) {
		case 5: // download completed
			if (progressDialog != null) progressDialog.dismiss();
			if (callback != null) callback.onDownloadFinished();
			break;

		// paused states
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			if (progressDialog != null) progressDialog.setPaused(true);
			break;

		// failed states
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			if (progressDialog != null) progressDialog.setErrorMode();
			break;
		}
		// The service may report before showProgressDialog made the dialog.
		if (progressDialog != null) progressDialog.setStatus(Helpers.getDownloaderStringResourceIDFromState(newState));
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		if (progressDialog == null) return;
		// Multiplying before dividing keeps integer precision: 30 of 120 bytes gives 30 * 100 /
		// 120 = 25 percent.
		progressDialog.setProgressPercent((int)(progress.mOverallProgress * 100 / progress.mOverallTotal));
		progressDialog.setProgressText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
		progressDialog.setTimeRemainingText(Helpers.getTimeRemaining(progress.mTimeRemaining));
	}

	private void showProgressDialog() {
		// The dialog is built and wired once; later calls only show it again.
		if (progressDialog == null) {
			progressDialog = new DownloaderProgressDialog(context);
			progressDialog.setCallback(new DownloaderProgressDialog.DownloaderProgressDialogCallback() {
				
				@Override
				public void onPaused() {
					// Pause, resume and cancel from the dialog go straight to the service through
					// the proxy; only dismissal is passed to the owner's callback.
					mDownloaderProxy.requestPauseDownload();
				}
				
				@Override
				public void onResumed() {	
					mDownloaderProxy.requestContinueDownload();
				}
				
				@Override
				public void onCancelled() {
					mDownloaderProxy.requestAbortDownload();
				}
				
				@Override
				public void onDismissed() {
					if (callback != null) callback.onProgressDialogDismissed();
				}
			});
		}
		progressDialog.show();
	}
}
