/*
 * Counts refunds the seller has received over the last 90 days, in total and per refund status,
 * using one TQL request of seven queries whose start time is computed on each call. The response
 * callback creates the shared static map if needed and writes each part's total_results under its
 * position, which the constants below name. getNum and setNum read and adjust these values under
 * one lock, and clear discards them so that init restarts from zeros.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.util.Log;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.api.TopTqlListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;

public class TotalRefundMonitor {
	/**
	 * %1$s appears in all seven queries, so the single date passed by requestTotalNum sets the
	 * same start_modified for each; the first query has no status filter and feeds ALL.
	 */
	private static final String TQL = "{select refund_id from refunds.receive where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and start_modified=%1$s}" +
			"{select refund_id from refunds.receive where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and start_modified=%1$s and status=WAIT_SELLER_AGREE}" +
			"{select refund_id from refunds.receive where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and start_modified=%1$s and status=WAIT_BUYER_RETURN_GOODS}" +
			"{select refund_id from refunds.receive where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and start_modified=%1$s and status=WAIT_SELLER_CONFIRM_GOODS}" +
			"{select refund_id from refunds.receive where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and start_modified=%1$s and status=SELLER_REFUSE_BUYER}" +
			"{select refund_id from refunds.receive where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and start_modified=%1$s and status=CLOSED}" +
			"{select refund_id from refunds.receive where page_size=1 and page_no=1 and type=guarantee_trade,cod,fenxiao and start_modified=%1$s and status=SUCCESS}";

	// 与TQL中查询的顺序对应
	public static final int ALL = 0;
	public static final int WAIT_SELLER_AGREE = 1;
	public static final int WAIT_BUYER_RETURN_GOODS = 2;
	public static final int WAIT_SELLER_CONFIRM_GOODS = 3;
	public static final int SELLER_REFUSE_BUYER = 4;
	public static final int CLOSED = 5;
	public static final int SUCCESS = 6;

	private static Object[] locker = new Object[0];
	private static Map<Integer, Integer> totalMap = null;
	
	public  static int getNum(int key){
		synchronized(locker){
			return (totalMap != null && totalMap.containsKey(key)) ? totalMap.get(key) : 0;
		}
	}
	
	public static void setNum(int key, int val){
		synchronized(locker){
			// No key is ever added here, so a value for an index that init did not create, or any
			// value while the map is null, is dropped.
			if(totalMap != null && totalMap.containsKey(key)){
				totalMap.put(key, val);
			}
		}
	}
	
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
				totalMap.put(ALL, 0);
				totalMap.put(WAIT_SELLER_AGREE, 0);
				totalMap.put(WAIT_BUYER_RETURN_GOODS, 0);
				totalMap.put(WAIT_SELLER_CONFIRM_GOODS, 0);
				totalMap.put(SELLER_REFUSE_BUYER, 0);
				totalMap.put(CLOSED, 0);
				totalMap.put(SUCCESS, 0);
			}
		}
	}
	
	public static void requestTotalNum(Activity context, final TopApiListener listener){
		final TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		// 90 days
		String tql = String.format(TQL, StringUtils.formatDateTime(new Date(System.currentTimeMillis()-3*30*24*3600*1000L), "yyyy-MM-dd HH:mm:ss")); 
		// The start time above is now minus 3*30*24*3600*1000L ms: the int part, 7,776,000
		// seconds, fits an int, and the 1000L turns the product into the long 7,776,000,000 before
		// it is subtracted.
		client.tql(tql, MyApp.CurrentUserId, new TopTqlListener(){
			public void onComplete(String content) {
				TotalRefundMonitor.init(); 
				// 获取每个tql返回json结果数中的total_results值
				Pattern regex = Pattern.compile("\"total_results\":\\s*(\\d+)");
				// tql 接口可以返回多个查询结果，查询结果之间用\r\n（windows换行符）
				String[] resp = content.split("\r\n");
				try {
					// The loop runs from the last part down and an error part ends it, so parts
					// with lower indexes, such as ALL at 0, keep older values while the higher
					// ones are already updated.
					for(int i=resp.length-1; i>=0; --i){
						JSONObject jo = new JSONObject(resp[i]);
						ApiError error = client.parseError(jo);
						if(error == null){
							Matcher matcher = regex.matcher(resp[i]);
							if (matcher.find()) {
								synchronized(locker){
									totalMap.put(i, Integer.parseInt(matcher.group(1)));
								}
							}
						} else {
							Log.e("APP", error.toString());
							// Only error sub codes starting with "isv." go to Utility.reportError;
							// any other error is only logged before the loop stops.
							if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
								Utility.reportError(MyApp.getInstance(), "requestTotalRefundNum tql", error);
							}
							break;
						}
					}
					if(listener != null){
						// The listener receives the full raw response whether or not the loop
						// stopped early, so this call alone does not show that counts were
						// skipped.
						listener.onComplete(null, content);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			public void onException(Exception ex) {
				Utility.printStackTrace(ex);
			}
			
		}, true);
	}
}
