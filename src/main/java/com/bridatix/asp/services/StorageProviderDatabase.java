/*
 * Keeps a local SQLite store of storage provider rows plus a key/value meta table, reached through
 * one process-wide instance from getInstance. Providers become rows through toContentValues and
 * come back through fillProvider; saveProvider chooses insert or update by whether the id is still
 * 0. The schema is at version 15: onUpgrade adds columns step by step from version 11 on, and
 * onDowngrade drops and recreates both tables, also for versions below 11. A local master reset
 * broadcast empties both tables. Most public methods are synchronized on the instance, but getMeta
 * and clearAll are not.
 */
package com.bridatix.asp.services;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.common.util.CursorUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageProviderDatabase extends SQLiteOpenHelper
{
	private final static Logger logger = LoggerFactory.getLogger(StorageProviderDatabase.class);
	
	/**
	 * Created lazily on the first getInstance call and never reset afterwards.
	 */
	private static StorageProviderDatabase instance =null;

	/**
	 * Columns fetched by every provider query and read back by fillProvider; typeKey and
	 * displayOrder are not fetched, although toContentValues writes typeKey.
	 */
	private final static String[] PROVIDER_COLUMNS = {"id", "nameKey", "spName", "isOAuth", "loginStatus", "main", "location", "jarname",
		"smallIcon", "middleIcon", "largeIcon", "logoIcon", "versionOnServer", "versionOnDevice", "supportsSignup", "country",
	"md5sum", "apiOnServer", "apiOnDevice", "filesize", "sort_key", "smallIconWhiteTheme", "smallIconBlackTheme", "is_forbidden"};
	
	/**
	 * Synchronized on the class so two threads cannot both build an instance; once it exists, the
	 * context given on later calls is only checked for null.
	 */
	public static synchronized StorageProviderDatabase getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		if (instance == null) {
			instance = new StorageProviderDatabase(context);
		}
		return instance;
	}
	
	private StorageProviderDatabase(Context context)
	{
		// The application context is passed rather than the caller's; version 15 is compared with
		// the stored version when the database is first opened, which leads to onCreate, onUpgrade
		// or onDowngrade.
		super(context.getApplicationContext(), "sp.db", null, 15);
		// masterResetReceiver is already set here, because field initialisers run right after the
		// super call; registration happens once, when the single instance is built.
		LocalBroadcastManager.getInstance(context).registerReceiver(masterResetReceiver, new IntentFilter(ASPApplication.masterResetAction));
	}

	/**
	 * Deletes every row of both tables on the master reset broadcast but keeps the schema.
	 */
	private final BroadcastReceiver masterResetReceiver= new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			logger.info("masterReset");
			clearAll();
		}
	};

	/**
	 * Each step is guarded by oldVersion < N with no else, so an old database runs every later
	 * step in order; e.g. from 12 it adds sort_key, then both theme icon columns, then
	 * is_forbidden set to 0. A new column needs a step here, the same column in onCreate and a
	 * higher version in the constructor.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// versions older than 11 are rebuilt from scratch
		if(oldVersion < 11)
		{
			// The rebuild discards all stored providers and meta values.
			onDowngrade(db, oldVersion, newVersion);
			return;
		}

		// old version 11
		// new version 12
		// updated to add new columns
		if ( oldVersion < 12 ) {
			addColumn(db, "providers", "filesize INTEGER" );
			addColumn(db, "providers", "apiOnDevice INTEGER" );
			addColumn(db, "providers", "apiOnServer INTEGER" );
		}
		
		// old version 12
		// new version 13
		// added new column for sort_key
		if ( oldVersion < 13 ) {
			addColumn(db, "providers", "sort_key INTEGER" );
		}

		// old version 13
		// new version 14
		// added new columns for white and black theme small icons
		if ( oldVersion < 14 ) {
			addColumn(db, "providers", "smallIconWhiteTheme TEXT");
			addColumn(db, "providers", "smallIconBlackTheme TEXT");
		}

		// old version 14
		// new version 15
		// added new column for 'is_forbidden' providers
		if ( oldVersion < 15 ) {
			// Existing rows would get NULL in this column, and NULL does not match
			// "is_forbidden = 0", so they are set to 0 to stay in hasVisibleProviders and
			// findLoggedOutProviders.
			addColumn(db, "providers", "is_forbidden INTEGER");
			db.execSQL("UPDATE providers SET is_forbidden = 0;");
		}
	}
	
	/**
	 * The arguments are concatenated into the SQL text, not bound as values, so callers pass
	 * constant strings.
	 */
	private static void addColumn(SQLiteDatabase database, String tableName, String columnSpec) {
		database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnSpec + ";");
	}
	
	/**
	 * Drops all tables and recreates them empty.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS providers");
		db.execSQL("DROP TABLE IF EXISTS meta");
		onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Column names must match toContentValues and PROVIDER_COLUMNS; nameKey is UNIQUE, so a
		// second row with the same nameKey fails and db.insert returns -1.
		db.execSQL(
			"CREATE TABLE providers("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "nameKey TEXT," 
				+ "spName TEXT,"
				+ "displayOrder INTEGER, "
				+ "typeKey TEXT,"
				+ "isOAuth INTEGER,"
				+ "loginStatus INTEGER,"
				+ "main TEXT,"
				+ "location TEXT," 
				+ "jarname TEXT," 
				+ "md5sum TEXT,"
				+ "filesize INTEGER," 
				+ "smallIcon TEXT,"
				+ "middleIcon TEXT," 
				+ "largeIcon TEXT," 
				+ "logoIcon TEXT,"
				+ "versionOnServer TEXT," 
				+ "versionOnDevice TEXT,"
				+ "apiOnServer INTEGER,"
				+ "apiOnDevice INTEGER,"
				+ "supportsSignup INTEGER,"
				+ "country TEXT,"
				+ "sort_key INTEGER,"
				+ "smallIconWhiteTheme TEXT,"
				+ "smallIconBlackTheme TEXT,"
				+ "is_forbidden INTEGER,"
				+ " UNIQUE (nameKey))");

		// key has no unique constraint; putMeta keeps one row per key by checking before it
		// inserts.
		db.execSQL("CREATE TABLE meta(" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"key TEXT," +
			"value TEXT)");
	}

	/**
	 * Not synchronized, unlike the other writers; the reset receiver calls it.
	 */
	public final void clearAll()
	{
		final SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("DELETE FROM providers");
		db.execSQL("DELETE FROM meta");
	}

	/**
	 * Booleans go in as 1/0 integers, matching the != 0 checks in fillProvider and the "0"/"1"
	 * query arguments. id is never put, so an insert gets an AUTOINCREMENT id and an update leaves
	 * it unchanged.
	 */
	private static void toContentValues(StorageProviderInfo spi, ContentValues values)
	{
		values.put("nameKey", spi.getNameKey());
		values.put("spName", spi.getSpName());
		values.put("typeKey", spi.getTypeKey());
		values.put("isOAuth", spi.isOAuth());
		values.put("loginStatus", spi.isLoggedIn());
		values.put("main", spi.getMain());
		values.put("location", spi.getLocation());
		values.put("jarname", spi.getJarname());
		values.put("md5sum", spi.getMd5sum());
		values.put("filesize", spi.getFilesize());
		values.put("smallIcon", spi.getSmallIcon());
		values.put("middleIcon", spi.getMiddleIcon());
		values.put("largeIcon", spi.getLargeIcon());
		values.put("logoIcon", spi.getLogoIcon());
		values.put("versionOnServer", spi.getVersionOnServer());
		values.put("versionOnDevice", spi.getVersionOnDevice());
		values.put("apiOnDevice", spi.getApiOnDevice());
		values.put("apiOnServer", spi.getApiOnServer());
		values.put("supportsSignup", spi.isSupportsSignup());
		values.put("country", spi.getCountry());
		values.put("sort_key", spi.getSortKey());
		values.put("smallIconWhiteTheme", spi.getSmallIconWhiteTheme());
		values.put("smallIconBlackTheme", spi.getSmallIconBlackTheme());
		values.put("is_forbidden", spi.isForbidden());
	}

	/**
	 * The cursor must sit on a row and contain every column named here, since each is looked up by
	 * name. A NULL integer column reads as 0, e.g. a sort_key left empty by an upgrade.
	 */
	private static void fillProvider(Cursor cursor, StorageProviderInfo provider)
	{
		provider.setId(cursor.getInt(cursor.getColumnIndex("id")));
		provider.setNameKey(cursor.getString(cursor.getColumnIndex("nameKey")));
		provider.setSpName(cursor.getString(cursor.getColumnIndex("spName")));
		
		if(cursor.getInt(cursor.getColumnIndex("isOAuth")) != 0)
		{
			provider.setOAuth(true);
		} 
		else
		{
			provider.setOAuth(false);
		}
		
		if(cursor.getInt(cursor.getColumnIndex("loginStatus")) != 0)
		{
			provider.setLoggedIn(true);
		} 
		else
		{
			provider.setLoggedIn(false);
		}

		provider.setSmallIcon(cursor.getString(cursor.getColumnIndex("smallIcon")));
		provider.setMiddleIcon(cursor.getString(cursor.getColumnIndex("middleIcon")));
		provider.setLargeIcon(cursor.getString(cursor.getColumnIndex("largeIcon")));
		provider.setLogoIcon(cursor.getString(cursor.getColumnIndex("logoIcon")));

		provider.setMain(cursor.getString(cursor.getColumnIndex("main")));
		provider.setLocation(cursor.getString(cursor.getColumnIndex("location")));
		provider.setJarname(cursor.getString(cursor.getColumnIndex("jarname")));
		provider.setMd5sum(cursor.getString(cursor.getColumnIndex("md5sum")));
		provider.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
		provider.setVersionOnServer(cursor.getString(cursor.getColumnIndex("versionOnServer")));
		provider.setVersionOnDevice(cursor.getString(cursor.getColumnIndex("versionOnDevice")));
		provider.setApiOnDevice(cursor.getInt(cursor.getColumnIndex("apiOnDevice")));
		provider.setApiOnServer(cursor.getInt(cursor.getColumnIndex("apiOnServer")));
		provider.setSortKey(cursor.getInt(cursor.getColumnIndex("sort_key")));
		provider.setSmallIconWhiteTheme(cursor.getString(cursor.getColumnIndex("smallIconWhiteTheme")));
		provider.setSmallIconBlackTheme(cursor.getString(cursor.getColumnIndex("smallIconBlackTheme")));
		provider.setForbidden(CursorUtils.getBoolean(cursor, "is_forbidden"));

		if(cursor.getInt(cursor.getColumnIndex("supportsSignup")) != 0)
		{
			provider.setSupportsSignup(true);
		} 
		else
		{
			provider.setSupportsSignup(false);
		}
		provider.setCountry(cursor.getString(cursor.getColumnIndex("country")));
	}

	/**
	 * True when at least one row has is_forbidden = 0; moveToFirst on an empty result gives false,
	 * and the cursor is closed in finally after the result is computed.
	 */
	public final synchronized boolean hasVisibleProviders() {
		final SQLiteDatabase db = this.getReadableDatabase();
		final Cursor cursor = db.query("providers",
			PROVIDER_COLUMNS,
			"is_forbidden = 0",
			null, null, null, null, null);
		try {
			return (cursor != null) && cursor.moveToFirst();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null for a null or empty name and when no row matches; spName is not unique, so with
	 * several matches the first row returned is used.
	 */
	public final synchronized StorageProviderInfo findBySpName(String spName)
	{
		StorageProviderInfo provider = null;

		if (!StringUtils.isEmpty(spName)) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final Cursor cursor = db.query("providers",
				PROVIDER_COLUMNS,
				"spName = ?",
				new String[]{spName}, null, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					provider = new StorageProviderInfo();
					fillProvider(cursor, provider);
				}

				cursor.close();
			}
		}

		return provider;
	}

	/**
	 * Matches rows whose loginStatus was stored from a true loggedIn; returns an empty list, not
	 * null, when none match.
	 */
	public final synchronized List<StorageProviderInfo> findLoggedInProviders()
	{
		final List<StorageProviderInfo> providers = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();

		final Cursor cursor = db.query("providers",
			PROVIDER_COLUMNS,
			"loginStatus = ?",
			new String[]{"1"}, null, null, null, null);
		if (cursor != null) {
			// The cursor starts before the first row, so moveToNext visits every row once.
			while (cursor.moveToNext()) {
				StorageProviderInfo provider = new StorageProviderInfo();
				fillProvider(cursor, provider);

				providers.add(provider);
				logger.trace("::findLoggedInStorageProviders: getting reg storage: {}", provider);
			}
			cursor.close();
		}

		return providers;
	}

	/**
	 * Returns a new list on each call, empty when nothing matches.
	 */
	public final synchronized List<StorageProviderInfo> findLoggedOutProviders()
	{
		final List<StorageProviderInfo> providers = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();

		// only get the logged-out providers that are not forbidden
		final Cursor cursor = db.query("providers",
			PROVIDER_COLUMNS,
			"loginStatus = ? AND is_forbidden = ?",
			new String[]{"0", "0"}, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				StorageProviderInfo provider = new StorageProviderInfo();
				fillProvider(cursor, provider);
				providers.add(provider);
				logger.trace("::findLoggedOutStorageProviders: getting reg storage: {}", provider);
			}
			cursor.close();
		}

		return providers;
	}

	/**
	 * Includes forbidden providers, in whatever order SQLite returns, since no orderBy is passed.
	 */
	public final synchronized List<StorageProviderInfo> findAllProviders()
	{
		final List<StorageProviderInfo> providers = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();

		final Cursor c = db.query("providers", PROVIDER_COLUMNS, null, null, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				StorageProviderInfo provider = new StorageProviderInfo();
				fillProvider(c, provider);
				
				providers.add(provider);
				
				logger.trace("::findAllStorageProviders: getting all storage: {}", provider);
			}
			c.close();
		}
		
		return providers;
	}

	/**
	 * The generated row id is written back so a later saveProvider updates the row rather than
	 * inserting again; when insert fails and returns -1, such as for a duplicate nameKey, the id
	 * stays 0.
	 */
	private synchronized void insertProvider(StorageProviderInfo provider)
	{
		final SQLiteDatabase db = getWritableDatabase();
		final ContentValues values = new ContentValues();
		toContentValues(provider, values);

		final long id;

		id = db.insert("providers", null, values);
		if (id > 0) {
			provider.setId((int) id);
		}
	}

	/**
	 * Matches on id alone; when no row has that id, nothing changes and no error is raised. The
	 * same object passed in is returned.
	 */
	private synchronized StorageProviderInfo updateProvider(StorageProviderInfo provider) {
		final SQLiteDatabase db = this.getWritableDatabase();

		final ContentValues values = new ContentValues();
		toContentValues(provider, values);

		try {
			// a NullPointerException here is logged instead of crashing
			db.update("providers", values, "id = ?", new String[]{Integer.toString(provider.getId())});
		} catch (NullPointerException npe) {
			logger.error("Bad things are happening....{}", npe.getMessage(), npe);
		}
		
		return provider;
	}

	/**
	 * An id of 0 means not yet stored: a new StorageProviderInfo starts at 0. E.g. a new provider
	 * is inserted and gets id 5; saving it again updates row 5. A null provider throws
	 * IllegalStateException.
	 */
	public final synchronized void saveProvider(StorageProviderInfo provider)
	{
		if(provider == null)
		{
			throw new IllegalStateException();
		}

		if(provider.getId() == 0)
		{
			insertProvider(provider);
		}
		else
		{
			updateProvider(provider);
		}
	}

	/**
	 * Removes every row with this key, duplicates included.
	 */
	private synchronized void deleteMeta(String key)
	{
		final SQLiteDatabase db = getWritableDatabase();

		db.delete("meta", "key = ?",
				new String[]
				{	key});
	}

	/**
	 * A null value deletes the key, so getMeta then returns its default. Otherwise it looks the
	 * key up, then updates the existing row or inserts a new one, with the check and the write
	 * both under the instance lock.
	 */
	public final synchronized void putMeta(String key, String value)
	{
		if (value == null) {
			deleteMeta(key);
			return;
		}

		final SQLiteDatabase db = getWritableDatabase();

		final Cursor cursor = db.query("meta", new String[]
		{	"value"}, "key = ?",
				new String[]
				{	key}, null, null, null, null);

		try
		{
			final ContentValues values = new ContentValues();
			values.put("value", value);

			// A count of 0 means no row holds this key yet.
			if (cursor == null || cursor.getCount() == 0)
			{
				values.put("key", key);
				db.insert("meta", null, values);
			}
			else
			{
				db.update("meta", values, "key = ?",
						new String[]
						{	String.valueOf(key)});
			}
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Returns defaultValue when no row exists; with duplicate rows the first one returned wins.
	 * Not synchronized.
	 */
	public final String getMeta(String key, String defaultValue)
	{
		final SQLiteDatabase db = this.getReadableDatabase();
		String result = defaultValue;
		final Cursor cursor = db.query("meta", new String[]{"value"},
			"key = ?",
			new String[]{key}, null, null, null, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				// Index 0 is value, the only column requested.
				result = cursor.getString(0);
			}
		} finally {
			closeCursor(cursor);
		}

		return result;
	}

	/**
	 * Skips null or already closed cursors and logs any close error instead of throwing it, so a
	 * finally block does not throw from here.
	 */
	private static void closeCursor(Cursor cursor) {
		try {
			if(cursor!=null) {
				if(!cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			logger.error("::cursorCloseHelper:failed to close cursor becuase: {}", e.getMessage(), e);
		}
	}
}
