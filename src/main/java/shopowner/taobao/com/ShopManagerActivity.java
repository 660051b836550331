/*
 * Shows the shop accounts saved on the device and lets the user add, delete or switch to one. A
 * background task loads the saved shops, and bindList puts them in the list, or shows the empty
 * panel when there are none. Each row shows the shop's subscription status. A row with no picture
 * path puts its shop on a queue that one long-running worker drains, fetching the shop's picture
 * and subscription deadline, caching them in MyApp.ShopMap and refreshing the list. When the
 * screen is destroyed, the worker is stopped with an empty Shop, and if the current user's shop is
 * gone the app logs in as the first remaining shop or exits.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.auth.AccessToken;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.ArticleUserSubscribe;
import shopowner.taobao.com.domain.Shop;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class ShopManagerActivity extends Activity implements View.OnClickListener {
    private ShopAdapter adapter;
    private ProgressBar progHeader;
    /**
     * The one list instance shared with the adapter; reloads change its contents in place so the
     * adapter keeps seeing the same list.
     */
    private List<Shop> shops;
    /**
     * Request code for AddShopActivity; a RESULT_OK for it reloads the shop list.
     */
    private static final int REQ_CODE_ADD = 101;
    /**
     * Request code whose RESULT_OK carries AppKey, Nick and UserId extras used to log in.
     */
    private static final int REQ_CODE_AUTH = 1999;
    private static final String APP_KEY_VIP = "YOUR_APP_KEY";
    private static final String APP_KEY_FREE = "YOUR_FREE_APP_KEY";
    private Button btnAdd;
    private Button btnBack;
    private LinearLayout pnlWhenEmpty;
    private ListView listView;

    /**
     * Kept so a load still running can be cancelled before a new one starts.
     */
    AsyncTaskLoadFromCache asyncLoadFromCache = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_list);

        initView();
        // Binds straight away if a list is already held; otherwise starts the background load,
        // which calls bindList when it finishes.
        if (shops != null) bindList();
        else loadData();
    }

    private void initView() {
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        progHeader = (ProgressBar) findViewById(R.id.progHeader);

        pnlWhenEmpty = (LinearLayout) findViewById(R.id.pnlWhenEmpty);
        pnlWhenEmpty.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.ListView01);
        // Row taps do nothing; rows are handled only through their login and delete buttons.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadData() {
        // Cancels a load still running so two loads never write into shops at once.
        if (asyncLoadFromCache != null && asyncLoadFromCache.getStatus().equals(AsyncTask.Status.RUNNING)) {
            asyncLoadFromCache.cancel(true);
        }

        asyncLoadFromCache = new AsyncTaskLoadFromCache();
        // The progress bar shows and the add button hides until bindList or showErrorText restores
        // them.
        progHeader.setVisibility(View.VISIBLE);
        btnAdd.setVisibility(View.GONE);
        asyncLoadFromCache.execute();
    }

    private void bindList() {
        progHeader.setVisibility(View.GONE);
        btnAdd.setVisibility(View.VISIBLE);
        // The adapter is made once around the shops list; later loads only change that list's
        // contents, so notifying the adapter is enough.
        if (adapter == null) {
            adapter = new ShopAdapter(shops);
            listView.setAdapter(adapter);
        } else adapter.notifyDataSetChanged();

        // With zero shops the empty panel replaces the list, so the user sees the add prompt
        // instead of a blank list.
        if (adapter.getCount() <= 0) {
            pnlWhenEmpty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            pnlWhenEmpty.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnAdd:
                Intent intent = new Intent(this, AddShopActivity.class);
                // A RESULT_OK from AddShopActivity reloads the list.
                startActivityForResult(intent, REQ_CODE_ADD);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utility.println("onActivityResult requestCode:" + requestCode);
        switch (requestCode) {
            case REQ_CODE_ADD:
                switch (resultCode) {
                    case RESULT_OK:
                        loadData();
                        break;
                    default:
                        break;
                }
                break;
            case REQ_CODE_AUTH:
                switch (resultCode) {
                    case RESULT_OK:
                        // UserId comes back as a string and is parsed to a long; Long.parseLong
                        // throws NumberFormatException if the extra is missing or not numeric.
                        Utility.login(this, data.getStringExtra("AppKey"), data.getStringExtra("Nick"), Long.parseLong(data.getStringExtra("UserId")));
                        break;
                    default:
                        break;
                }
                break;
        }
    }



    private void showErrorText(final String ret) {
        // Posted to the UI thread so it can be called from background callbacks; it does nothing
        // once the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // is Finishing or Not
                if (isFinishing()) {
                    Log.d("APP", "AddRateActivity isFinishing auth canceled");
                    return;
                }

                progHeader.setVisibility(View.GONE);
                btnAdd.setVisibility(View.VISIBLE);
                Utility.showToast(ShopManagerActivity.this, ret, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Reads the saved shops off the UI thread and merges them into shops on the UI thread.
     */
    class AsyncTaskLoadFromCache extends
            AsyncTask<Void, Void, List<Shop>> {
        public AsyncTaskLoadFromCache() {
        }

        @Override
        protected List<Shop> doInBackground(Void... params) {
            List<Shop> result = Utility.getAllHistoryShops();
            return result;
        }

        @Override
        protected void onPostExecute(List<Shop> result) {
            // A null result changes nothing, so the progress bar stays visible and the add button
            // stays hidden.
            if (result != null) {
                if (shops == null) shops = result;
                else {
                    // Clears and refills the existing list instead of replacing it, because the
                    // adapter holds a reference to this same instance.
                    shops.clear();
                    shops.addAll(result);
                }
                bindList();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskLoadFromCache Canceled");
        }

    }

    /**
     * Binds each Shop to a row and feeds rows that lack a picture to one background worker through
     * picDownloadList. The worker caches what it fetches in MyApp.ShopMap.
     */
    protected class ShopAdapter extends BaseAdapter {
        private List<Shop> list;
        private LayoutInflater inflater;

        /**
         * Shared with the worker; set to null after onDestroy or once the worker ends, which stops
         * getView from queueing more shops.
         */
        private BlockingQueue<Shop> picDownloadList = null;
        /**
         * Created on the first enqueue and never reset, so at most one worker runs per adapter.
         */
        private AsyncTaskDownloadPic asyncDownloadTask = null;
        private TopAndroidClient client = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;

        public ShopAdapter(List<Shop> list) {
            this.list = list;
            client = TopAndroidClient.getAndroidClientByAppKey(APP_KEY_VIP);
            inflater = getLayoutInflater();
            picDownloadList = new LinkedBlockingQueue<Shop>();
            options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position past the end instead of throwing.
            return position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void reload(List<Shop> list) {
            this.list = list;
        }

        public void addItem(Shop item) {
            list.add(item);
        }

        public void removeItem(int position) {
            list.remove(position);
        }

        public List<Shop> getAllItem() {
            return list;
        }

        public void clear() {
            list.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Shop item = list.get(position);
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_shop, null);

                holder = new ViewHolder();
                holder.labName = (TextView) convertView.findViewById(R.id.labName);
                holder.labExpires = (TextView) convertView.findViewById(R.id.labExpires);
                holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
                holder.btnLogin = (Button) convertView.findViewById(R.id.btnLogin);
                holder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
                holder.imgFlag = (ImageView) convertView.findViewById(R.id.imgFlag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.labName.setText(item.Nick);
            // A VIP shop whose Expires is still in the future shows its deadline as yyyy-MM-dd; a
            // VIP shop past its deadline shows the expired text; any other user type shows the
            // free text.
            if ("VIP".equals(item.UserType)) {
                if (item.Expires > System.currentTimeMillis()) {
                    holder.labExpires.setText(getString(R.string.more_usertype_vip, StringUtils.formatDateTime(new Date(item.Expires), "yyyy-MM-dd")));
                } else {
                    holder.labExpires.setText(R.string.more_usertype_vip_expire);
                }
            } else {
                holder.labExpires.setText(R.string.more_usertype_free);
            }

            holder.btnDelete.setTag(item);
            holder.btnDelete.setOnClickListener(onDeleteClickListener);

            // The current user's row shows the flag and hides the login button, since switching to
            // the same shop is pointless.
            if (item.Nick.equals(MyApp.CurrentUserNick)) {
                holder.imgFlag.setVisibility(View.VISIBLE);
                holder.btnLogin.setVisibility(View.GONE);
            } else {
                holder.imgFlag.setVisibility(View.GONE);
                holder.btnLogin.setVisibility(View.VISIBLE);
            }

            holder.btnLogin.setOnClickListener(onLoginClickListener);
            holder.btnLogin.setTag(item);

            // Cleared first so a recycled row never keeps the previous shop's picture while a new
            // one loads.
            holder.imgPic.setImageDrawable(null);
            // Values already fetched for this nick take precedence over the shop's own, as long as
            // the cache has an Expires.
            if (MyApp.ShopMap.containsKey(item.Nick) && MyApp.ShopMap.get(item.Nick).Expires != null) {
                item.PicPath = MyApp.ShopMap.get(item.Nick).PicPath;
                item.Expires = MyApp.ShopMap.get(item.Nick).Expires;
            }
            // A path longer than 10 characters is treated as loadable; anything shorter queues the
            // shop for the worker.
            if (item.PicPath != null && item.PicPath.length() > 10) {
                imageLoader.displayImage(item.PicPath, holder.imgPic, options, TradeAdapter.imageLoadingListener);
            } else {
                if (picDownloadList != null) {
                    try {
                        picDownloadList.put(item);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (asyncDownloadTask == null) {
                        asyncDownloadTask = new AsyncTaskDownloadPic();
                        // The worker blocks on take until the empty-Shop signal arrives, so it
                        // runs on the thread pool; on the default serial executor it would hold up
                        // every later AsyncTask, including the cache load.
                        asyncDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            return convertView;
        }

        /**
         * Asks the TOP service for the shop's subscriptions to one article code and keeps the
         * latest deadline. Called only from the worker thread.
         */
        private Date getArticleSubDeadline(String nick) {
            // Starts at now; the listener moves it only to a later subscription deadline, so the
            // result is never earlier than the moment of the call.
            final Date expires = new Date();
            final TopParameters params = new TopParameters();
            params.setMethod("taobao.vas.subscribe.get");
            params.addParam("nick", nick);
            params.addParam("article_code", "ts-21975");
            TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(APP_KEY_VIP);
            client.api(params, null, new TopApiListener() {
                @Override
                public void onComplete(JSONObject json, String str) {
                    if (!isFinishing()) {
                        JSONArray arr;
                        try {
                            arr = TopUtil.getResponseArray(json, new String[]{"vas_subscribe_get_response", "article_user_subscribes", "article_user_subscribe"});
                            if (arr != null) {
                                if (arr.length() > 0) {
                                    List<ArticleUserSubscribe> result = ArticleUserSubscribe.parseJsonArray(arr);
                                    for (ArticleUserSubscribe sub : result) {
                                        // Keeps the latest deadline: with subscriptions ending at
                                        // 10:00 and 12:00, both after now, expires ends at 12:00.
                                        if (sub.Deadline != null && sub.Deadline.after(expires)) {
                                            expires.setTime(sub.Deadline.getTime());
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(ApiError error) {
                    Log.e("APP", error.toString());
                    // Only errors whose sub-code starts with "isv." are reported; every error is
                    // logged.
                    if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
                        Utility.reportError(MyApp.getInstance(), params.toString(), error);
                    }
                }

                @Override
                public void onException(Exception e) {
                    Utility.printStackTrace(e);
                }
            }, false);

            // Caches and returns whatever expires holds once api returns; the nick's other cached
            // fields are passed as null.
            MyApp.putShopInfo(nick, null, null, null, expires.getTime());
            return expires;
        }

        /**
         * Stops the picture download task by queueing an empty shop.
         */
        public void onDestroy() {
            // The queue is cleared first so the empty Shop is the next item the worker takes. An
            // empty Shop has a null UserId, and that makes the worker's loop end.
            if (picDownloadList != null) {
                try {
                    picDownloadList.clear();
                    picDownloadList.put(new Shop());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Nulling the field stops getView from queueing more shops and stops onProgressUpdate
            // from refreshing. The worker keeps its own reference to the queue, so it still
            // receives the signal.
            picDownloadList = null;
        }

        class AsyncTaskDownloadPic extends AsyncTask<Void, String, Void> {
            /**
             * Holds the UserIds already handled, so a shop that appears in several getView calls
             * is looked up only once per worker.
             */
            private Map<Long, Object> downloadHistorys = new HashMap<Long, Object>();

            @Override
            protected Void doInBackground(Void... params) {
                // Copied locally so the loop keeps draining the same queue after onDestroy nulls
                // the field.
                final BlockingQueue<Shop> queue = picDownloadList;
                while (queue != null) {
                    try {
                        Shop shop = queue.take();
                        // A Shop with no UserId is the stop signal from onDestroy.
                        if (shop == null || shop.UserId == null) break;
                        if (!downloadHistorys.containsKey(shop.UserId)) {
                            downloadHistorys.put(shop.UserId, null);
                            boolean changed = false;
                            // Only shops with no path at all are looked up; a queued shop with a
                            // short non-null path is marked handled and skipped.
                            if (shop.PicPath == null) {
                                // Each value comes from MyApp.ShopMap when it is cached there, and
                                // otherwise from a network call; only a network call marks the row
                                // as changed.
                                if (MyApp.ShopMap.containsKey(shop.Nick) && MyApp.ShopMap.get(shop.Nick).PicPath != null)
                                    shop.PicPath = MyApp.ShopMap.get(shop.Nick).PicPath;
                                else {
                                    shop.PicPath = getShopInfo(shop.Nick);
                                    changed = true;
                                }
                                if (MyApp.ShopMap.containsKey(shop.Nick) && MyApp.ShopMap.get(shop.Nick).Expires != null)
                                    shop.Expires = MyApp.ShopMap.get(shop.Nick).Expires;
                                else {
                                    shop.Expires = getArticleSubDeadline(shop.Nick).getTime();
                                    changed = true;
                                }
                                // A deadline still in the future marks the shop as VIP, so the row
                                // shows VIP text on the next refresh.
                                if (shop.Expires > System.currentTimeMillis()) {
                                    shop.UserType = "VIP";
                                }
                            }
                            // Refreshes on the UI thread only when new data was fetched, which
                            // avoids redrawing for cache hits.
                            if (changed) this.publishProgress();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // No refresh after the adapter has been destroyed.
                if (picDownloadList != null) {
                    ShopAdapter.this.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                // Stops getView from queueing more shops once the worker has ended.
                picDownloadList = null;
                Utility.println("AsyncTaskDownloadPic:finish");
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Utility.println("AsyncTaskDownloadPic Canceled");
            }


            /**
             * Fetches the shop's picture path through the adapter's client and returns the full
             * logo URL, or null if none was set.
             */
            private String getShopInfo(final String nick) {
                final Shop result = new Shop();

                final TopParameters params = new TopParameters();
                params.setMethod("taobao.shop.get");
                params.addFields("pic_path");
                params.addParam("nick", nick);

                client.api(params, null, new TopApiListener() {
                    @Override
                    public void onComplete(JSONObject json, String str) {
                        // Responses that arrive while the activity is finishing are ignored.
                        if (!isFinishing()) {
                            // not finishing
                            JSONObject obj;
                            try {
                                obj = TopUtil.getResponseObject(json, new String[]{"shop_get_response", "shop"});
                                Shop shop = Shop.parseJson(obj);
                                if (shop != null && shop.PicPath != null && shop.PicPath.length() > 0) {
                                    // The service returns a relative path, so the logo host prefix
                                    // is added before caching it in MyApp.ShopMap.
                                    result.PicPath = "http://logo.taobao.com/shop-logo" + shop.PicPath;
                                    MyApp.putShopInfo(nick, null, null, result.PicPath, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        Log.e("APP", error.toString());
                        if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
                            Utility.reportError(MyApp.getInstance(), params.toString(), error);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        Utility.printStackTrace(e);
                    }
                }, false);

                Utility.println(nick + " PicPath:" + result.PicPath);
                return result.PicPath;
            }
        }

        private class ViewHolder {
            TextView labName;
            TextView labExpires;
            ImageView imgPic;
            ImageView imgFlag;
            Button btnDelete;
            Button btnLogin;
        }

        /**
         * Asks for confirmation, then removes the shop's tokens under both app keys and drops it
         * from the shared list.
         */
        private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Shop shop = (Shop) v.getTag();
                Utility.showConfirmDialog(
                        ShopManagerActivity.this,
                        getString(R.string.shop_del_confirm, shop.Nick),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TopAndroidClient client;

                                client = TopAndroidClient.getAndroidClientByAppKey(APP_KEY_VIP);
                                try {
                                    // An IOException from the first removal skips the second, but
                                    // the shop is still removed from the list below.
                                    client.removeAccessToken(shop.UserId);
                                    client = TopAndroidClient.getAndroidClientByAppKey(APP_KEY_FREE);
                                    client.removeAccessToken(shop.UserId);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Removes the same instance the row was bound to. If this was the
                                // current user, onDestroy later picks another shop to log in as.
                                shops.remove(shop);

                                adapter.notifyDataSetChanged();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        };

        /**
         * Logs in as the row's shop only if checkToken finds a usable token under the key that
         * matches its type.
         */
        private View.OnClickListener onLoginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Shop shop = (Shop) v.getTag();
                String appKey = APP_KEY_FREE;

                // VIP shops use the VIP key and all others use the free key; the token is looked
                // up under the same key.
                if (shop.UserType.equals("VIP")) appKey = APP_KEY_VIP;
                TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(appKey);
                AccessToken token = client.getAccessToken(shop.UserId);
                if (checkToken(token, appKey, shop.Nick)) {
                    Utility.login(ShopManagerActivity.this, appKey, shop.Nick, shop.UserId);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Sends the stop signal to the picture worker before the screen goes away.
            adapter.onDestroy();
        }

        if (shops != null) {
            // If the current user's shop was deleted, the app logs in as the first shop in the
            // list. With no shops left, it exits the client.
            Shop shop = findShop(MyApp.CurrentUserId);
            if (shop == null) {
                if (shops.size() > 0)
                    Utility.login(this, shops.get(0).UserType.equals("FREE") ? APP_KEY_FREE : APP_KEY_VIP, shops.get(0).Nick, shops.get(0).UserId);
                else Utility.exitClient(this, true);
            }
        }
    }

    private Shop findShop(Long userId) {
        // Ids of zero or below mean no user, so no search is done.
        if (userId <= 0) return null;
        return Utility.findShop(shops, userId);
    }

    /**
     * 校验第一次拿到的token是否已过期
     */
    private boolean checkToken(AccessToken token, final String appkey, final String nick) {
        // Returns true only when a token exists and has not expired; the other paths start or
        // offer re-authorization and return false.
        boolean result = false;
        if (token == null) {
            Log.e("APP", "token is lost");
            Utility.reauth(this, appkey, nick);
        } else if ((System.currentTimeMillis() - token.getStartDate().getTime()) / 1000 >= token.getExpiresIn()) {
            Log.e("APP", token.toString());
            Log.e("APP", "token is expired");
            Utility.println("startDate="
                    + StringUtils.formatDateTime(token.getStartDate(), "yyyy-MM-dd HH:mm:ss")
                    + ", expiresIn=" + token.getExpiresIn());

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setCancelable(true);
            dlgBuilder.setTitle(R.string.alert_title);
            dlgBuilder.setMessage(getString(R.string.alert_reauth, nick));
            dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            // Only the positive button starts re-authorization; cancelling or choosing no leaves
            // the current login unchanged.
            dlgBuilder.setPositiveButton(getString(R.string.btn_auth), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utility.reauth(ShopManagerActivity.this, appkey, nick);
                }
            });
            dlgBuilder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlgBuilder.create().show();
        } else result = true;
        return result;
    }
}
