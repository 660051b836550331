/*
 * Lists the seller's trades that are waiting to be shipped, fetched page by page with the TOP call
 * "taobao.trades.sold.get", and lets the user set a logistics company and waybill number per
 * trade, then ship one trade or all of them. onCreate calls loadData, which calls
 * requestTradeList; its callback drops duplicates, attaches logistics info saved in the local
 * database or default options (loadLocalTrades), appends to the static trades list and binds the
 * adapter. Both ship paths build SendGoodsData items and put them on a blocking queue that one
 * AsyncTaskSendGoods drains through submitSendGoods, reporting each result to onProgressUpdate.
 * currentTrade links a row's button to the later onActivityResult, and onDestroy stops the worker,
 * saves entered logistics and clears the shared list.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.entity.LocalTrade;
import shopowner.taobao.com.entity.SendGoodsOption;
import shopowner.taobao.com.sqlite.DBTopTrade;
import shopowner.taobao.com.util.RegexUtil;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

/**
 * Row buttons reach selectCompany, scanExpressCode and sendGoodsSingle with the clicked view, and
 * each finds its Trade in the tag of the enclosing panel.
 */
public class SendGoodsMultipleActivity extends Activity implements View.OnClickListener{
	private TextView labTitle;
	private Button btnBack;
	private Button btnSubmit;
	private ProgressBar progHeader;
	private ListView listView;
	
	private SendGoodsAdapter adapter;
	/**
	 * Static, so findTrade(Long) can search it from other code; loadData replaces it and onDestroy
	 * empties and nulls it, after which lookups return null.
	 */
	public static List<Trade> trades;
	
	/**
	 * Set to false once a response lacks has_next or reports false; nothing in this class sets it
	 * back to true.
	 */
	private boolean haveMore=true;//是否可以加载更多
	private View listFooter;
	private Button btnLoadMore= null;
	private LinearLayout pnlWaitingMore;
	private LinearLayout pnlWhenEmpty;
	/**
	 * Replaced by MyApp.getPageSize() in onCreate before the first request is sent.
	 */
	private Integer PAGE_SIZE=20;	

	private static final int REQUEST_CODE_COMPANY=101;
	/**
	 * Created on the first shipment and set to null by onPostExecute once the worker loop ends.
	 */
	private BlockingQueue<SendGoodsData> sendGoodsList=null;
	/**
	 * Started only when null; later shipments are just added to the queue it is already taking
	 * from.
	 */
	private AsyncTaskSendGoods asyncSendGoods=null;  

	/**
	 * Row whose company or scan button was pressed last; onActivityResult writes the returned
	 * values into its LocalTrade.
	 */
	private Trade currentTrade=null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an app key the layout is never set, so adapter stays null and onResume does
        // nothing.
        if(MyApp.CurrentAppKey == null){
  		   //如果没有登录就跳转到登录界面
  		   Intent intent = new Intent(this, ShopManagerActivity.class);
  		   this.startActivity(intent);
  		   finish();
  		}else{
	        setContentView(R.layout.send_goods_multiple);
			initView();
			// Read before loadData so the first request already uses the configured page size.
			PAGE_SIZE = MyApp.getPageSize();
			loadData();
  		}
    }
    
    @Override 
    protected void onResume() {
    	super.onResume(); 
    	// Redraws rows in case the shared Trade objects changed while another screen was in front.
    	if(adapter!=null){
    		adapter.notifyDataSetChanged();
    	}
    } 
    
    private void initView(){
        labTitle = (TextView)findViewById(R.id.labTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnSubmit=(Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        btnSubmit.setVisibility(View.GONE);
        progHeader = (ProgressBar) findViewById(R.id.progHeader);
        pnlWhenEmpty = (LinearLayout) findViewById(R.id.pnlWhenEmpty);
        pnlWhenEmpty.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,int position, long rowId) {
				// Adapter positions exclude header views, so their count is subtracted; the footer
				// is added as not selectable and never reaches this listener.
				Trade trade= (Trade)adapter.getItem(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(SendGoodsMultipleActivity.this, TradeDetailActivity.class);
				intent.putExtra("Tid",trade.Tid);
				intent.putExtra("Json",trade.toJson()); 
				startActivity(intent);
			}
		});
		
		listFooter = (View)getLayoutInflater().inflate(R.layout.list_foot_more, null);
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button)listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setText(R.string.trade_search_result_more);
		btnLoadMore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// The waiting panel replaces the button until the response callback or
				// showErrorText shows the button again.
				requestTradeList();
				pnlWaitingMore.setVisibility(View.VISIBLE);
				btnLoadMore.setVisibility(View.GONE);
			}
		});
		pnlWaitingMore = (LinearLayout)listFooter.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);
		
		listView.addFooterView(listFooter, null, false);  
	}
    
    private void loadData(){
    	// A fresh list means the first request has no end_created and starts from the newest
    	// trades.
    	trades = new ArrayList<Trade>();
    	waitingForRefreshTrades(true);
    	requestTradeList();
    }
    
	private void requestTradeList(){
		TopParameters params = new TopParameters();
		params.setMethod("taobao.trades.sold.get");
		params.addFields("tid,buyer_nick,type,created,status,num,post_fee,total_fee,discount_fee,payment,receiver_city,receiver_mobile,receiver_name,receiver_state,receiver_district,receiver_address,receiver_phone,seller_flag,has_buyer_message,buyer_rate,seller_rate,end_time,orders.oid,orders.title,orders.price,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.total_fee,orders.sku_id,orders.sku_properties_name,orders.discount_fee,orders.adjust_fee,orders.refund_id,orders.refund_status,orders.pic_path");
		params.addParam("type", "guarantee_trade,cod,fenxiao"); //此处内容以文档为准
		// The has_next flag read in the callback depends on this; it drives haveMore.
		params.addParam("use_has_next", "true");
		params.addParam("page_size", PAGE_SIZE.toString());
		if(trades!=null && trades.size()>0){
			Date lastCreated = trades.get(trades.size()-1).Created;
			// Each further page asks for trades created up to the second of the last loaded
			// trade, so trades sharing that second are fetched too. Trades already loaded are
			// skipped when the result arrives.
			params.addParam("end_created", StringUtils.formatDateTime(lastCreated, "yyyy-MM-dd HH:mm:ss"));
		}
		Utility.println("end_created="+params.getParam("end_created"));
		params.addParam("status", "WAIT_SELLER_SEND_GOODS"); //此处内容以文档为准
		//发布订单查询任务	
		final TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		// Callbacks may run off the UI thread, so all view updates below go through runOnUiThread.
		client.api(params, MyApp.CurrentUserId, new TopApiListener(){
			@Override
			public void onComplete(JSONObject json,String rawResponse) {
				// Responses arriving after the activity started finishing are ignored.
				if(!isFinishing()){
					try {
						JSONArray objTrades = TopUtil.getResponseArray(json, new String[]{"trades_sold_get_response","trades","trade"});
						final List<Trade> result=new ArrayList<Trade>();
						if(objTrades!=null){
							for(int i=0;i<objTrades.length();i++){
								Trade trade = Trade.parseJson(objTrades.getJSONObject(i));							
								// Drops trades already loaded; for example, if two loaded trades
								// share the last second 10:00:05, the next page returns them again
								// and both are skipped here.
								if(trade!=null && findTrade(trades, trade.Tid)==null)
									result.add(trade);
							}
						}
						JSONObject objHaveMore = TopUtil.getResponseObject(json, new String[]{"trades_sold_get_response"});						
						// A missing response object counts as no more pages.
						if(objHaveMore==null || objHaveMore.getBoolean("has_next")==false)
							haveMore = false;
						runOnUiThread(new Runnable(){						
							@Override
							public void run() {
								if(result.size()>0){
									// Runs before addAll and bindList so new rows are drawn with
									// their saved or default logistics; this reads the database on
									// the UI thread.
									loadLocalTrades(result);//加载本地库中订单发货信息
									trades.addAll(result);
									bindList();
								}
								if(haveMore){
									 listFooter.setVisibility(View.VISIBLE);
									 btnLoadMore.setVisibility(View.VISIBLE);
									 pnlWaitingMore.setVisibility(View.GONE);
								}else{
									listFooter.setVisibility(View.GONE);
									// The empty panel appears only when paging is over and no
									// trade was ever loaded.
									if(trades.size()<=0){
										pnlWhenEmpty.setVisibility(View.VISIBLE);
										listView.setVisibility(View.GONE);
									}
								}
								waitingForRefreshTrades(false);
							}
						});
					} catch (JSONException ex) {
						ex.printStackTrace();
						showErrorText(getString(R.string.error_parsejson_fail));				
					}					
				}
			}
			@Override
			public void onError(ApiError error) {	
				Log.e("APP",error.toString());
				showErrorText(Utility.getErrorText(error));	
				// Only errors whose sub code starts with "isv." are reported through
				// Utility.reportError.
				if(error.getSubCode()!=null && error.getSubCode().startsWith("isv."))
					Utility.reportError(MyApp.getInstance(), params.toString(),error);
			}
			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);//后台运行true;前台运行false.
	}
	
	/**
	 * Joins the new trade ids with commas, e.g. 11 and 12 give "11,12", loads their saved
	 * LocalTrade rows and attaches each to its trade. In online (0) or offline (1) mode, trades
	 * still without one get a LocalTrade holding the default company code, name and waybill
	 * pattern; ExpressCode stays null, so a number must still be entered or scanned.
	 */
	private void loadLocalTrades(final List<Trade> result){
		StringBuilder tradeIds = new StringBuilder();
		for(Trade trade:result){
			if(tradeIds.length()>0)
				tradeIds.append(",");
			tradeIds.append(trade.Tid);
		}
		DBTopTrade db = new DBTopTrade(this);
		List<LocalTrade> localTrades = db.getList(tradeIds.toString());
		Trade trade=null;
		if(localTrades!=null && localTrades.size()>0){
			for(LocalTrade localTrade:localTrades){
				trade = findTrade(result, localTrade.TradeId);
				if(trade!=null){
					trade.LocalTrade = localTrade;
				}
			}
		}
		int sendMode = MyApp.getDefaultLogisticsMode();
		if(sendMode<=1){//如果默认模版发货方式是自己联系或者在线模式
			SendGoodsOption option=null;
			if(sendMode==0){
				option = MyApp.getOnlineDefaultLogisticsOption();
			}else{
				option =MyApp.getOfflineDefaultLogisticsOption();
			}
			if(option!=null){
				for(Trade trade1:result){
					if(trade1.LocalTrade==null){
						trade1.LocalTrade = new LocalTrade();
						trade1.LocalTrade.ExpressCompany=option.CompanyCode;
						trade1.LocalTrade.ExpressCompanyName=option.CompanyName;
						trade1.LocalTrade.ExpressCodeFormat=option.RegMailNO;
					}
				}
			}
		}
	}
	
	/**
	 * Creates the adapter once and later reloads it with the same list; the footer follows
	 * haveMore.
	 */
	private void bindList(){
		if(adapter==null){
	    	adapter =new SendGoodsAdapter(this, trades);
			listView.setAdapter(adapter);
	    }else{
	    	adapter.reload(trades);
	    	adapter.notifyDataSetChanged();	    	
	    }
		if(haveMore){
			 listFooter.setVisibility(View.VISIBLE);
			 btnLoadMore.setVisibility(View.VISIBLE);
			 pnlWaitingMore.setVisibility(View.GONE);
		}else{
			listFooter.setVisibility(View.GONE);
		}
		waitingForRefreshTrades(false);
	}
	
	public static Trade findTrade(Long tid){
		return findTrade(trades, tid);
	}	
	/**
	 * Linear search returning the first trade with an equal Tid, or null for a null list or no
	 * match.
	 */
	public static Trade findTrade(List<Trade> trades,Long tid){
		if(trades!=null){
			for(Trade trade:trades){
				if(trade.Tid.equals(tid))
					return trade;
			}	
		}
		return null;
	}
	
	/**
	 * Posted to the UI thread because API callbacks call it; it hides progress and restores the
	 * submit button and load-more footer so the user can retry.
	 */
	private void showErrorText(String ret){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if(SendGoodsMultipleActivity.this.isFinishing()){
					Log.d("APP","TabTradeActivity isFinishing auth canceled");
				}else{
					progHeader.setVisibility(View.GONE);
					waitingForRefreshTrades(false);
					if(haveMore){
						 listFooter.setVisibility(View.VISIBLE);
						 btnLoadMore.setVisibility(View.VISIBLE);
						 pnlWaitingMore.setVisibility(View.GONE);
					}else{
						listFooter.setVisibility(View.GONE);
					}
					Utility.showToast(SendGoodsMultipleActivity.this, ret, Toast.LENGTH_LONG);	
				}
			}			
		});
	}
	
	/**
	 * The submit button is shown only while at least one trade is loaded.
	 */
	private void waitingForRefreshTrades(boolean show){
		if(show){
			progHeader.setVisibility(View.VISIBLE);
			btnSubmit.setVisibility(View.GONE);
		}else{
			progHeader.setVisibility(View.GONE);
			if(trades!=null && trades.size()>0)
				btnSubmit.setVisibility(View.VISIBLE);
			else
				btnSubmit.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnSubmit:
				// Shipping needs a VIP user; others are sent to the subscription screen.
				if(!MyApp.isVipUser()){
					Intent fansIntent = new Intent(this, MemberSubscActivity.class);
					startActivity(fansIntent);	
		        }else{
		        	if(trades!=null && trades.size()>0){
		        		List<SendGoodsData> waitSendList = new ArrayList<SendGoodsData>();
		        		int mode = MyApp.getDefaultLogisticsMode();
		        		for(Trade trade:trades){
		        			// Trades already queued are skipped, so pressing submit again does not
		        			// queue them twice.
		        			if(!"Sending".equals(trade.CodStatus)){
		        				// Modes above 1 ship as dummy, so every trade not already sending
		        				// is queued without company or waybill.
		        				if(mode>1){
					        		SendGoodsData data = new SendGoodsData();
					    			data.LogisticsMode="dummy";
					    			data.TradeId=trade.Tid;
					    			waitSendList.add(data);
					    			trade.CodStatus="Sending";
					        	}else if(trade.LocalTrade!=null && trade.LocalTrade.ExpressCompany!=null && trade.LocalTrade.ExpressCode!=null){
					        		boolean valid =true;
					        		// For example, with trade A complete and matching, B lacking a
					        		// waybill and C failing the pattern, only A is queued, B is
					        		// unchanged and C becomes FormatError.
					        		if(trade.LocalTrade.ExpressCodeFormat!=null){
					        			if(!RegexUtil.isMatchRegex(trade.LocalTrade.ExpressCodeFormat, trade.LocalTrade.ExpressCode))
					        				valid = false;
					        		}
					        		if(valid){
					        			SendGoodsData data = new SendGoodsData();
						    			data.LogisticsMode=(mode==0)?"online":"offline";
						    			data.ExpressCompany=trade.LocalTrade.ExpressCompany;
						    			data.ExpressCode=trade.LocalTrade.ExpressCode;
						    			data.TradeId=trade.Tid;
						    			waitSendList.add(data);
						    			trade.CodStatus="Sending";
					        		}else{
					        			trade.CodStatus="FormatError";
					        		}
					        	}
		        			}
			        	}
		        		adapter.notifyDataSetChanged();
		        		// Nothing queued, e.g. no waybill entered anywhere, gives only a toast.
		        		if(waitSendList.size()<=0){
		        			Utility.showToast(this, R.string.trade_sendgoods_nothing, Toast.LENGTH_SHORT);
		        		}else{
		        			btnSubmit.setVisibility(View.GONE);
				        	progHeader.setVisibility(View.VISIBLE);				        	
		        			// LinkedBlockingQueue has no capacity limit here, so put never waits
		        			// for room.
		        			if(sendGoodsList==null)
				        		sendGoodsList = new LinkedBlockingQueue<SendGoodsData>();
		        			for(SendGoodsData data : waitSendList){
		        				try {
									sendGoodsList.put(data);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		        			}
				        	// A single worker serves all queued items from both ship paths.
				        	if(asyncSendGoods==null){
				        		asyncSendGoods = new AsyncTaskSendGoods();
				        		asyncSendGoods.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
				        	}
		        		}		        		
		        	}
		        }
				break;
		}
	}
	
	
	/**
	 * Keeps every row that has a waybill or company and stamps TradeId so the saved rows can be
	 * matched in loadLocalTrades. Trades removed after a successful send are no longer adapter
	 * items and are not saved.
	 */
	private void saveLogistics(){
		List<Trade> trades= (List<Trade>)adapter.getAllItem();
		List<LocalTrade> localTrades = new ArrayList<LocalTrade>();
		for(Trade trade:trades){
			if(trade.LocalTrade!=null && (trade.LocalTrade.ExpressCode!=null || trade.LocalTrade.ExpressCompany!=null)){
				trade.LocalTrade.TradeId=trade.Tid;
				localTrades.add(trade.LocalTrade);
			}
		}
		Utility.println("saveLogistics:"+localTrades);
		if(localTrades.size()>0){
			DBTopTrade db =new DBTopTrade(this);
			db.saveList(localTrades);
		}
	}
	
	/**
	 * Mode 0 maps to online, 1 to offline and 2 to dummy; any other mode keeps the online default.
	 * The receiver's province, city and district go to the picker, whose result returns under
	 * REQUEST_CODE_COMPANY.
	 */
	public void selectCompany(View v) {
		String serviceType = "online";
		switch(MyApp.getDefaultLogisticsMode()){
			case 0:
			   serviceType = "online";
			   break;
			case 1:
			   serviceType="offline";
			   break;
			case 2:
			   serviceType="dummy";
			   break;
		}
		// The company button sits directly in the tagged panel, unlike the scan and send buttons,
		// which are one level deeper.
		LinearLayout pnlSendGoods = (LinearLayout)v.getParent();
		Trade trade = (Trade) pnlSendGoods.getTag();
		if(trade!=null){
			Utility.println("clicked btnCompany trade:"+trade.BuyerNick);
			this.currentTrade = trade;
			Intent intent = new Intent(this, LogisticsCompanyActivity.class);
			intent.putExtra("ServiceType", serviceType);
			intent.putExtra("Province", trade.ReceiverState);
			intent.putExtra("City", trade.ReceiverCity);
			intent.putExtra("District", trade.ReceiverDistrict);
			startActivityForResult(intent, REQUEST_CODE_COMPANY);
		}
	}
	
	/**
	 * Remembers the row and opens the barcode scanner; its result comes back under request code
	 * 104.
	 */
	public void scanExpressCode(View v) {
		LinearLayout pnlSendGoods = (LinearLayout)v.getParent().getParent();
		Trade trade = (Trade) pnlSendGoods.getTag();
		if(trade!=null){
			Utility.println("clicked btnScan trade:"+trade.BuyerNick);
			this.currentTrade = trade;
			Intent intent =new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 104);
		}
	}
	
	/**
	 * Checks in order that a company is set, a waybill is set and the waybill matches its pattern;
	 * any failure returns before queueing. A missing waybill is shown as an error on the row's
	 * txtOutSid field.
	 */
	public void sendGoodsSingle(View v) {
		if(!MyApp.isVipUser()){
			Intent fansIntent = new Intent(this, MemberSubscActivity.class);
			startActivity(fansIntent);	
        }else{
        	LinearLayout pnlSendGoods = (LinearLayout)v.getParent().getParent();
			Trade trade = (Trade) pnlSendGoods.getTag();
			if(trade!=null){
				Utility.println("clicked btnSend trade:"+trade.BuyerNick);
				SendGoodsData data = null;
				int mode = MyApp.getDefaultLogisticsMode();
				if(mode<=1){
					if(trade.LocalTrade==null || trade.LocalTrade.ExpressCompany==null){
						Utility.showToast(this, R.string.error_miss_company, Toast.LENGTH_LONG);
						return;
					}
				    if(trade.LocalTrade.ExpressCode==null){
						EditText txtOutSid= (EditText) pnlSendGoods.findViewById(R.id.txtOutSid);
        				txtOutSid.setError(getString(R.string.error_miss_outsid));						
						return;
					}
					if(trade.LocalTrade.ExpressCodeFormat!=null && !RegexUtil.isMatchRegex(trade.LocalTrade.ExpressCodeFormat, trade.LocalTrade.ExpressCode)){//如果有验证格式
						trade.CodStatus="FormatError";
						adapter.notifyDataSetChanged();
						return;						
					}
					data = new SendGoodsData();
					data.LogisticsMode=(mode==0)?"online":"offline";
					data.ExpressCompany=trade.LocalTrade.ExpressCompany;
					data.ExpressCode=trade.LocalTrade.ExpressCode;
					data.TradeId=trade.Tid;
					trade.CodStatus="Sending";//sending
					adapter.notifyDataSetChanged();
				}else{
					data = new SendGoodsData();
					data.LogisticsMode="dummy";
					data.TradeId=trade.Tid;
					trade.CodStatus="Sending";//sending
					adapter.notifyDataSetChanged();
				}
				if(data!=null){
					if(sendGoodsList==null)
		        		sendGoodsList = new LinkedBlockingQueue<SendGoodsData>();
		        	try {
						sendGoodsList.put(data);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		        	if(asyncSendGoods==null){
		        		asyncSendGoods = new AsyncTaskSendGoods();
		        		asyncSendGoods.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		        	}
				}
			}
        }
	}
	
	/**
	 * Values are kept only in memory on the Trade; they reach the database through saveLogistics
	 * in onDestroy. A LocalTrade is created with the trade id if the row had none.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("SendGoodsMultipleActivity.onActivityResult requestCode:"+requestCode);
		switch(requestCode){
		   case REQUEST_CODE_COMPANY:
			   if (resultCode == Activity.RESULT_OK && this.currentTrade!=null) {
					if(currentTrade.LocalTrade==null){
						 currentTrade.LocalTrade = new LocalTrade();
						 currentTrade.LocalTrade.TradeId = currentTrade.Tid;
					}
					// The picker returns the company code, its name and the waybill pattern later
					// used by RegexUtil.isMatchRegex.
					String code = data.getStringExtra("Code");
					String name = data.getStringExtra("Name");
					String regMailNo = data.getStringExtra("RegMailNo");
					currentTrade.LocalTrade.ExpressCompany=code;
					currentTrade.LocalTrade.ExpressCompanyName=name;
					currentTrade.LocalTrade.ExpressCodeFormat=regMailNo;
					adapter.notifyDataSetChanged();
					Utility.println("Code="+code+",Name="+name+",RegMailNo="+regMailNo);
			   }
			break;
		   case 104:
			   if (resultCode == Activity.RESULT_OK) {
					String barcode = data.getStringExtra("Code");	
					// A null or empty scan result only shows a toast and leaves the waybill
					// unchanged.
					if(barcode==null || barcode.length()<=0){
						Utility.showToast(this, R.string.error_invalid_scanbarcode, Toast.LENGTH_LONG);
					}else{
						if(this.currentTrade!=null){
							if(currentTrade.LocalTrade==null){
								 currentTrade.LocalTrade = new LocalTrade();
								 currentTrade.LocalTrade.TradeId = currentTrade.Tid;
							}
							currentTrade.LocalTrade.ExpressCode=barcode;
							adapter.notifyDataSetChanged();
						}
					}
			   }
			   break;
		}
	}
	
	/**
	 * Picks the dummy, online or offline ship call from LogisticsMode; company_code and out_sid
	 * are sent only for the latter two, tid always. Returns option.Error as set by the listener,
	 * and the worker treats null as success.
	 */
	private String submitSendGoods(SendGoodsData option){
		TopParameters params = new TopParameters();
		if("dummy".equals(option.LogisticsMode)){
			params.setMethod("taobao.logistics.dummy.send");
		}else{
			if("online".equals(option.LogisticsMode)){
				params.setMethod("taobao.logistics.online.send");
			}else if("offline".equals(option.LogisticsMode)){
				params.setMethod("taobao.logistics.offline.send");
			}
			params.addParam("company_code", option.ExpressCompany);
			params.addParam("out_sid", option.ExpressCode);			
		}
		params.addParam("tid", option.TradeId.toString());
		final TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener(){
			@Override
			public void onComplete(JSONObject json,String rawResponse) {
				Utility.println("submitSendGoods[tid="+option.TradeId+"] success");
			}
			
			@Override
			public void onError(ApiError error) {	
				Log.e("APP",error.toString());
				option.Error = Utility.getErrorText(error);
			}
			
			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				option.Error = getString(R.string.error_NetWorkErr);
			}
		}, false);//后台运行true;前台运行false.
		return option.Error;
	}
	
	/**
	 * Drains the queue one item at a time on a pool thread and reports each result to the UI
	 * thread.
	 */
	class AsyncTaskSendGoods extends AsyncTask<Void, Object, Void> {
		/**
		 * Counts successes since the last report with an empty queue; reset after its toast.
		 */
		private int success=0;
		@Override
		protected Void doInBackground(Void... v) {
			while(true){
				if(sendGoodsList==null){
	   				break;
	   			}
    		    SendGoodsData option;
				try {
					// Blocks until an item arrives, so the task stays alive between shipments.
					option = sendGoodsList.take();
					// An item with a null or non-positive TradeId ends the loop.
					if(option.TradeId!=null && option.TradeId>0){
						String error = submitSendGoods(option);
						Utility.println("submitSendGoods["+option.TradeId+"] result:"+error);
						 // The third value is true when the queue was empty after this take; items
						 // queued later get their own final report.
						 publishProgress(option.TradeId,error,sendGoodsList.size()<=0,option.ExpressCompany);
					}else{
						 break;
					}
				} catch (InterruptedException e) {
					// An interrupt is printed and the loop continues taking.
					e.printStackTrace();
				} 				 
	   		} 
			return null;
		}		
		
		@Override
        protected void onProgressUpdate(Object... progress){
			super.onProgressUpdate(progress);
			// After onPostExecute nulls the queue, late updates are ignored.
			if(sendGoodsList!=null){
				Long tid=(Long)progress[0];
				String error =(String)progress[1];
				Boolean finished = (Boolean)progress[2];
				String companyCode =(String)progress[3];
				if(error==null){
					// A shipped trade leaves this list and is marked WAIT_BUYER_CONFIRM_GOODS in
					// the trades TabTradeActivity.findTrades returns.
					adapter.removeItem(tid);
					success++;
					List<Trade> trades = TabTradeActivity.findTrades(tid);
					for(Trade trade:trades){
						trade.Status="WAIT_BUYER_CONFIRM_GOODS";
					}
				}else{
					Trade trade = findTrade(tid);
					if(trade!=null){
						// The error text replaces "Sending", so the adapter shows it and bulk
						// submit can queue the trade again.
						trade.CodStatus=error;
					}
				}
				adapter.notifyDataSetChanged();
				if(finished){
					btnSubmit.setVisibility(View.VISIBLE);				        	
				    progHeader.setVisibility(View.GONE);
					if(success>0)
						Utility.showToast(SendGoodsMultipleActivity.this, getString(R.string.trade_sendgoods_success,success), Toast.LENGTH_LONG);
					else
						Utility.showToast(SendGoodsMultipleActivity.this, getString(R.string.trade_sendgoods_faild,success), Toast.LENGTH_LONG);
					success=0;
				}
				// Company code is null only for dummy shipments.
				if(companyCode!=null){
					LogisticsCompanyActivity.resort(companyCode);
				}
			}
        }
 
		@Override
		protected void onPostExecute(Void result) {
			// Nulling the queue makes the next shipment create a new one.
			sendGoodsList=null;
			Utility.println("AsyncTaskSendGoods:finish");
		}
 
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskSendGoods Canceled");
		}
	}
	
	/**
	 * One queued shipment; Error is filled only by submitSendGoods when the call fails.
	 */
	class SendGoodsData{
		public String LogisticsMode; //dummy:虚拟发货，online:在线发货，offline离线发货
		public String ExpressCompany;//物流公司编号
		public String ExpressCode;//物流运单号
		public Long TradeId;
		public String Error;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a data without a trade id ends the send task
		if(sendGoodsList!=null){
			// offer does not block, so onDestroy returns at once while the worker picks up the
			// item.
			sendGoodsList.offer(new SendGoodsData());
		}
		if(adapter!=null){
			if(adapter.getCount()>0){
				// Logistics entered for trades still listed are stored so loadLocalTrades can
				// restore them next time.
				saveLogistics();
			}
			adapter.onDestroy();
		}
		if(trades!=null){
			// The list is static, so clearing it here also empties what findTrade(Long) searches.
			trades.clear();
			trades=null;
		}
	}
}
