/*
 * Runs an Android background service that downloads the files queued as rows of the userDownloads
 * table, one at a time. A one-minute timer calls checkForDownloads, which starts the next eligible
 * row when no download is active and deletes handout downloads whose handout is gone or past its
 * removeAfter time. currentDownloadRowid is shared by the timer thread, each download thread and
 * the static helpers: 0 means idle, and resetting it to 0 makes a running download stop at its
 * next buffer. Each download runs on its own thread, resumes from the bytes already on disk with a
 * Range request, records progress, and calls startNextDownload again when it ends, so the queue
 * drains as a chain.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadsManager extends Service {

	/**
	 * Set by onStart and cleared by onDestroy and stopService; the timer task checks it before
	 * each pass.
	 */
	static boolean sRunning = false;
	
	Timer updateTimer = new Timer();

	/**
	 * Rowid of the row being fetched, or 0 when idle; volatile so the download thread sees a reset
	 * made from another thread, such as by deleteDownloadedFile.
	 */
	private static volatile int currentDownloadRowid = 0;
	/**
	 * Set in onStart and cleared in onDestroy and stopService; addDownload and restartDownload use
	 * it to run a check at once instead of waiting for the timer.
	 */
	static DownloadsManager runningService;
	
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	
	public static interface DownloadListener {
		public void downloadsChanged();
	}
	
	public static void addListener(DownloadListener li) {
		downloadListeners.add(li);
	}
	
	public static void removeListener(DownloadListener li) {
		downloadListeners.remove(li);
	}
	
	/**
	 * Runs on the caller's thread, which is a download thread when an attempt ends.
	 */
	static void notifyListeners()
	{
		for (DownloadListener li : downloadListeners) {
			li.downloadsChanged();
		}
	}
	
	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;

		// The first pass runs at once, then one every 60000 ms.
		updateTimer.schedule(new TimerTask() {
			public void run() {
				if (isRunning()) {
					checkForDownloads();
				}
			}
		}, 0, 60000);
	}

	/**
	 * If this row is the active download, resetting the slot to 0 makes the download loop break
	 * without recording a result; the file and the row are then removed. rowId must parse as an
	 * int, or NumberFormatException is thrown before anything is deleted.
	 */
	public static void deleteDownloadedFile(String rowId, Context ctx) {
		if (currentDownloadRowid == Integer.parseInt(rowId))
		{
			currentDownloadRowid = 0;
		}

		Cursor query = null;
		String path = null;
		try {
			query = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] { rowId });

			if (query.moveToFirst()) {
				path = query.getString(0);
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}
		// In this class localPath is written only when a download completes, so for an unfinished
		// row only the database row is removed.
		if (path != null && path.length() > 0)
		{
			File toDelete = new File(path);
			if (toDelete != null && toDelete.exists()) {
				toDelete.delete();
			}
		}

		UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userDownloads WHERE rowid = ?",
				new String[] {	rowId });
	}

	/**
	 * Synchronized on the service, so the timer and the static add and restart calls don't run it
	 * at the same time.
	 */
	private synchronized void checkForDownloads()
	{
		Cursor externalDownloads = null;
		try {
			if (currentDownloadRowid == 0)
			{
				startNextDownload();
			}
			// Rows with a null owningServerId are never removed by this pass.
			externalDownloads = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'sessionHandout' OR type = 'exhibitorHandout'", null);
			while (externalDownloads.moveToNext()) {
				if (!externalDownloads.isNull(2))
				{
					// removeAfter is compared with the current time in seconds (getTime()/1000),
					// while lastAttempt elsewhere holds milliseconds.
					QueryResults hand = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM handouts WHERE assignedId = ? AND serverId = ? AND (removeAfter IS NULL OR removeAfter > ?)",
							new String[] { externalDownloads.getString(2), externalDownloads.getString(1), Long.toString(new Date().getTime()/1000) });
					if (!hand.moveToFirst())
					{
						// Remove the file from disk
						try {
							File fileToRemove = new File(externalDownloads.getString(3));
							fileToRemove.delete();
						} catch (Exception ex) {}

						// Remove the downloads entry
						UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?",
								new String[] {	externalDownloads.getString(0) });
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends the pass; rows not yet visited wait for the next tick.
			ex.printStackTrace();
			return;
		} finally {
			if (externalDownloads != null && !externalDownloads.isClosed())
			{
				externalDownloads.close();
			}
		}
		
	}

	/**
	 * Example: rowid 7, name "My Talk", url ".../file.pdf" gives "My_Talk_7.pdf". The text after
	 * the last dot is the extension, and slashes become underscores so the name can't point into a
	 * subdirectory.
	 */
	private String getFileName(long objectRowId, String objectName, String url) {
		String[] urlParts = url.split("\\.");
		String extension = urlParts[urlParts.length-1].replaceAll("[/\\\\]", "_");
		return objectName.replaceAll(" ", "_").replaceAll("[/\\\\]", "_") + "_" + Long.toString(objectRowId)  + "." + extension;
	}

	private void startNextDownload() {
		Cursor userDownloads = null;
		try {
			// A row is eligible when not completed and never tried, last tried over 30 minutes ago
			// (1,800,000 ms), or set to status 0 by addDownload or restartDownload. In SQLite,
			// NULLs sort first, so rows never tried come first.
			userDownloads = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, url, lastAttempt, name FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL OR lastAttempt < ? OR status = 0) ORDER BY lastAttempt",	new String[] { Long.toString(new Date().getTime() - 30 * 60 * 1000) });
				if (userDownloads.moveToNext()) {
					// The slot is claimed before the thread starts, so the next tick sees it is
					// non-zero and doesn't start a second download.
					currentDownloadRowid = userDownloads.getInt(0);
					final String url = userDownloads.getString(1);
					if (url == null) {
						// A row without a url fails like a download, so the next selection skips it.
						UserDatabase.getDatabase(this).execSQL("UPDATE userDownloads SET lastAttempt = ?, status = 2 WHERE rowid = ?", new Object[] { new Date().getTime(), currentDownloadRowid	});
						currentDownloadRowid = 0;
						// With status 2 and a fresh lastAttempt this row no longer matches, so the
						// recursive call moves on to another row.
						startNextDownload();
						return;
					}
					final String name = userDownloads.getString(3);

					File existingFile = null;
					try {
						// External storage comes first; the app's private file directory is used
						// only if building this File throws.
						existingFile = new File(WeakExternalStorage.getExternalStorage(this),getFileName(currentDownloadRowid, name, url));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (existingFile == null)
					{
						try {
							existingFile = getFileStreamPath(getFileName(currentDownloadRowid, name, url));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					// Stamping lastAttempt in milliseconds keeps a row that later fails with
					// status 2 from being picked again for 30 minutes.
					UserDatabase.getDatabase(this).execSQL("UPDATE userDownloads SET lastAttempt = ?, completed = null WHERE rowid = ?", new Object[] { new Date().getTime(), currentDownloadRowid	});

					final File existingFile2 = existingFile;
					Thread thd = new Thread(new Runnable() {
						public void run() {
							UserDatabase.logAction(DownloadsManager.this, "Download Started", url);

							FileOutputStream currentDownload = null;
							Long totalSize = Long.valueOf(0);
							try {
								// File.length is 0 when no partial file exists, so no Range header
								// is sent.
								long currentSize = existingFile2.length();

								URL contentUrl = new URL(url);
								HttpURLConnection conn = (HttpURLConnection) contentUrl.openConnection();
								conn.setConnectTimeout(10000);
								conn.setReadTimeout(240000);
								conn.setRequestMethod("GET");
								if (currentSize > 0) {
									conn.setRequestProperty("Range", "bytes="	+ Long.toString(currentSize) + "-");
								}
								conn.connect();
								// Any 2xx is accepted, covering 200 for the whole file and 206 for
								// a partial reply.
								if (conn.getResponseCode() >= 200	&& conn.getResponseCode() <= 299) {
									InputStream contentStream = conn.getInputStream();
									// -1 means the body is the whole file; otherwise it is the
									// offset already on disk.
									long addRange = conn.getHeaderField("Content-Range") == null ? -1 : currentSize;
									// Content-Length is 0 when absent. Example: 4000 bytes on disk
									// and a ranged reply of 6000 gives totalSize 10000 after the
									// addition below.
									totalSize = (long)	conn.getHeaderFieldInt("Content-Length", 0);
									
									// When the body won't fit, the row and other stale unfinished
									// rows are deleted and the chain stops; the timer starts the
									// next download later.
									long freeBytes = SyncEngine.getStorageSpace(existingFile2.getParent());
									if (freeBytes < totalSize.longValue())
									{
										notifyOutOfSpaceError();
										UserDatabase.getDatabase(getApplicationContext()).execSQL("DELETE FROM userDownloads WHERE rowid = ?",
												new Object[] { currentDownloadRowid });
										currentDownloadRowid = 0;
										removePendingDownloads();
										return;
									}

									Boolean append = false;
									// Without a Content-Range header (the server sent the whole
									// file) the file is rewritten from byte 0; with one, the new
									// bytes are appended to what is on disk, and the file's full
									// size is what is on disk plus Content-Length.
									if (addRange == -1) {
										currentSize = 0;
									} else {
										append = true;
										totalSize += addRange;
									}
									currentDownload = new FileOutputStream(	existingFile2, append);
									byte[] buffer = new byte[1024];
									int len1 = 0;
									// Progress is written only on every 100th buffer, and at most
									// once per 300 ms.
									int progressCtr = 0;
									long lastUpdate = System.currentTimeMillis();
									while ((len1 = contentStream.read(buffer)) > 0) {
										currentDownload.write(buffer, 0, len1);
										currentSize += len1;
										if (currentDownloadRowid == 0) {
											// This means we just had to stop, so exit out.
											break;
										} else if (progressCtr++ % 100 == 0) {
											if (300 + lastUpdate < System.currentTimeMillis())
											{
												lastUpdate = System.currentTimeMillis();
												UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?", new Object[] { totalSize, currentSize, currentDownloadRowid	});
											}
										}
									}
									// A stopped download (slot 0) records nothing. A short body
									// gets status 2 and resumes from the bytes on disk after 30
									// minutes; with no Content-Length, totalSize is 0 or the
									// offset, so any body counts as complete.
									if (currentDownloadRowid != 0) {
										if (currentSize < totalSize) {
											UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {	currentDownloadRowid	});
										} else {
											currentDownload.close();
											UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET completed = 1, status = 1, localPath = ? WHERE rowid = ?", new Object[] {	existingFile2.getAbsolutePath(), currentDownloadRowid	});
											UserDatabase.logAction(DownloadsManager.this, "Download Completed", url);
										}
									}
									currentDownload.close();
									contentStream.close();
									conn.disconnect();
									notifyListeners();
									// Frees the slot and chains to the next eligible row on this
									// same thread.
									currentDownloadRowid = 0;
									startNextDownload();
								} else {
									// A refused request (e.g. 404) fails like an I/O error below.
									throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
								}
							} catch (IOException ex) {
								ex.printStackTrace();
								
								// totalSize is still 0 if the failure came before the headers were
								// read, so the out-of-space path runs only when a known body size
								// exceeds the free space; the partial file is then deleted too.
								long freeBytes = SyncEngine.getStorageSpace(existingFile2.getParent());
								if (freeBytes < totalSize.longValue())
								{
									notifyOutOfSpaceError();
									UserDatabase.getDatabase(getApplicationContext()).execSQL("DELETE FROM userDownloads WHERE rowid = ?",
											new Object[] { currentDownloadRowid });
									if (existingFile2 != null)
									{
										existingFile2.delete();
									}
									currentDownloadRowid = 0;
									if (currentDownload != null){
										try {
											currentDownload.close();
										} catch (IOException e){}
										}
									removePendingDownloads();
									return;
								}
								FMApplication.handleSilentException(ex);
								// Otherwise the partial file is kept for a ranged resume and the
								// row waits out the 30-minute window.
								UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {	currentDownloadRowid	});
								currentDownloadRowid = 0;
								if (currentDownload != null)
								{
									try {
										currentDownload.close();
									} catch (IOException e) {
									}
								}
								startNextDownload();
   						} catch (Exception ex) {
   							// Any other exception is handled like an ordinary failure, and the
   							// chain continues.
   							ex.printStackTrace();
   							FMApplication.handleSilentException(ex);
   							UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {	currentDownloadRowid	});
   							currentDownloadRowid = 0;
   							if (currentDownload != null)
   							{
									try {
										currentDownload.close();
									} catch (IOException e) {
									}
   							}
   							startNextDownload();
						}
					}
				});
					thd.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		} finally {
			if (userDownloads != null)
			{
				userDownloads.close();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// currentDownloadRowid is left unchanged here, so a download thread already running is not
		// told to stop.
		sRunning = false;
		runningService = null;
		updateTimer.cancel();
		super.onDestroy();
	}

	protected void notifyOutOfSpaceError() {
		FMPanesActivity.onOutOfSpace(this);
	}

	protected void removePendingDownloads() {
		try {
			// Unlike the selection in startNextDownload, this has no status = 0 case, so rows
			// attempted within the last 30 minutes survive.
			UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?)",	new Object[] {	new Date().getTime() - 30 * 60 * 1000 });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * The new row has status 0, so it is eligible at once. Right after startService,
	 * runningService can still be null because onStart runs later; that first check then comes
	 * from the timer's immediate pass.
	 */
	public static void addDownload(Context parent, String type, String owningServerId, String owningName, String serverId, String name, String url) {
		UserDatabase.getDatabase(parent).execSQL("INSERT INTO userDownloads (type, owningServerId, owningName, id, name, url, status) values (?, ?, ?, ?, ?, ?, 0)",
				new String[] {	type, owningServerId, owningName, serverId, name, url });
		notifyListeners();
		startServiceIfNeeded(parent);
		if (DownloadsManager.runningService != null && SyncEngine.abbreviation(parent) != null && SyncEngine.abbreviation(parent).length() > 0)
		{
			DownloadsManager.runningService.checkForDownloads();
		}
	}

	/**
	 * Status 0 makes the row eligible whatever its lastAttempt time.
	 */
	public static void restartDownload(Context parent, Long rowid) {
		UserDatabase.getDatabase(parent).execSQL("UPDATE userDownloads SET status = 0 WHERE rowid = ?",
				new String[] {	Long.toString(rowid) });
		notifyListeners();
		startServiceIfNeeded(parent);
		if (DownloadsManager.runningService != null && SyncEngine.abbreviation(parent) != null && SyncEngine.abbreviation(parent).length() > 0)
		{
			DownloadsManager.runningService.checkForDownloads();
		}
	}

	/**
	 * The flags are cleared first, so timer passes stop calling checkForDownloads before onDestroy
	 * runs.
	 */
	public static void stopService(Context ctx) {
		if (isRunning()) {
			sRunning = false;
			runningService = null;
			ctx.stopService(new Intent(ctx, DownloadsManager.class));
		}
	}

	public static void startServiceIfNeeded(Context ctx) {
		if (!isRunning()) {
			ctx.startService(new Intent(ctx, DownloadsManager.class));
		}
	}

	/**
	 * Also true for failed rows with status 2, since those never get completed set.
	 */
	public static boolean hasActiveDownload(Context ctx) {
		return UserDatabase.queryHasResults(ctx,
				"SELECT rowId FROM userDownloads WHERE completed IS NULL LIMIT 1", null);
	}


}
