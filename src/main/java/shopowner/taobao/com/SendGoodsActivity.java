/*
 * Lets the seller mark one trade as shipped through the TOP logistics API, choosing online,
 * offline or dummy sending with the radio group. bindData reads the trade from the launching
 * intent and preselects the mode from app settings, then fills the company and waybill number from
 * a saved local draft or from the per-mode default option. The company comes from
 * LogisticsCompanyActivity and the waybill number is typed, scanned by CaptureActivity or derived
 * from the last submitted number. Submitting validates the fields, calls the API, and on success
 * optionally opens an SMS to the receiver before returning RESULT_OK. If the screen closes without
 * a successful send, onDestroy stores what was entered as a local draft keyed by the trade id.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.zxing.activity.CaptureActivity;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import shopowner.taobao.com.entity.LocalTrade;
import shopowner.taobao.com.entity.SendGoodsOption;
import shopowner.taobao.com.sqlite.DBTopTrade;
import shopowner.taobao.com.util.RegexUtil;
import shopowner.taobao.com.util.Utility;

/**
 * One onClick handles every button and the batch-send label, dispatching on the view id.
 */
public class SendGoodsActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the company picker; the barcode scanner uses the literal 104 in both
	 * onClick and onActivityResult.
	 */
	private static final int REQUEST_CODE_COMPANY = 101;
	private Button btnBack,btnSubmit, btnCompany, btnNext, btnScan;
	private TextView labBatchSend,labBuyer,labStatus,labCreaded,labDummy;
	private ProgressBar progHeader;
	private EditText txtOutSid;
	private CheckBox chkSendSms;
	
	private LinearLayout pnlGoodsOption;
	private RadioGroup grpFlags;
	
	/**
	 * Trade id from the intent extra "Tid"; it defaults to 0 and is sent as the "tid" API
	 * parameter and used as the draft key.
	 */
	private Long tid;
	/**
	 * Trade type from the intent; "cod" forces online sending both in preselection and in
	 * checkData.
	 */
	private String type;
	private String receiverMobile;
	private String receiverName;
	/**
	 * Set once the user picks a company in the picker, so later radio changes no longer overwrite
	 * the choice with the mode's default company.
	 */
	private boolean selectedCompany=false;
	private String province,city,district;
	/**
	 * Set only by setResult after a successful send, so onDestroy skips saving a draft for an
	 * order that has already shipped.
	 */
	private boolean submited=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a current app key no API client can be built, so the user is sent to
		// ShopManagerActivity and this screen closes before any view is set up.
		if(MyApp.CurrentAppKey==null){
			Intent intent = new Intent(SendGoodsActivity.this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		setContentView(R.layout.send_goods);

		initView();
		bindData();
	}
	
	private void initView(){
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);	
		
		btnCompany = (Button) findViewById(R.id.btnCompany);
		btnCompany.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(this);

		labBatchSend= (TextView) findViewById(R.id.labBatchSend);
		labBatchSend.setOnClickListener(this);
		// Wraps the label's existing text in an underline tag so it reads as a link.
		labBatchSend.setText(Html.fromHtml("<u>"+ labBatchSend.getText()+"</u>")); 
		
		progHeader=(ProgressBar) findViewById(R.id.progHeader);
		
		labBuyer = (TextView) findViewById(R.id.labBuyer);
		labStatus = (TextView) findViewById(R.id.labStatus);
		labCreaded = (TextView) findViewById(R.id.labCreaded);
		labDummy = (TextView) findViewById(R.id.labDummy);
		
		txtOutSid = (EditText) findViewById(R.id.txtOutSid);
		chkSendSms = (CheckBox) findViewById(R.id.chkSendSms);
		
		
		pnlGoodsOption=(LinearLayout) findViewById(R.id.pnlGoodsOption);
		
		grpFlags=(RadioGroup) findViewById(R.id.grpFlags);
		grpFlags.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Online and offline need a company and waybill number, so the option panel is
				// shown; any other choice (dummy) hides it and shows the dummy label.
				if (checkedId == R.id.rdoOnline ||checkedId == R.id.rdoOffline){
					pnlGoodsOption.setVisibility(View.VISIBLE);	
					labDummy.setVisibility(View.GONE);	
					
					// Defaults overwrite the company button and the waybill format tag but never
					// the waybill text itself.
					if(!selectedCompany){
						if (checkedId == R.id.rdoOnline ){
							SendGoodsOption option=MyApp.getOnlineDefaultLogisticsOption();
							if (option!=null){
								btnCompany.setTag(option.CompanyCode);
								btnCompany.setText(option.CompanyName);
								txtOutSid.setTag(option.RegMailNO);
							}				
						}else{
							SendGoodsOption option= MyApp.getOfflineDefaultLogisticsOption();
							if (option!=null){
								btnCompany.setTag(option.CompanyCode);
								btnCompany.setText(option.CompanyName);
								txtOutSid.setTag(option.RegMailNO);
							}								
						}	
					}

				}else{
					pnlGoodsOption.setVisibility(View.GONE);	
					labDummy.setVisibility(View.VISIBLE);	
		
				}
			}
		});	
	}
	
	private void bindData() {
		Intent intent = getIntent();
		tid = intent.getLongExtra("Tid", 0);	
		type= intent.getStringExtra("Type");
		receiverMobile = intent.getStringExtra("ReceiverMobile");
		receiverName= intent.getStringExtra("ReceiverName");
		
		province = getIntent().getStringExtra("Province");
		city = getIntent().getStringExtra("City");
		district = getIntent().getStringExtra("District");


		String buyerText = intent.getStringExtra("BuyerNick")+"(" + intent.getStringExtra("ReceiverCity") + ")";
		labBuyer.setText(buyerText);
		// EndTime falls back to the current time when the extra is absent.
		TabTradeActivity.setStatus(labStatus,intent.getStringExtra("Status"),intent.getBooleanExtra("BuyerRate",false),intent.getBooleanExtra("SellerRate",false),new Date(intent.getLongExtra("EndTime",System.currentTimeMillis())));
		labCreaded.setText(intent.getStringExtra("Created"));
		
		// 0 = online, 1 = offline, anything else = dummy
		int logisticsMode=MyApp.getDefaultLogisticsMode();
		// A "cod" trade always starts on online, whatever the configured mode.
		if ("cod".equals(type)||logisticsMode==0){
			grpFlags.check(R.id.rdoOnline);
		}else if(logisticsMode==1){
			grpFlags.check(R.id.rdoOffline);
		}else{
			grpFlags.check(R.id.rdoDummy);
		}	
		
		// Checking a radio above already fired onCheckedChanged and applied the default option, so
		// a local draft read here overwrites those defaults; drafts are only restored for modes 0
		// and 1.
		if(logisticsMode<=1){
			DBTopTrade dbTopTrade=new DBTopTrade(SendGoodsActivity.this); 
			// A draft exists when onDestroy previously saved unsent input for this trade id.
			LocalTrade localTrade=dbTopTrade.getTrade(tid);
			Utility.println("localTrade:"+localTrade);
			if (localTrade!=null){
				btnCompany.setTag(localTrade.ExpressCompany);
				btnCompany.setText(localTrade.ExpressCompanyName);
				txtOutSid.setTag(localTrade.ExpressCodeFormat);
				txtOutSid.setText(localTrade.ExpressCode);
			}else {
				SendGoodsOption option=null;
				if ("cod".equals(type)||logisticsMode==0){
					option=MyApp.getOnlineDefaultLogisticsOption();
				}else {
					option=MyApp.getOfflineDefaultLogisticsOption();
				}
				if (option!=null){
					btnCompany.setTag(option.CompanyCode);
					btnCompany.setText(option.CompanyName);
					txtOutSid.setTag(option.RegMailNO);
				}
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit:
			// Only VIP users can submit; others are sent to MemberSubscActivity instead.
			if(MyApp.isVipUser()){
				String type=getSendType();
				if (checkData(type)){
					SendGoodsOption option=new SendGoodsOption();
					option.SendType=type;
					if ("online".equals(type)||"offline".equals(type)){
						option.CompanyCode=(String) btnCompany.getTag();
						option.CompanyName=btnCompany.getText().toString();
						option.OutSid=txtOutSid.getText().toString();
						option.RegMailNO=(String) txtOutSid.getTag();
					}
					// This is stored before the request completes, so "next" counts on from the
					// number even if the send later fails.
					MyApp.setLastSendGoodsOption(option);
					
					
					// The submit button stays hidden until the API callback restores it, which
					// prevents a second submit while the request runs.
					btnSubmit.setVisibility(View.GONE);
					progHeader.setVisibility(View.VISIBLE);	
					submitSendGoods(option);
				}
			}else{
				Intent intent = new Intent(SendGoodsActivity.this, MemberSubscActivity.class);
				startActivity(intent);	
			}

			break;
		case R.id.btnCompany:
			Intent intent = new Intent(this,LogisticsCompanyActivity.class);
			// The checked radio button's tag is passed as the service type so the picker can
			// filter companies for the selected mode.
			intent.putExtra("ServiceType", (String) grpFlags.findViewById(grpFlags.getCheckedRadioButtonId()).getTag());
			intent.putExtra("Province", province);
			intent.putExtra("City", city);
			intent.putExtra("District", district);
			startActivityForResult(intent, REQUEST_CODE_COMPANY);
			break;
		case R.id.btnScan:
			Intent intentScan = new Intent(this,CaptureActivity.class);
			startActivityForResult(intentScan, 104);
			break;
		case R.id.btnNext:
			SendGoodsOption lastOption=MyApp.getLastSendGoodsOption();
			// Nothing happens until a send has stored a last option with a waybill number.
			if (lastOption!=null && lastOption.OutSid!=null){
				txtOutSid.setText(buildNextNO(lastOption.CompanyCode, lastOption.OutSid));
				Editable etext = txtOutSid.getText();
				// This places the cursor at the end so the user can edit the tail of the next
				// number.
				Selection.setSelection(etext, etext.length());
			}
			break;
		case R.id.labBatchSend:
			// This activity is finished before the batch screen opens, so onDestroy still saves
			// any unsent input as a draft.
			finish();
			Intent intentSendGoodsMultiple = new Intent(SendGoodsActivity.this, SendGoodsMultipleActivity.class);
			startActivity(intentSendGoodsMultiple);	
			break;
		}
	}

	private String buildNextNO(String company, String beginNo) {
		// EMS-family codes must match exactly; "SF" is matched case-insensitively; every other
		// company uses the generic digit increment.
		if ("EMS".equals(company) ||"EYB".equals(company) || "GDEMS".equals(company)){
			return buildNextNoForEMS(beginNo);
		}else if(company.toUpperCase().equals("SF")){
			return buildNextNoForSF(beginNo);
		}
		else{
			return buildNextNo(beginNo);
		}
	}

	private String buildNextNo(String beginNo) {
		// Increments the first run of 4 to 19 digits and keeps its width with zero padding, e.g.
		// "AB0099" gives value "0099", nopart 100, format "0000" and result "AB0100"; "9999"
		// becomes "10000", one digit longer.
		Pattern regex = Pattern.compile("[0-9]{4,19}");
		Matcher match = regex.matcher(beginNo);
		if (match.find()) {
			String value = match.group(0);
			long nopart = Long.parseLong(value) + 1;
			StringBuilder format=new StringBuilder();
			for(int i=0;i<value.length();i++){
				format.append("0");
			}
			// String.replace substitutes every occurrence of the matched digits, not only the
			// first, and a 19-digit run above Long.MAX_VALUE makes parseLong throw.
			return beginNo.replace(value, new DecimalFormat(format.toString()).format(nopart));
		}
		// With no digit run of length 4 or more, null is returned and the field is cleared.
		return null;

	}

	public static String buildNextNoForEMS(String beginNo) {
		String nextNo=null;
		// Expects 13 characters: a two-character prefix, eight serial digits at positions 2–9, one
		// check digit at 10, and a suffix from 11 on.
		if (beginNo==null || beginNo.length()!=13)
			return null;
		try{
			// The eight-digit serial is incremented and re-padded to eight digits; 99999999
			// becomes nine digits and shifts the layout.
			int nopart= Integer.parseInt(beginNo.substring(2, 10)) + 1;
			String middle=new DecimalFormat("00000000").format(nopart);
			int i1=Integer.parseInt(middle.substring(0,1));
			int i2=Integer.parseInt(middle.substring(1,2));
			int i3=Integer.parseInt(middle.substring(2,3));
			int i4=Integer.parseInt(middle.substring(3,4));
			int i5=Integer.parseInt(middle.substring(4,5));
			int i6=Integer.parseInt(middle.substring(5,6));
			int i7=Integer.parseInt(middle.substring(6,7));
			int i8=Integer.parseInt(middle.substring(7,8));
			// Weighted sum of the eight digits with weights 8,6,4,2,3,5,9,7; the check digit is 11
			// minus the sum mod 11, with 10 mapped to 0 and 11 mapped to 5.
			int x=i1*8+i2*6+i3*4+i4*2+i5*3+i6*5+i7*9+i8*7;
			int y=x % 11;
			int z=11-y;
			if(z==10){
				z=0;
			}else if (z==11){
				z=5;
			}
			// Example: "EA000000001CN" gives serial 1, middle "00000001", x=7, y=7, z=4, so the
			// result is "EA000000014CN"; the old check digit at position 10 is dropped.
			nextNo=beginNo.substring(0,2)+middle+z+beginNo.substring(11);
		}
		 catch(Exception ex){
			ex.printStackTrace();
		}
		return nextNo;
	}
	
	public static String buildNextNoForSF(String beginNo) {
		String nextNo=null;
		// Only exactly twelve digits are accepted; anything else returns null.
		Pattern regex = Pattern.compile("^[0-9]{12}$");
		Matcher match = regex.matcher(beginNo);
		if (match.find()) {
			// The first eleven digits are incremented as a number; leading zeros are lost, so the
			// result can be shorter than twelve digits.
			Long prePart=Long.parseLong(beginNo.substring(0, 11));
			String prePartStr=Long.valueOf(prePart+1).toString();
			int num9=Integer.parseInt(beginNo.substring(8, 9));
			int num10=Integer.parseInt(beginNo.substring(9, 10));
			int num11=Integer.parseInt(beginNo.substring(10, 11));
			int num12=Integer.parseInt(beginNo.substring(11, 12));
			int Nnum12=0;
			int Nnum9=Integer.parseInt(prePartStr.substring(8, 9)); 
			// When the ninth digit rose by exactly one (a carry reached it), the last digit shifts
			// down by 8 if that digit was odd and by 7 if it was even, wrapping modulo 10;
			// otherwise the tenth and eleventh digits choose a shift of 5, 4 or 1.
			if(Nnum9-num9==1&&num9%2==1){
				if(num12-8>=0)
				{
					Nnum12=num12-8;
				}
				else
				{
					Nnum12=num12-8+10;
				}
			}
			else if(Nnum9-num9==1&&num9%2==0){
				if(num12-7>=0)
				{
					Nnum12=num12-7;
				}
				else
				{
					Nnum12=num12-7+10;
				}
			}
			else if(num10==3||num10==6)
			{
				if(num11==9){
					if(num12-5>=0)
					{
						Nnum12=num12-5;
					}
					else
					{
						Nnum12=num12-5+10;
					}
				}
				else{
					if(num12-1>=0)
					{
						Nnum12=num12-1;
					}
					else
					{
						Nnum12=num12-1+10;
					}
				}
			}
			else if(num11==9){
				if(num12-4>=0)
				{
					Nnum12=num12-4;
				}
				else
				{
					Nnum12=num12-4+10;
				}
			}
			else
			{
				if(num12-1>=0)
				{
					Nnum12=num12-1;
				}
				else
				{
					Nnum12=num12-1+10;
				}	
			}
			
			// Example: "123456789012" gives prefix 12345678902, the ninth digit stays 9, the tenth
			// is 0 and the eleventh is 1, so the last digit is 2−1=1 and the result is
			// "123456789021".
			nextNo=prePartStr+String.valueOf(Nnum12);
		}	
	    return nextNo;	
	}
	
	
	/**
	 * Returns the digit at a 1-based position of the decimal form, e.g. num 4567 with position 2
	 * gives 5; positions outside 1..length give 0.
	 */
	private static int GetDigitAtPosition(long num,int position)
    {
		String val=String.valueOf(num);
		if(position<=0 || position>val.length())
			return 0;
		else
			return Integer.parseInt(val.substring(position-1, position));
       
    }
	
	
	private String getSendType(){
		String type=null;
		// Returns the tag of the first checked child, or null if none is checked; every child of
		// the group is cast to RadioButton.
		for(int i=0;i<grpFlags.getChildCount();i++){
			RadioButton rdo=(RadioButton)grpFlags.getChildAt(i);
			if(rdo.isChecked()){
				type= (String) rdo.getTag();
				break;
			}
		}
		return type;
	}
	
	private boolean checkData(String type){
		boolean isValid=false;
		// Here this.type is the trade type from the intent and type is the chosen send mode, so a
		// "cod" trade sent any way other than online is rejected with a dialog.
		if("cod".equals(this.type) && !"online".equals(type)){
			Utility.showMessageDialog(SendGoodsActivity.this, getString(R.string.error_cod_mustuse_online));
		}else{
			if("online".equals(type) || "offline".equals(type)){
				// Errors are reported one at a time: the company first, then an empty waybill,
				// then the waybill format, so only the first problem is marked.
				if (btnCompany.getTag()==null || btnCompany.getText().length()<=0){
					btnCompany.setError(getString(R.string.error_miss_company));
				}else{
					btnCompany.setError(null);
					if (txtOutSid.getText().length()<=0){
						txtOutSid.setError(getString(R.string.error_miss_outsid));	
						txtOutSid.requestFocus();
					}else{
						txtOutSid.setError(null);
						// The waybill tag holds the company's number pattern; without one, any
						// non-empty number is accepted.
						if(txtOutSid.getTag()!=null){
							if (!RegexUtil.isMatchRegex(txtOutSid.getTag().toString(), txtOutSid.getText().toString())){
								txtOutSid.setError(getString(R.string.error_invalid_outsid));	
								txtOutSid.requestFocus();
							}else{
								txtOutSid.setError(null);
								isValid=true;
							}
						}else{
							isValid=true;
						}	

					}							
				}
			}else{
				// Dummy sending needs no company or waybill.
				isValid=true;
			}
		}	
		return isValid;
	}

	@Override
	protected void onDestroy() {
		// btnCompany is null when onCreate redirected before initView ran, so no draft is saved in
		// that case.
		if(!submited && btnCompany!=null){
			saveLogistics();
		}
		super.onDestroy();
	}

	private void saveLogistics(){
		// A draft is written only if a company was chosen or a waybill number was typed.
		if(btnCompany.getTag()!=null || txtOutSid.getText().length()>0){
			LocalTrade trade=new LocalTrade();
			trade.TradeId=tid;
			trade.SellerNick=MyApp.CurrentUserNick;			
			trade.ExpressCompany=(String) btnCompany.getTag();
			if (trade.ExpressCompany!=null)
				trade.ExpressCompanyName=btnCompany.getText().toString();
			if (txtOutSid.getText().length()>0)
				trade.ExpressCode=txtOutSid.getText().toString();
			trade.ExpressCodeFormat=(String) txtOutSid.getTag();
			
			DBTopTrade dbTopTrade = new DBTopTrade(SendGoodsActivity.this);
			long rowid=dbTopTrade.create(trade);
			
			Utility.println("saveLogistics:tid="+tid+",company="+trade.ExpressCompany+",code="+trade.ExpressCode+",rowId="+rowid);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("SendGoodsActivity.onActivityResult requestCode:"+requestCode);
		
		switch(requestCode){
			case REQUEST_CODE_COMPANY:
				// Picking a company sets its code, name and number pattern and blocks later radio
				// changes from replacing it with defaults.
				if (resultCode == RESULT_OK){
					String Code=data.getStringExtra("Code");
					String Name=data.getStringExtra("Name");
					String RegMailNo=data.getStringExtra("RegMailNo");
					
					btnCompany.setTag(Code);
					btnCompany.setText(Name);
					btnCompany.setError(null);
					
					txtOutSid.setTag(RegMailNo);
					Utility.println("Code="+Code+",Name="+Name+",RegMailNo="+RegMailNo);
					selectedCompany=true;			
				}	
				break;
			case 104:
				if (resultCode == RESULT_OK){
					// The scanner result is copied into the waybill field as is; an empty result
					// only shows a toast.
					String barcode=data.getStringExtra("Code");
					if (barcode!=null && barcode.length()>0){
						txtOutSid.setText(barcode);
						txtOutSid.setError(null);
					}else{
						Utility.showToast(SendGoodsActivity.this, R.string.error_invalid_scanbarcode, Toast.LENGTH_LONG);
					}	
				}
		}		
	}
	
	private void submitSendGoods(final SendGoodsOption option){   	
		final TopParameters params = new TopParameters();
		// Dummy sending sends only the trade id; online and offline also send company_code and
		// out_sid.
		if ("dummy".equals(option.SendType)){
			params.setMethod("taobao.logistics.dummy.send");			
		}else{
			if ("online".equals(option.SendType)){
				params.setMethod("taobao.logistics.online.send");
			}else if("offline".equals(option.SendType)){
				params.setMethod("taobao.logistics.offline.send");
			}
			params.addParam("company_code", option.CompanyCode); 
			params.addParam("out_sid",option.OutSid); 

		}		
		params.addParam("tid", tid.toString());
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}

			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));				
				// Errors whose sub-code starts with "isv." are also reported along with the
				// request parameters.
				if(error.getSubCode()!=null && error.getSubCode().startsWith("isv."))
					Utility.reportError(MyApp.getInstance(), params.toString(),error);
			}

			public void onComplete(JSONObject json, final String jsonStr) {
				// The success path runs only while the activity is still open and moves to the UI
				// thread before touching views.
				if (!isFinishing()) {
					SendGoodsActivity.this.runOnUiThread(new Runnable() { 
			            public void run() { 
			            	progHeader.setVisibility(View.GONE);
			            	btnSubmit.setVisibility(View.VISIBLE);
			            	LogisticsCompanyActivity.resort(option.CompanyCode);
			            	
			            	// With SMS enabled, the user is asked whether to text the receiver;
			            	// both answers end in setResult, so the screen closes either way.
			            	if (MyApp.getEnableSendGoodsSms()){
			            		DialogInterface.OnClickListener  positiveText=new DialogInterface.OnClickListener() {							
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										Uri smsToUri = Uri.parse("smsto:"+receiverMobile); 
										Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);   
										intent.putExtra("sms_body", buildSMSBody(option.CompanyName,option.OutSid));  
										try{
											startActivity(intent);
										}catch (ActivityNotFoundException ex) {  
											Utility.showToast(SendGoodsActivity.this,R.string.error_sendto_sms, Toast.LENGTH_LONG); 
								        }  
										
										// setResult finishes this screen right after the SMS app
										// is started, or after the toast if no app handles the
										// intent.
										setResult();
									}
								};
								DialogInterface.OnClickListener  negativeText=new DialogInterface.OnClickListener() {								
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult();								
									}
								};		
			            		Utility.showQuestionDialog(SendGoodsActivity.this, getString(R.string.alert_sendgoods_success), 
			            				positiveText,negativeText			            				
			            				 );	
			            	}else{
			            		setResult();
			            	}         	
			            	
			            } 
			        }); 						
				}
			}
		}, true);   
	}
	
	private void setResult(){
    	
		// Must be set before finish so that onDestroy sees it and skips saving a draft.
		submited=true;
    	
    	Intent intent = new Intent();
		setResult(RESULT_OK, intent);
    	
    	finish();	
    }
	
	private String buildSMSBody(String company,String outsid){
		String sendgoods_sms_sample=MyApp.getSendGoodsSmsSample();
		// An empty or missing user template falls back to the built-in string resource.
		if(sendgoods_sms_sample==null || sendgoods_sms_sample.length()<=0){
			sendgoods_sms_sample=getString(R.string.trade_sendgoods_sms_sample);
		}
		// Each placeholder token is replaced with the trade id, company name, waybill number or
		// receiver name; a null value leaves its token in the text.
		sendgoods_sms_sample=sendgoods_sms_sample.replace("#订单编号#", tid.toString());
		if (company!=null)
			sendgoods_sms_sample=sendgoods_sms_sample.replace("#物流公司#", company);
		if (outsid!=null)
			sendgoods_sms_sample=sendgoods_sms_sample.replace("#运单号#", outsid);
		if (receiverName!=null)
			sendgoods_sms_sample=sendgoods_sms_sample.replace("#收件人#", receiverName);
		return sendgoods_sms_sample;
	}
	
	private void showErrorText(final String ret){
		// API callbacks are marshalled onto the UI thread before the progress bar and submit
		// button are restored and the message is shown.
		runOnUiThread(new Runnable() { 
	            public void run() { 
	                if (isFinishing()){
	                	Log.d("APP", "AddRateActivity isFinishing auth canceled");
	                }else{
	                	progHeader.setVisibility(View.GONE);
	                	btnSubmit.setVisibility(View.VISIBLE);
	    				
	    				Utility.showToast(SendGoodsActivity.this,ret, Toast.LENGTH_LONG);							
		            }							            	
	            } 
	        }); 		
	}
}
