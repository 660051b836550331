/*
 * Shows the completed part of the pick list that the parent tab activity shares through its items
 * field, and lets the user mark orders as not completed again. Marking saves a count of 0 per
 * order id in DBTakeList. It then resets Completed in memory only for orders whose save returned a
 * row id of 0 or more, rebuilds the adapter groups, and asks the parent to refresh its tab totals.
 * Because the same item objects are shared, the waiting tab sees these changes when it next
 * rebinds.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shopowner.taobao.com.entity.TakeListItem;
import shopowner.taobao.com.entity.TakeListItemOrder;
import shopowner.taobao.com.sqlite.DBTakeList;
import shopowner.taobao.com.util.Utility;

public class TabTradeTakeListCompletedActivity extends Activity implements View.OnClickListener {

	private TabTradeTakeListActivity parent;
	private List<TakeListItem> items;
	private TakeListAdapter adapter;
	private LinearLayout pnlButtonBar;
	private Button btnCompleted, btnCancel;
	private ExpandableListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.trade_take_list);

		// Must run before any binding, because items comes from the parent, which is the hosting
		// tab activity.
		getParameters();
		initView();
	}

	@Override
	protected void onStart() {
		// The adapter is rebuilt each time the activity starts, so changes made from the other tab
		// appear here.
		if (items != null) {
			bindData();
		}
		super.onStart();
	}

	private boolean getParameters() {
		parent = (TabTradeTakeListActivity) this.getParent();
		items = parent.items;

		this.getIntent();
		return true;
	}

	private void initView() {
		pnlButtonBar = (LinearLayout) findViewById(R.id.pnlButtonBar);

		btnCompleted = (Button) findViewById(R.id.btnCompleted);
		btnCompleted.setOnClickListener(this);
		// In this tab the action button undoes completion, so it takes the un-complete label.
		btnCompleted.setText(R.string.trade_take_list_btn_uncomp);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		listView = (ExpandableListView) findViewById(R.id.ListView01);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				TakeListItem item = adapter.getChild(groupPosition, childPosition);
				showBuyerMenu(item);
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
	}

	private void bindData() {
		// Mode 2 is the completed view, matching mode 2 in the parent's email text.
		adapter = new TakeListAdapter(this, items, 2);
		listView.setAdapter(adapter);
		adapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TakeListItem item = (TakeListItem) buttonView.getTag();
				item.Checked = isChecked;

				// The button bar is shown while at least one item is checked and hidden when none
				// are.
				if (adapter.getCheckedItems().size() > 0) {
					pnlButtonBar.setVisibility(View.VISIBLE);
				}
				else {
					pnlButtonBar.setVisibility(View.GONE);
				}
			}
		});

		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}

	/**
	 * Offers only the buyers of the item whose Completed is above 0, each as "city name (n件)", so
	 * only orders that have completed units can be reset.
	 */
	private void showBuyerMenu(TakeListItem item) {
		final List<TakeListItemOrder> uncompletedOrders = new ArrayList<TakeListItemOrder>();
		for (final TakeListItemOrder buyer : item.Buyers) {
			if (buyer.Completed > 0) {
				uncompletedOrders.add(buyer);
			}
		}

		String[] buyers = new String[uncompletedOrders.size()];
		// All choices start unchecked, and the click listener keeps this array in step with the
		// dialog.
		final boolean[] states = new boolean[uncompletedOrders.size()];
		for (int i = 0; i < uncompletedOrders.size(); i++) {
			TakeListItemOrder buyer = uncompletedOrders.get(i);
			buyers[i] = new StringBuilder(String.valueOf(buyer.City)).append(" ")
					.append(buyer.BuyerName).append(" (").append(buyer.Num)
					.append("件)").toString();
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.trade_take_list_recomp_buyer_menu)
				.setMultiChoiceItems(buyers, states,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int whichButton,
									boolean isChecked) {
								states[whichButton] = isChecked;
							}
						})
				.setPositiveButton(R.string.trade_take_list_btn_uncomp,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Map<Long, Integer> data = new HashMap<Long, Integer>();
								for (int i = 0; i < states.length; i++) {
									if (states[i]) {
										data.put(uncompletedOrders.get(i).Oid, 0);
									}
								}

								if (data.size() > 0) {
									DBTakeList db = new DBTakeList(TabTradeTakeListCompletedActivity.this);
									Map<Long, Long> result = db.saveList(data);
									db.close();
									Utility.println("saveList:" + result);
									// The shared cache on MyApp is cleared after every save.
									MyApp.TakeCompleteds = null;

									for (int i = 0; i < states.length; i++) {
										// Only buyers that were ticked and whose save returned a
										// row id of 0 or more are reset.
										if (states[i] && result.get(uncompletedOrders.get(i).Oid) >= 0) {
											uncompletedOrders.get(i).Completed = 0L;
										}
									}

									// Groups are rebuilt from the full shared list, so items with
									// nothing completed drop out of this view.
									adapter.buildGroups(items);
									adapter.notifyDataSetChanged();
									pnlButtonBar.setVisibility(View.GONE);

									parent.refreshTitleNum();
								}

								dialog.dismiss();
							}
						}).setNegativeButton(R.string.btn_cancel, null).create();
		dialog.show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCompleted:
			// Every buyer order of each checked item is reset to 0, whatever its current completed
			// count.
			Map<Long, Integer> data = new HashMap<Long, Integer>();
			List<TakeListItem> checkedItems = adapter.getCheckedItems();
			for (TakeListItem item : checkedItems) {
				if (item.Buyers != null) {
					for (TakeListItemOrder buyer : item.Buyers) {
						data.put(buyer.Oid, 0);
					}
				}
			}

			DBTakeList db = new DBTakeList(TabTradeTakeListCompletedActivity.this);
			Map<Long, Long> result = db.saveList(data);
			db.close();
			Utility.println("saveList:" + result);
			MyApp.TakeCompleteds = null;

			for (TakeListItem item : checkedItems) {
				if (item.Buyers != null) {
					for (TakeListItemOrder buyer : item.Buyers) {
						// Only oids that saveList saved (row id not -1) are reset in memory.
						if (result.containsKey(buyer.Oid) && result.get(buyer.Oid) >= 0) {
							buyer.Completed = 0L;
						}
					}
				}
			}

			adapter.buildGroups(items);
			adapter.notifyDataSetChanged();
			pnlButtonBar.setVisibility(View.GONE);

			parent.refreshTitleNum();
			break;

		case R.id.btnCancel:
			// Only the bar is hidden; the items keep their Checked state.
			pnlButtonBar.setVisibility(View.GONE);
			break;
		}
	}
}
