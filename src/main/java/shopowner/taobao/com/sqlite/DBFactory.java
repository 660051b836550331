/*
 * Opens the app's SQLite database at schema version 7 and builds its tables. onCreate makes
 * PushMessage with its three indexes plus TopTrade and TakeList, while onUpgrade adds only the
 * tables an older install lacks. Subclasses get a handle through openDB and call close after each
 * operation, so no connection is kept between calls.
 */
package shopowner.taobao.com.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBFactory extends SQLiteOpenHelper {

	private static final String DataBase_Name = "shopowner.taobao.db";

	public DBFactory(Context context) {
		// Android compares this version number with the one stored in the file to decide whether
		// to call onCreate or onUpgrade.
		super(context, DataBase_Name, null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PushMessage (_id INTEGER PRIMARY KEY AUTOINCREMENT, PushId BIGINT, Nick NVARCHAR(64), Type INTEGER, Message NVARCHAR(1024), MessageId NVARCHAR(32), SendTime TIMESTAMP, Status SMALLINT)");
		db.execSQL("CREATE INDEX Index_PushMessage_1 on PushMessage(Nick,Status);");
		db.execSQL("CREATE INDEX Index_PushMessage_2 on PushMessage(PushId);");
		db.execSQL("CREATE INDEX Index_PushMessage_3 on PushMessage(Nick,_id);");
		createTradeDb(db);
		createTakeListDb(db);
		Log.d("APP", "onDBCreate ver:" + db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.d("APP", "onUpgrade newVer:" + newVer);
		// An install at version 5 or lower lacks TopTrade and TakeList, so both are created here
		// and by the next check. An install at version 6 gets only TakeList. Neither branch drops
		// or alters PushMessage.
		if (oldVer <= 5) {
			createTradeDb(db);
		}
		if (oldVer <= 6) {
			createTakeListDb(db);
		}
	}

	private void createTradeDb(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TopTrade (_id INTEGER PRIMARY KEY AUTOINCREMENT, TradeId BIGINT, SellerNick NVARCHAR(64), ExpressCompany NVARCHAR(32),ExpressCompanyName NVARCHAR(32), ExpressCode NVARCHAR(32), ExpressCodeFormat NVARCHAR(64), Created TIMESTAMP)");
		db.execSQL("CREATE INDEX Index_TopTrade_1 on TopTrade(TradeId);");
		Log.d("APP", "createTradeDb ok.");
	}

	private void createTakeListDb(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TakeList (_id INTEGER PRIMARY KEY AUTOINCREMENT, TradeId BIGINT, Oid BIGINT, Completed INT)");
		db.execSQL("CREATE INDEX Index_TakeList_1 on TakeList(Oid);");
		db.execSQL("CREATE INDEX Index_TakeList_2 on TakeList(TradeId);");
		Log.d("APP", "createTakeListDb ok.");
	}

	/**
	 * The subclasses use this handle for writes as well as reads, and they release it through
	 * close afterward.
	 */
	public SQLiteDatabase openDB() {
		SQLiteDatabase db;
		db = getReadableDatabase();
		return db;
	}

	@Override
	public void close() {
		super.close();
	}
}
