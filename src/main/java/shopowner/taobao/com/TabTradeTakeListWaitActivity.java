/*
 * Shows the not-yet-taken part of a pick list as an expandable list grouped by product, inside a
 * parent TabTradeTakeListActivity whose items list it shares. onCreate reads that list from the
 * parent and wires the views, and onStart builds a fresh MODE_WAIT adapter whenever the list
 * exists. Checking children shows a button bar, whose complete button stores every buyer order of
 * the checked items. Tapping a child opens a dialog for storing chosen buyer orders of that item.
 * Both paths save an Oid-to-quantity map through DBTakeList, mark the saved orders complete in
 * memory, rebuild the adapter's groups and ask the parent to refresh its title count.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shopowner.taobao.com.entity.TakeListItem;
import shopowner.taobao.com.entity.TakeListItemOrder;
import shopowner.taobao.com.sqlite.DBTakeList;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

public class TabTradeTakeListWaitActivity extends Activity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener {
	private TabTradeTakeListActivity parent;
	private List<TakeListItem> items;
	private TakeListAdapter adapter;
	
	private PullToRefreshView mPullToRefreshView;
	private ExpandableListView listView;

	private LinearLayout pnlButtonBar;
	private Button btnCompleted,btnCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trade_take_list);

		// getParameters runs first because onStart needs items and the refresh handler calls the
		// parent, both set there.
		getParameters();
		initView();
	}

	@Override
	protected void onStart() {
		// items is the reference read in onCreate, so it stays null if the parent had no list
		// then. Each later start rebuilds the adapter, which recomputes completed counts and
		// clears every check.
		if(items!=null){
			bindData();
		}
		super.onStart();
	}

	private boolean getParameters(){
		// The cast ties this activity to being hosted by TabTradeTakeListActivity, since getParent
		// returns the hosting activity.
		parent = (TabTradeTakeListActivity)getParent();
		items = parent.items;
		getIntent();
		return true;
	}
	
	private void initView(){
		pnlButtonBar = (LinearLayout)findViewById(R.id.pnlButtonBar);
		btnCompleted = (Button)findViewById(R.id.btnCompleted);
		btnCompleted.setOnClickListener(this);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		// Seeds the header's last-refresh label with the current time in hours and minutes.
		mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
				+ StringUtils.formatDateTime(new Date(),"H时mm分"));
		
		listView = (ExpandableListView)findViewById(R.id.ListView01);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The child is a TakeListItem whose buyer orders fill the dialog; returning false
				// leaves the click unconsumed.
				TakeListItem item = adapter.getChild(groupPosition, childPosition);
				showBuyerMenu(item);
				return false;
			}
		});
	}

	private void bindData(){
		// A new adapter is made on every start, and its constructor runs buildGroups, so items
		// fully taken elsewhere drop out and every Checked flag is reset to false.
		adapter = new TakeListAdapter(this,items,TakeListAdapter.MODE_WAIT);
		listView.setAdapter(adapter);
		// This listener replaces the adapter's default one, so it must set item.Checked itself.
		// The bar stays visible while at least one child is checked.
		adapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				TakeListItem item = (TakeListItem)buttonView.getTag();
				item.Checked = isChecked;
				if(adapter.getCheckedItems().size()>0){
					pnlButtonBar.setVisibility(View.VISIBLE);
				}else{
					pnlButtonBar.setVisibility(View.GONE);
				}
			}
		});
		// All groups are expanded so every child checkbox can be reached without opening groups.
		for(int i=0;i<adapter.getGroupCount();i++){
			listView.expandGroup(i);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		parent.loadData();
		// the reload shows its own progress in the parent's header
		view.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
	}
	
	private void showBuyerMenu(TakeListItem item){
		// Only orders with Completed below Num are offered; a buyer with Num 2 and Completed 2 is
		// left out.
		final List<TakeListItemOrder> uncompletedOrders = new ArrayList<TakeListItemOrder>();
		for(TakeListItemOrder order : item.Buyers){
			if(order.Completed < order.Num){
				uncompletedOrders.add(order);
			}
		}
		// buyers and states run parallel to uncompletedOrders by index, and states starts all
		// false so nothing is preselected.
		final String[] buyers = new String[uncompletedOrders.size()];
		final boolean[] states = new boolean[uncompletedOrders.size()];
		for(int i=0;i<uncompletedOrders.size();i++){
			TakeListItemOrder buyer = uncompletedOrders.get(i);
			buyers[i] = buyer.City+" "+buyer.BuyerName+" ("+buyer.Num+"件)";
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.trade_take_list_buyer_menu)
			.setMultiChoiceItems(buyers,states,new DialogInterface.OnMultiChoiceClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton,
						boolean isChecked) {
					// states is what the OK handler reads, so it has to follow every toggle.
					states[whichButton] = isChecked;
				}
			})
			.setPositiveButton(R.string.trade_take_list_btn_ok,
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Each checked order maps its Oid to its full Num, the quantity stored as
					// taken.
					Map<Long,Integer> data = new HashMap<Long,Integer>();
					for(int i=0;i<states.length;i++){
						if(states[i]){
							data.put(uncompletedOrders.get(i).Oid,uncompletedOrders.get(i).Num.intValue());
						}
					}
					// With nothing selected there is no database write and no rebuild; the dialog
					// just closes.
					if(data.size()>0){
						//保存
						DBTakeList db = new DBTakeList(TabTradeTakeListWaitActivity.this);
						Map<Long,Long> result = db.saveList(data);
						db.close();
						Utility.println("saveList:"+result);
						//更新
						MyApp.TakeCompleteds = null;
						// Every selected order that was saved (row id not -1) is set complete in
						// memory. buildGroups then drops items with nothing left and unchecks
						// the rest, so the bar is hidden.
						for(int i=0;i<states.length;i++){
							if(states[i] && result.get(uncompletedOrders.get(i).Oid) >= 0){
								uncompletedOrders.get(i).Completed = uncompletedOrders.get(i).Num;
							}
						}
						adapter.buildGroups(items);
						adapter.notifyDataSetChanged();
						pnlButtonBar.setVisibility(View.GONE);
						parent.refreshTitleNum();
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.btn_cancel,null)
			.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCompleted:
			// Unlike the dialog, this takes every buyer order of each checked item, whether
			// completed or not; an Oid seen twice keeps the last Num put.
			Map<Long,Integer> data = new HashMap<Long,Integer>();
			List<TakeListItem> checked = adapter.getCheckedItems();
			for(TakeListItem item : checked){
				if(item.Buyers != null){
					for(TakeListItemOrder order : item.Buyers){
						data.put(order.Oid, order.Num.intValue());
					}
				}
			}

			//保存
			DBTakeList db = new DBTakeList(TabTradeTakeListWaitActivity.this);
			Map<Long,Long> result = db.saveList(data);
			db.close();
			Utility.println("saveList:"+result);
			
			//更新
			MyApp.TakeCompleteds = null;
			// Only orders whose Oid was saved (row id not -1) are set complete in memory.
			for(TakeListItem item : checked){
				if(item.Buyers != null){
					for(TakeListItemOrder order : item.Buyers){
						if(result.containsKey(order.Oid) && result.get(order.Oid) >= 0){
							order.Completed = order.Num;
						}
					}
				}
			}
			// Rebuilding unchecks the remaining children, so hiding the bar matches the new state.
			adapter.buildGroups(items);
			adapter.notifyDataSetChanged();
			pnlButtonBar.setVisibility(View.GONE);
			parent.refreshTitleNum();
			break;
		case R.id.btnCancel:
			// Only hides the bar; the children's Checked flags stay set.
			pnlButtonBar.setVisibility(View.GONE);
			break;
		}
	}
}
