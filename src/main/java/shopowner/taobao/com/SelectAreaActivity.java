/*
 * Shows one level of areas (province, city or district) and returns the chosen one. onCreate reads
 * the wanted type and parent from the intent, then feeds the full area list to bind, taking it
 * from the MyApp cache or, when the cache is empty, from taobao.areas.get, whose result is cached
 * for next time. bind resolves the parent id, filters the list into areas and sets the adapter.
 * Tapping an item returns its Id, Name and Type with RESULT_OK.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Area;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

/**
 * 选择省/市/区。传入 Title、Type（2省 3市 4区）以及 ParentId 或上级名称 State/City；
 * 返回 Id、Name、Type。地区取自 taobao.areas.get，并缓存在 MyApp。
 */
public class SelectAreaActivity extends Activity {
	private ProgressBar progHeader;
	private ListView listView;
	/**
	 * Defaults to 2 (province) when the caller passes no Type.
	 */
	private long type;
	private long parentId;
	private String stateName, cityName;
	/**
	 * Filled by bind; the item click listener indexes into it by list position.
	 */
	private List<Area> areas = new ArrayList<Area>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_area);

		Intent it = getIntent();
		type = it.getLongExtra("Type", 2L);
		parentId = it.getLongExtra("ParentId", 0L);
		// Read as CharSequence extras, so callers may pass a TextView's text directly.
		stateName = it.getCharSequenceExtra("State") == null ? null : it.getCharSequenceExtra("State").toString();
		cityName = it.getCharSequenceExtra("City") == null ? null : it.getCharSequenceExtra("City").toString();

		((TextView) findViewById(R.id.labTitle)).setText(it.getStringExtra("Title"));
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		((Button) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Area area = areas.get(position);
				Intent data = new Intent();
				data.putExtra("Id", area.Id);
				data.putExtra("Name", area.Name);
				data.putExtra("Type", area.Type);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// A cached list is used as is and is not refreshed here; the network is used only when no
		// cache exists.
		List<Area> all = MyApp.loadAreasFromCache();
		if (all != null) {
			bind(all);
		} else {
			requestAreas();
		}
	}

	private void requestAreas() {
		progHeader.setVisibility(View.VISIBLE);
		TopParameters params = new TopParameters();
		params.setMethod("taobao.areas.get");
		params.addFields("id,type,name,parent_id,zip");
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				try {
					// The area array sits under areas_get_response → areas → area in the response.
					final List<Area> result = Area.parseJsonArray(TopUtil.getResponseArray(json,
							new String[] { "areas_get_response", "areas", "area" }));
					// Only a non-null result is cached and bound.
					if (result != null) {
						MyApp.saveAreasToCache(result);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							if (result != null) {
								bind(result);
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response is shown as a network error.
					showError(getString(R.string.error_NetWorkErr));
				}
			}

			@Override
			public void onError(ApiError error) {
				showError(Utility.getErrorText(error));
			}

			@Override
			public void onException(Exception exception) {
				showError(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	private void showError(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				progHeader.setVisibility(View.GONE);
				Utility.showToast(SelectAreaActivity.this, msg, Toast.LENGTH_LONG);
			}
		});
	}

	/** 从全部地区中找出上级下面这一级的地区 */
	private void bind(List<Area> all) {
		progHeader.setVisibility(View.GONE);
		// An explicit ParentId takes precedence; names are resolved only when it is 0. Example:
		// State "A", City "B", Type 4: the type-2 area "A" with parent 1 gives the province id,
		// the type-3 area "B" under it gives the city id, and its type-4 children are listed. An
		// unmatched name gives -1, which matches nothing, so the list is empty.
		long parent = parentId;
		if (parent == 0L && stateName != null) {
			parent = findId(all, 2L, stateName, 1L);
			if (cityName != null) {
				parent = findId(all, 3L, cityName, parent);
			}
		}
		areas.clear();
		for (Area a : all) {
			// Areas with a null Type or ParentId are skipped, which also avoids unboxing null.
			if (a.Type != null && a.Type == type && a.ParentId != null && a.ParentId == parent) {
				areas.add(a);
			}
		}
		// The adapter wraps the same areas list that the click listener reads. getView sets Name
		// explicitly rather than relying on the default text.
		listView.setAdapter(new ArrayAdapter<Area>(this, R.layout.list_item_area, R.id.labName, areas) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(R.id.labName)).setText(getItem(position).Name);
				return view;
			}
		});
	}

	/**
	 * Returns the Id of the first area matching type, name and parent, or -1 if none matches.
	 */
	private static long findId(List<Area> all, long type, String name, long parentId) {
		for (Area a : all) {
			if (a.Type != null && a.Type == type && name.equals(a.Name) && a.ParentId != null && a.ParentId == parentId) {
				return a.Id;
			}
		}
		return -1L;
	}
}
