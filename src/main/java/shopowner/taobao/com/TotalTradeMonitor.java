/*
 * Counts the seller's sold trades in total, per order status and for cash on delivery, with one
 * TQL request of seven queries. When the response arrives, the callback creates the static map if
 * absent and stores each part's total_results under the part's position, which the constants name.
 * getNum and setNum read and adjust those numbers under a shared lock, and clear drops the map so
 * counts read 0 until the next response.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.util.Log;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.api.TopTqlListener;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.Utility;

public class TotalTradeMonitor {
	/**
	 * Every query, ALL included, counts the types guarantee_trade, cod and fenxiao.
	 * Index 4 (TRADE_TYPE_COD) filters by type, not status.
	 */
	private static final String TQL = "{select tid from trades.sold where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao}" +
			"{select tid from trades.sold where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and status=ALL_WAIT_PAY}" +
			"{select tid from trades.sold where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and status=WAIT_SELLER_SEND_GOODS}" +
			"{select tid from trades.sold where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and status=WAIT_BUYER_CONFIRM_GOODS}" +
			"{select tid from trades.sold where page_size=1 and page_no=1 and type=cod}" +
			"{select tid from trades.sold where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and status=TRADE_FINISHED}" +
			"{select tid from trades.sold where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and status=ALL_CLOSED}";

	// 与TQL中查询的顺序对应
	public static final int TRADE_ALL = 0;
	public static final int TRADE_WAIT_PAY = 1;
	public static final int TRADE_WAIT_SELLER_SEND_GOODS = 2;
	public static final int TRADE_WAIT_BUYER_CONFIRM_GOODS = 3;
	public static final int TRADE_TYPE_COD = 4;
	public static final int TRADE_FINISHED = 5;
	public static final int TRADE_ALL_CLOSED = 6;
	
	/**
	 * Every access to totalMap except isNull synchronizes on this array, including the writes made
	 * from the response callback.
	 */
	private static Object[] locker = new Object[0];
	private static Map<Integer, Integer> totalMap = null;
	
	public  static int getNum(int key){
		synchronized(locker){
			return (totalMap != null && totalMap.containsKey(key)) ? totalMap.get(key) : 0;
		}
	}
	
	public static void setNum(int key, int val){
		synchronized(locker){
			if(totalMap != null && totalMap.containsKey(key)){
				totalMap.put(key, val);
			}
		}
	}
	
	/**
	 * Reads without the lock, so the answer can be stale while another thread runs init or clear.
	 */
	public static boolean isNull(){
		return totalMap == null;
	}
	
	public static void clear(){
		synchronized(locker){
			if(totalMap != null){
				totalMap.clear();
				totalMap = null;
			}
		}
	}
	
	public static void init(){
		synchronized(locker){
			if(totalMap == null){
				totalMap = new HashMap<Integer,Integer>();
				totalMap.put(TRADE_ALL, 0);
				totalMap.put(TRADE_WAIT_PAY, 0);
				totalMap.put(TRADE_WAIT_SELLER_SEND_GOODS, 0);
				totalMap.put(TRADE_WAIT_BUYER_CONFIRM_GOODS, 0);
				totalMap.put(TRADE_TYPE_COD, 0);
				totalMap.put(TRADE_FINISHED, 0);
				totalMap.put(TRADE_ALL_CLOSED, 0);
			}
		}
	}
	
	public static void requestTotalNum(Activity context, final TopApiListener listener){
		final TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		// Counts reach the map only once onComplete runs; until then getNum returns 0 or the
		// counts of an earlier response.
		client.tql(TQL, MyApp.CurrentUserId, new TopTqlListener(){
			public void onComplete(String content) {
				TotalTradeMonitor.init(); 
				// 获取每个tql返回json结果数中的total_results值
				Pattern regex = Pattern.compile("\"total_results\":\\s*(\\d+)");
				// tql 接口可以返回多个查询结果，查询结果之间用\r\n（windows换行符）
				String[] resp = content.split("\r\n");
				try {
					for(int i=resp.length-1; i>=0; --i){
						JSONObject jo = new JSONObject(resp[i]);
						ApiError error = client.parseError(jo);
						if(error == null){
							// The pattern is searched in the raw text, not the parsed object, so
							// the first total_results found anywhere in the part is taken,
							// whatever its nesting.
							Matcher matcher = regex.matcher(resp[i]);
							if (matcher.find()) {
								synchronized(locker){
									// The position i is the key, so a part is matched to a
									// constant only by its place in the response; the fifth part
									// (i=4) fills TRADE_TYPE_COD.
									totalMap.put(i, Integer.parseInt(matcher.group(1)));
								}
							}
						} else {
							Log.e("APP", error.toString());
							if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
								Utility.reportError(MyApp.getInstance(), "requestRefundInfo tql", error);
							}
							break;
						}
					}
					if(listener != null){
						listener.onComplete(null, content);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			public void onException(Exception ex) {
				// Failures here are only printed: the map and the listener are left untouched, so
				// the caller is not told the request failed.
				Utility.printStackTrace(ex);
			}
			
		}, true);
	}
}
