/*
 * Shares loaded file browsers between callers, keying each shared session by device, root
 * directory, sort type, filter and a legacy flag, and keeping a reference count on it. acquire
 * either reuses a session's loaded browser or loads a new one outside the lock while other callers
 * for the same key wait on the session's condition. release lowers the counts and tears the
 * session down when its last holder leaves. Each loaded session watches its first list URI to mark
 * itself dirty, and forwards browser data changes to all of its list URIs. Changes to the session
 * map and to load states happen under one ReentrantLock.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class FileBrowserManager {

    /**
     * Holder idiom: INSTANCE is created on the first call to getInstance, and class initialisation
     * ensures a single instance across threads.
     */
    static final class InstanceHolder {
        public static final FileBrowserManager INSTANCE = new FileBrowserManager();
    }

    private final HashMap<BrowserKey, BrowserSession> sessions = new HashMap<>();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Handler on the main looper, so the sessions' content observer callbacks run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FileBrowserManager() {

    }

    public static FileBrowserManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Untimed variant: it waits with no timeout for a concurrent load and uses the non-legacy key.
     */
    public final FileBrowserRef acquire(ASPFileProvider fileProvider, String rootDirId, ASPFileSortType sortType) throws InterruptedException, IOException {
        return acquire(fileProvider, rootDirId, sortType, false);
    }

    /**
     * Returns a retained reference, or null when the provider has no cloud device or produced no
     * browser. Each call that gets past the device check raises the session count, which release
     * lowers. With timed set, the key is marked legacy, so timed and untimed callers never share a
     * session. In that mode the wait below wakes every 120 ms but still loops until the load ends.
     * Exceptions from loading propagate only after the session has been updated and its waiters
     * woken.
     */
    @SuppressWarnings("rawtypes")
    public final FileBrowserRef acquire(ASPFileProvider fileProvider, String rootDirId, ASPFileSortType sortType, boolean timed) throws InterruptedException, IOException {

        if(fileProvider.getCloudDevice() == null) {
            return null;
        }

        FileBrowserRef fileBrowserRef = null;
        long deviceId = fileProvider.getCloudDevice().getId();
        BrowserSession browserSession = null;
        ASPFileBrowser fileBrowser = null;
        // The filter here is always null, so release must also pass a null filter to find this
        // session.
        BrowserKey browserKey = new BrowserKey(fileProvider.getCloudDevice().getId(), rootDirId, sortType, null);
        // legacy must be set before the key is first hashed, because BrowserKey caches its hash.
        if (timed) {
            browserKey.legacy = true;
        }

        // Interruptible, so a caller blocked behind another acquire can stop with
        // InterruptedException before it changes any count.
        lock.lockInterruptibly();
        try {
            browserSession = sessions.get(browserKey);

            if (browserSession != null) {
                // The count is raised before waiting, so a release by another holder only lowers
                // it and cannot remove the session while this caller waits.
                browserSession.refCount++;

                // wait until the browser is completely loaded
                while (browserSession.loadState == BrowserSession.STATE_LOADING) {

                    if (timed) {
                        browserSession.condition.awaitNanos(120000000L); // 120 ms
                    } else {
                        // await releases the lock while waiting, which lets the loading thread
                        // take it again to publish its result.
                        browserSession.condition.await();
                    }
                }

                fileBrowserRef = browserSession.browser;
                // A null browser means the last load produced nothing, and dirty means a content
                // change or a failed load has happened since. In either case browserSession stays
                // set, which selects the reload path below.
                if (fileBrowserRef == null || browserSession.dirty) {
                    // reload the browser
                    fileBrowser = null;
                } else {
                    // yeah, we can reuse the browser
                    browserSession = null;
                }
            } else {
                // A new session starts with refCount 1 for this caller and with dirty set to true.
                fileBrowser = null;
                browserSession = new BrowserSession(fileProvider.getApplicationContext().getContentResolver(),
                        lock.newCondition(),
                        handler);
                // The session is put in the map before loading, so later callers for the same key
                // find it and wait instead of loading again.
                sessions.put(browserKey, browserSession);
            }

            // Setting LOADING under the lock makes other acquirers for this key wait until the
            // finally block below changes the state.
            if (browserSession != null) {
                // load (or reload) the file browser
                browserSession.loadState = BrowserSession.STATE_LOADING;
            } else {
                // return immediately
                if (fileBrowserRef != null) {
                    // The shared ref gets one more holder, and its browser is destroyed only when
                    // all holders have released it.
                    fileBrowserRef.retain();
                }
                return fileBrowserRef;
            }
        } finally {
            lock.unlock();
        }

        // Loading happens outside the lock, so acquire and release calls for other keys are not
        // held up by a slow listing.
        FileBrowserRef loadedRef = null;
        boolean loadFailed = true;
        if (fileProvider != null) {
            try {
                fileBrowser = fileProvider.getCloudStorageFileBrowser(rootDirId, sortType, null, true);

                if (fileBrowser != null) {
                    loadedRef = new FileBrowserRef(fileBrowser);
                    // Stored on the ref so that release can rebuild the legacy key for it.
                    loadedRef.legacy = timed;

                    // Skipped only when the browser's class is exactly ASP10FileBrowser and its
                    // cache flag is on; the getClass comparison does not match subclasses.
                    if (!ASP10FileBrowser.cacheEnabled || fileBrowser.getClass() != ASP10FileBrowser.class) {

                        // Warm-up the cache  (attemp to)
                        if (fileBrowser.getCount() > 0) {
                            fileBrowser.getFile(fileBrowser.getCount() - 1);
                        }
                    }
                }
                // Reached only when loading threw nothing; a null browser still counts as a
                // successful load.
                loadFailed = false;
            } finally {
                // a failed load publishes the previous browser instead of a new one
                FileBrowserRef publishedRef = loadFailed ? fileBrowserRef : loadedRef;

                // A plain lock rather than an interruptible one, so the session is updated and its
                // waiters signalled even when the thread has been interrupted.
                lock.lock();
                try {

                    Uri[] uris = null;
                    if (publishedRef != null) {

                        // The URIs depend on the root id. An empty id registers the current
                        // directory's list URI plus the default list URI. ROOT registers the root
                        // URI plus the current directory's URI. Any other id registers only its
                        // own list URI.
                        if (StringUtils.isEmpty(rootDirId)) {
                            uris = new Uri[] {SlinkMediaStore.FileBrowser.FileList.getFileListUri(deviceId, fileProvider.getStorageGatewayFileId(publishedRef.getBrowser().getCurrentDirectory())),
                                SlinkMediaStore.FileBrowser.FileList.getDefaultFileListUri(deviceId)};
                        } else if ("ROOT".equals(rootDirId)) {
                            uris = new Uri[] {SlinkMediaStore.FileBrowser.FileList.getFileListUri(deviceId, rootDirId),
                                SlinkMediaStore.FileBrowser.FileList.getFileListUri(deviceId, fileProvider.getStorageGatewayFileId(publishedRef.getBrowser().getCurrentDirectory()))};
                        } else {
                            uris = new Uri[] {SlinkMediaStore.FileBrowser.FileList.getFileListUri(deviceId, rootDirId)};
                        }
                    }

                    // attach changes registrations only when the ref differs from the attached
                    // one, so a failed reload that republishes the old ref keeps its existing
                    // registrations.
                    browserSession.attach(publishedRef, uris);
                    browserSession.loadState = publishedRef != null ? BrowserSession.STATE_LOADED : BrowserSession.STATE_INVALID;
                    // A failed load leaves the session dirty, so the next acquire tries the load
                    // again.
                    browserSession.dirty = loadFailed;
                } catch (Exception e) {
                    DebugLog.logInfo("INFO", "error during setURI in filebrowser");
                    e.printStackTrace();
                    // If building the URIs threw, the browser is still attached, but with no URIs
                    // nothing is watched or notified.
                    browserSession.attach(publishedRef, null);
                    browserSession.loadState = publishedRef != null ? BrowserSession.STATE_LOADED : BrowserSession.STATE_INVALID;
                } finally {
                    // Wakes each acquirer waiting on this session whether or not loading
                    // succeeded, and each one then checks loadState again.
                    browserSession.condition.signalAll();
                    lock.unlock();
                }
            }
        }

        // After a successful load this is the new ref, still at its constructor count of 1, and it
        // is the same object the session now holds.
        return loadedRef;
    }

    /**
     * Drops one holder from both the ref and its session. The key must match the one used by
     * acquire: same device, root, sort type and filter, with legacy rebuilt from the ref. When the
     * session's last holder leaves, its observers are detached, its waiters woken and the session
     * removed, so the next acquire loads from scratch.
     */
    public final void release(FileBrowserRef fileBrowserRef, long deviceId, String rootDirId, ASPFileSortType sortType, String filter) {
        BrowserKey browserKey = new BrowserKey(deviceId, rootDirId, sortType, filter);
        if (fileBrowserRef != null) {
            ASPFileBrowser fileBrowser = fileBrowserRef.getBrowser();
            if (fileBrowser != null) {
                // The key is marked legacy only for refs loaded by a timed acquire. Any other ref
                // releases the non-legacy session.
                if (fileBrowserRef.legacy) {
                    browserKey.legacy = true;
                }
            }
            // The ref's count and the session's count are lowered separately; the browser is
            // destroyed when the ref's own count goes from 1 to 0.
            fileBrowserRef.release();
            DebugLog.logInfo("INFO", "fileBrowserRef.mRefCount=" + fileBrowserRef.refCount);
        }

        lock.lock();
        try {
            BrowserSession browserSession = sessions.get(browserKey);
            if (browserSession != null) {
                // For example, with two holders the first release leaves 1 and the second detaches
                // and removes the session. A count of 0 leaves the map entry in place.
                if (browserSession.refCount > 1) {
                    browserSession.refCount--;
                } else if (browserSession.refCount == 1) {
                    browserSession.detach();
                    browserSession.refCount = 0;
                    browserSession.loadState = BrowserSession.STATE_INVALID;
                    // Wakes any acquirer still waiting, so it sees the invalid state and goes on
                    // to load again.
                    browserSession.condition.signalAll();

                    sessions.remove(browserKey);
                }
                DebugLog.logInfo("INFO", "mFileBrowserMap.check refCount=" + browserSession.refCount + ", frbowserSize=" + sessions.size());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Map key for sessions. equals compares the same fields that are hashed, so equal keys always
     * have equal hashes.
     */
    private static final class BrowserKey {
        public final long deviceId;
        public final String rootDirId;
        public final ASPFileSortType sortType;
        public final String filter;
        public boolean legacy = false;
        /**
         * 0 also means "not computed yet", so a key whose real hash is 0 is recomputed on each
         * call.
         */
        private int cachedHash = 0;

        public BrowserKey(long deviceId, String rootDirId, ASPFileSortType sortType, String filter) {
            this.deviceId = deviceId;
            this.rootDirId = rootDirId;
            this.sortType = sortType;
            this.filter = filter;
        }

        @Override
        public final boolean equals(Object o) {
            final BrowserKey key = (BrowserKey) o;
            return deviceId == key.deviceId && sortType == key.sortType && StringUtils.equals(rootDirId, key.rootDirId)
                    && StringUtils.equals(filter, key.filter) && legacy == key.legacy;
        }

        @Override
        public final int hashCode() {
            if (cachedHash == 0) {
                HashCodeBuilder hcb = new HashCodeBuilder();
                hcb.append(deviceId);
                hcb.append(rootDirId);
                hcb.append(sortType);
                hcb.append(filter);
                hcb.append(legacy);
                cachedHash = hcb.toHashCode();
            }
            return cachedHash;
        }
    }

    /**
     * Counted handle around one browser, shared by all acquirers of a session; the count starts at
     * 1 for the acquire that creates it.
     */
    public static final class FileBrowserRef {
        private int refCount = 0;
        /**
         * True for refs loaded by a timed acquire; release uses it to find the legacy session.
         */
        private boolean legacy = false;
        private final ASPFileBrowser<?> browser;

        public FileBrowserRef(ASPFileBrowser<?> browser) {
            this.browser = browser;
            retain();
        }

        public final ASPFileBrowser<?> getBrowser() {
            return browser;
        }

        /**
         * synchronized because release runs outside the manager lock, so retain and release can
         * overlap on different threads.
         */
        private synchronized void retain() {
            refCount++;
        }

        /**
         * The browser is destroyed only on the step from 1 to 0. A count already at 0 is left
         * unchanged, so extra releases do nothing.
         */
        private synchronized void release() {
            if (refCount > 1) {
                refCount--;
            } else if (refCount == 1) {
                // do the cleanup if needed
                refCount = 0;
                if (browser != null) {
                    browser.destroy();
                }
            }
        }
    }

    /**
     * Per-key shared state: the attached ref, its list URIs, a load state and count guarded by the
     * manager lock, and the observers that link browser changes to content-provider notifications.
     */
    private static final class BrowserSession {
        public final Condition condition;
        /**
         * Starts at STATE_INVALID (0).
         */
        public int loadState = 0;
        public int refCount = 1;
        /**
         * Starts as dirty, and the content observer sets it again on each change to the first URI,
         * so the next acquire reloads.
         */
        public boolean dirty = true;

        public static final int STATE_INVALID = 0;
        public static final int STATE_LOADING = 1;
        public static final int STATE_LOADED = 2;

        private FileBrowserRef browser;
        private Uri[] uris = null;
        private final ContentObserver contentObserver;
        private final DataSetObserver dataSetObserver;
        private final ContentResolver resolver;

        public BrowserSession(ContentResolver resolver, Condition condition, Handler handler) {
            this.condition = condition;
            this.resolver = resolver;
            // Callbacks run on the given handler, which here is the main looper.
            contentObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    dirty = true;
                }
            };
            // Forwards both data changes and invalidation to each registered URI through
            // notifyChange.
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (uris != null) {
                        for (Uri uri : uris) {
                            resolver.notifyChange(uri, null);
                        }
                    }

                }

                @Override
                public void onInvalidated() {
                    if (uris != null) {
                        for (Uri uri : uris) {
                            resolver.notifyChange(uri, null);
                        }
                    }
                }
            };
        }

        /**
         * Replaces the attached ref but keeps refCount, because detach resets it to 0. Only
         * uris[0] is watched for changes, while every URI in the array is notified. Attaching the
         * same ref again changes nothing, including the URIs.
         */
        public final void attach(FileBrowserRef browser, Uri[] uris) {
            if (browser != this.browser) {
                if (this.browser != null) {
                    int count = refCount;
                    detach();
                    refCount = count;
                }

                this.browser = browser;

                if (browser != null) {
                    // register observers
                    browser.getBrowser().registerDataSetObserver(dataSetObserver);

                    // register CP notifications if needed
                    this.uris = uris;
                    if (uris != null) {
                        resolver.registerContentObserver(uris[0], false, contentObserver);
                    }
                }
            }
        }

        /**
         * Clears the ref, URIs, count and load state; the content observer is unregistered only
         * when a ref was attached.
         */
        public final void detach() {
            if (browser != null) {
                browser = null;

                // unregister CP notifications if needed
                resolver.unregisterContentObserver(contentObserver);
            }
            uris = null;
            refCount = 0;
            loadState = STATE_INVALID;
        }
    }
}
