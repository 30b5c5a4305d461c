/*
 * Drives the cloud storage flows end to end under Robolectric: each test starts from reset
 * singletons, a signed-in account, and a provider list plus plug-in catalog written to the app's
 * files directory and synced in. Screens are built with ActivityController, and their buttons are
 * reached by reflection and clicked. Work that runs off the main thread is polled on a worker
 * executor while await keeps idling the main looper, so callbacks posted to the main thread still
 * run during the wait. Every lookup is keyed on the same "folderstorage" provider name used in the
 * catalog, the override file and folderDevice.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.services.StorageGatewayManager;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.bridatix.asp.ui.AddWebStorageActivity;
import com.bridatix.asp.ui.StorageServiceSignInActivity;
import com.bridatix.asp.ui.StorageServiceSignUpActivity;
import com.bridatix.asp.ui.StorageSignInOutHelper;
import com.bridatix.asp.ui.StorageTypeHelper;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkStorageGateway;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkStorageUtils;
import com.samsung.android.sdk.samsung.ui.CloudAuthenticationEventCallbackActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.FwkServerStandIn;
import standin.SharedFwkServer;
import standin.SignInStandIn;

/**
 * With a signed-in account, the provider list (the override file the gateway
 * code reads) and a file: catalog bring in the folder plug-in; the add-storage screen lists it,
 * signing in creates its storage device, account info is asked and signing out removes the device;
 * a file downloads from the storage device to this device and one uploads to it;
 * signing up ends signed in; a login failure for an unverified e-mail shows its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageJobsTest {
    /**
     * This is set in setUp before any test body runs, and every helper that needs a Context uses
     * it.
     */
    private Application app;

    /**
     * Clears a static field by reflection so the next getInstance builds a fresh object. Field.set
     * with a null target works only for a static field; on an instance field it throws
     * NullPointerException.
     */
    private static void drop(Class<?> c, String name) throws Exception {
        final Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Waits up to 20 seconds, idling the main looper in steps of 50 ms so that work posted there
     * can finish. The final get with a 1-second timeout then fails the test with a
     * TimeoutException if the future never finished, or rethrows the callable's failure wrapped in
     * an ExecutionException.
     */
    private static <T> T await(Future<T> f) throws Exception {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!f.isDone() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return f.get(1, TimeUnit.SECONDS);
    }

    /** Waits, running the main looper, until the transfer has written the file's length bytes. */
    private static void awaitFile(final File file, final long length) throws Exception {
        // The file must be a regular file and have reached the full length, because a transfer can
        // create the file before all of its bytes are written.
        await(Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            public Void call() throws Exception {
                while (!file.isFile() || file.length() < length) {
                    Thread.sleep(10);
                }
                return null;
            }
        }));
    }

    /**
     * Returns the first web-storage device whose storage type is "folderstorage", or null when
     * there is none; tests poll on this to see a save land or a sign-out remove the device.
     */
    private static Device folderDevice() {
        for (Device d : DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.WEB_STORAGE)) {
            if ("folderstorage".equals(d.getWebStorageType())) {
                return d;
            }
        }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        // Each pair names a class and its static singleton field. Resetting them all keeps a
        // device, provider row or broadcast receiver left by one test from leaking into the next.
        for (Object[] f : new Object[][] { { AccessManager.class, "instance" }, { DeviceDataModel.class, "instance" },
                { StorageProviderDatabase.class, "instance" }, { StorageGatewayManager.class, "instance" },
                { StorageTypeHelper.class, "instance" }, { SlinkFrameworkStorageGateway.class, "sInstance" },
                { LocalBroadcastManager.class, "mInstance" } }) {
            drop((Class<?>) f[0], (String) f[1]);
        }
        app = RuntimeEnvironment.getApplication();
        // the user granted the permissions the app asks for; screens close without them
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The provider is registered under the SDK's media store authority, so content resolver
        // queries and inserts in the tests reach ASPMediaStoreProvider.
        Robolectric.setupContentProvider(ASPMediaStoreProvider.class, SlinkMediaStore.AUTHORITY);
        DeviceDataModel.initInstance(app);
        final FwkServerStandIn server = SharedFwkServer.get();
        // The preference named "fwkUrl" is pointed at the base URL of the shared FwkServerStandIn
        // server.
        app.getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", server.getBaseUrl()).commit();
        SignInStandIn.install(app);
        SignInStandIn.addAccount(app, "cloud@example.org");
        // The auth request runs on a worker thread while await idles the main looper. A non-null
        // user id confirms the account is signed in before any sync starts.
        assertNotNull(await(Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() {
                return AccessManager.getInstance(app).requestAuthInfo().getUserId();
            }
        })));
        // the provider list syncs only while the UI app is installed
        final PackageInfo ui = new PackageInfo();
        ui.packageName = "com.sec.pcw";
        ui.requestedPermissions = new String[] { "com.samsung.android.sdk.samsunglink.permission.PRIVATE_ACCESS" };
        // This flags array runs parallel to requestedPermissions, so index 0 marks the one
        // permission as granted.
        ui.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        shadowOf(app.getPackageManager()).installPackage(ui);
        // The sync state is refreshed after the package is installed, so it sees the UI app as
        // present.
        CloudSyncState.getInstance(app).refresh();

        // The gateway's provider list from the override file, its plug-in from a file: catalog
        final File catalog = new File(app.getFilesDir(), "catalog.json");
        FileUtils.writeStringToFile(catalog, "{\"Items\":[{\"SpName\":\"folderstorage\",\"mainClass\":\"com.bridatix.cloud.folder.FolderStorageSync\","
                + "\"download\":\"\",\"jarName\":\"folderstorage.jar\",\"ver\":\"1\",\"md5sum\":\"\",\"iconSmall\":\"\",\"iconSmallWhiteTheme\":\"\","
                + "\"iconSmallBlackTheme\":\"\",\"iconMed\":\"\",\"iconLarge\":\"\",\"logo\":\"\"}]}", "UTF-8");
        // The override file's CatalogHost is the catalog's file: URI, and its single
        // ServicProvider entry gives the display name "Folder storage".
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "overrideStorageProvider.json"), "{\"Response\":{\"CatalogHost\":\""
                + catalog.toURI() + "\",\"ServicProvider\":[{\"SpName\":\"folderstorage\",\"Name\":\"Folder storage\"}]}}", "UTF-8");
        // The manager is registered in ServiceRegistry before the sync so that
        // StorageSignInOutHelper can look it up later.
        final CloudStorageTypeListSyncManager types = new CloudStorageTypeListSyncManager(app);
        // registered as SyncCoordinator does, for the sign-out helper
        ServiceRegistry.putService(types, CloudStorageTypeListSyncManager.class);
        types.resetPreviousSyncTime();
        // The sync runs on a REFRESH_ALL intent right after the previous sync time has been reset.
        types.doSync2(new Intent("com.bridatix.asp.DataModel.REFRESH_ALL"));
    }

    @Test
    public void providerListAndCatalogBringInThePlugin() {
        final StorageProviderInfo info = StorageProviderDatabase.getInstance(app).findBySpName("folderstorage");
        assertEquals("Folder storage", info.getNameKey());
        assertEquals("com.bridatix.cloud.folder.FolderStorageSync", info.getMain());
        // the preloaded plug-in counts as installed at the catalog's version
        assertEquals("1", info.getVersionOnDevice());
        // The provider is not logged in yet, because signing in happens only in the tests that do
        // it.
        assertFalse(info.isLoggedIn());
    }

    @Test
    public void addStorageScreenListsTheProvider() {
        // The intent comes from the SDK's createStorageSignInIntent, and setup() drives the
        // activity to resumed. The idle that follows lets the provider-picker dialog fragment be
        // shown.
        final Activity activity = Robolectric.buildActivity(AddWebStorageActivity.class,
                SlinkStorageUtils.getInstance(app).createStorageSignInIntent(null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        final ListView list = (ListView) dialog.getDialog().findViewById(R.id.list_id);
        // There is exactly one entry, because the provider list holds a single provider.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Folder storage", ((StorageProviderInfo) list.getAdapter().getItem(0)).getNameKey());
    }

    @Test
    public void signInCreatesTheStorageDeviceAndTheSyncSignsIn() throws Exception {
        // The "target_sign_in_key" extra picks the provider the sign-in screen signs in to.
        final ActivityController<StorageServiceSignInActivity> c = Robolectric.buildActivity(StorageServiceSignInActivity.class,
                new Intent(app, StorageServiceSignInActivity.class).putExtra("target_sign_in_key", "folderstorage")).setup();
        final Activity activity = c.get();
        ((EditText) activity.findViewById(R.id.storage_service_signin_email_editText_id)).setText("ann");
        ((EditText) activity.findViewById(R.id.storage_service_signin_password_editText_id)).setText("secret");
        // The button is read through reflection from the private field, and clicking it starts the
        // sign-in.
        final Field button = StorageServiceSignInActivity.class.getDeclaredField("signInButton");
        button.setAccessible(true);
        ((android.view.View) button.get(activity)).performClick();
        // The save happens off the main thread, so the worker polls for the device while await
        // keeps the main looper running.
        final Future<Device> saved = Executors.newSingleThreadExecutor().submit(new Callable<Device>() {
            public Device call() throws Exception {
                Device d;
                while ((d = folderDevice()) == null) {
                    Thread.sleep(10);
                }
                return d;
            }
        });
        final Device device = await(saved);
        assertEquals("ann", device.getWebStorageUserId());
        // the screen marks the provider logged in from the main looper once the save has returned
        awaitTrue(() -> StorageProviderDatabase.getInstance(app).findBySpName("folderstorage").isLoggedIn());

        // A sync on the saved device is what signs in to the storage; isWebStorageSignedIn is
        // checked only after performSync.
        final CloudStorageSyncManager manager = new CloudStorageSyncManager(app, device);
        final Intent intent = new Intent("com.bridatix.asp.DataModel.REFRESH_ALL");
        assertTrue(manager.shouldSync(intent));
        manager.performSync(intent);
        assertTrue(device.isWebStorageSignedIn());
    }

    /** A folder storage device of the account "ann", as signing in to it saves it. */
    private Device annDevice() {
        // The device is saved directly, with the same type, user id and password that a successful
        // sign-in would store.
        final Device device = new Device(app);
        device.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        device.setWebStorageType("folderstorage");
        device.setWebStorageUserId("ann");
        device.setWebStoragePw("secret");
        device.save();
        return device;
    }

    /** The user fills the sign-up screen for the folder storage, agrees to the terms and taps sign up. */
    private Activity signUp(String id, String password) throws Exception {
        final Activity screen = Robolectric.buildActivity(StorageServiceSignUpActivity.class,
                new Intent(app, StorageServiceSignUpActivity.class).putExtra("target_sign_in_key", "folderstorage")).setup().get();
        ((EditText) screen.findViewById(R.id.storage_sugarsync_signup_email_editText_id)).setText(id);
        ((EditText) screen.findViewById(R.id.storage_sugersync_signup_password_editText_id)).setText(password);
        ((EditText) screen.findViewById(R.id.storage_sugersync_signup_confirm_password_editText_id)).setText(password);
        // The terms checkbox is clicked before the sign-up button, because the screen's doc
        // comment has the user agree to the terms first.
        screen.findViewById(R.id.terms_and_conditions_checkbox_id).performClick();
        final Field signUp = StorageServiceSignUpActivity.class.getDeclaredField("signUpView");
        signUp.setAccessible(true);
        ((android.view.View) signUp.get(screen)).performClick();
        return screen;
    }

    /** Waits, running the main looper, until the condition holds. */
    private static void awaitTrue(final java.util.function.BooleanSupplier condition) throws Exception {
        await(Executors.newSingleThreadExecutor().submit(() -> {
            while (!condition.getAsBoolean()) {
                Thread.sleep(10);
            }
            return null;
        }));
    }

    @Test
    public void signUpEndsSignedInAndAnIdThatExistsIsRefused() throws Exception {
        final Activity screen = signUp("bob@example.org", "secret1");
        // The device appears once the sign-up result has been saved; it is then read again,
        // because awaitTrue returns no value.
        awaitTrue(() -> folderDevice() != null);
        final Device device = folderDevice();
        // the new storage device's sync signs in with the id and password signed up
        final CloudStorageSyncManager manager = new CloudStorageSyncManager(app, device);
        final Intent intent = new Intent("com.bridatix.asp.DataModel.REFRESH_ALL");
        assertTrue(manager.shouldSync(intent));
        manager.performSync(intent);
        assertTrue(device.isWebStorageSignedIn());
        // The screen finishes only after the sign-up completes, and the provider is then marked
        // logged in.
        awaitTrue(() -> screen.isFinishing());
        assertTrue(StorageProviderDatabase.getInstance(app).findBySpName("folderstorage").isLoggedIn());

        // A second sign-up reuses the first id with a different password, so the screen must show
        // its "user already exists" error view.
        final android.view.View exists = signUp("bob@example.org", "other12").findViewById(R.id.storage_sugarsync_email_user_already_exists_error_id);
        // an id that exists is refused
        awaitTrue(() -> exists.getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void emailNotVerifiedDialogShowsItsMessageAndOkClosesTheScreen() throws Exception {
        // The device has a type but no user id or password, which is enough for it to be named in
        // the failure intent.
        final Device device = new Device(app);
        device.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        device.setWebStorageType("folderstorage");
        device.save();
        // the UI app hands the relayed login failure to the SDK's handler
        final Intent failure = new Intent(com.samsung.android.sdk.samsunglink.SlinkConstants.ACTION_CLOUD_AUTHENTICATION_FAILURE)
                .putExtra("DEVICE_ID_EXTRA_KEY", device.getId()).putExtra("errorCode", "EmailNotVerified");
        // The SDK wraps the failure in an intent for its handler activity. The idle lets the
        // dialog fragment be added before it is looked up.
        final Activity activity = Robolectric.buildActivity(CloudAuthenticationEventCallbackActivity.class,
                SlinkStorageUtils.getInstance(app).createCloudAuthenticationEventHandlerIntent(failure)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final android.app.AlertDialog dialog = (android.app.AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(String.valueOf(R.string.storage_ndrive_agree))).getDialog();
        assertEquals(app.getString(R.string.storage_ndrive_agree), shadowOf(dialog).getMessage().toString());
        // The screen stays open until the user answers the dialog, and a positive click followed
        // by an idle makes it finish.
        assertFalse(activity.isFinishing());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountInfoAndSignOutRemovesTheDevice() throws Exception {
        final Device device = annDevice();
        final StorageProviderDatabase db = StorageProviderDatabase.getInstance(app);
        final StorageProviderInfo info = db.findBySpName("folderstorage");
        // The provider is marked logged in the way a sign-in would, so that the sign-out below has
        // something to clear.
        info.setLoggedIn(true);
        db.saveProvider(info);

        // accountInfo is called from a worker thread while await idles the main looper.
        final String accountInfo = await(Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() {
                return SlinkFrameworkStorageGateway.getInstance(app).accountInfo("folderstorage");
            }
        }));
        // The whole response is passed as the assertion message, so a failure shows what came
        // back.
        assertTrue(accountInfo, accountInfo.contains("\"LoginUserName\""));

        // as the SDK's SignOutOfStorageService handler does for the storage device
        await(Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            public Void call() {
                // The same helper the SDK's sign-out handler uses; after it returns, the device
                // must be gone and the provider logged out.
                new StorageSignInOutHelper(app).signOutOfStorageService(device);
                return null;
            }
        }));
        assertNull(folderDevice());
        assertFalse(db.findBySpName("folderstorage").isLoggedIn());
    }

    @Test
    public void fileDownloadsFromAndUploadsToTheStorage() throws Exception {
        final Device device = annDevice();
        // The storage's files live in the "folderstorage" folder under filesDir, in a subfolder
        // named after the account's user id.
        final File root = new File(new File(app.getFilesDir(), "folderstorage"), "ann");
        FileUtils.writeStringToFile(new File(root, "notes.txt"), "from the storage", "UTF-8");
        final CloudStorageSyncManager sync = new CloudStorageSyncManager(app, device);
        final Intent intent = new Intent("com.bridatix.asp.DataModel.REFRESH_ALL");
        assertTrue(sync.shouldSync(intent));
        // The sync lists the storage's files into the media store, which is why the query below
        // finds exactly one row.
        sync.performSync(intent);
        final Device local = DeviceDataModel.getInstance().getLocalDevice();
        final FileTransferManager manager = FileTransferManagerProvider.getInstance(app);

        // download: the storage's row, through the plug-in, into the target folder
        final File target = new File(app.getFilesDir(), "downloaded");
        final SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
        options.targetDirectory = target;
        final Cursor rows = app.getContentResolver().query(ASPMediaStore.Documents.Media.getContentUriForDevice(device.getId()),
                null, null, null, null);
        assertEquals(1, rows.getCount());
        // A cursor of the storage's rows, with the storage as source and this device as
        // destination, becomes a download into the target directory.
        manager.createTransferFromCursor(rows, device, local, options);
        rows.close();
        final File got = new File(target, "notes.txt");
        // 16 is the length of "from the storage" in UTF-8, so the wait ends only once the whole
        // text is written.
        awaitFile(got, 16);
        assertEquals("from the storage", FileUtils.readFileToString(got, "UTF-8"));

        // upload: a file of this device lands in the storage's folder
        final File mine = new File(app.getFilesDir(), "mine.txt");
        FileUtils.writeStringToFile(mine, "from this device", "UTF-8");
        // The row gives this device's id and the file's path, name, type and size, so the query by
        // device id returns it for upload.
        final ContentValues row = new ContentValues();
        row.put("device_id", local.getId());
        row.put("_data", mine.getAbsolutePath());
        row.put("_display_name", "mine.txt");
        row.put("mime_type", "text/plain");
        row.put("_size", mine.length());
        app.getContentResolver().insert(ASPMediaStore.Documents.Media.CONTENT_URI, row);
        final Cursor upload = app.getContentResolver().query(ASPMediaStore.Documents.Media.getContentUriForDevice(local.getId()),
                null, null, null, null);
        // The destination is looked up again by id in DeviceDataModel rather than using the object
        // saved in annDevice.
        manager.createTransferFromCursor(upload, local, DeviceDataModel.getInstance().getDeviceById(device.getId()), new SlinkFileTransferUtils.TransferOptions());
        upload.close();
        final File sent = new File(root, "mine.txt");
        // 16 is the length of "from this device", and the file is expected under the account's
        // folder in the storage.
        awaitFile(sent, 16);
        assertEquals("from this device", FileUtils.readFileToString(sent, "UTF-8"));
    }
}
