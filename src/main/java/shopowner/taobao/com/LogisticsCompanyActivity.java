/*
 * Shows a list of shipping companies and returns the picked company's code, name and RegMailNo to
 * the caller as the activity result. The company list and the area list sit in static fields that
 * outlive one instance. On first entry an AsyncTask loads both from cache, and the company list is
 * fetched from the TOP API when the cache has none. After binding, if the online check is enabled,
 * the address is resolved to an area id, fetching areas first if needed. Online partners for that
 * area are then requested, and rows whose code matches a partner show the online label. Entries
 * are kept newest LastUsedTime first.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Area;
import shopowner.taobao.com.domain.LogisticsCompany;
import shopowner.taobao.com.domain.LogisticsPartner;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class LogisticsCompanyActivity extends Activity implements View.OnClickListener {

	/**
	 * Values come from MyApp.getOnlineLogisticsOption(), and enableCheckOnlineLogistics turns them
	 * into a yes or no for the online partner lookup.
	 */
	public static final int ONLINE_LOGISTICS_ALWAY = 0, //自动检测是否支持在线发货
			ONLINE_LOGISTICS_ONLYONLINE = 1, //只有为在线发货才检测
			ONLINE_LOGISTICS_NONE = 2;//总是返回不支持在线发货
	/**
	 * Static, so it survives across instances and can be re-sorted from outside through resort.
	 * Null means not loaded yet, and a non-null list makes loadData bind at once without reading
	 * the cache.
	 */
	public static List<LogisticsCompany> companys;
	/**
	 * Shared by getAreaId and getParentArea. It stays null until filled from the cache or from
	 * taobao.areas.get, and every lookup returns null meanwhile.
	 */
	private static List<Area> areaMap = null;
	private ProgressBar progHeader;
	private Button btnRefresh;
	private Button btnBack;
	private ListView listView;
	private CompanyAdapter adapter;
	private String province, city, district, serviceType;
	/**
	 * Stays null until requestLogisticsPartner succeeds, so isUsable returns false for every row
	 * until then.
	 */
	private List<LogisticsPartner> logisticsPartners = null;
	private int onlineLogisticsOption = ONLINE_LOGISTICS_ALWAY;

	/**
	 * Kept so that a still-running earlier load can be cancelled before a new one starts.
	 */
	AsyncTaskLoadFromCache asyncLoadFromCache = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logistics_company);

		// Any of these extras may be null. A null ServiceType disables the online check, and an
		// empty province or city makes getAreaId return null, so no partner request is made.
		serviceType = getIntent().getStringExtra("ServiceType");
		province = getIntent().getStringExtra("Province");
		city = getIntent().getStringExtra("City");
		district = getIntent().getStringExtra("District");
		Utility.println(String.format("province=%1$s,city=%2$s,district=%3$s,serviceType=%4$s", province, city, district, serviceType));
		onlineLogisticsOption = MyApp.getOnlineLogisticsOption();

		initView();
		loadData();
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// ListView positions count header views, so the header count is subtracted to get
				// the adapter index. With no headers the two are equal.
				LogisticsCompany item = (LogisticsCompany) adapter.getItem(position - listView.getHeaderViewsCount());
				if ("OTHER".equals(item.Code)) {
					//添加其它物流公司
					showAddDialog();
				} else {
					Intent intent = new Intent();
					intent.putExtra("Code", item.Code);
					intent.putExtra("Name", item.Name);
					intent.putExtra("RegMailNo", item.RegMailNo);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
				final LogisticsCompany item = (LogisticsCompany) adapter.getItem(position - listView.getHeaderViewsCount());
				AlertDialog.Builder builder = new AlertDialog.Builder(LogisticsCompanyActivity.this);
				builder.setTitle(R.string.menu_title);
				builder.setItems(R.array.LogisticsCompanyLongMenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the order of the LogisticsCompanyLongMenu array. 0
						// removes the entry; 1 stamps it with the current time so sort moves it to
						// the top. Both persist the changed list to the cache.
						switch (which) {
							case 0:
								//从列表中删除这条物流公司
								companys.remove(item);
								// notifyDataSetChanged alone is enough because bindList handed the
								// adapter this same list object.
								adapter.notifyDataSetChanged();
								MyApp.saveCompanysToCache(companys);
								break;

							case 1:
								item.LastUsedTime = System.currentTimeMillis();
								sort();
								adapter.notifyDataSetChanged();
								MyApp.saveCompanysToCache(companys);
								break;

							default:
								break;
						}
					}
				});

				builder.show();
				return true;
			}
		});
	}

	private void loadData() {
		if (companys != null) {
			bindList();
		} else {
			//首次进入的加载
			if (asyncLoadFromCache != null && asyncLoadFromCache.getStatus().equals(AsyncTask.Status.RUNNING)) {
				asyncLoadFromCache.cancel(true);
			}
			asyncLoadFromCache = new AsyncTaskLoadFromCache();
			// The progress bar is shown and refresh hidden until bindList or an error path swaps
			// them back.
			progHeader.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
			asyncLoadFromCache.execute();
		}
	}

	private void bindList() {
		progHeader.setVisibility(View.GONE);
		btnRefresh.setVisibility(View.VISIBLE);
		if (adapter == null) {
			adapter = new CompanyAdapter(companys);
			listView.setAdapter(adapter);
		} else {
			adapter.reload(companys);
			adapter.notifyDataSetChanged();
		}
		Utility.println("enableCheckOnlineLogistics=" + enableCheckOnlineLogistics() + ", areaMap=" + areaMap);
		// The check goes through bindList, then checkOnlineUsable or requestAreasList, then
		// checkOnlineUsable, then requestLogisticsPartner.
		if (enableCheckOnlineLogistics()) {
			if (areaMap != null) {
				//已经有区域资料(Id), 去检测是否支持在线发货 
				checkOnlineUsable();
			} else {
				//去获取区域资料(Id), 然后再检测是否支持在线发货 
				requestAreasList();
			}
		}
	}

	/**
	 * A null serviceType gives false. NONE gives false. ALWAY gives true for any serviceType.
	 * ONLYONLINE gives true only when serviceType is "online", so option 1 with "express" gives
	 * false.
	 */
	private boolean enableCheckOnlineLogistics() {
		boolean enable = false;
		if (serviceType != null) {
			if (onlineLogisticsOption != ONLINE_LOGISTICS_NONE) {
				if (onlineLogisticsOption == ONLINE_LOGISTICS_ALWAY) {
					enable = true;
				} else if ("online".equals(serviceType) && onlineLogisticsOption == ONLINE_LOGISTICS_ONLYONLINE) {
					enable = true;
				}
			}
		}

		return enable;
	}

	private void showAddDialog() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.trade_add_comapny_title);
		final EditText txtCompany = new EditText(this);
		txtCompany.setHint(R.string.error_request_input);
		dlgBuilder.setView(txtCompany);
		dlgBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// At least two characters are needed. A one-character name only shows a toast, and
				// the dialog closes without adding anything.
				if (txtCompany.getText().length() > 1) {
					addOtherCompany(txtCompany.getText().toString());
				} else {
					Utility.showToast(LogisticsCompanyActivity.this, R.string.error_miss_other_company_name, Toast.LENGTH_SHORT);
				}
			}
		});

		dlgBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dlg = dlgBuilder.create();
		dlg.show();
	}

	private void addOtherCompany(String companyName) {
		LogisticsCompany company = new LogisticsCompany();
		// The id is the negated hashCode(), so a hash code of 12345 gives Id -12345.
		company.Id = new Long(-company.hashCode());
		company.Code = companyName;
		company.Name = companyName;
		company.LastUsedTime = System.currentTimeMillis();
		// companys is non-null here because this path starts from a row of the bound list. The
		// result Intent below carries no RegMailNo, unlike a pick from the list.
		companys.add(company);
		sort();
		MyApp.saveCompanysToCache(companys);
		Intent intent = new Intent();
		intent.putExtra("Code", companyName);
		intent.putExtra("Name", companyName);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Sorts in descending order: entries with LastUsedTime 200 and 100 end up as 200 first.
	 */
	private static void sort() {
		if (companys != null) {
			Collections.sort(companys, new Comparator<LogisticsCompany>() {
				@Override
				public int compare(LogisticsCompany object1, LogisticsCompany object2) {
					return object2.LastUsedTime.compareTo(object1.LastUsedTime);
				}
			});
		}
	}

	/**
	 * 把所用的物流公司的最后使用时间更新为现在，然后重新排序. 
	 */
	public static void resort(String companyCode) {
		// Only the first entry with a matching code is stamped. With no match the list is still
		// re-sorted and saved, and nothing happens when companys is null.
		if (companys != null) {
			for (LogisticsCompany l : companys) {
				if (l.Code.equals(companyCode)) {
					l.LastUsedTime = System.currentTimeMillis();
					break;
				}
			}
			sort();
			MyApp.saveCompanysToCache(companys);
		}
	}

	private void requestCompanysList() {
		TopParameters params = new TopParameters();
		// Requests the full company list (order_mode all). On success the cache is overwritten and
		// the screen is rebound.
		params.setMethod("taobao.logistics.companies.get");
		params.addFields("id,code,name,reg_mail_no");
		params.addParam("order_mode", "all");
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		client.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String ret) {
				// The callback may arrive after the activity began finishing, and the response is
				// then ignored.
				if (!isFinishing()) {
					try {
						JSONArray objCompanys = TopUtil.getResponseArray(json, new String[] { "logistics_companies_get_response", "logistics_companies",
								"logistics_company" });
						final List<LogisticsCompany> result = LogisticsCompany.parseJsonArray(objCompanys);
						if (result != null) {
							MyApp.saveCompanysToCache(result);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The static list is replaced on the UI thread, so the adapter
									// rebinding in bindList sees the new list in the same step.
									companys = result;
									bindList();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progHeader.setVisibility(View.GONE);
									btnRefresh.setVisibility(View.VISIBLE);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorText(getString(R.string.error_parsejson_fail));
					}
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Only errors whose sub code starts with "isv." are sent through
				// Utility.reportError; every error is shown as a toast.
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	private void requestAreasList() {
		progHeader.setVisibility(View.VISIBLE);
		btnRefresh.setVisibility(View.GONE);
		TopParameters params = new TopParameters();
		params.setMethod("taobao.areas.get");
		params.addFields("id,type,name,parent_id");
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		client.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String ret) {
				if (!isFinishing()) {
					try {
						JSONArray objAreas = TopUtil.getResponseArray(json, new String[] { "areas_get_response", "areas", "area" });
						final List<Area> result = Area.parseJsonArray(objAreas);
						// With a null result nothing is cached and areaMap stays null. No partner
						// check follows, and the next bindList asks for areas again.
						if (result != null) {
							MyApp.saveAreasToCache(result);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progHeader.setVisibility(View.GONE);
								btnRefresh.setVisibility(View.VISIBLE);
								if (result != null) {
									areaMap = result;
									checkOnlineUsable();
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorText(getString(R.string.error_parsejson_fail));
					}
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	private void checkOnlineUsable() {
		// vague is true, so names match by case-insensitive prefix.
		String areaId = getAreaId(province, city, district, true);
		Utility.println("areaId=" + areaId);
		// When the address matches no area, no partner request is made and no row shows the online
		// label.
		if (areaId != null) {
			requestLogisticsPartner(areaId);
		}
	}

	private void requestLogisticsPartner(String areaId) {
		progHeader.setVisibility(View.VISIBLE);
		btnRefresh.setVisibility(View.GONE);
		TopParameters params = new TopParameters();
		params.setMethod("taobao.logistics.partners.get");
		// Only the online service type is asked for, for the resolved area id.
		params.addParam("service_type", "online");
		params.addParam("target_id", areaId);
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		client.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String ret) {
				if (!isFinishing()) {
					try {
						JSONArray objLogisticsPartners = TopUtil.getResponseArray(json, new String[] { "logistics_partners_get_response", "logistics_partners",
								"logistics_partner" });
						final List<LogisticsPartner> result = LogisticsPartner.parseJsonArray(objLogisticsPartners);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progHeader.setVisibility(View.GONE);
								btnRefresh.setVisibility(View.VISIBLE);
								if (result != null) {
									logisticsPartners = result;
									// Notifying is enough, because getView asks isUsable for each
									// row when it is redrawn.
									adapter.notifyDataSetChanged();
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorText(getString(R.string.error_parsejson_fail));
					}
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				this.finish();
				break;

			case R.id.btnRefresh:
				progHeader.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.GONE);
				// Refresh always refetches from the API, even with a cached list, and bindList
				// then runs the online check again.
				requestCompanysList();
				break;

			default:
				break;
		}
	}

	private void showErrorText(final String ret) {
		// Called from API callback threads, so the work is posted to the UI thread. The views are
		// left alone if the activity is finishing.
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "LogisticsCompanyActivity isFinishing auth canceled");
				} else {
					progHeader.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					Utility.showToast(LogisticsCompanyActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
	}

	/**
	 * 查询物流区域对应的编号.<br>
	 * 有县级名称时按县/市/省查询，否则按市/省查询
	 * @param vague 是否按名称前缀(不区分大小写)匹配
	 */
	public static String getAreaId(String province, String city, String district, boolean vague) {
		// Returns null when areaMap is not loaded or province or city is empty. Type 4 is matched
		// against the district, Type 3 against the city and Type 2 against the province. With
		// district "abc", a Type 4 area "ABC Town" matches by prefix. Its parent must then be a
		// Type 3 area matching the city, and that one's parent a Type 2 area matching the
		// province; the first such district's id wins.
		String id = null;
		if (areaMap != null && province != null && province.length() > 0 && city != null && city.length() > 0) {
			if (district != null && district.length() > 0) {
				for (Area area : areaMap) {
					if (area.Type == 4 && equalsAreaByName(area.Name, district, vague)) {
						Area areaCity = getParentArea(area.ParentId);
						if (areaCity != null && areaCity.Type == 3 && equalsAreaByName(areaCity.Name, city, vague)) {
							Area areaProvince = getParentArea(areaCity.ParentId);
							if (areaProvince != null && areaProvince.Type == 2 && equalsAreaByName(areaProvince.Name, province, vague)) {
								id = area.Id.toString();
								break;
							}
						}
					}
				}
			} else {
				// Without a district, a Type 3 or Type 4 area matching the city must have a Type 2
				// parent matching the province directly.
				for (Area area : areaMap) {
					//市级名称可能在 Type 3 或 Type 4 中
					if ((area.Type == 3 || area.Type == 4) && equalsAreaByName(area.Name, city, vague)) {
						Area areaProvince = getParentArea(area.ParentId);
						if (areaProvince != null && areaProvince.Type == 2 && equalsAreaByName(areaProvince.Name, province, vague)) {
							id = area.Id.toString();
							break;
						}
					}
				}
			}
		}
		return id;
	}

	/**
	 * In vague mode name1 must start with name2, ignoring case, so "Hangzhou City" matches
	 * "hangzhou" but not the other way round, and an empty name2 never matches. Otherwise an
	 * exact, case-sensitive comparison is used.
	 */
	private static boolean equalsAreaByName(String name1, String name2, boolean vague) {
		boolean equals = false;
		if (vague) {
			equals = name2.length() > 0 && name1.toLowerCase().startsWith(name2.toLowerCase());
		} else {
			equals = name1.equals(name2);
		}
		return equals;
	}

	/**
	 * Linear search by Id. Returns null when the id is absent or areaMap is not loaded.
	 */
	public static Area getParentArea(long id) {
		Area area = null;
		if (areaMap != null) {
			for (Area a : areaMap) {
				if (a.Id.equals(id)) {
					area = a;
					break;
				}
			}
		}
		return area;
	}

	/**
	 * Linear search of the partners for a matching CompanyCode. Returns false while the partners
	 * are not loaded.
	 */
	private boolean isUsable(String companyCode) {
		boolean usable = false;
		if (logisticsPartners != null) {
			for (LogisticsPartner p : logisticsPartners) {
				if (p.Partner != null && p.Partner.CompanyCode.equals(companyCode)) {
					usable = true;
					break;
				}
			}
		}

		return usable;
	}

	/**
	 * Keeps a reference to the given list, not a copy, so changes to companys show after
	 * notifyDataSetChanged.
	 */
	protected class CompanyAdapter extends BaseAdapter {
		private List<LogisticsCompany> list;
		private LayoutInflater inflater;

		public CompanyAdapter(List<LogisticsCompany> l) {
			inflater = getLayoutInflater();
			list = l;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns null for a position past the end instead of throwing.
			return pos < list.size() ? list.get(pos) : null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		public void reload(List<LogisticsCompany> l) {
			this.list = l;
		}

		public void addItem(LogisticsCompany item) {
			this.list.add(item);
		}

		public void removeItem(int index) {
			this.list.remove(index);
		}

		public List<LogisticsCompany> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogisticsCompany item = list.get(position);
			ViewHolder holder;
			// New rows are inflated and their ViewHolder is stored as the tag. Recycled rows take
			// the holder back from the tag and skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_logistics_company, null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labOnline = (TextView) convertView.findViewById(R.id.labOnline);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.labName.setText(item.Name);
			if (isUsable(item.Code)) {
				holder.labOnline.setVisibility(View.VISIBLE);
			} else {
				holder.labOnline.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView labName, labOnline;
		}
	}

	/**
	 * Reads the cache off the UI thread and returns the pair as {companies, areas}. Areas are read
	 * only when the online check is enabled, so areas is otherwise null.
	 */
	class AsyncTaskLoadFromCache extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... params) {
			List<LogisticsCompany> resultCom = MyApp.loadCompanysFromCache();
			List<Area> resultArea = null;
			if (enableCheckOnlineLogistics()) {
				resultArea = MyApp.loadAreasFromCache();
			}

			return new Object[] { resultCom, resultArea };
		}

		@Override
		protected void onPostExecute(Object[] result) {
			companys = (List<LogisticsCompany>) result[0];
			// This also sets areaMap to null when the check is disabled or nothing is cached.
			areaMap = (List<Area>) result[1];
			if (companys != null) {
				//显示列表数据
				bindList();
			} else {
				// With no cached companies the API is queried, and the progress bar stays visible
				// until it answers.
				requestCompanysList();
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the static fields are left unchanged.
			super.onCancelled();
			Utility.println("AsyncTaskLoadFromCache Canceled");
		}
	}
}
