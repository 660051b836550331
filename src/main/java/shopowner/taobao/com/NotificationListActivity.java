/*
 * Shows the current user's cached push notifications as a paged list read from the local database.
 * loadData starts a background AsyncTaskLoadFromCache that fetches one page bounded by a given Id.
 * Its onPostExecute adds that page to the shared messages list, which the NotificationAdapter
 * reads directly, and then rebinds the list and sets the footer, empty panel and clear button. A
 * bound of Integer.MAX_VALUE asks for the newest page and also makes the result replace the list
 * instead of extending it. Clearing goes through a confirmation dialog and AsyncTaskClearCache,
 * which empties the database rows and the in-memory list together.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import shopowner.taobao.com.entity.PushMessage;
import shopowner.taobao.com.sqlite.DBPushMessage;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

/**
 * 通知消息列表
 */
public class NotificationListActivity extends Activity implements Button.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {

    private TextView labTitle;
    private Button btnBack;
    private Button btnClear;
    private ProgressBar progHeader;
    private ListView listView;
    private NotificationAdapter adapter;
    /**
     * Null until the first non-empty page or a successful clear. Once bindList creates the
     * adapter, this same list object is the adapter's data, so it is changed in place and only
     * notifyDataSetChanged is needed afterwards.
     */
    private List<PushMessage> messages;
    private View listFooter;
    /**
     * The footer's button and its waiting indicator swap visibility: a click shows the indicator,
     * and the load task's onPostExecute swaps them back.
     */
    private Button btnLoadMore = null;
    private LinearLayout pnlWaitingMore = null;
    private PullToRefreshView pnlWhenEmpty;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Default page size, replaced in onCreate by MyApp.getPageSize() before the first load. A page
     * shorter than this tells the load task that nothing older is left.
     */
    private Integer PAGE_SIZE = 20;
    /**
     * Kept so that a new load or clear can cancel one still running. A cancelled AsyncTask runs
     * onCancelled instead of onPostExecute, so a superseded page is not added to the list.
     */
    AsyncTaskLoadFromCache asyncLoadFromCache = null;
    AsyncTaskClearCache asyncClearCache = null;

    /*业务逻辑方法==============================================================================================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_list);
        initView();
        // Set before loadData because the background task reads PAGE_SIZE when it queries the
        // database.
        this.PAGE_SIZE = MyApp.getPageSize();
        //加载列表
        loadData(Integer.MAX_VALUE);
        //修改最新通知文字
        TabMainActivity.showRunningNotifycation(this);
    }

    private void initView() {
        this.labTitle = (TextView) findViewById(R.id.labTitle);
        this.btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        this.btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnClear.setVisibility(View.GONE);
        progHeader = (ProgressBar) findViewById(R.id.progHeader);
        this.pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
        pnlWhenEmpty.setVisibility(View.GONE);
        pnlWhenEmpty.setOnHeaderRefreshListener(this);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        this.listView = (ListView) findViewById(R.id.ListView01);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // ListView positions include header views, so the header count is subtracted to
                // get the index into the adapter's list.
                PushMessage msg = (PushMessage) adapter.getItem(position - listView.getHeaderViewsCount());
                // Marks the message read in memory only, so its row is redrawn at once with the
                // read icon and grey text.
                msg.Status = 1;
                adapter.notifyDataSetChanged();
                // Extras go under the keys Nick, Type, Id and PushId. Id carries MessageId, not
                // the row Id that paging uses.
                Intent intent = new Intent(NotificationListActivity.this, PushMessageTargetActivity.class);
                intent.putExtra("Nick", msg.Nick);
                intent.putExtra("Type", msg.Type.intValue());
                intent.putExtra("Id", msg.MessageId);
                intent.putExtra("PushId", msg.PushId);
                startActivity(intent);
            }
        });


        //载入foot
        listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);
        btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the next older page by passing the Id of the last message shown as the
                // bound. The button is then swapped for the waiting indicator until onPostExecute
                // swaps them back.
                loadData(messages.get(messages.size() - 1).Id);
                pnlWaitingMore.setVisibility(View.VISIBLE);
                btnLoadMore.setVisibility(View.GONE);
            }
        });
        pnlWaitingMore = (LinearLayout) listFooter.findViewById(R.id.pnlWaitingMore);
        pnlWaitingMore.setVisibility(View.GONE);
        // Added as a non-selectable footer before bindList sets any adapter, because older Android
        // versions reject footers added after setAdapter.
        listView.addFooterView(listFooter, null, false);
    }

    /**
     * Replaces any running load with a new one for the page bounded by upperId. The progress bar
     * shows and the clear button hides until onPostExecute restores them.
     */
    private void loadData(int upperId) {
        if (asyncLoadFromCache != null) {
            if (asyncLoadFromCache.getStatus().equals(AsyncTask.Status.RUNNING)) {
                asyncLoadFromCache.cancel(true);
            }
        }
        asyncLoadFromCache = new AsyncTaskLoadFromCache(upperId);
        progHeader.setVisibility(View.VISIBLE);
        btnClear.setVisibility(View.GONE);
        //转入后台提取下一页
        asyncLoadFromCache.execute();

    }

    /**
     * On the first call the adapter is created over the messages list itself; later calls only
     * notify it, since the list was changed in place. The title shows the item count. With zero
     * items, the empty panel replaces both the list and the clear button.
     */
    private void bindList() {
        progHeader.setVisibility(View.GONE);
        if (adapter == null) {
            adapter = new NotificationAdapter(messages);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        labTitle.setText(getString(R.string.notification_list_title, adapter.getCount()));
        if (adapter.getCount() > 0) {
            pnlWhenEmpty.setVisibility(View.GONE);
            btnClear.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        } else {
            pnlWhenEmpty.setVisibility(View.VISIBLE);
            btnClear.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        progHeader.setVisibility(View.VISIBLE);
        btnClear.setVisibility(View.GONE);
        loadData(Integer.MAX_VALUE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //返回
            case R.id.btnBack: {
                finish();
                break;
            }
            //清空所有通知
            case R.id.btnClear: {
                // Clearing starts only after the user confirms; the cancel button does nothing.
                Utility.showConfirmDialog(this, getString(R.string.notification_list_confirm_clear),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                progHeader.setVisibility(View.VISIBLE);
                                btnClear.setVisibility(View.GONE);
                                // A clear still running is cancelled before a new one starts, so
                                // only the latest task updates the screen.
                                if (asyncClearCache != null) {
                                    if (asyncClearCache.getStatus().equals(AsyncTask.Status.RUNNING)) {
                                        asyncClearCache.cancel(true);
                                    }
                                }
                                asyncClearCache = new AsyncTaskClearCache();
                                //转入后台清空通知
                                asyncClearCache.execute();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //点击取消键执行的动作，此处默认是取消
                            }
                        });
                break;
            }
        }
    }

    /**
     * 列表适配器
     */
    protected class NotificationAdapter extends BaseAdapter {
        /**
         * When bindList creates the adapter, this is the same object as the activity's messages
         * list, so the activity's changes show after notifyDataSetChanged.
         */
        private List<PushMessage> list;
        private LayoutInflater inflater;
        private Drawable iconUnread = null;
        private Drawable iconReaded = null;

        public NotificationAdapter(List<PushMessage> list) {
            this.list = list;
            inflater = getLayoutInflater();
            iconUnread = getResources().getDrawable(R.drawable.icon_unread);
            iconReaded = getResources().getDrawable(R.drawable.icon_readed);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null for an index at or past the end, for example 20 in a 20-item list,
            // instead of throwing.
            return i < list.size() ? list.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void reload(List<PushMessage> list) {
            this.list = list;
        }

        public void addItem(PushMessage item) {
            list.add(item);
        }

        public void removeItem(int position) {
            list.remove(position);
        }

        public List<PushMessage> getAllItem() {
            return list;
        }

        public void clear() {
            list.clear();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            PushMessage item = list.get(i);
            // A fresh row is inflated and its child views are cached in a ViewHolder stored as its
            // tag. A recycled row reuses that holder and skips the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_notification, null);

                holder = new ViewHolder();
                holder.labMsg = (TextView) convertView.findViewById(R.id.labMsg);
                holder.labType = (TextView) convertView.findViewById(R.id.labType);
                holder.labTime = (TextView) convertView.findViewById(R.id.labTime);
                holder.imgRead = (ImageView) convertView.findViewById(R.id.imgRead);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.labMsg.setText(item.Message);
            holder.labType.setText(getTypeText(item.Type));
            // SendTime holds epoch milliseconds and is shown down to the second.
            holder.labTime.setText(StringUtils.formatDateTime(new Date(item.SendTime.longValue()), "yyyy-MM-dd HH:mm:ss"));
            // A Status of zero or below counts as unread and gets the unread icon and black text.
            // Any positive Status, such as the 1 set on click, gets the read icon and grey text.
            if (item.Status.intValue() <= 0) {
                holder.imgRead.setImageDrawable(iconUnread);
                holder.labMsg.setTextColor(Color.BLACK);
            } else {
                holder.imgRead.setImageDrawable(iconReaded);
                holder.labMsg.setTextColor(Color.rgb(105, 105, 105));
            }
            return convertView;
        }

        /**
         * Finds the label for a type code by scanning SettingActivity.pushOptions for an entry
         * whose first element equals the code as a string, and returns that entry's second
         * element. For type 3, the entry must hold "3" at index 0. With no match it returns null.
         */
        private CharSequence getTypeText(Integer type) {
            String result = null;
            for (String key : SettingActivity.pushOptions.keySet()) {
                if (SettingActivity.pushOptions.get(key)[0].equals(type.toString())) {
                    result = SettingActivity.pushOptions.get(key)[1];
                    break;
                }
            }
            return result;
        }

        private class ViewHolder {
            TextView labMsg;
            TextView labType;
            TextView labTime;
            ImageView imgRead;
        }

    }

    /**
     * 从本地缓存分页读取通知
     */
    class AsyncTaskLoadFromCache extends AsyncTask<Void, Void, List<PushMessage>> {
        /**
         * Id bound for this page. Integer.MAX_VALUE asks for the newest page and also marks the
         * load as a refresh.
         */
        private int beforeId;

        public AsyncTaskLoadFromCache(int beforeId) {
            Utility.println("AsyncTaskLoadFromCache onCreated");
            this.beforeId = beforeId;
        }

        @Override
        protected List<PushMessage> doInBackground(Void... voids) {
            Utility.println("AsyncTaskLoadFromCache doInBackground id=" + beforeId);
            //从缓存中获取离线数据列表并显示
            DBPushMessage db = new DBPushMessage(NotificationListActivity.this);
            // Reads at most PAGE_SIZE messages for the current user, bounded by beforeId.
            List<PushMessage> result = db.getList(MyApp.CurrentUserNick, this.beforeId, PAGE_SIZE);
            Utility.println("AsyncTaskLoadFromCache doInBackground result=" + result);
            return result;
        }

        @Override
        protected void onPostExecute(List<PushMessage> result) {
            // The busy state set by loadData is undone first, whatever the result.
            progHeader.setVisibility(View.GONE);
            btnClear.setVisibility(View.VISIBLE);
            btnLoadMore.setVisibility(View.VISIBLE);
            pnlWaitingMore.setVisibility(View.GONE);

            Utility.println("AsyncTaskLoadFromCache onPostExecute result=" + result);
            if (result != null && result.size() > 0) {
                if (messages == null) {
                    messages = new ArrayList<PushMessage>();
                } else {
                    //如果是下拉刷新的，则需要清空
                    if (this.beforeId == Integer.MAX_VALUE) {
                        // A refresh drops the old entries so that the newest page replaces them. A
                        // load-more page skips this and is appended after what is already shown.
                        messages.clear();
                    }
                }
                messages.addAll(result);
                bindList();
                DBPushMessage db = new DBPushMessage(NotificationListActivity.this);
                // Updates the status of this page's messages in the database, passing the Ids of
                // the page's last and first entries as the range.
                db.setStatus(MyApp.CurrentUserNick, result.get(result.size() - 1).Id.intValue(), result.get(0).Id.intValue());
                Utility.println("db.setStatus(" + result.get(result.size() - 1).Id + "," + result.get(0).Id + ")");

                //如果没有后面的页了就不显示Foot
                if (result.size() < PAGE_SIZE.intValue()) {
                    // A short page means nothing older is left. With PAGE_SIZE 20, a page of 12
                    // hides the footer and a full page of 20 keeps it. If no older rows exist, the
                    // next click returns an empty page and hides the footer then.
                    listFooter.setVisibility(View.GONE);
                } else {
                    listFooter.setVisibility(View.VISIBLE);
                }
            } else {
                //如果没有后面的页了就不显示Foot
                listFooter.setVisibility(View.GONE);
                //如果是一项都没有的也要有文字提示
                if (messages == null || messages.size() <= 0) {
                    // The empty panel is shown only when nothing has been loaded at all. An empty
                    // later page leaves the current list visible.
                    pnlWhenEmpty.setVisibility(View.VISIBLE);
                }
            }
            //下拉刷新相关属性更新
            pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
            // Both pull views are told the refresh finished, since either may have started it, and
            // both get the same hour-and-minute timestamp.
            mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskLoadFromCache Canceled");
        }
    }

    /**
     * 删除所有通知的异步处理方法
     */
    class AsyncTaskClearCache extends AsyncTask<Void, Void, Boolean> {
        public AsyncTaskClearCache() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            //清空当前用户的通知缓存
            DBPushMessage db = new DBPushMessage(NotificationListActivity.this);
            // Deletes the current user's cached notifications; the returned Boolean decides
            // between the success and failure toasts.
            return db.clear(MyApp.CurrentUserNick);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progHeader.setVisibility(View.GONE);
            btnClear.setVisibility(View.VISIBLE);
            if (result != null && result.booleanValue()) {
                // The list may still be null if nothing was ever loaded, so it is created before
                // being cleared; bindList then shows the empty panel.
                if (messages == null) {
                    messages = new ArrayList<PushMessage>();
                }
                messages.clear();
                bindList();
                //取消最新通知提示
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // Also cancels the status-bar notification posted under this id.
                mNotificationManager.cancel(5208759);
                Utility.showToast(NotificationListActivity.this, getString(R.string.notification_list_clear_success), Toast.LENGTH_LONG);
            } else {
                Utility.showToast(NotificationListActivity.this, getString(R.string.notification_list_clear_faild), Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskLoadFromCache Canceled");
        }
    }
}
