/*
 * Shows the logistics tracking for one order: the buyer, status and creation time come from the
 * launching intent, and the carrier, waybill number and transit steps come from a
 * taobao.logistics.trace.search call made through TopAndroidClient. bindData fills the header from
 * the extras and starts the first request, and pull-to-refresh repeats the same request. Success
 * and error callbacks both post back to the UI thread to hide the spinner, show the send button
 * and close the refresh header. The parsed step list is stored as the tag of pnlStepHeader, where
 * the SMS builder and the copy-all long press read it back. Labels and step rows share two
 * listeners: a short click shows a copy hint and a long click copies text to the clipboard.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.TransitStepInfo;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

public class TradeTrackingActivity extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {
	private Button btnBack, btnSend;
	private ProgressBar progHeader;
	private TextView labBuyer, labStatus, labCreaded;
	private PullToRefreshView mPullToRefreshView;
	private TextView labCompany, labOutSid, labTraceStatus;
	private LinearLayout pnlStepHeader, pnlTracks;

	/**
	 * Comes from the "Tid" extra and falls back to 0 when that extra is absent; it is sent as the
	 * API's tid parameter and put into the SMS text.
	 */
	private Long tid;
	/**
	 * SMS recipient for btnSend; it is kept as given, so a missing extra still produces an
	 * "smsto:" URI.
	 */
	private String receiverMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a selected app key no TOP client can be obtained, so the user is sent to
		// ShopManagerActivity and this screen closes before any view is inflated.
		if (MyApp.CurrentAppKey == null)
		{
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);	
			finish();
		}
		else
		{
			setContentView(R.layout.trade_tracking);
			initView();
			bindData();	
		}
	}
	
    private void initView()
    {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		labBuyer = (TextView)findViewById(R.id.labBuyer);
		labStatus = (TextView)findViewById(R.id.labStatus);
		labCreaded = (TextView)findViewById(R.id.labCreaded);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		
		labCompany = (TextView)findViewById(R.id.labCompany);
		labOutSid = (TextView)findViewById(R.id.labOutSid);
		labTraceStatus = (TextView)findViewById(R.id.labTraceStatus);
		pnlStepHeader = (LinearLayout)findViewById(R.id.pnlStepHeader);
		pnlTracks = (LinearLayout)findViewById(R.id.pnlTracks);
		
		// Every copyable view gets both listeners: the click only shows a hint, and the long click
		// does the copy.
		pnlStepHeader.setOnClickListener(onPrecopyListener);
		pnlStepHeader.setOnLongClickListener(onCopyListener);
		
		labCompany.setOnClickListener(onPrecopyListener);
		labCompany.setOnLongClickListener(onCopyListener);
		labOutSid.setOnClickListener(onPrecopyListener);
		labOutSid.setOnLongClickListener(onCopyListener);
		labTraceStatus.setOnClickListener(onPrecopyListener);
		labTraceStatus.setOnLongClickListener(onCopyListener);
    }
    
	private void bindData()
	{
		Intent intent = getIntent();
		tid = intent.getLongExtra("Tid", 0);
		
		labBuyer.setText(intent.getStringExtra("BuyerNick") + "(" + intent.getStringExtra("ReceiverCity") + ")");
		
		// EndTime defaults to the current time when the extra is missing, so setStatus always
		// receives a non-null Date.
		TabTradeActivity.setStatus(labStatus, intent.getStringExtra("Status"), intent.getBooleanExtra("BuyerRate", false), 
				intent.getBooleanExtra("SellerRate", false), new Date(intent.getLongExtra("EndTime", System.currentTimeMillis())));
		labCreaded.setText(intent.getStringExtra("Created"));
		receiverMobile = intent.getStringExtra("ReceiverMobile");

		// Starts in the loading state with sending hidden, because the SMS needs the carrier and
		// waybill that only the response provides.
		progHeader.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.GONE);
		
		requestTracks();
	}

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
    	// Issues the same request again; onHeaderRefreshComplete is called on both the success
    	// path and the error path, so the header never stays spinning.
    	requestTracks();
    }
    
    private void bindTracks(String outSid, String company, String status, List<TransitStepInfo> tracks){
		labOutSid.setText(outSid);
		labCompany.setText(company);
		labTraceStatus.setText(status);

		// An empty or null step list still updates the three labels but leaves the earlier rows
		// and the pnlStepHeader tag as they were.
		if (tracks != null && tracks.size()>0)
		{
			// True until the first row is drawn; the list is walked from the end, so the
			// highlighted row is the last entry that has a time.
			boolean currentLine = true;
			
			pnlTracks.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// newest step first
			for (int i = tracks.size() - 1; i >= 0; i--){
				
				TransitStepInfo item = tracks.get(i);
				// Steps with a null StatusTime get no row. For example, with list [A, B, C] where
				// C has no time, the rows are B then A, and B is marked as current.
				if (item.StatusTime != null)
				{
					LinearLayout viewLine = (LinearLayout)inflater.inflate(R.layout.list_item_trade_track, null);
					TextView labTime = (TextView)viewLine.findViewById(R.id.labTime);
					TextView labMsg = (TextView)viewLine.findViewById(R.id.labMsg);
					LinearLayout pnlClueTop = (LinearLayout)viewLine.findViewById(R.id.pnlClueTop);
					ImageView imgIcon = (ImageView)viewLine.findViewById(R.id.imgIcon);
					
					labTime.setText(item.StatusTime);
					labMsg.setText(item.StatusDesc);
					
					if (currentLine)
					{
						pnlClueTop.setVisibility(View.VISIBLE);
						imgIcon.setImageResource(R.drawable.icon_track_now);
						labMsg.setTextColor(Color.BLACK);
						currentLine = false;
					}
					// The row keeps its own step so that the pnlStepInfo long-press branch can
					// copy just that line.
					viewLine.setTag(item);
					viewLine.setOnClickListener(onPrecopyListener);
					viewLine.setOnLongClickListener(onCopyListener);
					pnlTracks.addView(viewLine);

				}
			}
			// Shared with the SMS builder and the copy-all handler, which read the whole list,
			// including entries that have no time.
			pnlStepHeader.setTag(tracks);
		}
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnSend:
				// Fills the template placeholders for order number, carrier, waybill number and
				// latest track; "暂无" is used when no steps have been loaded.
				String msgString = getString(R.string.trade_track_sms_sample);
				msgString = msgString.replace("#订单编号#", tid.toString());
				msgString = msgString.replace("#物流公司#", labCompany.getText());
				msgString = msgString.replace("#运单号#", labOutSid.getText());
				
				List<TransitStepInfo> tracks = (List<TransitStepInfo>)pnlStepHeader.getTag();
				String latestTrack = "暂无";
				if (tracks != null && tracks.size()>0)
				{
					// The last list element is the newest step, which matches the row that
					// bindTracks highlights.
					latestTrack = tracks.get(tracks.size()-1).StatusTime + " " + tracks.get(tracks.size()-1).StatusDesc;
				}
				msgString = msgString.replace("#运单跟踪#", latestTrack);
				// An ACTION_SENDTO intent with an smsto: URI opens a messaging app with the
				// recipient filled in, and sms_body supplies the draft text.
				Uri smsToUri = Uri.parse("smsto:"+receiverMobile);
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", msgString);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	
	
	private void requestTracks()
	{
		TopParameters params = new TopParameters();
		params.setMethod("taobao.logistics.trace.search");
		params.addParam("tid", tid.toString());
		params.addParam("seller_nick", MyApp.CurrentUserNick);
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener(){

			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				// The callback can arrive after the user has left this screen, so results for a
				// finishing activity are dropped.
				if (isFinishing())
					return;
				try{
					// A null response object counts as a parse failure and is reported with the
					// same message as a JSONException.
					JSONObject jtree = TopUtil.getResponseObject(json, new String[]{"logistics_trace_search_response"});
					if (jtree != null)
					{
						String outSid = null;
						// isNull covers both an absent key and a JSON null, so such fields stay
						// null instead of throwing or becoming the text "null".
						if (!jtree.isNull("out_sid"))
							outSid = jtree.getString("out_sid");
						String company = null;
						if (!jtree.isNull("company_name"))
							company = jtree.getString("company_name");
						String status = null;
						if (!jtree.isNull("status"))
							status = jtree.getString("status");
						
						JSONArray arrTracks = TopUtil.getResponseArray(jtree, new String[]{"trace_list", "transit_step_info"});
						
						// Final copies are needed so the Runnable below can capture them.
						final List<TransitStepInfo> tracks = TransitStepInfo.parseJsonArray(arrTracks);
						final String finalOutSid = outSid;
						final String finalCompany = company;
						final String finalStatus = status;
						
						// Views may only be touched on the UI thread, so all binding is posted
						// there.
						runOnUiThread(new Runnable() {
		                    public void run() {
		                    	progHeader.setVisibility(View.GONE);
		                    	btnSend.setVisibility(View.VISIBLE);
		                    	bindTracks(finalOutSid, finalCompany, finalStatus, tracks);
		                    	// The refresh header shows when this refresh happened, in
		                    	// hour-and-minute form.
		                    	mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
		                    }
						});
					}else
						showErrorText(getString(R.string.error_parsejson_fail));
				}catch(JSONException exp){
					exp.printStackTrace();
					showErrorText(getString(R.string.error_parsejson_fail));
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Only errors whose sub-code starts with "isv." are sent to reportError, together
				// with the request parameters.
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv."))
				{
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}}, true);
	}
	
	/**
	 * Posts to the UI thread and restores the same controls as the success path, so a failed load
	 * still leaves the send button usable and the header closed.
	 */
	private void showErrorText(final String ret){
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing()){
                    Log.d("APP", "TradeDetailActivity isFinishing auth canceled");
                }else{
                	progHeader.setVisibility(View.GONE);
                	btnSend.setVisibility(View.VISIBLE);
                	mPullToRefreshView.onHeaderRefreshComplete();
            		Utility.showToast(TradeTrackingActivity.this, ret, Toast.LENGTH_LONG);

                }
            }
		});
	}

	private View.OnClickListener onPrecopyListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The hint depends on the view: the header copies all steps, a step row copies its own
			// line, and any other view copies its label text.
			if (v.getId() == R.id.pnlStepHeader)
				Utility.showToast(v.getContext(), "长按复制追踪信息", Toast.LENGTH_SHORT);
			else if (v.getId() == R.id.pnlStepInfo)
				Utility.showToast(v.getContext(), "长按复制本行信息", Toast.LENGTH_SHORT);
			else
				Utility.showToast(v.getContext(), "长按复制文本", Toast.LENGTH_SHORT);
		}};
		
	private View.OnLongClickListener onCopyListener = new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) {
			android.text.ClipboardManager cm = (android.text.ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE); 
			
			// Copies the steps in list order, oldest first and therefore the reverse of the screen
			// order, one per line, skipping steps with no time; if nothing remains, nothing is
			// copied.
			if (v.getId() == R.id.pnlStepHeader)
			{
				List<TransitStepInfo> tracks = (List<TransitStepInfo>)pnlStepHeader.getTag();
				if (tracks != null && tracks.size() > 0)
				{
					StringBuilder sb = new StringBuilder();
					for(TransitStepInfo item : tracks)
					{
						if (item.StatusTime != null)
							sb.append(item.StatusTime + " " + item.StatusDesc + "\n");
					}
					if (sb.length() > 0)
					{
						cm.setText(sb.toString());
						Utility.showToast(v.getContext(), "已复制", Toast.LENGTH_SHORT);
					}
				}
			}else if (v.getId() == R.id.pnlStepInfo){
				TransitStepInfo item = (TransitStepInfo)v.getTag();
				if (item!=null)
				{
					cm.setText(item.StatusTime + " " + item.StatusDesc);
					Utility.showToast(v.getContext(), "已复制", Toast.LENGTH_SHORT);
				}
			}else{
				// The fallback casts to TextView, so every other view given this listener must be
				// a TextView.
				TextView label = (TextView)v;
				CharSequence str = label.getText();
				if (str.length()>0)
				{
	                cm.setText(str);
					Utility.showToast(v.getContext(), "已复制", Toast.LENGTH_SHORT);
				}
			}
			// Returning true consumes the long press, so the hint click does not also fire.
			return true;
		}};
}
