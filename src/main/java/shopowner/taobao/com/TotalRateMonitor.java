/*
 * Holds the counts of bad and neutral ratings received from buyers, fetched with one batched TQL
 * request and kept in a static map shared by all callers. requestTotalNum sends both queries. Its
 * callback calls init and stores each response part's total_results under that part's position.
 * getNum and setNum read or adjust those counts under one lock, and clear drops the map so the
 * next init starts from zeros.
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

public class TotalRateMonitor {
	// 与TQL中查询的顺序对应
	public static final int BAD = 0;
	public static final int NEUTRAL = 1;

	/**
	 * Each query asks for a single row because only the total_results figure of its result is
	 * read.
	 */
	private static final String TQL = "{select oid from traderates where page_size=1 and page_no=1 and result=bad and rate_type=get and role=buyer}{select oid from traderates where page_size=1 and page_no=1 and result=neutral and rate_type=get and role=buyer}";
	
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
				totalMap.put(BAD, 0);
				totalMap.put(NEUTRAL, 0);
			}
		}
	}
	
	public static void requestTotalNum(Activity context, final TopApiListener listener){
		final TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.tql(TQL, MyApp.CurrentUserId, new TopTqlListener(){
			public void onComplete(String content) {
				TotalRateMonitor.init(); 
				// 获取每个tql返回json结果数中的total_results值
				Pattern regex = Pattern.compile("\"total_results\":\\s*(\\d+)");
				// tql 接口可以返回多个查询结果，查询结果之间用\r\n（windows换行符）
				String[] resp = content.split("\r\n");

				try {
					// Parts are walked from last to first, and an error stops the loop, so parts
					// before the failing one keep their earlier counts; with two parts and an
					// error in part 1, part 0 (BAD) is not updated.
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
							break;
						}
					}
					if(listener != null){
						// The listener gets the raw response even when the loop stopped on an
						// error, but a JSONException skips this call.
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
