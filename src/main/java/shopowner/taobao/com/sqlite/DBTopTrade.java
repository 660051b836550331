/*
 * Stores trade records in the local SQLite table TopTrade, keyed both by an automatic row _id and
 * by the remote TradeId, with columns for the express company and tracking code. The write methods
 * (create, modify, saveList, both deletes, clear) serialize on one static lock shared by all
 * instances, while getTrade and getList read without it. Each method opens the database through
 * the inherited openDB and closes it in finally, so no connection is held between calls. create
 * looks up the TradeId first and then either inserts or hands off to modify; saveList does the
 * same for a whole batch inside one transaction. Database errors are printed and reported as -1,
 * false, null or an empty list rather than thrown.
 */
package shopowner.taobao.com.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shopowner.taobao.com.entity.LocalTrade;
import shopowner.taobao.com.util.Utility;

/**
 * 交易数据工厂类
 * 
 */
public class DBTopTrade extends DBFactory {
	/**
	 * Table name used by the InsertHelper and update calls; the raw SQL strings spell TopTrade
	 * directly, so renaming the table means changing both.
	 */
	private static final String TB_TOPTRADE = "TopTrade";
	/**
	 * Zero-length array used only as a monitor; because it is static, it serializes writes across
	 * every DBTopTrade instance, not just within one.
	 */
	private final static byte[] writeLock = new byte[0];;

	/**
	 * 构造一个交易数据工厂对象
	 * 
	 * @param context
	 */
	public DBTopTrade(Context context) {
		super(context);
	}

	/**
	 * 创建交易（已存在时修改）
	 * 
	 * @param trade
	 *            待创建交易对象
	 * @return 创建后的（本地）编号
	 */
	public long create(LocalTrade trade) {
		// Stays -1 when the insert throws or when the update matches no row.
		long rowid = -1;
		synchronized (writeLock) {
		// The lookup and the insert both run under writeLock, so two writers cannot both see no
		// row and insert the same TradeId twice; getTrade opens and closes the database itself
		// before this method reopens it.
		LocalTrade localTrade = getTrade(trade.TradeId);
		if (localTrade == null) {
			// Java monitors are reentrant, so this inner block does not wait on the lock the
			// thread already holds.
			synchronized (writeLock) {
				SQLiteDatabase db = openDB();
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TB_TOPTRADE);
				ih.prepareForInsert();
				ih.bind(ih.getColumnIndex("TradeId"), trade.TradeId.longValue());
				ih.bind(ih.getColumnIndex("SellerNick"), trade.SellerNick);
				// Null express fields are left unbound here, whereas modify writes nulls through.
				if (trade.ExpressCompany != null) {
					ih.bind(ih.getColumnIndex("ExpressCompany"),
							trade.ExpressCompany);
				}
				if (trade.ExpressCode != null) {
					ih.bind(ih.getColumnIndex("ExpressCode"), trade.ExpressCode);
				}
				if (trade.ExpressCodeFormat != null) {
					ih.bind(ih.getColumnIndex("ExpressCodeFormat"),
							trade.ExpressCodeFormat);
				}
				if (trade.ExpressCompanyName != null) {
					ih.bind(ih.getColumnIndex("ExpressCompanyName"),
							trade.ExpressCompanyName);
				}

				// Created is a millisecond epoch time set only on insert; neither modify nor the
				// update branch of saveList changes it.
				ih.bind(ih.getColumnIndex("Created"), System.currentTimeMillis());

				try {
					rowid = ih.execute();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					ih.close();
					close();
				}
			}
		} else {
			// The caller's object takes the existing local Id because modify matches on _id, not
			// TradeId; SellerNick from the argument is not written on this path.
			trade.Id = localTrade.Id;
			if (this.modify(trade)) {
				rowid = localTrade.Id;
			}
		}
		}
		return rowid;
	}

	/**
	 * 修改交易物流
	 * 
	 * @param trade
	 *            待修改交易
	 * @return 是否修改成功
	 */
	public boolean modify(LocalTrade trade) {
		// ContentValues keeps null values, so any null express field here clears that column in
		// the row.
		ContentValues values = new ContentValues();
		values.put("ExpressCompany", trade.ExpressCompany);
		values.put("ExpressCode", trade.ExpressCode);
		values.put("ExpressCodeFormat", trade.ExpressCodeFormat);
		values.put("ExpressCompanyName", trade.ExpressCompanyName);

		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				// Precondition: trade.Id must be non-null, since toString is called on it before
				// the update.
				int affected = db.update(TB_TOPTRADE, values, "_id=?",
						new String[] { trade.Id.toString() });
				// Success means at least one row matched _id; zero rows affected returns false.
				if (affected > 0) {
					result = true;
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}
		return result;
	}

	/**
	 * 保存给定的交易列表（不存在时新建，存在时修改）
	 * 
	 * @param dataList
	 *            数据对象集合
	 * @return 新建或修改后的交易编号列表
	 */
	public Map<Long, Long> saveList(List<LocalTrade> dataList) {
		// Maps each input TradeId to its local row id, or to -1 when the update matched nothing; a
		// repeated TradeId keeps only its last entry.
		Map<Long, Long> rowlist = new HashMap<Long, Long>();
		synchronized (writeLock) {
			// 打开数据库
			SQLiteDatabase db = openDB();
			// One transaction covers the whole batch; any exception skips
			// setTransactionSuccessful, so endTransaction rolls back every row written in this
			// call.
			db.beginTransaction(); // 开始事务

			// 各个交易
			long rowid;
			try {
				for (LocalTrade trade : dataList) {
					// SQLite column names are case-insensitive, so Tradeid here matches the
					// TradeId column.
					Cursor cursor = db.rawQuery(
							"select _id from TopTrade where Tradeid=?",
							new String[] { String.valueOf(trade.TradeId) });
					if (cursor != null) {
						rowid = -1;
						if (cursor.moveToNext()) {
							rowid = cursor.getInt(0);
						}
						cursor.close();
					} else {
						rowid = -1;
					}

					// Any id <= 0, including the -1 set when no row was found, is treated as
					// absent and inserted.
					if (rowid <= 0) {
						// The insert runs on the transaction's own connection, so a later
						// duplicate TradeId in the same list finds this row and takes the update
						// branch.
						DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TB_TOPTRADE);
						ih.prepareForInsert();
						ih.bind(ih.getColumnIndex("TradeId"), trade.TradeId.longValue());
						ih.bind(ih.getColumnIndex("SellerNick"),
								trade.SellerNick);
						if (trade.ExpressCompany != null) {
							ih.bind(ih.getColumnIndex("ExpressCompany"),
									trade.ExpressCompany);
						}
						if (trade.ExpressCode != null) {
							ih.bind(ih.getColumnIndex("ExpressCode"),
									trade.ExpressCode);
						}
						if (trade.ExpressCodeFormat != null) {
							ih.bind(ih.getColumnIndex("ExpressCodeFormat"),
									trade.ExpressCodeFormat);
						}
						if (trade.ExpressCompanyName != null) {
							ih.bind(ih.getColumnIndex("ExpressCompanyName"),
									trade.ExpressCompanyName);
						}

						ih.bind(ih.getColumnIndex("Created"),
								System.currentTimeMillis());

						// There is no catch here; an insert exception leaves the loop for the
						// outer catch, and the finally only releases the helper.
						try {
							rowid = ih.execute();
						} finally {
							ih.close();
						}
						Utility.println("created LocalTrade(" + trade
								+ ") rowid=" + rowid);
					} else {
						// 修改该交易
						ContentValues values = new ContentValues();
						values.put("ExpressCompany", trade.ExpressCompany);
						values.put("ExpressCode", trade.ExpressCode);
						values.put("ExpressCodeFormat", trade.ExpressCodeFormat);
						values.put("ExpressCompanyName",
								trade.ExpressCompanyName);

						// Example: TradeId 100 found at _id 7 is updated and mapped 100 -> 7; if
						// no row is affected it maps 100 -> -1.
						int affected = db
								.update(TB_TOPTRADE, values, "_id=?",
										new String[] { String.valueOf(rowid) });
						if (affected <= 0) {
							rowid = -1;
						}
						Utility.println("modifyed LocalTrade(" + trade + ") "
								+ (rowid > 0 ? "success" : "faild"));
					}

					rowlist.put(trade.TradeId, rowid);
				}

				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				this.close();
			}
		}
		return rowlist;
	}

	/**
	 * 删除（本地）交易编号的交易
	 * 
	 * @param Id
	 *            交易编号
	 * @return 是否删除成功
	 */
	public boolean delete(int Id) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				// An int argument selects this overload, which deletes by local _id; a long
				// selects the TradeId overload below. Success only means no exception, even when
				// no row matched.
				db.execSQL("delete from TopTrade where _id=" + Id);
				result = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				this.close();
			}
		}
		return result;
	}

	/**
	 * 删除交易编号的交易
	 * 
	 * @param tid
	 *            交易编号
	 * @return 是否删除成功
	 */
	public boolean delete(long tid) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = this.openDB();
			try {
				// Removes every row with that TradeId and returns true even if none existed.
				db.execSQL("delete from TopTrade where TradeId=" + tid);
				result = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}
		return result;
	}

	/**
	 * 从本地存储中获取指定的交易
	 * 
	 * @param tradeid
	 *            交易编号
	 * @return 限定交易
	 */
	public LocalTrade getTrade(long tradeid) {
		// Reads without writeLock; returns null when no row matches or a query error is caught,
		// and takes only the first row if several share the TradeId.
		LocalTrade trade = null;
		SQLiteDatabase db = openDB();
		try {
			Cursor cursor = db
					.rawQuery(
							"select _id,TradeId,SellerNick,ExpressCompany,ExpressCode,ExpressCodeFormat,ExpressCompanyName,Created from TopTrade where Tradeid=?",
							new String[] { String.valueOf(tradeid) });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					trade = new LocalTrade();
					trade.Id = cursor.getLong(0);
					trade.TradeId = cursor.getLong(1);
					// Null columns leave the LocalTrade field at its default instead of assigning
					// it.
					if (!cursor.isNull(2)) {
						trade.SellerNick = cursor.getString(2);
					}
					if (!cursor.isNull(3)) {
						trade.ExpressCompany = cursor.getString(3);
					}
					if (!cursor.isNull(4)) {
						trade.ExpressCode = cursor.getString(4);
					}
					if (!cursor.isNull(5)) {
						trade.ExpressCodeFormat = cursor.getString(5);
					}
					if (!cursor.isNull(6)) {
						trade.ExpressCompanyName = cursor.getString(6);
					}

					if (!cursor.isNull(7)) {
						trade.Created = cursor.getLong(7);
					}
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return trade;
	}

	/**
	 * 清除本地数据库中指定卖家的各个交易信息
	 * 
	 * @param nick
	 *            用户昵称
	 * @return 清除是否成功
	 */
	public boolean clear(String nick) {
		boolean result = false;
		synchronized (writeLock) {
			SQLiteDatabase db = openDB();
			try {
				// The nick is bound as a parameter, unlike the two deletes above, which
				// concatenate the id into the SQL.
				db.execSQL("delete from TopTrade where SellerNick=?",
						new Object[] { nick });
				result = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}
		return result;
	}

	/**
	 * 获取指定的交易
	 * 
	 * @param tradeids
	 *            交易编号列表
	 * @return 限定交易
	 */
	public List<LocalTrade> getList(String tradeids) {
		// tradeids goes verbatim into the IN list, so it must already be comma-separated numbers;
		// e.g. "11,12" returns the rows for those two TradeIds in whatever order SQLite yields.
		List<LocalTrade> data = new ArrayList<LocalTrade>();
		SQLiteDatabase db = openDB();
		try {
			Cursor cursor = db
					.rawQuery(
							"select _id,TradeId,SellerNick,ExpressCompany,ExpressCode,ExpressCodeFormat,ExpressCompanyName,Created from TopTrade where Tradeid in ("
									+ tradeids + ")", null);
			if (cursor != null) {
				LocalTrade trade;
				while (cursor.moveToNext()) {
					trade = new LocalTrade();
					trade.Id = cursor.getLong(0);
					trade.TradeId = cursor.getLong(1);
					if (!cursor.isNull(2)) {
						trade.SellerNick = cursor.getString(2);
					}
					if (!cursor.isNull(3)) {
						trade.ExpressCompany = cursor.getString(3);
					}
					if (!cursor.isNull(4)) {
						trade.ExpressCode = cursor.getString(4);
					}
					if (!cursor.isNull(5)) {
						trade.ExpressCodeFormat = cursor.getString(5);
					}
					if (!cursor.isNull(6)) {
						trade.ExpressCompanyName = cursor.getString(6);
					}

					if (!cursor.isNull(7)) {
						trade.Created = cursor.getLong(7);
					}

					data.add(trade);
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		// An empty list means either no matches or a caught query error; the two cases are not
		// told apart.
		return data;
	}
}
