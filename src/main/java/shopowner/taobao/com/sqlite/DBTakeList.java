/*
 * Records a Completed value per Oid in the TakeList table. setCompleted and saveList both upsert:
 * they look for an existing row by Oid, then update it or insert a new one, with saveList handling
 * a whole map inside one transaction. Each method opens the database and closes the helper when
 * done. Writes are serialized on a static lock of this class and reads take none. Errors are
 * printed and mapped to null, false, -1 or an empty map.
 */
package shopowner.taobao.com.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.Map;

import shopowner.taobao.com.util.Utility;

public class DBTakeList extends DBFactory {
	private static final String TB_TAKELIST = "TakeList";
	private static final byte[] writeLock = new byte[0];

	public DBTakeList(Context context) {
		super(context);
	}

	/**
	 * Returns null when no row has this Oid, and setCompleted relies on that to choose insert over
	 * update. A row whose Completed is NULL reads as 0. If several rows share the Oid, only the
	 * first one returned is read.
	 */
	public Integer getCompleted(long oid) {
		Integer completed = null;
		SQLiteDatabase db = openDB();
		try {
			Cursor cursor = db.rawQuery("select Completed from " + TB_TAKELIST + " where Oid=?", new String[] { String.valueOf(oid) });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					if (!cursor.isNull(0)) {
						completed = cursor.getInt(0);
					} else {
						completed = 0;
					}
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			close();
		}
		return completed;
	}

	/**
	 * The insert path succeeds only for a positive rowid, and the update path only when at least
	 * one row changed. For example, the first call for Oid 7 inserts a row, and later calls update
	 * it.
	 */
	public boolean setCompleted(long oid, int completed) {
		boolean success = false;
		if (getCompleted(oid) == null) {
			long rowId = create(oid, completed);
			if (rowId > 0) {
				success = true;
			}
		} else {
			success = modify(oid, completed);
		}

		return success;
	}

	/**
	 * Binds only Oid and Completed, so TradeId stays NULL. It does not check whether the Oid
	 * already exists.
	 */
	public long create(long oid, int completed) {
		long rowId = -1;

		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, TB_TAKELIST);
			helper.prepareForInsert();
			helper.bind(helper.getColumnIndex("Oid"), oid);
			helper.bind(helper.getColumnIndex("Completed"), completed);
			try {
				rowId = helper.execute();
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e1) {
				e1.printStackTrace();
			} finally {
				close();
			}
		}
		return rowId;
	}

	/**
	 * Updates every row with this Oid. Returns false both on an exception and when no row matched.
	 */
	public boolean modify(long oid, int completed) {
		ContentValues values = new ContentValues();
		values.put("Completed", completed);

		boolean success = false;

		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				int ret = db.update(TB_TAKELIST, values, "Oid=?", new String[] { String.valueOf(oid) });
				if (ret > 0) {
					success = true;
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e1) {
				e1.printStackTrace();
			} finally {
				close();
			}
		}
		return success;
	}

	/**
	 * Maps each Oid to the _id it touched: the existing row's id when updated, the new id when
	 * inserted, or -1 when the update changed nothing. If an exception stops the loop,
	 * setTransactionSuccessful is skipped and endTransaction rolls back every write. The returned
	 * map still holds the Oids processed before the failure.
	 */
	public Map<Long, Long> saveList(Map<Long, Integer> data) {
		Map<Long, Long> rowids = new HashMap<Long, Long>();

		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				for (Long oid : data.keySet()) {
					long rowId = -1;
					Cursor cursor = db.rawQuery("select _id from " + TB_TAKELIST + " where Oid=?", new String[] { String.valueOf(oid) });
					if (cursor != null) {
						if (cursor.moveToNext()) {
							rowId = cursor.getInt(0);
						}
						cursor.close();
					}
					// rowId stays -1 when the lookup found no row, which selects the insert
					// branch.
					if (rowId <= 0) {
						DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, TB_TAKELIST);
						helper.prepareForInsert();
						helper.bind(helper.getColumnIndex("Oid"), oid);
						helper.bind(helper.getColumnIndex("Completed"), data.get(oid));
						rowId = helper.execute();
						Utility.println("created TakeListCompleted(" + oid + ") rowid=" + rowId);
					} else {
						ContentValues values = new ContentValues();
						values.put("Completed", data.get(oid));
						int ret = db.update(TB_TAKELIST, values, "_id=?", new String[] { String.valueOf(rowId) });
						if (ret <= 0) {
							rowId = -1;
						}
						Utility.println("modifyed TakeListCompleted(" + oid + ") " + (rowId > 0 ? "success" : "faild"));
					}
					rowids.put(oid, rowId);
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				// endTransaction runs before close so that the transaction is committed or rolled
				// back while the handle is still open.
				db.endTransaction();
				close();
			}
		}
		return rowids;
	}

	/**
	 * Overload resolution decides the key: an int argument deletes by _id, while a long argument
	 * selects the next method, which deletes by Oid.
	 */
	public boolean delete(int Id) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				db.execSQL("delete from " + TB_TAKELIST + " where _id=" + Id);
				result = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e1) {
				e1.printStackTrace();
			} finally {
				close();
			}
		}
		return result;
	}

	public boolean delete(long oid) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				db.execSQL("delete from " + TB_TAKELIST + " where Oid=" + oid);
				result = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e1) {
				e1.printStackTrace();
			} finally {
				close();
			}
		}
		return result;
	}

	/**
	 * Removes every row of TakeList regardless of Oid.
	 */
	public boolean clear() {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				db.execSQL("delete from " + TB_TAKELIST);
				result = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e1) {
				e1.printStackTrace();
			} finally {
				close();
			}
		}
		return result;
	}

	/**
	 * Takes a comma-separated Oid string and returns Oid to Completed for the rows found. Oids
	 * with no row are simply absent from the map.
	 */
	public Map<Long, Integer> getList(String oids) {
		Map<Long, Integer> lists = new HashMap<Long, Integer>();
		SQLiteDatabase db = openDB();
		try {
			// only numeric ids go into the IN list
			StringBuilder idList = new StringBuilder();
			for (String id : oids.split(",")) {
				if (idList.length() > 0) {
					idList.append(',');
				}
				// Re-appending the parsed value turns " 3, 5" into "3,5". An empty or non-numeric
				// piece, as in "3,,5", makes parseLong throw, so no query runs and the catch below
				// leaves the map empty.
				idList.append(Long.parseLong(id.trim()));
			}
			Cursor cursor = db.rawQuery("select Oid,Completed from " + TB_TAKELIST + " where Oid in (" + idList + ")", null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					lists.put(cursor.getLong(0), cursor.getInt(1));
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			close();
		}
		return lists;
	}
}
