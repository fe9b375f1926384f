package com.lorrolor.music;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.lorrolor.Connectivity;

/**
 * Works through the song download queue (see SongDownloader) on a thread of its own. Every start
 * (the main screens at launch, SongDownloader after queueing) makes sure the thread runs; when the
 * queue is empty the service stops itself.
 */
public class SongDownloaderService extends Service {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean bRunning = false;
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (!bRunning) {
			startWorker();
		}
		return START_STICKY;
	}

	private void startWorker() {
		bRunning = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					new SongDownloader(SongDownloaderService.this).downloadQueue();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						workerFinished();
					}
				});
			}
		}, "SongDownloader").start();
	}

	/** Runs on the main thread, as onStartCommand does, so a start can't slip in between. */
	private void workerFinished() {
		bRunning = false;
		// A song queued after the thread's last look at the queue is picked up here.
		if (new SongDownloader(this).hasQueued() && Connectivity.isNetworkOnline(this)) {
			startWorker();
		} else {
			Log.i(getClass().getSimpleName(), "Download queue done");
			stopSelf(lastStartId);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
