/*
 * Hosts four rating tabs (all, neutral, bad, waiting) in a TabHost and switches between them with
 * a radio group instead of the tab indicators. Checking a radio button selects the tab with the
 * matching tag, and onCreate ends by checking the waiting tab. onResume fills the bad and neutral
 * button labels with counts from TotalRateMonitor, first requesting them when it holds none.
 * switchTab and setTabText let other code change the selection and the labels.
 */
package shopowner.taobao.com;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import org.json.JSONObject;

public class TabRateActivity extends TabActivity {
	
	private ProgressBar progHeader = null;
	
    /**
     * Each tag doubles as its tab's indicator text; the radio listener maps button ids onto these
     * tags.
     */
    public static final String TAB_ALL = "TabAll";
    public static final String TAB_BAD = "TabBad";
    public static final String TAB_NEU = "TabNeutral";
    public static final String TAB_WAIT = "TabWait";
    
    private TabHost tabHost;
    private RadioGroup group;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            this.setContentView(R.layout.tab_rate);
            
            progHeader = (ProgressBar)this.findViewById(R.id.progHeader);
            
            group = (RadioGroup)this.findViewById(R.id.grpTopTab);
            
            tabHost = getTabHost();
            
            tabHost.addTab(tabHost.newTabSpec(TAB_ALL)
                    .setIndicator(TAB_ALL)
                    .setContent(new Intent(this, TabRateAllActivity.class)));

            tabHost.addTab(tabHost.newTabSpec(TAB_NEU)
                    .setIndicator(TAB_NEU)
                    .setContent(new Intent(this, TabRateNeutralActivity.class)));

            tabHost.addTab(tabHost.newTabSpec(TAB_BAD)
                    .setIndicator(TAB_BAD)
                    .setContent(new Intent(this, TabRateBadActivity.class)));
            
            tabHost.addTab(tabHost.newTabSpec(TAB_WAIT)
                    .setIndicator(TAB_WAIT)
                    .setContent(new Intent(this, TabRateWaitActivity.class)));            
            
        // Registered before the group.check call below, so that the initial check also selects the
        // tab.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			switch (checkedId) {
    				case R.id.rdoWait:
    	            	tabHost.setCurrentTabByTag(TAB_WAIT);
    					break;
    				case R.id.rdoNeutral:
    	                tabHost.setCurrentTabByTag(TAB_NEU);
    					break;
    				case R.id.rdoBad:
     	                tabHost.setCurrentTabByTag(TAB_BAD);
    					break;
    				case R.id.rdoAll:
            			tabHost.setCurrentTabByTag(TAB_ALL);
    					break;
    			}
    		}
     });
    
        group.check(R.id.rdoWait);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        
		// When the counts are missing they are fetched first; errors and exceptions are ignored,
		// which leaves the labels as they were.
		if(TotalRateMonitor.isNull()){
			TotalRateMonitor.requestTotalNum(this,new TopApiListener(){
				@Override
				public void onComplete(JSONObject json, String topResponse) {
					setTabsText();
				}

				@Override
				public void onError(ApiError error) {
				}

				@Override
				public void onException(Exception exception) {
				}
			});
		}
		else{
			setTabsText();
		}
	}
	
    public void switchTab(int tab){
        group.check(tab);
    }
    
    public void setTabText(int tabId, String text){
		RadioButton rdo  = (RadioButton)findViewById(tabId);
		// Returns silently when the id is not found in this layout.
		if(rdo != null){
			rdo.setText(text);
		}
    }
    
    private void setTabsText(){
		// Run on the UI thread because it can be called from the API callback.
		TabRateActivity.this.runOnUiThread(new Runnable() {
			public void run() {
	    		RadioButton rdoBad  = (RadioButton)group.findViewById(R.id.rdoBad);
	    		// Index 0 of the monitor fills the bad label and index 1 the neutral one.
	    		rdoBad.setText(TabRateActivity.this.getString(R.string.rate_tab_bad, TotalRateMonitor.getNum(0)));	    		
	    		RadioButton rdoNeutral  = (RadioButton)group.findViewById(R.id.rdoNeutral);
	    		rdoNeutral.setText(TabRateActivity.this.getString(R.string.rate_tab_neu, TotalRateMonitor.getNum(1)));
			}
		});

    }
}
