/*
 * Lets a seller select many of their listed items and run one bulk action on them: put them on
 * sale, take them off sale, add them to or remove them from the showcase, or delete them. onCreate
 * reads the item list and its source tab from the Intent, then builds the list view and shows only
 * the action buttons that fit that tab. Each action filters the checked items into CommandArg
 * records and hands them to AsyncTaskSubmit. That task calls one submit method per item on a
 * background thread and applies each result on the UI thread. The item list sits in the static
 * products field, which findItem and the task's updates share, and onDestroy empties it.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.entity.NameValue;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class ProductBatchUpdateActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Command codes passed to AsyncTaskSubmit; the same code picks both the remote call in
	 * doInBackground and the local change in onProgressUpdate.
	 */
	public static final int COMMAND_LIST = 0;
	public static final int COMMAND_DELIST = 1;
	public static final int COMMAND_SHOWCASE = 2;
	public static final int COMMAND_UNSHOWCASE = 3;
	public static final int COMMAND_DELETE = 4;

	private TextView labTitle;
	private Button btnBack;
	private Button btnCheckAll;
	private LinearLayout pnlButtonBar;
	private Button btnList;
	private Button btnShowcase;
	private Button btnUnshowcase;
	private Button btnDelist;
	private Button btnDelete;
	private ListView listView;
	private View listFooter;

	private TopAndroidClient client = null;
	private ProductAdapter adapter = null;
	/**
	 * Static, so findItem can read it without an instance; it is replaced from the Intent in
	 * getParameters and cleared and nulled in onDestroy.
	 */
	public static List<Item> products = null;
	/**
	 * "onsale", "instock", "showcase", or anything else, which is treated as search results; it
	 * drives the title, the buttons, the request method and which lists an action removes items
	 * from.
	 */
	private String type;
	/**
	 * Copied from the in-stock tab only; it is sent as the banner filter when more in-stock items
	 * are loaded.
	 */
	private String banner;

	private Button btnLoadMore = null;
	private LinearLayout pnlWaitingMore = null;

	/**
	 * Next page to request; it is taken from the source tab, and stays 0 for search results, which
	 * means no load-more footer.
	 */
	private Integer pageIndex = 1;
	/**
	 * Default of 20, replaced by MyApp.getPageSize() in onCreate; a page with at least this many
	 * results is taken to mean more pages may exist.
	 */
	private Integer PAGE_SIZE = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no current app key there is no API client to build, so the user is sent to
		// ShopManagerActivity and this screen closes.
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.product_batch_update);

			client = TopAndroidClient
					.getAndroidClientByAppKey(MyApp.CurrentAppKey);

			// Must run before initView, because initView reads pageIndex to decide on the footer
			// and setPageTitle reads type.
			getParameters();
			initView();

			PAGE_SIZE = MyApp.getPageSize();
			// If the Intent carried no parseable list, the list stays unbound and the button bar
			// stays hidden as initView left it.
			if (products != null) {
				bindList();
				bindActions();
			}
		}
	}

	/**
	 * Fills type, products, pageIndex and banner from the Intent and from the static fields of the
	 * matching tab activity; it always returns true.
	 */
	private boolean getParameters() {
		Intent from = getIntent();
		type = from.getStringExtra("Type");
		products = Item.parseJsonArray(from.getStringExtra("Json"));
		if ("onsale".equals(type)) {
			pageIndex = TabProductOnSaleActivity.pageIndex;
		} else if ("instock".equals(type)) {
			pageIndex = TabProductInStockActivity.pageIndex;
			banner = TabProductInStockActivity.banner;
		} else if ("showcase".equals(type)) {
			pageIndex = TabProductShowcaseActivity.pageIndex;
		}else{
			// Any unknown type, such as search, gets 0, so initView adds no load-more footer.
			pageIndex = 0;
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The adapter exists only once bindList has run. This redraws rows and recounts checked
		// items so the view reflects any changes to the shared Item objects since the last draw.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			setPageTitle(adapter.getCount(), getCheckedItems().size());
		}
	}

	/**
	 * Looks up every view and wires the top and bottom buttons to this activity's onClick. The
	 * button bar stays hidden until bindActions decides which buttons to show.
	 */
	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		setPageTitle(0, 0);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnCheckAll = (Button) findViewById(R.id.btnCheckAll);
		btnCheckAll.setOnClickListener(this);
		pnlButtonBar = (LinearLayout) findViewById(R.id.pnlButtonBar);
		pnlButtonBar.setVisibility(View.GONE);
		btnList = (Button) findViewById(R.id.btnList);
		btnList.setOnClickListener(this);
		btnShowcase = (Button) findViewById(R.id.btnShowcase);
		btnShowcase.setOnClickListener(this);
		btnUnshowcase = (Button) findViewById(R.id.btnUnshowcase);
		btnUnshowcase.setOnClickListener(this);
		btnDelist = (Button) findViewById(R.id.btnDelist);
		btnDelist.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.ListView01);
		// Tapping anywhere on a row flips that row's chkId box rather than the Item itself; the
		// Item's Checked flag changes through the check listener set in bindList.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				CheckBox chk = (CheckBox) view.findViewById(R.id.chkId);
				if (chk != null) {
					chk.setChecked(!chk.isChecked());
				}
			}
		});

		// The footer holds a load-more button and a waiting panel, and only one of the two is
		// visible at a time. Pressing the button starts requestItemList and shows the waiting
		// panel until the response handler or showErrorText switches them back.
		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);
		btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestItemList();
				pnlWaitingMore.setVisibility(View.VISIBLE);
				btnLoadMore.setVisibility(View.GONE);
			}
		});
		pnlWaitingMore = (LinearLayout) listFooter
				.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);
		Utility.println("pageIndex=" + pageIndex);
		// Added as non-selectable (isSelectable false) so tapping the footer does not fire the row
		// click handler.
		if (pageIndex > 0) {
			listView.addFooterView(listFooter, null, false);
		}
	}

	/**
	 * Creates the adapter once, in check mode, over the shared products list. Later calls only
	 * notify it, because requestItemList changes that same list object in place.
	 */
	private void bindList() {
		if (adapter == null) {
			adapter = new ProductAdapter(this, products);
			adapter.setCheckMode(true);
			adapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The box's tag is read as the Item it stands for; its Checked flag is the
					// only selection state, and getCheckedItems reads it back.
					Item item = (Item) buttonView.getTag();
					item.Checked = isChecked;
					setPageTitle(adapter.getCount(), getCheckedItems().size());
				}
			});
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		setPageTitle(adapter.getCount(), getCheckedItems().size());

	}

	/**
	 * Formats the title as checked count then total; for example, 3 of 20 checked on the on-sale
	 * tab passes (3, 20) to product_onsale_batch.
	 */
	private void setPageTitle(int count, int checkeds) {
		if ("onsale".equals(type)) {
			labTitle.setText(getString(R.string.product_onsale_batch, checkeds,
					count));
		} else if ("instock".equals(type)) {
			labTitle.setText(getString(R.string.product_instock_batch,
					checkeds, count));
		} else if ("showcase".equals(type)) {
			labTitle.setText(getString(R.string.product_showcase_batch,
					checkeds, count));
		}else{
			labTitle.setText(getString(R.string.product_search_batch,
					checkeds, count));
		}
	}

	/**
	 * The button set depends on the tab. On sale shows delist, showcase and delete; showcase shows
	 * delist, unshowcase and delete; in stock and search show list, showcase and delete.
	 */
	private void bindActions() {
		pnlButtonBar.setVisibility(View.VISIBLE);

		btnList.setVisibility(View.GONE);
		btnShowcase.setVisibility(View.GONE);
		btnUnshowcase.setVisibility(View.GONE);
		btnDelist.setVisibility(View.GONE);
		btnDelete.setVisibility(View.VISIBLE);
		if ("onsale".equals(type) || "showcase".equals(type)) {
			btnDelist.setVisibility(View.VISIBLE);
		} else {
			btnList.setVisibility(View.VISIBLE);
		}
		if ("showcase".equals(type)) {
			btnUnshowcase.setVisibility(View.VISIBLE);
		} else {
			btnShowcase.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads page pageIndex for the current tab and appends it to products on the UI thread. With
	 * PAGE_SIZE 20, a page of 20 keeps the load-more button; a page of 15 hides the footer. Either
	 * way pageIndex then moves up by one.
	 */
	private void requestItemList() {
		final TopParameters params = new TopParameters();
		if ("onsale".equals(type)) {
			params.setMethod("taobao.items.onsale.get");
		} else if ("instock".equals(type)) {
			params.setMethod("taobao.items.inventory.get");
			if (banner != null) {
				params.addParam("banner", banner);
			}
		} else {
			params.setMethod("taobao.items.onsale.get");
			params.addParam("has_showcase", "true");
		}
		params.addFields("num_iid,title,price,num,pic_url,delist_time,has_showcase,outer_id");
		params.addParam("page_size", PAGE_SIZE.toString());
		params.addParam("page_no", pageIndex.toString());

		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, final String jsonStr) {
				if (isFinishing()) {
					return;
				}
				try {
					JSONArray arrProducts = TopUtil.getResponseArray(json,
							new String[] { "instock".equals(type) ? "items_inventory_get_response" : "items_onsale_get_response",
									"items", "item" });

					final List<Item> result = Item.parseJsonArray(arrProducts);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Page 1 replaces the list rather than adding to it; later pages
							// append.
							if (pageIndex == 1 && products != null) {
								products.clear();
							}
							if (result != null && result.size() > 0) {
								products.addAll(result);
							}

							bindList();

							if (result != null
									&& result.size() >= PAGE_SIZE) {
								listFooter.setVisibility(View.VISIBLE);
								btnLoadMore.setVisibility(View.VISIBLE);
								pnlWaitingMore.setVisibility(View.GONE);
							} else {
								listFooter.setVisibility(View.GONE);
							}
							pageIndex++;
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorText(getString(R.string.error_parsejson_fail));
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Only errors whose sub code starts with "isv." are sent to Utility.reportError;
				// every error is shown to the user.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * All five action buttons first send users who are not VIP to MemberSubscActivity; only VIP
	 * users reach the filtering and submission.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnDelete:
			if(!MyApp.isVipUser()){
				Intent intent = new Intent(this, MemberSubscActivity.class);
				startActivity(intent);
			}else{
				// Final, so the confirm listener below submits exactly the items that were checked
				// when the dialog opened.
				final List<Item> delItems = getCheckedItems();
				Utility.showConfirmDialog(
						this,
						getString(R.string.product_batch_alert_delete,
								delItems.size()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								List<CommandArg> datas = new ArrayList<CommandArg>();
								for (Item item : delItems) {
									// Delete needs no quantity, so 0 fills the num slot.
									datas.add(new CommandArg(item.NumIid, new Long(0)));
								}
								AsyncTaskSubmit task = new AsyncTaskSubmit(datas,
										ProductBatchUpdateActivity.COMMAND_DELETE);
								task.execute();
	
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}
			break;
		case R.id.btnCheckAll:
			// Only ever sets items as checked; there is no clear-all path here. The title is given
			// count/count because every item is now checked.
			if (products != null) {
				for (Item item : products) {
					item.Checked = true;
				}
				adapter.notifyDataSetChanged();
				setPageTitle(adapter.getCount(), adapter.getCount());
			}
			break;
		case R.id.btnList:
			if(!MyApp.isVipUser()){
				Intent intent = new Intent(this, MemberSubscActivity.class);
				startActivity(intent);
			}else{
				List<Item> listItems = getCheckedItems();
				// Runs from the end so a remove does not shift the items not yet visited. One
				// checked item with stock of 0 or less stops the whole action with a toast naming
				// it. Items already on sale are dropped; for example, checked [A on sale, B in
				// stock with 3] submits only B, with quantity 3.
				for (int i = listItems.size() - 1; i >= 0; i--) {
					if (listItems.get(i).Num <= 0) {
						Utility.showToast(
								this,
								getString(R.string.product_batch_list_nonum,
										listItems.get(i).Title), Toast.LENGTH_SHORT);
						return;
					}
					if ("onsale".equals(listItems.get(i).ApproveStatus)) {
						listItems.remove(i);
					}
				}
	
				if (listItems.size() <= 0) {
					Utility.showToast(this, R.string.product_batch_noitems,
							Toast.LENGTH_SHORT);
					return;
				}
	
				List<CommandArg> datas = new ArrayList<CommandArg>();
				for (Item item2 : listItems) {
					datas.add(new CommandArg(item2.NumIid, item2.Num));
				}
				AsyncTaskSubmit task = new AsyncTaskSubmit(datas,
						ProductBatchUpdateActivity.COMMAND_LIST);
				task.execute();
			}
			break;
		case R.id.btnShowcase:
			if(!MyApp.isVipUser()){
				Intent intent = new Intent(this, MemberSubscActivity.class);
				startActivity(intent);
			}else{
				List<Item> showcaseItems = getCheckedItems();
				for (int i = showcaseItems.size() - 1; i >= 0; i--) {
					// Items already in the showcase are dropped so only new additions are
					// submitted.
					if (showcaseItems.get(i).HasShowcase) {
						showcaseItems.remove(i);
					}
				}
	
				if (showcaseItems.size() <= 0) {
					Utility.showToast(this, R.string.product_batch_noitems,
							Toast.LENGTH_SHORT);
					return;
				}
	
				List<CommandArg> datas = new ArrayList<CommandArg>();
				for (Item item2 : showcaseItems) {
					datas.add(new CommandArg(item2.NumIid, new Long(0)));
				}
				AsyncTaskSubmit task = new AsyncTaskSubmit(datas,
						ProductBatchUpdateActivity.COMMAND_SHOWCASE);
				task.execute();
			}
			break;
		case R.id.btnUnshowcase:
			if(!MyApp.isVipUser()){
				Intent intent = new Intent(this, MemberSubscActivity.class);
				startActivity(intent);
			}else{
				List<Item> unshowcaseItems = getCheckedItems();
				// only items currently in the showcase can be removed from it
				for (int i = unshowcaseItems.size() - 1; i >= 0; i--) {
					if (!unshowcaseItems.get(i).HasShowcase) {
						unshowcaseItems.remove(i);
					}
				}
	
				if (unshowcaseItems.size() <= 0) {
					Utility.showToast(this, R.string.product_batch_noitems,
							Toast.LENGTH_SHORT);
					return;
				}
	
				List<CommandArg> datas = new ArrayList<CommandArg>();
				for (Item item2 : unshowcaseItems) {
					datas.add(new CommandArg(item2.NumIid, new Long(0)));
				}
				AsyncTaskSubmit task = new AsyncTaskSubmit(datas,
						ProductBatchUpdateActivity.COMMAND_UNSHOWCASE);
				task.execute();
			}
			break;
		case R.id.btnDelist:
			if(!MyApp.isVipUser()){
				Intent intent = new Intent(this, MemberSubscActivity.class);
				startActivity(intent);
			}else{
				final List<Item> delistItems = getCheckedItems();
				// Items already in stock are dropped before the confirm dialog, so the count it
				// shows is the number that will be submitted.
				for (int i = delistItems.size() - 1; i >= 0; i--) {
					if ("instock".equals(delistItems.get(i).ApproveStatus)) {
						delistItems.remove(i);
					}
				}
				Utility.showConfirmDialog(
						this,
						getString(R.string.product_batch_alert_delist,
								delistItems.size()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								List<CommandArg> datas = new ArrayList<CommandArg>();
								for (Item item : delistItems) {
									datas.add(new CommandArg(item.NumIid, new Long(0)));
								}
								AsyncTaskSubmit task = new AsyncTaskSubmit(datas,
										ProductBatchUpdateActivity.COMMAND_DELIST);
								task.execute();
	
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}
			break;
		}
	}

	/**
	 * One unit of work: the item id, plus the quantity used only by the list command.
	 */
	private class CommandArg {
		public Long numIid;
		public Long num;

		public CommandArg(Long numIid, Long num) {
			this.numIid = numIid;
			this.num = num;
		}
	}

	/**
	 * Created on the UI thread, where its constructor shows a horizontal progress dialog sized to
	 * the number of items. Items are submitted one by one in doInBackground, each result goes back
	 * through publishProgress, and onPostExecute shows the summary.
	 */
	class AsyncTaskSubmit extends AsyncTask<Void, Object, Void> {
		private int command;
		private int errors = 0;
		private int processed = 0;
		private List<String> errorMsg = new ArrayList<String>();
		private List<CommandArg> datas = null;
		/**
		 * Set by cancelling the progress dialog; it is checked before each item, so the request
		 * already in flight still finishes.
		 */
		private Boolean stoped = false;
		private ProgressDialog progressDialog;

		public AsyncTaskSubmit(List<CommandArg> datas, int command) {
			this.datas = datas;
			this.command = command;

			progressDialog = new ProgressDialog(
					ProductBatchUpdateActivity.this);
			progressDialog
					.setTitle(getString(R.string.alert_waitForSave));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(datas.size());
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							synchronized (stoped) {
								stoped = true;
							}
						}
					});
			progressDialog.show();
		}

		protected Void doInBackground(Void... args) {
			for (int i = 0; i < datas.size(); i++) {
				synchronized (stoped) {
					if (stoped) {
						return null;
					}
				}
				// If the activity is closing, the loop breaks and the remaining items are never
				// submitted.
				if (isFinishing())
					break;
				String err = null;
				CommandArg data = (CommandArg) datas.get(i);
				switch (command) {
				case ProductBatchUpdateActivity.COMMAND_LIST:
					err = submitToList(data.numIid, data.num);
					// Each distinct message is kept once, so ten items failing for the same reason
					// add one line to the summary.
					if (err != null && !errorMsg.contains(err)) errorMsg.add(err);
					break;
				case ProductBatchUpdateActivity.COMMAND_DELIST:
					err = submitDeList(data.numIid);
					if (err != null && !errorMsg.contains(err)) errorMsg.add(err);
					break;
				case ProductBatchUpdateActivity.COMMAND_SHOWCASE:
					err = submitShowcase(data.numIid);
					if (err != null && !errorMsg.contains(err)) errorMsg.add(err);
					break;
				case ProductBatchUpdateActivity.COMMAND_UNSHOWCASE:
					err = submitUnShowcase(data.numIid);
					if (err != null && !errorMsg.contains(err)) errorMsg.add(err);
					break;
				case ProductBatchUpdateActivity.COMMAND_DELETE:
					err = submitDelete(data.numIid);
					if (err != null && !errorMsg.contains(err)) errorMsg.add(err);
					break;
				}

				processed++;
				if (err != null) errors++;
				// Publishes three values: the loop index, 0 for success or 1 for failure, and the
				// item id that onProgressUpdate looks up again.
				publishProgress(i, err == null ? new Integer(0)
						: new Integer(1), data.numIid);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if (isFinishing()) {
				return;
			} else if (!stoped && adapter != null) {
				Integer progress = (Integer) values[0];
				Integer hasError = (Integer) values[1];
				Long numIid = (Long) values[2];
				progressDialog.setProgress(progress);

				// The item is found by id in the current list; if it was already removed, nothing
				// more is done for this step.
				Item item = findItem(numIid);
				if (item == null) {
					return;
				}
				boolean refreshTab = false;
				switch (command) {
				case ProductBatchUpdateActivity.COMMAND_LIST:
					item.ApproveStatus = "onsale";
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					// Listing sets the local end time to 7 days from now.
					calendar.add(Calendar.DAY_OF_YEAR, 7);
					item.DelistTime = calendar.getTime();
					// Listed items leave this list unless it holds search results, and are added
					// to the front of the on-sale tab's list if that list is loaded.
					if (!"search".equals(type)) {
						products.remove(item);
					}
					ProductDetailActivity.refreshParentActivity(item,refreshTab);
					if (TabProductOnSaleActivity.products != null) {
						TabProductOnSaleActivity.products.add(0, item);
					}
					break;
				case ProductBatchUpdateActivity.COMMAND_DELIST:
					item.ApproveStatus = "instock";
					item.DelistTime = new Date();
					if (!"search".equals(type)) {
						products.remove(item);
					}
					ProductDetailActivity.refreshParentActivity(item,refreshTab);
					// The item is added to the in-stock tab only when that tab shows no filter or
					// one of the two filters named here, so it does not appear under another
					// filter.
					if (TabProductInStockActivity.products != null
							&& (TabProductInStockActivity.banner == null
									|| TabProductInStockActivity.banner
											.equals("for_shelved")
									|| TabProductInStockActivity.banner
											.equals("off_shelf"))) {
						TabProductInStockActivity.products.add(0, item);
					}
					break;
				case ProductBatchUpdateActivity.COMMAND_SHOWCASE:
					item.HasShowcase = true;
					ProductDetailActivity.refreshParentActivity(item,refreshTab);
					if (TabProductShowcaseActivity.products != null) {
						TabProductShowcaseActivity.products.add(0, item);
					}
					break;
				case ProductBatchUpdateActivity.COMMAND_UNSHOWCASE:
					item.HasShowcase = false;
					// Only the showcase tab removes the item from view; other tabs keep it with
					// the flag cleared.
					if ("showcase".equals(type)) {
						products.remove(item);
					}
					ProductDetailActivity.refreshParentActivity(item,refreshTab);
					break;
				case ProductBatchUpdateActivity.COMMAND_DELETE:
					// Delete is the only command that passes true to refreshParentActivity, and it
					// removes the item from every view type.
					refreshTab = true;
					products.remove(item);
					ProductDetailActivity.refreshParentActivity(item,refreshTab);
					break;
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing())
				return;
			Utility.println("AsyncTaskSubmitRate");

			if (!isFinishing() && progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The summary counts successes as the processed items minus errors. With 10 items and 3 errors
			// it reports 7 and 3, plus at most 5 distinct messages.
			if (errors <= 0) {
				Utility.showToast(
						ProductBatchUpdateActivity.this,
						R.string.alert_modify_success,
						Toast.LENGTH_SHORT);
			} else {
				StringBuilder msg = new StringBuilder();
				// Each message starts on its own line and is placed into the
				// product_batch_result_error text.
				for (int i=0 ; i<errorMsg.size() && i<5; i++) {
					msg.append("\n");
					msg.append(errorMsg.get(i));
				}
				
				Utility.showMessageDialog(
						ProductBatchUpdateActivity.this,
						getString(R.string.product_batch_result_error,
								processed - errors, errors, msg.toString()));
			}
		}

		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskCheckWangWangStatus Canceled");
		}
	}

	/**
	 * Lists one item with the given quantity and returns an error text, or null on success.
	 * NameValue holds the result because the anonymous listener can only capture final locals.
	 * Value is read as soon as client.api returns, so only listener calls made before then count.
	 */
	private String submitToList(Long numIid, Long num) {
		final NameValue errorVal = new NameValue("Error", null);

		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.update.listing");
		params.addParam("num_iid", numIid.toString());
		params.addParam("num", num.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, final String jsonStr) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onError(ApiError error) {
				// When the activity is finishing, Value stays null and the item is counted as
				// succeeded.
				if (isFinishing()) {
					return;
				}
				Log.e("APP", error.toString());
				errorVal.Value = Utility.getErrorText(error);
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				errorVal.Value = getString(R.string.error_NetWorkErr);
			}
		}, false);
		return errorVal.Value;
	}

	/**
	 * Takes one item off sale, with the same error reporting as submitToList; the result is null
	 * unless onError or onException ran before client.api returned.
	 */
	private String submitDeList(Long numIid) {
		final NameValue errorVal = new NameValue("Error", null);

		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.update.delisting");
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, final String jsonStr) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onError(ApiError error) {
				if (isFinishing()) {
					return;
				}
				Log.e("APP", error.toString());
				errorVal.Value = Utility.getErrorText(error);
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				errorVal.Value = getString(R.string.error_NetWorkErr);
			}
		}, false);
		return errorVal.Value;
	}

	/**
	 * Adds one item to the showcase; errors are returned the same way as in submitToList.
	 */
	private String submitShowcase(Long numIid) {
		final NameValue errorVal = new NameValue("Error", null);

		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.recommend.add");
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, final String jsonStr) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onError(ApiError error) {
				if (isFinishing()) {
					return;
				}
				Log.e("APP", error.toString());
				errorVal.Value = Utility.getErrorText(error);
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				errorVal.Value = getString(R.string.error_NetWorkErr);
			}
		}, false);
		return errorVal.Value;
	}

	/**
	 * Removes one item from the showcase; errors are returned the same way as in submitToList.
	 */
	private String submitUnShowcase(Long numIid) {
		final NameValue errorVal = new NameValue("Error", null);

		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.recommend.delete");
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, final String jsonStr) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onError(ApiError error) {
				if (isFinishing()) {
					return;
				}
				Log.e("APP", error.toString());
				errorVal.Value = Utility.getErrorText(error);
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				errorVal.Value = getString(R.string.error_NetWorkErr);
			}
		}, false);
		return errorVal.Value;
	}

	/**
	 * Deletes one item; errors are returned the same way as in submitToList.
	 */
	private String submitDelete(Long numIid) {
		final NameValue errorVal = new NameValue("Error", null);

		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.delete");
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, final String jsonStr) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onError(ApiError error) {
				if (isFinishing()) {
					return;
				}
				Log.e("APP", error.toString());
				errorVal.Value = Utility.getErrorText(error);
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				errorVal.Value = getString(R.string.error_NetWorkErr);
			}
		}, false);
		return errorVal.Value;
	}

	public static Item findItem(Long itemId) {
		return findItem(products, itemId);
	}

	/**
	 * Linear search by NumIid using equals, returning the first match; a null list or no match
	 * gives null.
	 */
	private static Item findItem(List<Item> items, Long itemId) {
		if (items != null) {
			for (Item item : items) {
				if (item.NumIid.equals(itemId)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a new list each call, so callers can remove entries without touching products.
	 */
	private List<Item> getCheckedItems() {
		List<Item> result = new ArrayList<Item>();
		for (Item item : products) {
			if (item.Checked) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Safe to call from the API callback threads because it posts to the UI thread. If the footer
	 * is showing, the load-more button comes back so the user can try the page again.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "ProductBatchUpdateActivity isFinishing auth canceled");
				} else {
					if (listFooter.getVisibility() == View.VISIBLE) {
						btnLoadMore.setVisibility(View.VISIBLE);
						pnlWaitingMore.setVisibility(View.GONE);
					}
					Utility.showToast(ProductBatchUpdateActivity.this,
							ret, Toast.LENGTH_LONG);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.onDestroy();
			adapter = null;
		}
		// Empties and drops the shared static list, so findItem returns null and a later onCreate
		// must load items again from its Intent.
		if (products != null) {
			products.clear();
			products = null;
		}
	}
}
