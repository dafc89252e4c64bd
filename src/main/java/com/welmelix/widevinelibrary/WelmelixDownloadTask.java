/*
 * Downloads one content item into app-specific external storage as an AsyncTask: either a single
 * file, or a DASH MPD with the init and media segments of every representation it lists. The
 * constructor picks a DownloadStrategy by whether the URL's file name contains ".mpd". It fixes
 * two directories per contentName: downloadDir for staging and outputDir for the finished result.
 * doInBackground runs the strategy, and every fetch goes through downloadFile. downloadFile maps a
 * URL to a path under downloadDir, rejects paths outside it, then hands the transfer to a
 * WelmelixDownloadCallback or does a resumable ranged HTTP GET. The shared cancelled flag decides
 * whether onPostExecute moves staging into outputDir, so setCookie and setModifiedMpdPath must be
 * called before execute.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Background work and all file writes happen on the AsyncTask worker thread. Progress reaches the
 * listener through onProgressUpdate on the thread AsyncTask delivers progress to. Errors are
 * posted to the listener through the supplied Handler instead.
 */
public class WelmelixDownloadTask extends AsyncTask<Void, Object, Void> {

    /**
     * The four-argument onProgressUpdate carries per-segment DASH progress from SegmentProgress.
     * The six-argument one carries byte progress from DownloadProgress. onCancelled can arrive
     * from two places: terminate() on the caller's thread, or the AsyncTask cancel path.
     */
    public interface WelmelixDownloadEventListener {
        public void onProgressUpdate(String filename, int totalCount, int currentCount, int percent);

        public void onProgressUpdate(String filename, long downloadedBytes, long totalBytes, int percent, int totalCount,
                                     int currentCount);

        public void onWelmelixDownloadError(final WelmelixDownloadException e);

        public void onNetworkError(final NetworkConnectedException e);

        public void onCancelled();

        public void onPreExecute();

        public void onPostExecute();
    }

    /**
     * Invoked on the worker thread after download() returns without throwing, including when it
     * returned early after setting cancelled.
     */
    public interface WelmelixDownloadFinishCallback {
        public void onDownloadFinish();
    }

    // Urls or file paths
    private String contentUrl;
    /**
     * Base of contentUrl. When a modified MPD is in use, it replaces the downloadDir prefix in
     * resolved URLs so they point back at the server.
     */
    private String contentBaseUrl;
    private String contentName;
    /**
     * Computed in doInBackground before download() runs. downloadFile and isSegmentDownloaded
     * strip it from each URL to get the path relative to downloadDir.
     */
    private String remoteBaseUrl;
    /**
     * Staging directory (external Downloads dir + "/" + contentName) that every fetched file is
     * written under.
     */
    private String downloadDir;
    /**
     * Final directory (external files dir + "/" + contentName) that isDownloaded checks and
     * onPostExecute renames the staging directory to.
     */
    private String outputDir;
    /**
     * Local MPD that, when set, is renamed into place of the downloaded MPD and parsed instead of
     * the remote one.
     */
    private String modifiedMpdPath;
    /**
     * Sent as the Cookie header both by downloadFile and by the manifest data source.
     */
    private String cookie;

    private WelmelixDownloadEventListener eventListener;
    /**
     * Shared across threads: set by terminate() on the caller's thread and by failures on the
     * worker thread. It is read by the download read loop and by onPostExecute, which skips the
     * final move and listener call when it is true.
     */
    private boolean cancelled = false;
    /**
     * Local path of the last URL mapped by downloadFile or isSegmentDownloaded. download() reads
     * it right after fetching the MPD to locate the local MPD.
     */
    private String currentFilePath;
    private Context context;
    private DownloadStrategy downloader;
    private static final String LOG_TAG = "welmelix_download";

    /**
     * Payload published once per DASH segment, with percent computed from the segment number
     * rather than bytes. onProgressUpdate tells it apart from DownloadProgress by type.
     */
    protected static class SegmentProgress {
        public SegmentProgress(int percent, int totalCount, int currentCount, String filename) {
            this.percent = percent;
            this.totalCount = totalCount;
            this.currentCount = currentCount;
            this.filename = filename;
        }

        int percent;
        int totalCount = 0;
        int currentCount = 0;
        String filename = "";
    }

    /**
     * Payload published by downloadFile with byte counts. It is only created when the caller
     * passed a currentCount other than -1.
     */
    public static class DownloadProgress {
        public DownloadProgress(int percent, long downloadedBytes, long totalBytes, int totalCount, int currentCount,
                                String filename) {
            this.percent = percent;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.totalCount = totalCount;
            this.currentCount = currentCount;
            this.filename = filename;
        }

        int percent = 0;
        long downloadedBytes = 0;
        long totalBytes = 0;
        int totalCount = 0;
        int currentCount = 0;
        String filename = "";
    }

    // Download Abstraction
    interface DownloadStrategy {
        public boolean isDownloaded(File file) throws WelmelixDownloadException;

        public void download() throws NetworkConnectedException, IOException;
    }

    /**
     * Inner class, so it reads and writes the task's fields (cancelled, currentFilePath,
     * directories) directly.
     */
    class DashDownloader implements DownloadStrategy {
        /**
         * Checks the final output directory: the MPD must exist and every BaseURL in it must name
         * an existing file under outputDir. Parse errors are rethrown as
         * WelmelixDownloadException.
         */
        public boolean isDownloaded(File file) throws WelmelixDownloadException {
            WelmelixLog.log(" Parameter \n file = " + file);
            // check audio/video files exist
            boolean result = true;
            try {
                if (!file.exists()) {
                    result = false;
                    Log.i(LOG_TAG, "local file is not exist.");
                } else {
                    Log.i(LOG_TAG, "local file exist.");
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(file);

                    // Each BaseURL's text is treated as a path relative to outputDir. An MPD with
                    // no BaseURL element counts as downloaded once the MPD file itself exists.
                    NodeList nList = doc.getElementsByTagName("BaseURL");

                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        String baseUrl = nNode.getTextContent();
                        // Stops at the first missing file, so one absent representation makes the
                        // whole content count as not downloaded.
                        if (!fileExists(outputDir + "/" + baseUrl)) {
                            Log.i(LOG_TAG, baseUrl + " file is not exist");
                            result = false;
                            break;
                        } else {
                            Log.i(LOG_TAG, baseUrl + " file is exist");
                        }
                    }
                }
            } catch (IOException e) {
                throw new WelmelixDownloadException(e);
            } catch (SAXException e) {
                throw new WelmelixDownloadException(e);
            } catch (ParserConfigurationException e) {
                throw new WelmelixDownloadException(e);
            }

            return result;
        }

        /**
         * Fetches the MPD, optionally swaps in the modified MPD, and parses it with ExoPlayer's
         * DashUtil. It then walks every representation of every period, fetching an init segment
         * plus numbered segments for multi-segment ones and the single media file otherwise. Any
         * downloadFile returning false ends the whole download at once, with cancelled already set
         * by downloadFile.
         */
        public void download() throws NetworkConnectedException, IOException {
            Log.d(LOG_TAG, "doInBackground.");

            // first, download mpd file
            downloadFile(contentUrl, -1, -1);

            // When a WelmelixDownloadCallback does the transfer, this file exists only if the
            // callback wrote to the path it was given.
            File mpdFile = new File(currentFilePath);
            if (!mpdFile.exists()) {
                cancelled = true;
                return;
            }

            // if modified mpd is exist, replace mpd file
            boolean bModifiedMpdExist = false;
            if (null != modifiedMpdPath) {
                File modifiedMpdFile = new File(modifiedMpdPath);
                if (!modifiedMpdFile.exists()) {
                    // A configured modified MPD path that does not exist ends the download quietly
                    // as cancelled after the original MPD was fetched.
                    cancelled = true;
                    return;
                } else {
                    // The downloaded MPD is kept as ".bak" and the caller-supplied MPD takes its
                    // name. Any rename failure ends the download as cancelled, with no error reported.
                    File mpdFileBackup = new File(currentFilePath + ".bak");
                    boolean result = mpdFile.renameTo(mpdFileBackup);
                    if (!result) {
                        cancelled = true;
                        return;
                    }
                    result = modifiedMpdFile.renameTo(mpdFile);
                    if (!result) {
                        cancelled = true;
                        return;
                    }
                    bModifiedMpdExist = true;
                }
            }

            // Built after the MPD handling because the manifest is loaded through it, with the
            // same cookie as the segment requests.
            DataSource.Factory dataSourceFactory = createDataSourceFactory();
            DashManifest manifest;


            // The modified MPD is parsed from its local path, which DefaultDataSource reads as a
            // file. Otherwise contentUrl is requested again over HTTP and parsed.
            if (bModifiedMpdExist) {
                Log.d(LOG_TAG, "open modified MPD");
                manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(currentFilePath));
            } else {
                Log.d(LOG_TAG, "open origin MPD");
                manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(contentUrl));
            }

            Log.d(LOG_TAG, "total duration" + manifest.durationMs);
            for (int i = 0; i < manifest.getPeriodCount(); i++) {
                Period period = manifest.getPeriod(i);
                List<AdaptationSet> adaptationSets = period.adaptationSets;

                // totalCount is the number of representations in this period across all adaptation
                // sets. currentCount is the 1-based position reported with progress, and both
                // restart for each period.
                int totalCount = 0;

                for (AdaptationSet adaptationSet : adaptationSets) {
                    totalCount += adaptationSet.representations.size();
                }
                int currentCount = 1;
                for (AdaptationSet adaptationSet : adaptationSets) {
                    for (Representation representation : adaptationSet.representations) {
                        // DASH
                        if (representation instanceof Representation.MultiSegmentRepresentation) {
                            Representation.MultiSegmentRepresentation rep =
                                    (Representation.MultiSegmentRepresentation) representation;

                            // Relative init URIs are resolved against the representation's base
                            // URL. For a locally parsed MPD that base can be the local location,
                            // which the replacement below turns back into the remote address.
                            String initializationUri = rep.getInitializationUri().resolveUriString(rep.baseUrl);

                            if (bModifiedMpdExist) {
                                initializationUri = initializationUri.replace(downloadDir, contentBaseUrl);
                            }

                            Log.d(LOG_TAG, "initializationUri : " + initializationUri);

                            // Init segments are fetched without byte progress (-1 counts), and a
                            // false result ends the whole download.
                            if (!downloadFile(initializationUri, -1, -1)) {
                                return;
                            }

                            // Segment numbers are inclusive. For example, a first number of 1 and
                            // a count of 10 gives lastsegment 10.
                            long startnumber = rep.getFirstSegmentNum();
                            long lastsegment = startnumber + rep.getSegmentCount(manifest.getPeriodDurationUs(i)) - 1;
                            // Finds where to resume. Scanning stops at the first segment with no
                            // local file, and startnumber becomes the segment before it, so the
                            // last existing and possibly partial file is requested again and
                            // extended by the Range logic. For example, with segments 1..10 and
                            // 1..4 on disk, startnumber is 4. If segment 1 is missing it stays 1,
                            // and if all ten exist it becomes 10.
                            for (long j = startnumber; j <= lastsegment; j++) {
                                RangedUri urls = rep.getSegmentUrl(j);
                                String segmentUrl = urls.resolveUriString(rep.baseUrl);

                                // jump already downloaded segments;
                                if (isSegmentDownloaded(segmentUrl)) {
                                    if (j == lastsegment) {
                                        startnumber = j;
                                        break;
                                    }
                                } else {
                                    if (j != startnumber) {
                                        startnumber = j - 1;
                                    }
                                    break;
                                }
                            }

                            Log.d(LOG_TAG, "startnumber = : " + startnumber);

                            // Each segment is fetched with -1 counts, so progress here comes only
                            // from the SegmentProgress published after each file.
                            for (long j = startnumber; j <= lastsegment; j++) {
                                RangedUri urls = rep.getSegmentUrl(j);
                                String segmentUrl = urls.resolveUriString(rep.baseUrl);

                                if (bModifiedMpdExist) {
                                    segmentUrl = segmentUrl.replace(downloadDir, contentBaseUrl);
                                }

                                Log.d(LOG_TAG, "segmentUrl : " + segmentUrl);

                                if (!downloadFile(segmentUrl, -1, -1)) {
                                    return;
                                }

                                // Percent is the segment number over the last number. For example,
                                // j = 50 of lastsegment 200 gives 25, and the last segment gives
                                // 100. With lastsegment 0, 0/0 is NaN and the int cast yields 0.
                                int percent = (int) (100.0 * (((float) j) / ((float) lastsegment)));
                                SegmentProgress segmentProgress =
                                        new SegmentProgress(percent, totalCount, currentCount, contentName);
                                publishProgress(segmentProgress);
                            }
                        } else if (representation instanceof Representation.SingleSegmentRepresentation) {

                            Representation.SingleSegmentRepresentation rep =
                                    (Representation.SingleSegmentRepresentation) representation;

                            // For a single-segment representation the base URL is the media file
                            // itself.
                            String baseUrl = rep.baseUrl;

                            if (bModifiedMpdExist) {
                                baseUrl = baseUrl.replace(downloadDir, contentBaseUrl);
                            }

                            Log.d(LOG_TAG, "baseUrl : " + baseUrl);

                            // Real counts are passed here, so downloadFile publishes byte progress
                            // for this file.
                            if (!downloadFile(baseUrl, totalCount, currentCount)) {
                                return;
                            }

                        }

                        // Advances for every representation, including types that matched neither
                        // branch and downloaded nothing.
                        currentCount++;
                    }
                }
            }
        }
    }

    /**
     * Handles any URL whose file name lacks ".mpd": completion is just the existence of the file
     * in outputDir.
     */
    class PlainFileDownloader implements DownloadStrategy {
        public boolean isDownloaded(File file) {
            WelmelixLog.log(" Parameter \n file = " + file);
            boolean result = true;
            if (!file.exists()) {
                result = false;
                Log.i(LOG_TAG, "local file is not exist.");
            } else {
                Log.i(LOG_TAG, "local file exist.");
            }

            return result;
        }

        public void download() throws NetworkConnectedException {
            // Counts of 1 and 1 make downloadFile publish byte progress. A false return needs no
            // handling here because downloadFile has already set cancelled.
            downloadFile(contentUrl, 1, 1);
        }
    }

    /**
     * Constructor
     *
     * @param context,     Application context
     * @param contentUri,  url to download
     * @param contentName, name of contents
     * @param eventListener
     * @param handler,     Download Callback can be invoked from this handler thread.
     * @param callback
     * @param finishCallback, invoked when the download has finished.
     * @throws WelmelixDownloadException When sdk version is lower than 21. Download feature is not available
     *                                   under version 21.
     */
    public WelmelixDownloadTask(Context context, Uri contentUri, String contentName,
                                WelmelixDownloadEventListener eventListener, Handler handler,
                                WelmelixDownloadCallback callback,
                                WelmelixDownloadFinishCallback finishCallback) throws WelmelixDownloadException {
        // The delegated constructor sets finishCallback to null, so it must be assigned after this
        // call.
        this(context, contentUri, contentName, eventListener, handler, callback);
        this.finishCallback = finishCallback;
    }

    /**
     * Constructor
     *
     * @param context,     Application context
     * @param contentUri,  url to download
     * @param contentName, name of contents
     * @param eventListener
     * @param handler,     Download Callback can be invoked from this handler thread.
     * @param callback
     * @throws WelmelixDownloadException When sdk version is lower than 21. Download feature is not available
     *                                   under version 21.
     */
    public WelmelixDownloadTask(Context context, Uri contentUri, String contentName,
                                WelmelixDownloadEventListener eventListener, Handler handler,
                                WelmelixDownloadCallback callback) throws WelmelixDownloadException {
        // Throws before any field is set, so no directories are created on older platforms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new WelmelixDownloadException("Download feature is not available under version 21.");
        }
        WelmelixLog.log(" Parameter \n contentUri = " + contentUri + "\n contentName = " + contentName);

        // Picks the strategy from the URL path's file name. For example, "movie.mpd" selects
        // DashDownloader and "movie.mp4" selects PlainFileDownloader.
        if (UrlUtils.getFileName(contentUri.getPath()).contains(".mpd")) {
            this.downloader = new DashDownloader();
        } else {
            this.downloader = new PlainFileDownloader();
        }
        // context must be set before the two resolve calls below, which use it to find external
        // storage.
        this.context = context;
        this.handler = handler;
        this.contentUrl = contentUri.toString();
        this.contentBaseUrl = UrlUtils.getBaseUrl(this.contentUrl);
        this.contentName = contentName;
        // Either directory is null when external storage is unavailable, which the check below
        // turns into an exception.
        this.downloadDir = resolveDownloadsDir(contentName);
        this.outputDir = resolveFilesDir(contentName);
        this.eventListener = eventListener;
        this.downloadCallback = callback;
        this.finishCallback = null;

        if (this.downloadDir == null || this.outputDir == null) {
            throw new WelmelixDownloadException("cannot get download directory information.");
        }

        // Only the staging directory is created here; outputDir comes into existence when
        // onPostExecute renames staging onto it.
        UrlUtils.ensureDirectory(this.downloadDir);
        Log.d(LOG_TAG, "contentUrl     : " + this.contentUrl);
        Log.d(LOG_TAG, "contentBaseUrl : " + this.contentBaseUrl);
        Log.d(LOG_TAG, "contentName    : " + this.contentName);
        Log.d(LOG_TAG, "downloadDir    : " + this.downloadDir);
    }

    /**
     * Builds the final path for a URL's file name under outputDir for the given contentName,
     * without checking that the file exists.
     */
    public Uri getLocalUri(Uri contentUri, String contentName) {
        WelmelixLog.log(" Parameter \n contentUri = " + contentUri + "\n contentName = " + contentName);
        return Uri.parse(resolveFilesDir(contentName) + "/" + UrlUtils.getFileName(contentUri.toString()));
    }

    /**
     * Check if download is already completed.
     *
     * @return true: content file is already exist, false: content file is not exist.
     * @throws WelmelixDownloadException
     */
    public boolean isDownloadCompleted() throws NetworkConnectedException, WelmelixDownloadException,
            NetworkOnMainThreadException {
        // The local name comes from the URL's file part. For DASH that is the MPD, whose BaseURL
        // entries are then checked too.
        URL newUrl;
        try {
            newUrl = new URL(this.contentUrl);
            String filePath = this.outputDir + "/" + UrlUtils.getFileName(newUrl.getFile());
            File localFile = new File(filePath);
            return downloader.isDownloaded(localFile);
        } catch (MalformedURLException e) {
            throw new WelmelixDownloadException(e);
        }
    }

    /**
     * Removes only the finished copy in outputDir; any staging files under downloadDir stay.
     */
    public void removeDownloadContent() {
        File outputDirFile = new File(this.outputDir);

        this.deleteRecursively(outputDirFile);
        Log.d(LOG_TAG, outputDirFile.getAbsolutePath() + " directory has been removed.");
    }

    /**
     * Read on the worker thread by every request, so it must be set before execute.
     */
    public void setCookie(String cookie) {
        WelmelixLog.log(" Parameter \n cookie = " + cookie);
        this.cookie = cookie;
    }

    /**
     * The file at this path is renamed into the staging directory during download, so it no longer
     * exists here afterwards.
     */
    public void setModifiedMpdPath(String path) {
        WelmelixLog.log(" Parameter \n path = " + path);
        this.modifiedMpdPath = path;
    }

    /**
     * Stops the read loop at its next buffer and notifies the listener at once on the calling
     * thread. AsyncTask.cancel is not called, so onPostExecute still runs but skips the move
     * because cancelled is true.
     */
    public void terminate() {
        Log.d(LOG_TAG, "terminate");
        cancelled = true;
        eventListener.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        Log.d(LOG_TAG, "onPreExecute.");
        this.eventListener.onPreExecute();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // NetworkConnectedException comes from downloadFile. IOException comes from manifest
        // loading or the strategy. Both mark the task cancelled and are posted to the listener
        // only when both handler and listener are present.
        try {
            // Must precede download(), since downloadFile strips this prefix from every URL.
            remoteBaseUrl = UrlUtils.getBaseUrl(contentUrl);
            downloader.download();

            if (this.finishCallback != null) {
                this.finishCallback.onDownloadFinish();
            }
        } catch (final NetworkConnectedException e) {
            cancelled = true;
            if (handler != null && eventListener != null) {

                handler.post(new Runnable() {
                    public void run() {
                        eventListener.onNetworkError(e);
                    }
                });
            }
        } catch (IOException e) {
            cancelled = true;
            final WelmelixDownloadException ex = new WelmelixDownloadException(e);

            if (handler != null && eventListener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        eventListener.onWelmelixDownloadError(ex);
                    }
                });
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Only the first published value is examined; its type selects which listener overload
        // receives it.
        if (values[0] instanceof DownloadProgress) {
            DownloadProgress downloadProgress = (DownloadProgress) values[0];

            eventListener.onProgressUpdate(downloadProgress.filename, downloadProgress.downloadedBytes,
                                           downloadProgress.totalBytes,
                                           downloadProgress.percent, downloadProgress.totalCount,
                                           downloadProgress.currentCount);
        } else if (values[0] instanceof SegmentProgress) {
            SegmentProgress segmentProgress = (SegmentProgress) values[0];

            eventListener.onProgressUpdate(segmentProgress.filename, segmentProgress.totalCount,
                                           segmentProgress.currentCount,
                                           segmentProgress.percent);
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.d(LOG_TAG, "onPostExecute.");

        //if all request is successfully finished.
        if (!cancelled) {
            String removePath = resolveDownloadsDir(contentName);
            String movePath = resolveFilesDir(contentName);

            File src = new File(removePath);
            if (!src.exists()) {
                return;
            }

            File dest = new File(movePath);

            if (dest.exists()) {
                // Remove Directory
                Log.d(LOG_TAG, "old folder will be removed");
                deleteRecursively(dest);
            }


            // Rename Directory
            if (src.renameTo(dest)) {
                Log.d(LOG_TAG, "src folder has been moved to target folder");

            } else {
                Log.d(LOG_TAG, "src folder has not been moved to target folder");
            }

            eventListener.onPostExecute();
        }
    }

    /**
     * Reached only through AsyncTask cancellation, not through terminate().
     */
    @Override
    protected void onCancelled(Void result) {
        Log.d(LOG_TAG, "onCancelled.");
        eventListener.onCancelled();
        super.onCancelled(result);
    }

    /**
     * Maps the URL to a local path the same way downloadFile does and stores it in
     * currentFilePath. A missing parent directory answers false without checking the file.
     */
    private boolean isSegmentDownloaded(String segmentUrl) {
        String remotePath = segmentUrl.replace(this.remoteBaseUrl, "");
        currentFilePath = this.downloadDir + remotePath;
        File parentFileDir = new File(currentFilePath).getParentFile();

        if (!parentFileDir.exists()) {
            return false;
        }

        boolean bExist = fileExists(currentFilePath);
        Log.d(LOG_TAG, "[" + currentFilePath + "]is already downloaded!");

        return bExist;
    }

    /**
     * For example, contentName "movie1" gives "<external Downloads dir>/movie1". It returns null
     * when external storage is unavailable, and it is called again in onPostExecute to rebuild the
     * same path.
     */
    private String resolveDownloadsDir(String contentName) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return null;
        }

        String downloadDir = dir.getAbsolutePath() + "/" + contentName;

        Log.d(LOG_TAG, "downloadDir : " + downloadDir);

        return downloadDir;
    }


    /**
     * Same as resolveDownloadsDir but under the root external files dir, so both paths end in
     * contentName.
     */
    private String resolveFilesDir(String contentName) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return null;
        }

        String downloadBaseDir = dir.getAbsolutePath() + "/" + contentName;

        Log.d(LOG_TAG, "DownloadBaseDir : " + downloadBaseDir);

        return downloadBaseDir;
    }

    /**
     * Deletes children depth-first, then the directory itself, and returns only the result of that
     * last delete. A path that is not a directory makes listFiles return null, so it is left in
     * place and false is returned.
     */
    private boolean deleteRecursively(File dir) {
        if (!dir.exists()) {
            return false;
        }

        File[] fileArr = dir.listFiles();
        if (fileArr == null) {
            return false;
        }

        for (File file : fileArr) {
            if (file.isDirectory()) {
                deleteRecursively(file);
            } else {
                if (file.delete()) {
                    Log.d(LOG_TAG, file.getName() + " has been removed.");
                } else {
                    Log.d(LOG_TAG, file.getName() + " has not been removed.");
                }
            }
        }

        return dir.delete();
    }

    /**
     * Returns a {@link HttpDataSource.Factory}.
     */
    private HttpDataSource.Factory createHttpDataSourceFactory() {

        // Uses the platform HTTP stack with a user agent built from the context, and no transfer
        // listener.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ExoPlayerSample"), null);
    }

    /**
     * Returns a {@link DataSource.Factory}.
     */
    private DataSource.Factory createDataSourceFactory() {
        // The cookie goes into the factory's default request properties, so every data source it
        // creates sends it.
        HttpDataSource.Factory httpDataSourceFactory = createHttpDataSourceFactory();
        // The same cookie is sent on manifest requests as on the segment requests in
        // downloadFile.
        httpDataSourceFactory.getDefaultRequestProperties().set("Cookie", this.cookie);

        return new DefaultDataSourceFactory(this.context, null, httpDataSourceFactory);
    }

    /**
     * Called on the worker thread instead of the built-in HTTP transfer. It gets the remote URL,
     * the progress counts (-1 for MPD and DASH segments), and the checked local path under
     * downloadDir. Returning false cancels the task.
     */
    public interface WelmelixDownloadCallback {
        boolean downloadFile(String url, int totalCount, int currentCount, String filePath) throws NetworkConnectedException;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The separator is appended so
     * that a sibling such as ".../movie10" does not count as inside ".../movie1", and downloadDir
     * itself does not count either.
     */
    private boolean isInsideDownloadDir(String filePath) throws IOException {
        String base = new File(this.downloadDir).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    private boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Returns true when the file is complete or already present, and false when cancelled or when
     * the callback declines. Every other failure sets cancelled and is thrown as
     * NetworkConnectedException.
     */
    private boolean downloadFile(String path, int totalCount, int currentCount) throws NetworkConnectedException {
        WelmelixLog.log(" Parameter \n currentUrl = " + path + "\n totalCount = " + totalCount + "\n currentCount = " +
                currentCount);
        // The URL with remoteBaseUrl removed is appended directly to downloadDir, so the local
        // layout mirrors the remote path.
        String remotePath = path.replace(this.remoteBaseUrl, "");
        this.currentFilePath = this.downloadDir + remotePath;

        boolean insideDownloadDir;
        try {
            // The containment check runs before both the callback and the built-in transfer, so
            // neither can write outside downloadDir.
            insideDownloadDir = isInsideDownloadDir(this.currentFilePath);
        } catch (IOException e) {
            cancelled = true;
            throw new NetworkConnectedException(e);
        }
        if (!insideDownloadDir) {
            cancelled = true;
            throw new NetworkConnectedException(
                    new WelmelixDownloadException("invalid download path: " + path));
        }

        // When a callback is supplied it performs the transfer itself, and its false, like a
        // cancel, leaves the task cancelled. None of the ranged download below runs in that case.
        if (downloadCallback != null) {
            if (!downloadCallback.downloadFile(path, totalCount, currentCount, this.currentFilePath)) {
                cancelled = true;
                return false;
            }
            return true;
        }

        BufferedOutputStream output = null;
        FileOutputStream fos = null;
        InputStream input = null;
        BufferedInputStream bis = null;

        HttpURLConnection conn = null;
        int contentLength = 0;
        long totalBytes = 0;
        long downloadedSize = 0;

        try {
            URL newUrl = new URL(path);
            conn = (HttpURLConnection) newUrl.openConnection();

            File saveFile = new File(this.currentFilePath);

            if (!saveFile.getParentFile().exists()) {
                if (!saveFile.getParentFile().mkdirs()) {
                    throw new WelmelixDownloadException("can't make dirs");
                }
            }

            // The resume offset is the local file's length, which is 0 when it does not exist. For
            // example, 300 bytes on disk sends "Range: bytes=300-".
            downloadedSize = saveFile.length();
            conn.setRequestProperty("Cookie", this.cookie);
            conn.setRequestMethod("GET");
            conn.setRequestProperty(
                    "Range", "bytes=" + downloadedSize + "-"
            );

            // Three-second connect and read timeouts; a timeout surfaces through the catch below
            // as NetworkConnectedException.
            conn.setReadTimeout(3000);
            conn.setConnectTimeout(3000);

            conn.connect();

            int responseCode = conn.getResponseCode();

            Log.d(LOG_TAG, "responseCode : " + responseCode + " : " + newUrl.getFile());

            // 416 means the offset is at or past the end, so the local file is taken as complete
            // and reported as 100 percent when counts are given.
            if (responseCode == 416) {
                Log.d(LOG_TAG, UrlUtils.getFileName(newUrl.getFile()) + " is already downloaded");
                if (currentCount != -1) {
                    publishProgress(new DownloadProgress(
                            100,
                            downloadedSize,
                            downloadedSize,
                            totalCount,
                            currentCount,
                            this.contentName)
                    );
                }
                return true;
            }

            contentLength = conn.getContentLength();

            // A zero length is also treated as nothing left to fetch, so the existing file is kept
            // as the result. A missing length (-1, e.g. chunked) is read to the end of the stream.
            if (contentLength == 0) {
                Log.d(LOG_TAG, UrlUtils.getFileName(newUrl.getFile()) + " is already downloaded");
                if (currentCount != -1) {
                    publishProgress(new DownloadProgress(
                            100,
                            downloadedSize,
                            downloadedSize,
                            totalCount,
                            currentCount,
                            this.contentName)
                    );
                }
                return true;
            }

            // A server that ignores Range answers 200 with the whole file, which then replaces the
            // partial one instead of extending it.
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                downloadedSize = 0;
            }

            // The total is the resume offset plus the remaining bytes. For example, 300 bytes on
            // disk and 700 left gives 1000, so the first percent reported is at least 30. Without a
            // length the total is unknown, and no percent is published.
            totalBytes = downloadedSize + contentLength;

            input = conn.getInputStream();
            bis = new BufferedInputStream(input);

            // Appends when resuming and truncates otherwise, matching the reset of downloadedSize
            // above.
            fos = new FileOutputStream(saveFile, downloadedSize != 0);

            output = new BufferedOutputStream(fos);

            int readSize = 0;
            int preProgressRate = 0;
            // 100 KiB per read.
            byte[] buffer = new byte[1024 * 100];

            // Ends at end of stream or as soon as terminate() sets cancelled between reads.
            while ((readSize = bis.read(buffer)) != -1 && !cancelled) {
                output.write(buffer, 0, readSize);
                downloadedSize += readSize;

                // Percent of the combined total, or 0 when the length is unknown. Progress is
                // published only when the integer percent changes, so there are at most about a
                // hundred events per file.
                int progress = contentLength < 0 ? 0 : (int) ((double) downloadedSize / totalBytes * 100);

                if (preProgressRate != progress) {
                    if (currentCount != -1) {
                        publishProgress(new DownloadProgress(
                                progress,
                                downloadedSize,
                                totalBytes,
                                totalCount,
                                currentCount,
                                this.contentName)
                        );
                    }

                    preProgressRate = progress;
                }

                // A return from inside the try still runs the finally block, so streams are
                // flushed and closed on cancel.
                if (cancelled) {
                    Log.d(LOG_TAG, "download task is cancelled");
                    return false;
                }
            }

            if (cancelled) {
                return false;
            }
        } catch (Exception e) {
            cancelled = true;
            throw new NetworkConnectedException(e);
        } finally {
            // Flushes buffered bytes before closing so data received so far stays on disk for a
            // later resume. A failure while closing is also thrown as NetworkConnectedException.
            try {
                Log.d(LOG_TAG, "start to release download resource!");
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (fos != null) {
                    fos.close();
                }

                if (input != null) {
                    input.close();
                }

                if (bis != null) {
                    bis.close();
                }

                if (conn != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    conn.disconnect();
                }
                Log.d(LOG_TAG, "complete to release download resource!");
            } catch (IOException e) {
                throw new NetworkConnectedException(e);
            }
        }

        return true;
    }

    /**
     * When null, downloadFile performs the HTTP transfer itself.
     */
    private WelmelixDownloadCallback downloadCallback;
    /**
     * Optional; only the seven-argument constructor sets it.
     */
    private WelmelixDownloadFinishCallback finishCallback;
    /**
     * Handler on which event listener callbacks are posted
     */
    private Handler handler;
}
