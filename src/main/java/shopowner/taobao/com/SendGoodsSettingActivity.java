/*
 * Preference screen for shipping defaults. The logistics mode and the online-logistics option are
 * each chosen in a single-choice dialog, and the online and offline default carriers are chosen in
 * LogisticsCompanyActivity and returned through onActivityResult. Each choice is stored through a
 * MyApp setter, and its summary is updated at once. onResume refreshes all four summaries from
 * MyApp. The activity registers itself as a shared-preference listener in onCreate and unregisters
 * in onDestroy, but its callback does nothing.
 */
package shopowner.taobao.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.umeng.analytics.MobclickAgent;

import shopowner.taobao.com.entity.SendGoodsOption;
import shopowner.taobao.com.util.Utility;

public class SendGoodsSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The request code tells onActivityResult which default, online or offline, the picked carrier
	 * replaces.
	 */
	private static final int REQUEST_CODE_ONLINE_COMPANY = 101;
	private static final int REQUEST_CODE_OFFLINE_COMPANY = 102;
	/**
	 * Both arrays are indexed by the stored option values, so a stored index outside an array's
	 * range throws in onResume.
	 */
	private String[] onlineLogisticsOption = null;
	private String[] logisticsModes = null;
    @SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sendgoods_setting);
        onlineLogisticsOption = getResources().getStringArray(R.array.OnlineLogisticsOption);
        logisticsModes = getResources().getStringArray(R.array.LogisticsMode);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // All four keys share one click listener, which branches on the key.
        findPreference("DefaultLogisticsMode").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("OnlineLogistics").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("OnlineDefaultLogistics").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("OfflineDefaultLogistics").setOnPreferenceClickListener(onPreferenceClickListener);
    }
    private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener(){
    	@Override
		public boolean onPreferenceClick(final Preference preference) {
			if(preference.getKey().equals("OnlineLogistics")) {
               AlertDialog.Builder builder = new AlertDialog.Builder(SendGoodsSettingActivity.this);
               builder.setTitle(R.string.setting_online_logistics_dialog); 
               // The dialog preselects the stored option, and a tap stores the index, updates the
               // summary and closes it.
               builder.setSingleChoiceItems(onlineLogisticsOption, MyApp.getOnlineLogisticsOption(), new DialogInterface.OnClickListener(){   
                   @Override    
                   public void onClick(DialogInterface dialog, int which) {
                	   MyApp.setOnlineLogisticsOption(which);
                       findPreference("OnlineLogistics").setSummary(onlineLogisticsOption[which]);
                       dialog.dismiss();
                   }   
               });
               builder.show();

			} else if(preference.getKey().equals("OnlineDefaultLogistics")) {
		        // Both carrier entries open the same picker; only the request code differs.
		        Intent intent = new Intent(SendGoodsSettingActivity.this, LogisticsCompanyActivity.class);
		        startActivityForResult(intent, REQUEST_CODE_ONLINE_COMPANY);
			} else if(preference.getKey().equals("OfflineDefaultLogistics")) {
		        Intent intent = new Intent(SendGoodsSettingActivity.this, LogisticsCompanyActivity.class);
		        startActivityForResult(intent, REQUEST_CODE_OFFLINE_COMPANY);
			} else if(preference.getKey().equals("DefaultLogisticsMode")) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(SendGoodsSettingActivity.this);
	             builder.setTitle(preference.getTitle());
	             builder.setSingleChoiceItems(logisticsModes, MyApp.getDefaultLogisticsMode(), new DialogInterface.OnClickListener(){   
	                 @Override    
	                 public void onClick(DialogInterface dialog, int which) {
	                     MyApp.setDefaultLogisticsMode(which);
	                     preference.setSummary(logisticsModes[which]);
	                     dialog.dismiss();
	                 }   
	             });
	             builder.show();
			}
			// True is returned for every key, so the click counts as handled.
			return true;
		}
	};
    @Override
    protected void onResume() {
    	super.onResume();
        MobclickAgent.onResume(this);
        // onResume also runs on return from the picker. A carrier summary is replaced only when an
        // option is stored, so otherwise the summary from the XML stays.
        findPreference("DefaultLogisticsMode").setSummary(logisticsModes[MyApp.getDefaultLogisticsMode()]);
        findPreference("OnlineLogistics").setSummary(onlineLogisticsOption[MyApp.getOnlineLogisticsOption()]);
        SendGoodsOption onlineOption = MyApp.getOnlineDefaultLogisticsOption();
        if(onlineOption != null)
        	findPreference("OnlineDefaultLogistics").setSummary(onlineOption.CompanyName);
        SendGoodsOption offlineOption = MyApp.getOfflineDefaultLogisticsOption();
        if(offlineOption != null)
        	findPreference("OfflineDefaultLogistics").setSummary(offlineOption.CompanyName);
    }
    @Override
    protected void onPause() {
    	super.onPause();
        MobclickAgent.onPause(this);
    }
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}
	
	/**
	 * On RESULT_OK the Code, Name and RegMailNo extras are copied into a new SendGoodsOption,
	 * which is stored. Any other result code leaves the stored carrier unchanged.
	 */
	@Override    
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	     super.onActivityResult(requestCode, resultCode, intent);
	     Utility.println("SendGoodsSettingActivity.onActivityResult requestCode:" + requestCode);
	     switch(requestCode) {
	     case REQUEST_CODE_ONLINE_COMPANY:
	    	 if(resultCode == RESULT_OK) {
		         String Code = intent.getStringExtra("Code");
		         String Name = intent.getStringExtra("Name");
		         String RegMailNo = intent.getStringExtra("RegMailNo");
		         SendGoodsOption option = new SendGoodsOption();
		         option.CompanyCode = Code;
		         option.CompanyName = Name;
		         option.RegMailNO = RegMailNo;
		         Utility.println("Code=" + Code + ",Name=" + Name + ",RegMailNo=" + RegMailNo);
		         MyApp.setOnlineDefaultLogisticsOption(option);
		        findPreference("OnlineDefaultLogistics").setSummary(option.CompanyName);
	    	 }
	    	 break;
	     case REQUEST_CODE_OFFLINE_COMPANY:
	    	 if(resultCode == RESULT_OK) {
		         String Code = intent.getStringExtra("Code");
		         String Name = intent.getStringExtra("Name");
		         String RegMailNo = intent.getStringExtra("RegMailNo");
		         SendGoodsOption option = new SendGoodsOption();
		         option.CompanyCode = Code;
		         option.CompanyName = Name;
		         option.RegMailNO = RegMailNo;
		         Utility.println("Code=" + Code + ",Name=" + Name + ",RegMailNo=" + RegMailNo);
		         MyApp.setOfflineDefaultLogisticsOption(option);
		        findPreference("OfflineDefaultLogistics").setSummary(option.CompanyName);
	    	 }
	    	 break;
	     }
	}
    @Override
    protected void onDestroy()
    {
        // Unregisters the listener added in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

}
