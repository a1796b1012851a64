/*
 * Queues video stream downloads, moves each finished download into a done folder, and reports
 * every outcome through VideoCacheDao, broadcast intents and toasts. Callers take the shared
 * instance and call configure with a Context and root path first, because context and folder paths
 * start as null. After that they call submit, or resumePendingJobs to rebuild jobs from JSON
 * descriptors under the work folder. enqueue creates a VideoStreamRecorder whose main-looper
 * Handler sends finish, error, progress and message events back to finishJob, onJobError,
 * reportProgress and reportRecorderMessage; processQueue starts idle recorders while on Wi-Fi.
 * Folders are either local paths or NAS URLs; a background thread copies finished local folders to
 * the NAS, and the service is stopped once no jobs are queued and no sync is running.
 */
package cn.valvonex.messenger.Utility;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.util.AppUtils;
import cn.valvonex.messenger.ValvoNexApplication;
import cn.valvonex.messenger.R;
import cn.valvonex.messenger.service.VideoCacheService;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VideoCacheManager {
	/**
	 * Holds both active and idle recorders. Order matters, because nextIdleJob starts the first
	 * idle entry and onJobError moves a retried job to the end; code that changes the list
	 * synchronizes on it.
	 */
	private final ArrayList jobs;
	/**
	 * True while the NasSync thread runs. startNasSync uses it to avoid starting a second sync,
	 * and stopServiceIfIdle keeps the service alive while it is set.
	 */
	private boolean syncing;
	/**
	 * Monitor for the lazy creation of instance in getInstance.
	 */
	private static Object lock = new Object();
	/**
	 * Counts jobs completed by this instance: it rises in recordIfFinished and finishJob and falls
	 * in deleteVideo. processQueue reads it when PushSettings is neither allowed nor blocked.
	 */
	private int completedCount;
	/**
	 * workDir and doneDir are recomputed by refreshPaths, may be NAS URLs, and end with "/" so a
	 * key can be appended directly; both are null when rootPath is null and no NAS path resolves.
	 */
	private String workDir, doneDir, rootPath;
	/**
	 * Keys of folders known to exist on the NAS. refreshNasList replaces it and markNasSynced adds
	 * to it, both while synchronized on the set.
	 */
	private final Set nasFileNames;
	private static VideoCacheManager instance;
	/**
	 * Millisecond time of the last NAS listing; it starts at 0, so the first refreshNasList call
	 * always lists.
	 */
	private long lastRefreshTime;
	private Context context;

	/**
	 * Returns the first recorder whose active flag is false, or null. Its callers in processQueue
	 * already hold the jobs lock.
	 */
	private VideoStreamRecorder nextIdleJob() {
		for (Object obj : jobs) {
			VideoStreamRecorder job = (VideoStreamRecorder) obj;
			if (!job.active) {
				return job;
			}
		}
		return null;
	}

	/**
	 * Matches on both videoId and sourceId. Because enqueue checks here before adding, each pair
	 * should appear at most once.
	 */
	private VideoStreamRecorder findJob(String videoId,
			String sourceId) {
		synchronized (jobs) {
			for (Object obj : jobs) {
				VideoStreamRecorder job = (VideoStreamRecorder) obj;
				if (job.videoId.equals(videoId)
						&& job.sourceId.equals(sourceId)) {
					return job;
				}
			}
		}
		return null;
	}

	/**
	 * Takes a snapshot of the active recorders; processQueue compares its size with the queue size
	 * and with the limit of three.
	 */
	private List runningJobs() {
		final List result = new ArrayList(jobs.size());
		for (Object obj : jobs) {
			VideoStreamRecorder job = (VideoStreamRecorder) obj;
			if (job.active) {
				result.add(job);
			}
		}
		return result;
	}

	/**
	 * Folder under the NAS root that holds finished videos; syncNasFiles uploads each local done
	 * folder to this prefix plus the folder name plus "/".
	 */
	public static String getRemoteSubdir() {
		return "vs/";
	}

	/**
	 * Example: rootPath "/sdcard/app" gives "/sdcard/app/streamcache/work/". In NAS direct mode it
	 * gives the NAS root URL plus "~vs/", next to the "vs/" done folder. If the NAS root cannot be
	 * resolved, the config warning is shown and the local path is used instead.
	 */
	private static String workDirFor(String rootPath,
			Context context) {
		if (NasUtility.isNasDirectDownload(context)) {
			try {
				return NasUtility.getNasRootFile(context).getURL().toString()
						+ "~vs/";
			} catch (Exception e) {
				e.printStackTrace();
				showNasConfigError(context);
			}
		}
		return rootPath != null ? (rootPath + "/streamcache/work/")
				: rootPath;
	}

	/**
	 * Treats a video as done when its done folder holds s.mp4 or, failing that, s.m3u8. In that
	 * case it writes media info, deletes any leftover work folder, counts the completion, stores
	 * key + "/" + file name in the DAO, broadcasts cachecompleted and shows a toast. It returns
	 * true only on that path; a missing folder or unresolvable path returns false.
	 */
	private boolean recordIfFinished(String videoId, String sourceId,
			String title, String remoteStreamUrl, String movieGuid,
			boolean needsAlert) {
		String workPath = workPathFor(videoId, sourceId);
		String donePath = donePathFor(videoId, sourceId);
		boolean downloadCompleted = false;
		try {
			HybridFile doneFolder = new HybridFile(donePath,
					context);
			if (doneFolder.exists()) {
				String videoFileName = "s.mp4";
				// A host or URL error on the s.mp4 check counts as not found, so the s.m3u8 check
				// still runs.
				try {
					downloadCompleted = new HybridFile(donePath,
							videoFileName, context).exists();
				} catch (MalformedURLException | UnknownHostException e) {
					e.printStackTrace();
					downloadCompleted = false;
				}
				if (!downloadCompleted) {
					videoFileName = "s.m3u8";
					try {
						downloadCompleted = new HybridFile(donePath,
								videoFileName, context).exists();
					} catch (MalformedURLException | UnknownHostException e) {
						e.printStackTrace();
					}
				}
				if (downloadCompleted) {
					NasUtility.writeMediaInfo(donePath, videoId, sourceId,
							title, movieGuid, context);
					// invalidate work folder
					HybridFile workFolder = new HybridFile(workPath,
							context);
					if (workFolder.exists()) {
						try {
							NasUtility.deleteRemoteFile(workFolder);
						} catch (SmbException se) {
							se.printStackTrace();
						}
					}
					completedCount++;
					final String fullFilepath = buildKey(videoId, sourceId) + "/"
							+ videoFileName;
					VideoCacheDao.markVideoCached(context,
							videoId, sourceId, remoteStreamUrl,
							fullFilepath);
					broadcastCompleted(
							"cachecompleted", videoId,
							sourceId, title, remoteStreamUrl, fullFilepath,
							movieGuid);
					showCacheToast(title, false, null);
					return downloadCompleted;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return downloadCompleted;
	}

	/**
	 * Reads each file in workDir/jobs/ as a JSON map. Subfolders and files that fail to parse are
	 * skipped, and an empty list is returned when the folder is missing, unreadable or empty.
	 */
	private List loadPersistedJobs() {
		HybridFile storageDir = null;
		try {
			storageDir = new HybridFile(workDir,
					"jobs/", context);
		} catch (MalformedURLException | UnknownHostException e) {
			e.printStackTrace();
		}
		if (storageDir != null && storageDir.exists()) {
			Object[] files = new Object[0];
			try {
				files = storageDir.listFiles();
			} catch (SmbException e) {
				e.printStackTrace();
			}
			if (files != null && files.length > 0) {
				final List result = new ArrayList();
				final Gson parser = (new GsonBuilder()).create();
				// listFiles yields File objects for local storage and SmbFile objects for the NAS,
				// so each entry is wrapped according to its type.
				for (Object file : files) {
					try {
						final HybridFile jobFile = file instanceof File ?
								new HybridFile((File) file) : new HybridFile((SmbFile) file);
						if (jobFile.isDirectory()) {
							continue;
						}
						final Reader reader = new InputStreamReader(jobFile.openInputStream(), "UTF-8");
						HashMap descriptor;
						try {
							descriptor = parser.fromJson(reader, HashMap.class);
						} catch (Exception e) {
							e.printStackTrace();
							descriptor = null;
						} finally {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (descriptor != null) {
							// saveJobMeta names each descriptor file after its job id and does not
							// store the id inside the JSON, so the file name restores it. enqueue
							// then reuses that id and keeps the same file.
							descriptor.put("jobId", jobFile.getName());
							result.add(descriptor);
						}
					} catch (UnsupportedEncodingException | FileNotFoundException | MalformedURLException | UnknownHostException | SmbException e) {
						e.printStackTrace();
					}
				}
				return result;
			}
		}
		return new ArrayList();
	}

	/**
	 * Jobs start only when PushSettings reports allowed or blocked, or when nothing has completed
	 * yet in this manager (completedCount < 1). The loop keeps at most three recorders active,
	 * stops once every queued job is active, and rechecks Wi-Fi on each pass.
	 */
	private void processQueue(boolean isAutomatedCheck) {
		boolean shouldExecute;
		// When neither flag is set, only a manager that has completed nothing yet may start jobs;
		// an automated check also calls PushSettings.noop first.
		if (!PushSettings.isAllowed() && !PushSettings.isBlocked()) {
			if (isAutomatedCheck) {
				PushSettings.noop();
			}
			shouldExecute = completedCount < 1;
		} else {
			shouldExecute = true;
		}
		synchronized (jobs) {
			int jobCount = jobs.size();
			// at most three recorders run at the same time
			for (List execution = runningJobs(); shouldExecute
					&& AppUtils.isOnlineViaWifi(context) && jobCount > 0
					&& execution.size() < jobCount && execution.size() < 3;) {
				VideoStreamRecorder job = null;
				boolean removeJob = false;
				// Idle jobs whose output is already in the done folder are recorded and dropped
				// one after another, so only a job that still needs downloading reaches start.
				do {
					job = nextIdleJob();
					if (job == null) {
						break;
					}
					if (recordIfFinished(job.videoId, job.sourceId,
							job.title, job.remoteStreamUrl,
							job.movieGuid, false)) {
						removeJob(job);
						job = null;
						removeJob = true;
					} else {
						removeJob = false;
					}
				} while (jobs.size() > 0 && removeJob);
				// Wi-Fi is checked again because it may have dropped while recordIfFinished touched the
				// file system.
				if (AppUtils.isOnlineViaWifi(context) && job != null) {
					job.start(context);
				}
				// The counts are refreshed after each pass. The loop ends once Wi-Fi is lost, the
				// queue empties, every job is active or three are active.
				jobCount = jobs.size();
				execution = runningJobs();
			}
		}
		// The NAS sync and the idle check run after every queue pass, even when nothing was
		// started.
		startNasSync();
		stopServiceIfIdle();
	}
	
	/**
	 * Lazily creates the one shared manager. It is unusable until configure has supplied a context
	 * and root path.
	 */
	public static VideoCacheManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new VideoCacheManager();
				}
			}
		}
		return instance;
	}

	public VideoCacheManager() {
		lastRefreshTime = 0L;
		completedCount = 0;
		jobs = new ArrayList();
		nasFileNames = new HashSet();
	}

	/**
	 * ValvoNexApplication.appStarted acts as a one-time guard, so the NAS configuration warning is
	 * shown at most once while the flag stays set.
	 */
	private static void showNasConfigError(Context context) {
		if (!ValvoNexApplication.appStarted) {
			ValvoNexApplication.appStarted = true;
			AppUtils.showToastAsync(
					context,
					context.getString(R.string.nas_config_error_warning),
					true);
		}
	}

	/**
	 * Takes the part before "@", which buildKey produced by URL-encoding the videoId, and decodes
	 * it. If UTF-8 decoding is unsupported, the encoded part is returned as is.
	 */
	public static String decodeVideoId(String key) {
		// key is url encoded as videoId@sourceId
		if (key == null) {
			return null;
		}
		try {
			return URLDecoder.decode(
					AppUtils.splitPart(key, "@", 0), "UTF8");
		} catch (UnsupportedEncodingException e) {
			return AppUtils.splitPart(key, "@", 0);
		}
	}

	/**
	 * The part after "@" is cut at the first "/", so an entry like key + "/s.mp4" from
	 * listCachedEntries yields only the source. A failed decode leaves the encoded value.
	 */
	public static String extractSourceName(String key) {
		if (key == null) {
			return null;
		}
		String sourceName = AppUtils.splitPart(key, "@", 1);
		if (sourceName == null) {
			return null;
		}
		if (sourceName.contains("/")) {
			sourceName = sourceName.substring(0,
					sourceName.indexOf("/"));
		}
		try {
			sourceName = URLDecoder.decode(sourceName, "UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		return sourceName;
	}

	/**
	 * Scans only the local done folder. Each subfolder containing s.mp4 (checked first) or s.m3u8
	 * adds "folder/file". A missing folder returns null rather than an empty set.
	 */
	public static Set listCachedEntries(String rootPath) {
		final File doneDir = new File(resolveDoneRoot(rootPath));
		if (doneDir.exists() && doneDir.isDirectory()) {
			final File[] groupDirs = doneDir.listFiles();
			final Set result = new HashSet(groupDirs.length);
			for (File groupDir : groupDirs) {
				if (groupDir.isDirectory()) {
					final String fileName = new File(groupDir,
							"s.mp4").exists() ? "s.mp4"
							: (new File(groupDir, "s.m3u8")
									.exists() ? "s.m3u8" : null);
					if (fileName != null) {
						result.add(groupDir.getName() + "/" + fileName);
					}
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Always resolves under the local done root, even in NAS direct mode, unlike donePathFor,
	 * which uses doneDir.
	 */
	private String localPathFor(String videoId,
			String sourceId) {
		return getDoneRoot(rootPath)
				+ buildKey(videoId, sourceId) + "/";
	}

	/**
	 * With an empty title the text does not name a video; onJobError clears the title for storage
	 * and content-type errors so that only the cause is shown.
	 */
	private void showCacheToast(String videoTitle, boolean failure,
			String errorText) {
		String title = TextUtils.isEmpty(videoTitle) ? "视频"
				: ("视频 " + videoTitle + " ");
		String text = null;
		if (failure) {
			if (!TextUtils.isEmpty(errorText)) {
				text = title + "缓存失败，" + errorText;
			} else {
				text = (title + "缓存失败。");
			}
		} else {
			text = (title + "缓存成功。");
		}
		VideoCacheService.showToast(context, text);
	}

	/**
	 * Recomputes both folders from rootPath and context, then creates them on a separate thread
	 * because NAS folders need network access. Code running right after this call may find the
	 * folders not yet created.
	 */
	private void refreshPaths() {
		workDir = workDirFor(rootPath, context);
		doneDir = getDoneDir(rootPath, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					NasUtility.ensureDirectoryAt(workDir,
							context);
					NasUtility.ensureDirectoryAt(doneDir,
							context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Moves the recorder's cacheDir into doneDir under the same last path segment, replacing any
	 * existing folder there. On success it counts the job, marks a NAS destination complete,
	 * stores key + "/" + the last part of outputPath, broadcasts and shows a toast. On failure
	 * nothing is reported. In both cases the job is removed and the queue runs again.
	 */
	private void finishJob(VideoStreamRecorder job) {
		boolean failed = false;
		try {
			NasUtility.ensureDirectoryAt(doneDir,
					context);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		final String videoId = job.videoId;
		final String sourceId = job.sourceId;
		String title = job.title;
		final String remoteStreamUrl = job.remoteStreamUrl;
		final String movieGuid = job.movieGuid;
		final String tempDirectory = job.cacheDir;
		final String destinationPath = doneDir
				+ AppUtils.getLastPathPart(tempDirectory) + "/";
		HybridFile destinationFile = null;
		try {
			destinationFile = new HybridFile(
					destinationPath, context);
			if (destinationFile.exists()) {
				// An existing destination is deleted first so the rename does not collide with an
				// earlier copy.
				NasUtility.deleteRemoteFile(destinationFile);
			}
		} catch (SmbException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (destinationFile != null) {
			try {
				if (new HybridFile(tempDirectory, context)
						.renameTo(destinationFile)) {
					completedCount++;
					if (destinationFile.getUnderlyingObject() instanceof SmbFile) {
						NasUtility
								.markNasComplete((SmbFile) destinationFile
										.getUnderlyingObject());
					}
				} else {
					failed = true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				failed = true;
			}
		} else {
			failed = true;
		}
		if (!failed) {
			final String fullFileName = AppUtils.getLastPathPart(job.outputPath);
			final String fullFilepath = buildKey(videoId, sourceId) + "/"
					+ fullFileName;
			VideoCacheDao.markVideoCached(context, videoId, sourceId,
					remoteStreamUrl, fullFilepath);
			broadcastCompleted("cachecompleted", videoId,
					sourceId, title, remoteStreamUrl, fullFilepath, movieGuid);
			showCacheToast(title, false, null);
		}
		synchronized (jobs) {
			removeJob(job);
		}
		processQueue(false);
	}

	/**
	 * The job is retried when the message contains "timeout", or when it names no storage or
	 * content-type error and retryCount is below 2. Example: "read timeout" at retry 5 retries; an
	 * unclassified message retries at counts 0 and 1 and becomes a permanent failure at 2;
	 * "ENOSPC" fails at once. When offline, the job stays queued with state 6 and cachepaused.
	 */
	private void onJobError(VideoStreamRecorder job) {
		synchronized (jobs) {
			final String videoId = job.videoId;
			final String sourceId = job.sourceId;
			String title = job.title;
			final String remoteStreamUrl = job.remoteStreamUrl;
			final String movieGuid = job.movieGuid;
			int attemptNumber = job.retryCount;
			final boolean online = AppUtils.isOnlineViaWifi(context);
			if (online) {
				final String errorMessage = job.errorMessage != null ? job.errorMessage
						: "";
				if (errorMessage.contains("timeout")
						|| (!errorMessage.contains("ENOENT")
								&& !errorMessage.contains("ENOSPC")
								&& !errorMessage.contains("No space")
								&& errorMessage.indexOf("unknown_content_type") == -1 && attemptNumber < 2)) {
					// A retried job goes to the end of the list so nextIdleJob tries other idle
					// jobs before it.
					if (jobs.size() > 1) {
						jobs.remove(job);
						jobs.add(job);
					}
					// The retry count grows only while no data has arrived, so a job that has
					// received data is never stopped by the retry limit.
					if (!job.hasReceivedData) {
						job.retryCount = attemptNumber + 1;
					}
				} else {
					final String humanError = errorMessage.contains("ENOSPC")
							|| errorMessage.contains("No space") ? "设备存储空间已用完。"
							: (errorMessage.contains("ENOENT") ? (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? "存储卡只能读不能写，这是安卓4.4的特点。\n请在左上角菜单中重新指定视频存储卡。"
									: "存储卡无法写入数据。\n请在左上角菜单中重新指定视频存储卡。")
									: errorMessage.indexOf("unknown_content_type") >= 0 ? "视频文件类型未知。"
											: errorMessage);
					if (errorMessage.contains("ENOSPC")
							|| errorMessage.contains("No space")
							|| errorMessage.contains("ENOENT")
							|| errorMessage.indexOf("unknown_content_type") >= 0) {
						title = "";
					}
					VideoCacheDao.updateCacheState(context, videoId, sourceId, 4);
					broadcastError("cacheflawed", videoId,
							sourceId, title, remoteStreamUrl, humanError, movieGuid);
					showCacheToast(title, true, humanError);
					removeJob(job);
				}
			} else {
				VideoCacheDao.updateCacheState(context, videoId, sourceId, 6);
				broadcastStatus("cachepaused", videoId,
						sourceId, title, remoteStreamUrl, movieGuid);
			}
		}
		// Runs the queue again after a four-second pause, off the caller's thread, so a retried
		// job is not restarted at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(4000);
					processQueue(false);
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	/**
	 * Work folder for one video: workDir + key + "/".
	 */
	private String workPathFor(String videoId,
			String sourceId) {
		return workDir + buildKey(videoId, sourceId) + "/";
	}

	/**
	 * Done folder for one video: doneDir + key + "/"; recordIfFinished looks for the output files
	 * here.
	 */
	private String donePathFor(String videoId,
			String sourceId) {
		return doneDir + buildKey(videoId, sourceId) + "/";
	}

	/**
	 * Deletes the persisted descriptor first and then removes the job from the list; each caller
	 * holds the jobs lock.
	 */
	private void removeJob(VideoStreamRecorder job) {
		deleteJobMeta(job.getJobId());
		jobs.remove(job);
	}

	/**
	 * A null or empty id is ignored, and a missing jobs folder or file is not an error.
	 */
	private void deleteJobMeta(String jobId) {
		if (TextUtils.isEmpty(jobId)) {
			return;
		}
		try {
			final HybridFile storageDir = new HybridFile(workDir,
					"jobs/", context);
			if (storageDir.exists()) {
				final HybridFile jobFile = new HybridFile(storageDir, jobId);
				if (jobFile.exists()) {
					jobFile.delete();
				}
			}
		} catch (MalformedURLException | UnknownHostException e) {
			e.printStackTrace();
		}
	}

	private void deleteWorkFolder(String videoId, String sourceId) {
		final String workPath = workPathFor(videoId, sourceId);
		try {
			final HybridFile workFolder = new HybridFile(workPath, context);
			if (workFolder.exists()) {
				NasUtility.deleteRemoteFile(workFolder);
			}
		} catch (MalformedURLException | SmbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a pretty-printed JSON descriptor to workDir/jobs/<jobId>. A non-empty existing file
	 * is kept unchanged, so a resumed job keeps its original descriptor. A failed write is
	 * ignored, and the job still runs without a descriptor.
	 */
	private void saveJobMeta(String jobId, String videoId, String sourceId,
			String title, String movieGuid, String remoteStreamUrl,
			Map httpHeaders) {
		final HashMap fileMetadata = new HashMap(10);
		fileMetadata.put("videoId", videoId);
		fileMetadata.put("sourceId", sourceId);
		fileMetadata.put("title", title);
		fileMetadata.put("movieGuid", movieGuid);
		fileMetadata.put("remoteStreamUrl", remoteStreamUrl);
		fileMetadata.put("headers", httpHeaders);
		HybridFile jobFile = null;
		try {
			final HybridFile storageDir = new HybridFile(workDir,
					"jobs/", context);
			NasUtility.ensureDirectory(storageDir);
			jobFile = new HybridFile(storageDir, jobId);
			if (jobFile.exists()) {
				try {
					if (jobFile.length() > 0) {
						return;
					}
				} catch (SmbException se) {
					se.printStackTrace();
				}
			}
		} catch (MalformedURLException | UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			// a new job's file does not exist yet, so it is created first (canRead alone never wrote one)
			if (jobFile != null && (jobFile.canRead() || jobFile.createFile())) {
				final Writer writer = new OutputStreamWriter(
						jobFile.openOutputStream(), "UTF-8");
				try {
					(new GsonBuilder()).setPrettyPrinting().create().toJson(fileMetadata, HashMap.class, writer);
				} finally {
					writer.close();
				}
			}
		} catch (IOException e) {}
	}

	private void broadcastStatus(String event, String videoId,
			String sourceId, String title, String remoteStreamUrl, String movieGuid) {
		context.sendBroadcast(
				buildIntent(event, videoId, sourceId, title, remoteStreamUrl, movieGuid));
	}

	private void broadcastProgress(String event, String videoId,
			String sourceId, String title, String remoteStreamUrl, String movieGuid,
			float percentage) {
		final Intent signal = buildIntent(event, videoId, sourceId, title,
				remoteStreamUrl, movieGuid);
		signal.putExtra("videocachepercentage", percentage);
		context.sendBroadcast(signal);
	}

	private void broadcastError(String event, String videoId,
			String sourceId, String title, String remoteStreamUrl,
			String errorText, String movieGuid) {
		final Intent signal = buildIntent(event, videoId, sourceId, title,
				remoteStreamUrl, movieGuid);
		signal.putExtra("errordescription", errorText);
		context.sendBroadcast(signal);
	}

	/**
	 * The message extra is added only when text is non-null.
	 */
	private void broadcastMessage(String event, String videoId,
			String sourceId, String title, String remoteStreamUrl, String text,
			String movieGuid) {
		final Intent signal = buildIntent(event, videoId, sourceId, title,
				remoteStreamUrl, movieGuid);
		if (text != null) {
			signal.putExtra("videorecordermessages", text);
		}
		context.sendBroadcast(signal);
	}

	private void broadcastCompleted(String event, String videoId,
			String sourceId, String title, String remoteStreamUrl, String fileName,
			String movieGuid) {
		final Intent signal = buildIntent(event, videoId, sourceId, title,
				remoteStreamUrl, movieGuid);
		signal.putExtra("videocachestreampath", fileName);
		context.sendBroadcast(signal);
	}

	/**
	 * If the done folder already has output, only the descriptor is deleted. If the pair is
	 * already queued under a different id, the duplicate descriptor is deleted so one file remains
	 * per video. Otherwise a job is added with the given id, or a random UUID when the id is
	 * empty. skipQueueScan lets resumePendingJobs enqueue many jobs and run processQueue once.
	 */
	private void enqueue(String videoId, String sourceId, String title,
			String movieGuid, String remoteStreamUrl, Map httpHeaders,
			String jobId, boolean needsAlert, boolean skipQueueScan) {
		final boolean downloadCompleted = recordIfFinished(videoId, sourceId, title,
				remoteStreamUrl, movieGuid, needsAlert);
		if (!downloadCompleted) {
			VideoStreamRecorder job = findJob(videoId, sourceId);
			if (job == null) {
				final String workingPath = workPathFor(videoId, sourceId);
				if (TextUtils.isEmpty(jobId)) {
					jobId = UUID.randomUUID().toString();
				}
				// Message types 1, 2 and 4 go to finishJob, onJobError and reportRecorderMessage
				// on a new thread, so their file and network work stays off the main thread.
				addJob(new VideoStreamRecorder(videoId, sourceId, title,
						remoteStreamUrl, httpHeaders, workingPath,
						jobId, movieGuid, context, new Handler(
								Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						final int type = msg.what;
						final Bundle data = msg.getData();
						final String videoId = data.getString("videoid");
						final String sourceId = data.getString("sourceid");
						final VideoStreamRecorder job = findJob(videoId,
								sourceId);
						// Messages for a video that is no longer queued are dropped.
						if (job != null && type == 3) {
							// Progress is stored here, in the order the recorder sent it, so a late
							// progress thread cannot overwrite the cached state that finishJob stores.
							reportProgress(job, data.getFloat("videocachepercentage"));
						} else if (job != null) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (type == 1) {
										finishJob(job);
									} else if (type == 2) {
										onJobError(job);
									} else if (type == 3) {
										final float percentage = data
												.getFloat("videocachepercentage");
										reportProgress(job, percentage);
									} else if (type == 4) {
										reportRecorderMessage(job,
												data.getString("videorecordermessages"));
									}
								}
							}).start();
						}
					}
				}));
				// Writes state 8 and broadcasts cachequeued only when the caller asks for an
				// alert; resumed jobs pass false.
				if (needsAlert) {
					VideoCacheDao.updateCacheState(context,
							videoId, sourceId, 8);
					broadcastStatus("cachequeued",
							videoId, sourceId, title, remoteStreamUrl, movieGuid);
				}
			} else if (!job.getJobId().equalsIgnoreCase(jobId)) {
				deleteJobMeta(jobId);
			}
		} else {
			deleteJobMeta(jobId);
		}
		if (!skipQueueScan) {
			processQueue(needsAlert);
		}
	}

	/**
	 * The descriptor is saved before the job joins the list, so a job that processQueue can start
	 * already has its descriptor on disk.
	 */
	private void addJob(VideoStreamRecorder job) {
		saveJobMeta(job.getJobId(), job.videoId, job.sourceId, job.title,
				job.movieGuid, job.remoteStreamUrl, job.headers);
		synchronized (jobs) {
			jobs.add(job);
		}
	}

	/**
	 * While the NAS connects, uploads the next unmarked local done folder to vs/<name>/ and
	 * records its name. The first failed export ends the sync with a toast giving the count so
	 * far; a toast at the end appears only if at least one folder was synced.
	 */
	void syncNasFiles() {
		int syncedCount = 0;
		while (NasUtility.connectNas(context)) {
			File localEntry = findUnsyncedDir();
			if (localEntry == null) {
				break;
			}
			if (syncedCount == 0) {
				VideoCacheService.showToast(context, "开始NAS同步...");
			}
			if (NasUtility.exportToNas(context, localEntry,
					getRemoteSubdir() + localEntry.getName() + "/")) {
				markNasSynced(localEntry.getName());
				VideoCacheService.showToast(context, "NAS同步了" + (++syncedCount) + "部视频...");
			} else {
				VideoCacheService.showToast(context, "NAS同步了" + syncedCount + "部视频后出现错误，下次再试。");
				return;
			}
		}
		if (syncedCount > 0) {
			VideoCacheService.showToast(context, "NAS同步已完成。");
		}
	}

	/**
	 * URL-encodes both ids, joins them with "@" and cuts the result to 255 characters. A very long
	 * videoId can therefore push the source out of the key, and the decode helpers then return
	 * partial values.
	 */
	public static String buildKey(String videoId, String sourceId) {
		String key = AppUtils.urlEncode(videoId) + "@"
				+ AppUtils.urlEncode(sourceId);
		return key != null && key.length() > 255 ? key.substring(0, 255) : key;
	}

	/**
	 * The event name is carried both as the intent action's companion extra "cachenotification"
	 * and through the fixed action, so receivers filter on one action and switch on the extra.
	 */
	private Intent buildIntent(String event, String videoId,
			String sourceId, String title, String remoteStreamUrl, String movieGuid) {
		final Intent intent = new Intent("cachenotification");
		intent.putExtra("cachenotification", event);
		intent.putExtra("videoid", videoId);
		intent.putExtra("sourceid", sourceId);
		intent.putExtra("videotitle", title);
		intent.putExtra("videoremotestreampath", remoteStreamUrl);
		intent.putExtra("videomovieguid", movieGuid);
		return intent;
	}

	/**
	 * Mirrors workDirFor: in NAS direct mode it uses the NAS root URL + "vs/", and otherwise, or
	 * when the NAS root cannot be resolved, the local done root.
	 */
	private static String getDoneDir(String rootPath, Context context) {
		if (NasUtility.isNasDirectDownload(context)) {
			try {
				return NasUtility.getNasRootFile(context).getURL().toString()
						+ getRemoteSubdir();
			} catch (Exception e) {
				e.printStackTrace();
				showNasConfigError(context);
			}
		}
		return getDoneRoot(rootPath);
	}

	/**
	 * Example: "/sdcard/app" gives "/sdcard/app/streamcache/done/"; null stays null.
	 */
	private static String getDoneRoot(String rootPath) {
		return rootPath != null ? (rootPath + "/streamcache/done/")
				: rootPath;
	}

	// first local done folder that has not been copied to the NAS yet
	private File findUnsyncedDir() {
		final String donePath = getDoneRoot(rootPath);
		final File doneFolder = donePath != null ? new File(donePath) : null;
		if (doneFolder != null && doneFolder.exists() && doneFolder.isDirectory()) {
			final File[] entries = doneFolder.listFiles();
			if (entries != null && entries.length > 0) {
				for (File entry : entries) {
					if (entry.isDirectory()
							&& !NasUtility.isNasMarkedDirectory(entry)) {
						return entry;
					}
				}
			}
		}
		return null;
	}

	public static final String resolveDoneRoot(String rootPath) {
		return getDoneRoot(rootPath);
	}

	/**
	 * Checks only the local done folder, so a video stored directly on the NAS reports false.
	 */
	public boolean isCachedLocally(String videoId, String sourceId) {
		final String folderPath = localPathFor(videoId, sourceId);
		return new File(folderPath).exists();
	}

	/**
	 * Answers from the cached set. The refresh runs on its own thread and at most every five
	 * minutes, so the answer can reflect the previous listing.
	 */
	public boolean isSyncedToNas(String videoId, String sourceId) {
		refreshNasList();
		final String key = buildKey(videoId, sourceId);
		return nasFileNames.contains(key);
	}

	/**
	 * Always deletes the work folder. It refuses to delete the local done folder, returning false,
	 * when NAS is enabled, forceDelete is false and the folder has no NAS mark yet. A missing
	 * local folder returns true.
	 */
	public boolean deleteJobFiles(String videoId,
			String sourceId, boolean forceDelete) {
		deleteWorkFolder(videoId, sourceId);
		final String folderPath = localPathFor(videoId, sourceId);
		final File localFolder = new File(folderPath);
		if (localFolder.exists()) {
			if (!forceDelete && !NasUtility.isNasMarkedDirectory(localFolder)
					&& NasUtility.isNasEnabled(context)) {
				return false;
			}
			AppUtils.deleteRecursively(localFolder);
		}
		return true;
	}
	
	/**
	 * After the files are deleted, the DAO record is reset to state 0 with progress 0; the count
	 * falls and cachecleared is broadcast only if that update succeeds. A refused delete shows a
	 * toast chosen by whether the NAS connects. The queue runs again in every case.
	 */
	public boolean deleteVideo(String videoId, String sourceId,
			String title, String remoteStreamUrl, String movieGuid,
			boolean forceDelete) {
		boolean deleted = deleteJobFiles(videoId, sourceId, forceDelete);
		if (deleted) {
			deleted = VideoCacheDao.updateCacheRecord(context,
					videoId, sourceId, 0, 0.0f);
			if (deleted) {
				completedCount--;
				broadcastStatus("cachecleared", videoId,
						sourceId, title, remoteStreamUrl, movieGuid);
			}
		} else {
			final String errorText = NasUtility.connectNas(context) ?
					"由于NAS同步尚未完成，请稍后再尝试删除。" : "请确保NAS可用，然后再尝试删除。";
			VideoCacheService.showToast(context, errorText);
		}
		processQueue(false);
		return deleted;
	}

	/**
	 * Stores state 24 with the percentage and broadcasts it; the Handler calls this on the main
	 * thread in the order messages arrive.
	 */
	public void reportProgress(VideoStreamRecorder job,
			float percentage) {
		final String videoId = job.videoId;
		final String sourceId = job.sourceId;
		VideoCacheDao.updateCacheRecord(context, videoId,
				sourceId, 24, percentage);
		broadcastProgress("cachepercentage", videoId,
				sourceId, job.title, job.remoteStreamUrl, job.movieGuid,
				percentage);
	}

	public void reportRecorderMessage(VideoStreamRecorder job,
			String message) {
		broadcastMessage("cachemessages",
				job.videoId, job.sourceId, job.title, job.remoteStreamUrl,
				message, job.movieGuid);
	}

	/**
	 * Runs enqueue on a new thread because it reaches the file system and possibly the NAS.
	 */
	public void submit(final String videoId, final String sourceId,
			final String title, final String movieGuid,
			final String remoteStreamUrl, final Map httpHeaders,
			final String jobId, final boolean needsAlert,
			final boolean skipQueueScan) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				enqueue(videoId, sourceId, title, movieGuid, remoteStreamUrl,
						httpHeaders, jobId, needsAlert,
						skipQueueScan);
			}
		}).start();
	}

	/**
	 * Waits five seconds when not on Wi-Fi, then enqueues every descriptor with needsAlert false
	 * and skipQueueScan true, and runs a single queue pass before refreshing the NAS list.
	 */
	public void resumePendingJobs() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean onTheGo = !AppUtils.isOnlineViaWifi(context);
				if (onTheGo) {
					// wait a moment when not on Wi-Fi
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				final List descriptors = loadPersistedJobs();
				for (Object obj : descriptors) {
					HashMap descriptor = (HashMap) obj;
					enqueue((String) descriptor.get("videoId"),
							(String) descriptor.get("sourceId"),
							(String) descriptor.get("title"),
							(String) descriptor.get("movieGuid"),
							(String) descriptor.get("remoteStreamUrl"),
							(Map) descriptor.get("headers"),
							(String) descriptor.get("jobId"), false, true);
				}
				processQueue(false);
				refreshNasList();
			}
		}).start();
	}

	/**
	 * Must run before any other call. A new context is passed on to every queued recorder, and the
	 * folder paths are recomputed on each call, including a repeated call with the same root.
	 */
	public void configure(Context context, String rootPath) {
		if (this.context != context) {
			this.context = context;
			if (jobs != null) {
				for (Object obj : jobs) {
					final VideoStreamRecorder job = (VideoStreamRecorder) obj; 
					job.setContext(this.context);
				}
			}
		}
		this.rootPath = rootPath;
		refreshPaths();
	}

	/**
	 * The sync thread clears syncing when it ends and then checks whether the service can stop,
	 * since processQueue may have skipped stopping it while the sync ran.
	 */
	void startNasSync() {
		if (syncing) {
			return;
		}
		syncing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncNasFiles();
				syncing = false;
				stopServiceIfIdle();
			}
		}, "NasSync").start();
	}

	/**
	 * Stops the service only when the queue is empty and no NAS sync is running.
	 */
	public void stopServiceIfIdle() {
		if (jobs.size() == 0 && !syncing) {
			VideoCacheService.stopCacheService(context);
		}
	}

	/**
	 * Cancels and removes the job if it is queued. State 2 and cachestopped are written even when
	 * no job was found, and the queue then runs to fill the freed slot.
	 */
	public void stopJob(String videoId, String sourceId,
			String title, String remoteStreamUrl, String movieGuid) {
		final VideoStreamRecorder job = findJob(videoId, sourceId);
		if (job != null) {
			job.cancel();
			synchronized (jobs) {
				removeJob(job);
			}
		}
		VideoCacheDao.updateCacheState(context, videoId,
				sourceId, 2);
		broadcastStatus("cachestopped",
				videoId, sourceId, title, remoteStreamUrl, movieGuid);
		processQueue(false);
	}

	/**
	 * Records a folder name right after a successful export, so isSyncedToNas sees it before the
	 * next listing.
	 */
	public void markNasSynced(String folderName) {
		synchronized (nasFileNames) {
			nasFileNames.add(folderName);
		}
	}

	// reloads the list of NAS folders, at most once every five minutes
	public void refreshNasList() {
		if (NasUtility.isNasEnabled(context)) {
			synchronized (nasFileNames) {
				if (System.currentTimeMillis() - lastRefreshTime < 300000L) {
					return;
				}
				lastRefreshTime = System.currentTimeMillis();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A null or empty listing keeps the previous set. The timestamp was set
						// before listing, so a failed listing also waits five minutes before the
						// next try.
						final String[] names = NasUtility.listNasEntries(context);
						if (names != null && names.length > 0) {
							synchronized (nasFileNames) {
								nasFileNames.clear();
								Collections.addAll(nasFileNames, names);
							}
						}
						if (!NasUtility.isNasReachable()) {
							AppUtils.showToast(context, "NAS目前无法访问，请注意");
						}
					}
				}).start();
			}
		}
	}
}
