/*
 * Stores and queries push messages in the PushMessage table per Nick, with Status 0 marking unread
 * and 1 marking read. Every method opens the database through openDB and closes the helper in its
 * finally block, so each call works on a freshly opened handle. Writes are serialized on one
 * static lock, while the read methods take no lock. Failures are printed and turned into -1,
 * false, an empty list or zero instead of being thrown.
 */
package shopowner.taobao.com.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import shopowner.taobao.com.entity.PushMessage;

public class DBPushMessage extends DBFactory {
	private static final String TB_PUSHMESSAGE = "PushMessage";
	/**
	 * This zero-length array serves only as a monitor. Because it is static, it orders writes
	 * across every DBPushMessage instance, but not against the separate lock in DBTakeList.
	 */
	private static final byte[] writeLock = new byte[0];

	public DBPushMessage(Context context) {
		super(context);
	}

	/**
	 * Returns the new _id, or -1 if the insert throws. The message's own Id is not bound, so
	 * AUTOINCREMENT assigns it. Column indexes are looked up by name, so the order of the bind
	 * calls does not matter.
	 */
	public long create(PushMessage pushMsg) {
		long rowId = -1;

		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, TB_PUSHMESSAGE);
			helper.prepareForInsert();
			helper.bind(helper.getColumnIndex("PushId"), pushMsg.PushId);
			helper.bind(helper.getColumnIndex("Nick"), pushMsg.Nick);
			helper.bind(helper.getColumnIndex("Type"), pushMsg.Type);
			helper.bind(helper.getColumnIndex("Message"), pushMsg.Message);
			helper.bind(helper.getColumnIndex("MessageId"), pushMsg.MessageId);
			helper.bind(helper.getColumnIndex("SendTime"), pushMsg.SendTime);
			helper.bind(helper.getColumnIndex("Status"), pushMsg.Status);
			try {
				rowId = helper.execute();
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e1) {
				e1.printStackTrace();
			} finally {
				// Closing here means the next call on this object reopens the database.
				close();
			}
		}
		return rowId;
	}

	/**
	 * Returns true whenever the statement runs, even if no row had that _id, because execSQL
	 * reports no row count.
	 */
	public boolean delete(int Id) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				db.execSQL("delete from " + TB_PUSHMESSAGE + " where _id=" + Id);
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

	public boolean clear(String nick) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				// Rows for the nick with a negative Status survive this delete; rows with Status
				// 0, 1 or higher are removed.
				db.execSQL("delete from " + TB_PUSHMESSAGE + " where Nick=? And Status>=0", new Object[] { nick });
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
	 * Marks every unread message of the nick as read. The following overloads narrow this by Type
	 * or by an _id range.
	 */
	public boolean setStatus(String nick) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				db.execSQL("update " + TB_PUSHMESSAGE + " set Status=1 where Nick=? And Status=0", new Object[] { nick });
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

	public boolean setStatus(String nick, int type) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				db.execSQL("update " + TB_PUSHMESSAGE + " set Status=1 where Nick=? And Status=0 And Type=?", new Object[] { nick, type });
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

	public boolean setStatus(String nick, int lowerId, int upperId) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				// Both bounds are inclusive. For example, lowerId 10 and upperId 12 mark rows 10,
				// 11 and 12 if they are still unread.
				db.execSQL("update " + TB_PUSHMESSAGE + " set Status=1 where Nick=? And _id>=? And _id<=? And Status=0", new Object[] { nick, lowerId, upperId });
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
	 * Matches on PushId alone, with no Nick or Status filter, so every row carrying that PushId
	 * gets Status 1.
	 */
	public boolean setStatus(Long pushId) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				db.execSQL("update " + TB_PUSHMESSAGE + " set Status=1 where PushId=?", new Object[] { pushId });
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
	 * Pages backwards through a nick's messages: rows with _id below beforeId, newest first, at
	 * most pageSize of them. Passing the smallest _id of one page as beforeId fetches the next
	 * older page. For example, a page holding ids 50 down to 41 leads to beforeId 41, which
	 * returns 40 and below.
	 */
	public List<PushMessage> getList(String nick, int beforeId, int pageSize) {
		List<PushMessage> lists = new ArrayList<PushMessage>();
		SQLiteDatabase db = openDB();
		try {
			Cursor cursor = db.rawQuery("select _id,PushId,Nick,Type,Message,MessageId,SendTime,Status from " + TB_PUSHMESSAGE + " where Nick=? And _id<? order by _id desc limit ?", new String[] { nick, String.valueOf(beforeId), String.valueOf(pageSize) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					PushMessage item = new PushMessage();
					// The positions 0 to 7 follow the select list above, so changing that list
					// means renumbering these getters.
					item.Id = cursor.getInt(0);
					item.PushId = cursor.getLong(1);
					item.Nick = cursor.getString(2);
					item.Type = cursor.getInt(3);
					item.Message = cursor.getString(4);
					item.MessageId = cursor.getString(5);
					item.SendTime = cursor.getLong(6);
					item.Status = cursor.getInt(7);
					lists.add(item);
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

	/**
	 * Returns up to count of the newest unread messages without changing their Status; a setStatus
	 * overload must be called to mark them read.
	 */
	public List<PushMessage> getUnreadedList(String nick, int count) {
		List<PushMessage> lists = new ArrayList<PushMessage>();
		SQLiteDatabase db = openDB();
		try {
			Cursor cursor = db.rawQuery("select _id,PushId,Nick,Type,Message,MessageId,SendTime,Status from " + TB_PUSHMESSAGE + " where Nick=? And Status=0 order by _id desc limit ?", new String[] { nick, String.valueOf(count) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					PushMessage item = new PushMessage();
					item.Id = cursor.getInt(0);
					item.PushId = cursor.getLong(1);
					item.Nick = cursor.getString(2);
					item.Type = cursor.getInt(3);
					item.Message = cursor.getString(4);
					item.MessageId = cursor.getString(5);
					item.SendTime = cursor.getLong(6);
					item.Status = cursor.getInt(7);
					lists.add(item);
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

	/**
	 * Returns 0 both when the nick has no unread rows and when the query fails.
	 */
	public int getUnreadedCount(String nick) {
		int count = 0;
		SQLiteDatabase db = openDB();
		try {
			Cursor cursor = db.rawQuery("select count(_id) from " + TB_PUSHMESSAGE + " where Nick=? And Status=0", new String[] { nick });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);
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
		return count;
	}
}
