/*
 * Shows, page by page, the trade rates returned by the TOP call "taobao.traderates.get" with role
 * buyer, rate_type get and result neutral, inside a tab hosted by TabRateActivity. onResume starts
 * the first load, and pull-to-refresh restarts it at page 1; the load-more footer asks for the
 * next page. requestRateList sends the request and parses the reply in its listener, then posts
 * the UI work to the main thread. That work merges the rows into the static rates list, rebinds
 * the adapter, sets footer and empty-panel visibility, and advances pageIndex. findTradeRate lets
 * other code look up a row in that shared list, which onDestroy clears.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.TradeRate;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

/**
 * Acts as the click listener for the search button and as the header-refresh listener for both
 * pull-to-refresh views, the list view and the empty panel.
 */
public class TabRateNeutralActivity extends Activity implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener {
    private static final int REQ_CODE_EXPLAIN = 101;
    private PullToRefreshView mPullToRefreshView;
    private ListView listView;
    private View listFooter;

    private TopAndroidClient client = null;
    private TabRateActivity parent;
    private TradeRateAdapter adapter = null;
    private LinearLayout pnlWaiting = null;
    private Button btnLoadMore = null;
    private LinearLayout pnlWaitingMore = null;
    private PullToRefreshView pnlWhenEmpty;

    /**
     * Next page number to request. loadRates resets it to 1, and each successful reply sets it to
     * the requested page plus one; showErrorText reads it to tell a first-page failure from a
     * load-more failure.
     */
    private Integer pageIndex = 1;
    /**
     * Starts at 20 and is replaced in onCreate by MyApp.getPageSize(). A reply with at least this
     * many rows makes the load-more footer appear.
     */
    private Integer PAGE_SIZE = 20;

    /**
     * Static, so it is shared by every instance and is readable through findTradeRate. It is null
     * until the first reply arrives, holds all pages loaded so far, and is cleared and set to null
     * in onDestroy.
     */
    public static List<TradeRate> rates = null;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a current app key the activity opens ShopManagerActivity and finishes, skipping
        // view setup.
        if (MyApp.CurrentAppKey == null) {
            Intent intent1 = new Intent(this, ShopManagerActivity.class);
            startActivity(intent1);
            finish();
        } else {
            setContentView(R.layout.tab_rate_all);
            client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
            // The cast requires this activity to run inside a TabRateActivity; bindList uses it to
            // update the tab label.
            parent = (TabRateActivity) getParent();
            initView();
            PAGE_SIZE = MyApp.getPageSize();
        }
    }

    protected void onResume() {
        super.onResume();
        // If data is already bound, the list is only redrawn, so edits to the shared TradeRate
        // objects made elsewhere show up. The first time, the waiting panel is shown and page 1 is
        // loaded.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            pnlWhenEmpty.setVisibility(View.GONE);
            pnlWaiting.setVisibility(View.VISIBLE);
            loadRates();
        }
    };

    private void initView() {
        pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
        pnlWaiting.setVisibility(View.GONE);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);

        pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
        pnlWhenEmpty.setVisibility(View.GONE);
        pnlWhenEmpty.setOnHeaderRefreshListener(this);

        listView = (ListView) findViewById(R.id.ListView01);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Subtracts the header count to turn a list position into an adapter index. The
                // footer is added as not selectable, so it does not reach this handler.
                TradeRate trade = adapter.getItem(position
                        - listView.getHeaderViewsCount());

                Intent intent = new Intent(TabRateNeutralActivity.this, TradeRateReplyActivity.class);
                intent.putExtra("Tid", trade.Tid);
                intent.putExtra("Oid", trade.Oid);
                intent.putExtra("Buyer", trade.Nick);
                intent.putExtra("ItemTitle",
                        trade.ItemTitle + " ￥" + trade.ItemPrice);
                intent.putExtra("Content", trade.Content);
                intent.putExtra("Result", trade.Result);
                // Created is passed as epoch milliseconds and must be non-null here.
                intent.putExtra("Created", trade.Created.getTime());
                startActivity(intent);
            }
        });

        listFooter = (View) getLayoutInflater().inflate(R.layout.list_foot_more, null);
        listFooter.setVisibility(View.GONE);
        btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests pageIndex, which already points at the next page, and swaps the button
                // for a spinner until the reply or error handler restores it.
                requestRateList();
                pnlWaitingMore.setVisibility(View.VISIBLE);
                btnLoadMore.setVisibility(View.GONE);
            }
        });
        pnlWaitingMore = (LinearLayout) listFooter.findViewById(R.id.pnlWaitingMore);
        pnlWaitingMore.setVisibility(View.GONE);

        // The footer is attached here, before bindList first calls setAdapter.
        listView.addFooterView(listFooter, null, false);

    }

    private void loadRates() {
        // Page 1 makes the reply handler clear the list instead of appending to it.
        pageIndex = 1;
        requestRateList();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        refreshRates();
    }

    /**
     * The first call wraps the shared list in a new adapter; later calls reload the same list and
     * notify. The tab label is then set from the server's total count, not from the loaded row
     * count.
     */
    private void bindList(int totalResults) {
        if (adapter == null) {
            adapter = new TradeRateAdapter(this, rates);
            listView.setAdapter(adapter);
        } else {
            adapter.reload(rates);
            adapter.notifyDataSetChanged();
        }

        // show rate count
        parent.setTabText(R.id.rdoNeutral,
                getString(R.string.rate_tab_neu, totalResults));
    }

    private void requestRateList() {
        TopParameters params = new TopParameters();
        params.setMethod("taobao.traderates.get");
        params.addFields("tid,oid,nick,result,created,item_title,item_price,content,reply,valid_score");
        params.addParam("role", "buyer");
        params.addParam("rate_type", "get");
        params.addParam("result", "neutral");
        params.addParam("page_size", PAGE_SIZE.toString());
        params.addParam("page_no", pageIndex.toString());
        // Captures the page this request is for, so the reply handler does not depend on pageIndex
        // at reply time. For example, load-more at pageIndex 3 gives requestPage 3, and success
        // sets pageIndex to 4.
        final int requestPage = pageIndex;

        client.api(params, MyApp.CurrentUserId, new TopApiListener() {
            @Override
            public void onComplete(final JSONObject json, String jsonStr) {
                // Replies that arrive after the activity starts finishing are dropped.
                if (isFinishing()) {
                    // CANCEL
                } else {
                    // OK
                    try {
                        JSONArray arrRates = TopUtil.getResponseArray(json, new String[] {
                                "traderates_get_response",
                                "trade_rates",
                                "trade_rate"});
                        final List<TradeRate> result = TradeRate.parseJsonArray(arrRates);

                        // getInt throws JSONException when total_results is missing, which the
                        // catch below reports as a parse failure.
                        final int totalResults = json.getJSONObject(
                                "traderates_get_response").getInt(
                                "total_results");
                        TotalRateMonitor.setNum(1, totalResults);

                        // All view and list changes are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pnlWaiting.setVisibility(View.GONE);

                                // A page-1 reply replaces earlier rows; any later page appends to
                                // them.
                                if (rates == null) {
                                    rates = new ArrayList<TradeRate>();
                                } else if (requestPage == 1) {
                                    rates.clear();
                                }

                                // An empty reply still rebinds when an adapter exists, so a
                                // refresh that returns nothing shows the cleared list. With no
                                // adapter yet, nothing is bound and adapter stays null.
                                if (result != null && result.size() > 0) {
                                    rates.addAll(result);
                                    bindList(totalResults);
                                } else if (adapter != null) {
                                    bindList(totalResults);
                                }

                                // A full page suggests more may exist. With PAGE_SIZE 20, 20 rows
                                // show the footer and 12 rows hide it; when the total is an exact
                                // multiple, one extra request returns nothing.
                                if (result != null && result.size() >= PAGE_SIZE) {
                                    listFooter.setVisibility(View.VISIBLE);
                                    btnLoadMore.setVisibility(View.VISIBLE);
                                    pnlWaitingMore.setVisibility(View.GONE);
                                } else {
                                    listFooter.setVisibility(View.GONE);
                                }

                                // Only page-1 loads come from the initial load or a pull refresh,
                                // so only then are both header animations stopped with the current
                                // time in H时mm分 form.
                                if (requestPage == 1) {
                                    pnlWhenEmpty
                                            .onHeaderRefreshComplete("上次刷新:"
                                                    + StringUtils
                                                            .formatDateTime(
                                                                    new Date(),
                                                                    "H时mm分"));

                                    mPullToRefreshView
                                            .onHeaderRefreshComplete("上次刷新:"
                                                    + StringUtils
                                                            .formatDateTime(
                                                                    new Date(),
                                                                    "H时mm分"));
                                }
                                // The empty panel replaces the list when there is nothing to show.
                                // It is itself pull-to-refresh, so the user can still reload.
                                if (adapter != null && adapter.getCount() > 0) {
                                    pnlWhenEmpty.setVisibility(View.GONE);
                                    mPullToRefreshView
                                            .setVisibility(View.VISIBLE);
                                } else {
                                    pnlWhenEmpty.setVisibility(View.VISIBLE);
                                    mPullToRefreshView.setVisibility(View.GONE);
                                }
                                // pageIndex advances only here, on a successful reply.
                                pageIndex = requestPage + 1;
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
                // Errors whose sub-code starts with "isv." are also reported together with the
                // request parameters.
                if (error.getSubCode() != null
                        && error.getSubCode().startsWith("isv.")) {
                    Utility.reportError(MyApp.getInstance(),
                            params.toString(),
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

    private void refreshRates() {
        loadRates();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                // open search
                Intent intent = new Intent(this, TradeSearchActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Searches linearly by Oid with equals and returns the first match, or null when the list is
     * null or has no match. Each row's Oid must be non-null.
     */
    public static TradeRate findTradeRate(Long oid) {
        TradeRate ret = null;
        if (rates != null) {
            for (TradeRate rate : rates) {
                if (rate.Oid.equals(oid)) {
                    ret = rate;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Restores the controls the failed request left busy. Because pageIndex advances only on
     * success, pageIndex 1 means a first-page load, so the header animations stop; otherwise the
     * load-more button returns in place of its spinner.
     */
    private void showErrorText(final String ret) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    Log.d("APP", "TabTradeActivity isFinishing auth canceled");
                } else {
                    pnlWaiting.setVisibility(View.GONE);
                    if (pageIndex == 1) {
                        pnlWhenEmpty.onHeaderRefreshComplete();
                        mPullToRefreshView.onHeaderRefreshComplete();
                    } else {
                        btnLoadMore.setVisibility(View.VISIBLE);
                        pnlWaitingMore.setVisibility(View.GONE);
                    }
                    Utility.showToast(TabRateNeutralActivity.this, ret, Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The static list is cleared and dropped here, so later findTradeRate calls return null
        // until another instance loads data.
        super.onDestroy();
        if (adapter != null) {
            adapter.onDestroy();
        }
        if (rates != null) {
            rates.clear();
            rates = null;
        }
    }
}
