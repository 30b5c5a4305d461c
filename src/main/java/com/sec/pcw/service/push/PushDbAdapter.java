/*
 * Stores push delivery reports in a local SQLite table so that they can be resent later, and keeps
 * at most 20 of them. The public static methods share one helper and one fair single-permit
 * semaphore. An instance must be constructed first; until then the methods return false or an
 * empty list. Each operation takes the permit in openDatabase and gives it back in closeDatabase.
 * closeDatabase also closes the helper, so every call works on a freshly opened database.
 */
package com.sec.pcw.service.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
* @brief The class implements database adapter 
*
*/
public final class PushDbAdapter {

	/**
	 * Value pair of a report body and its action code; the no-argument constructor leaves both
	 * null, which insertReport rejects because the body is empty.
	 */
	public static final class DeliveryReport {
		private String body;
		private String actionCode;

		public DeliveryReport() {

		}

		public DeliveryReport(String body, String actionCode) {
			this.body = body;
			this.actionCode = actionCode;
		}

		public String getBody() {
			return body;
		}

		public String getActionCode() {
			return actionCode;
		}

		@Override
		public String toString() {
			return "[body : " + body + ", actionCode : " + actionCode + "]";
		}
	}

	private static final String TAG = "mfl_PushDBAdapter";
	private static final AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Static, so every instance and static method uses the same helper and lock; only the first
	 * constructor call creates them, and contexts passed later are ignored.
	 */
	private static DbHelper dbHelper;
	private static Semaphore dbLock;
	
	/**
	* @brief constructor
	*
	* @param context context.
	*/
	public PushDbAdapter(Context context) {

		if (null == dbHelper) {
			dbHelper = new DbHelper(context, "pcw.db");
		}

		if (null == dbLock) {
			// One permit with fairness on: only one thread at a time can be between openDatabase
			// and closeDatabase, and waiting threads get the permit in arrival order.
			dbLock = new Semaphore(1, true);
		}
	}

	private static final class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context, String dbName) {
			// Schema version 2; when a stored database has a lower version, onUpgrade runs.
			super(context, dbName, null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE delivery_report(_id INTEGER PRIMARY KEY AUTOINCREMENT, created_date INTEGER, action_code TEXT, report TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops the table, so any stored reports are lost before the same schema is
			// recreated.
			db.execSQL("DROP TABLE IF EXISTS delivery_report");
			db.execSQL("CREATE TABLE delivery_report(_id INTEGER PRIMARY KEY AUTOINCREMENT, created_date INTEGER, action_code TEXT, report TEXT)");
		}
	}

	/**
	 * Returns an open database while holding the permit, or null without holding it; a caller that
	 * gets a non-null result must call closeDatabase exactly once.
	 */
	private static SQLiteDatabase openDatabase(boolean isWriteable) throws SQLiteException {
		SQLiteDatabase db = null;

		if (null != dbLock) {
			try {
				DebugLog.logInfo(TAG, "dblock acquire - before");
				dbLock.acquire();

				if (logLevel.value() <= Log.VERBOSE) {
					DebugLog.logVerbose(TAG, "::open:>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				}
			} catch (InterruptedException e) {
				DebugLog.logWarning(TAG, " InterruptedException is thrown and the current thread's interrupted status is cleared");
				// Interrupted before the permit was granted, so it returns null holding nothing,
				// and callers skip closeDatabase.
				return db;
			}
		}

		if (null != dbHelper) {
			try {
				db = (true == isWriteable) ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
			} catch (Exception e) {
				DebugLog.logWarning(TAG, "[Failed] open db");
				// Callers skip closeDatabase when null is returned, so the permit is released here.
				if (null != dbLock) {
					dbLock.release();
				}
			}
		}

		return db;

	}

	/**
	 * Releases the permit even when closing the helper throws, so one failed close does not block
	 * later operations.
	 */
	private static void closeDatabase() {
		try {
			if (null != dbHelper) {
				dbHelper.close();
			}
		} catch (Exception e) {
			DebugLog.logWarning(TAG, "[Failed] close db");
		}

		if (null != dbLock) {

			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose(TAG, "::close:<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
			}

			dbLock.release();

			DebugLog.logInfo(TAG, "dblock release - after");
		}
	}

	public static boolean insertReport(DeliveryReport report) {
		boolean isSucceed = false;

		// Invalid input is rejected before the lock is taken, so nothing needs releasing.
		if (null == report || TextUtils.isEmpty(report.getBody())) {
			return false;
		}

		ContentValues initialValues = new ContentValues();

		initialValues.put("created_date",
				System.currentTimeMillis());
		initialValues.put("report", report.getBody());
		initialValues.put("action_code",
				report.getActionCode());

		SQLiteDatabase db = PushDbAdapter.openDatabase(true);
		long resultState = -1L;

		if (null != db && true == db.isOpen()) {
			db.beginTransaction();

			try {
				// If table operation too much table increase. So deleting data should be necessary. 
				if (19 < selectReportCount(db)) {
					// Yields -1 on an empty table or a query error, and deleting _id -1 removes
					// nothing.
					int oldestId = selectOldestReportId(db);
					db.delete("delivery_report", "_id=?",
							new String[] { String.valueOf(oldestId) });
				}

				resultState = db.insert(
						"delivery_report", null,
						initialValues);

				db.setTransactionSuccessful();
			} catch (Exception e) {
				// setTransactionSuccessful was skipped, so endTransaction rolls back both the
				// delete and the insert.
				resultState = -1L;
			} finally {
				if (null != db && true == db.isOpen()) {
					db.endTransaction();
					PushDbAdapter.closeDatabase();
				}
			}
		}

		// db.insert returns the new row id, or -1 on failure; -1 is also kept when the database
		// could not be opened.
		if (-1L != resultState) {
			isSucceed = true;
		}

		return isSucceed;
	}

	public static boolean isReportExist(String report) {
		boolean isExist = false;

		if (TextUtils.isEmpty(report)) {
			return isExist;
		}

		SQLiteDatabase db = PushDbAdapter.openDatabase(false);
		Cursor cursor = null;

		if (null != db) {
			try {

				// Matches only rows whose report text equals the argument exactly.
				cursor = db.query(
						"delivery_report",
						new String[] { "report" },
						"report=?",
						new String[] { report }, null, null, null);

				if (cursor.getCount() > 0 && true == cursor.moveToFirst()) {
					isExist = true;
				}

			} catch (Exception e) {
				DebugLog.logWarning(TAG, "[isExistReport] - " + e.getMessage());
			} finally {
				if (null != cursor) {
					cursor.close();
				}

				if (null != db) {
					PushDbAdapter.closeDatabase();
				}
			}
		}
		return isExist;
	}

	public static List<DeliveryReport> selectAllReports() {
		DeliveryReport delivery = null;
		List<DeliveryReport> deliveryList = new ArrayList<DeliveryReport>();
		SQLiteDatabase db = PushDbAdapter.openDatabase(false);
		Cursor cursor = null;

		if (null != db) {
			try {
				// No ordering is requested; _id and created_date are fetched, but only report and
				// action_code are read into each DeliveryReport.
				cursor = db.query(false, "delivery_report",
						new String[] { "_id",
								"created_date",
								"report",
								"action_code" }, null, null,
						null, null, null, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						String report = cursor.getString(cursor
								.getColumnIndex("report"));
						String actionCode = cursor.getString(cursor
								.getColumnIndex("action_code"));
						delivery = new DeliveryReport(report, actionCode);
						deliveryList.add(delivery);
					}
				}

			} catch (Exception e) {
				DebugLog.logWarning(TAG, "[selectReport] - " + e.getMessage());
			} finally {
				if (null != cursor) {
					cursor.close();
				}

				if (null != db) {
					PushDbAdapter.closeDatabase();
				}
			}
		}

		return deliveryList;
	}

	private static int selectOldestReportId(SQLiteDatabase db) {
		int oldestId = -1;
		Cursor cursor = null;

		try {

			// Sorting by _id ascending with limit 1 picks the earliest insert, since AUTOINCREMENT
			// ids only grow.
			cursor = db.query(false,
					"delivery_report",
					new String[] { "_id" }, null, null, null,
					null, "_id ASC", "1");

			if (true == cursor.moveToFirst()) {
				oldestId = cursor.getInt(cursor
						.getColumnIndex("_id"));
			}

		} catch (Exception e) {
			DebugLog.logWarning(TAG,
					"[selectOldestReportID] - " + e.getMessage());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		return oldestId;
	}

	private static int selectReportCount(SQLiteDatabase db) {
		int count = 0;
		Cursor cursor = null;

		try {

			// The count is the number of rows the cursor holds; a query error leaves it at 0, so
			// insertReport then deletes nothing.
			cursor = db.query(
					"delivery_report", new String[] {},
					null, null, null, null, "_id ASC");

			count = cursor.getCount();

		} catch (Exception e) {
			DebugLog.logWarning(TAG, "[selectCount] - " + e.getMessage());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return count;
	}

	public static boolean deleteReport(String report) {
		boolean isSucceed = false;

		if (TextUtils.isEmpty(report)) {
			return isSucceed;
		}

		SQLiteDatabase db = PushDbAdapter.openDatabase(true);

		if (null != db) {
			try {
				// Removes every row with identical report text; true is returned only if at least
				// one row went.
				int result = db.delete(
						"delivery_report",
						"report=?",
						new String[] { report });

				if (result <= 0) {
					// Returning inside try still runs finally, so the permit is released on this
					// path too.
					return isSucceed;
				}

				isSucceed = true;
			} catch (Exception e) {
				DebugLog.logWarning(TAG, "[deleteReport] - " + e.getMessage());
			} finally {

				if (null != db) {
					PushDbAdapter.closeDatabase();
				}
			}
		}

		return isSucceed;
	}
}
