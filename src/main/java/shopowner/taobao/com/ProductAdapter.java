/*
 * Turns a list of shop items into product rows. Each row shows the title with an optional outer Id
 * prefix, the price, the Num value, a showcase marker, a listing or delisting status line and a
 * thumbnail. Thumbnails go through the shared Universal Image Loader instance, which loads one
 * when a cached file exists or when MyApp.checkDownloadPic() allows it. In check mode each row
 * also shows a checkbox, and the shared change listener writes its state back to the item's
 * Checked field, so the selection can be read from the items.
 */
package shopowner.taobao.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;

/**
 * 商品管理适配器
 */
public class ProductAdapter extends BaseAdapter {
    private Context mContext;
    private List<Item> list;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * When true, getView shows a checkbox on each row it draws; a change affects rows as getView
     * next draws them.
     */
    private Boolean checkMode = false;

    /**
     * Shared by all rows. It finds the item through the checkbox's tag, so the tag must point to
     * the row's current item before the box's state changes.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener =new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            Item item = (Item) compoundButton.getTag();
            item.Checked = b;
            Utility.println("onCheckedChanged, title=" + item.Title + ",checked=" + item.Checked);
        }
    };

    public Boolean isCheckMode() {
        return checkMode;
    }

    public void setCheckMode(Boolean checkMode) {
        this.checkMode = checkMode;
    }
    public Context getContext() {
        return mContext;
    }

    public ProductAdapter(Context context, List<Item> list) {
        this.mContext = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        // Images are scaled to fill the view exactly, cached in memory and on disk, and decoded as
        // RGB_565, which uses two bytes per pixel instead of four for ARGB_8888.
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
    public Item getItem(int i) {
        // Returns null when the index is at or past the end instead of throwing.
        return i < list.size() ? list.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void reload(List<Item> list) {
        this.list = list;
    }

    public void addItem(Item item) {
        list.add(item);
    }

    public void removeItem(int position) {
        list.remove(position);
    }

    public List<Item> getAllItem() {
        return this.list;
    }

    public void clear() {
        list.clear();
    }

    public void onDestroy() {
    }


    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        Item item = list.get(i);
        // A fresh row is inflated and its child views are cached in a ViewHolder tag; recycled
        // rows reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_product, null);

            holder = new ViewHolder();
            holder.chkId = (CheckBox) convertView.findViewById(R.id.chkId);
            holder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            holder.labShowcase = (TextView) convertView.findViewById(R.id.labShowcase);
            holder.labTitle = (TextView) convertView.findViewById(R.id.labTitle);
            holder.labPrice = (TextView) convertView.findViewById(R.id.labPrice);
            holder.labNum = (TextView) convertView.findViewById(R.id.labNum);
            holder.labOuterId= (TextView) convertView.findViewById(R.id.labOuterId);
            holder.labDelist = (TextView) convertView.findViewById(R.id.labDelist);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //选择框
        if (isCheckMode()){
            holder.chkId.setVisibility(View.VISIBLE);
            // The tag is set before setChecked. On a recycled row the listener is still attached
            // and fires on setChecked, and with the new tag it writes the new item's own value
            // back to it instead of changing the previous item.
            holder.chkId.setTag(item);
            holder.chkId.setChecked(item.Checked);
            holder.chkId.setOnCheckedChangeListener(onCheckedChangeListener);
        }else{
            holder.chkId.setVisibility(View.GONE);
        }
        //填充标题
        if (item.OuterId!=null && item.OuterId.length()>0){
            // An outer Id of "A12" turns the title "Shirt" into "[A12] Shirt"; a null or empty Id
            // shows the bare title.
            holder.labTitle.setText("["+item.OuterId+"] "+item.Title);
        }else{
            holder.labTitle.setText(item.Title);
        }
        holder.labNum.setText(item.Num.toString());
        holder.labPrice.setText("￥" + item.Price);
        if (item.DelistTime!=null){
            // Milliseconds left until delisting. For example, 90 minutes ahead gives 5,400,000 ms,
            // which is passed to formatDuration as 5400 seconds. Zero or less shows the delisting
            // date instead.
            long remind=item.DelistTime.getTime()-System.currentTimeMillis();
            if (remind<=0){
                holder.labDelist.setText("已于 "+ StringUtils.formatDateTime(item.DelistTime,"yyyy-MM-dd")+" 下架");
            }else {
                holder.labDelist.setText("离下架剩" + StringUtils.formatDuration((int) (remind / 1000)));
            }
        }else{
            // Without a delisting time, the status comes from ApproveStatus. Only "onsale" counts
            // as on sale, and any other value, null included, is shown as delisted; both lines
            // give the last modified date.
            if ("onsale".equals(item.ApproveStatus)){
                holder.labDelist.setText("在售，最后修改:"+StringUtils.formatDateTime(item.Modified,"yyyy-MM-dd"));
            }else{
                holder.labDelist.setText("已下架，最后修改 at "+ StringUtils.formatDateTime(item.Modified,"yyyy-MM-dd"));
            }
        }
        // HasShowcase is a Boolean that may be null, and null counts as no showcase.
        if (item.HasShowcase!=null && item.HasShowcase){
            holder.labShowcase.setVisibility(View.VISIBLE);
        }else{
            holder.labShowcase.setVisibility(View.GONE);
        }
        // Hidden for every row, recycled ones included, so an item without a usable picture never
        // shows a previous item's image.
        holder.imgPic.setVisibility(View.GONE);
        // URLs of 10 characters or fewer are skipped.
        if (item.PicUrl != null && item.PicUrl.length() > 10) {
            // Looks for the picture in the external cache directory under the name
            // Md5FileNameGenerator derives from the URL. If that file exists, the image is
            // displayed whatever the network; otherwise it is displayed only when
            // MyApp.checkDownloadPic() returns true.
            File filePic = new File(mContext.getExternalCacheDir(), new Md5FileNameGenerator().generate(item.PicUrl));
            if (filePic.exists()) {
                //如果本地有缓存图片直接载入
                imageLoader.displayImage(item.PicUrl, holder.imgPic, options, TradeAdapter.imageLoadingListener);
            }else{
                //检查是否非Wifi情况下自动下载
                if (MyApp.checkDownloadPic()) {
                    //开始加载图片
                    imageLoader.displayImage(item.PicUrl, holder.imgPic, options, TradeAdapter.imageLoadingListener);
                }
            }
        }
        return convertView;
    }

    private class ViewHolder {
        CheckBox chkId;
        ImageView imgPic;
        TextView labTitle;
        TextView labPrice;
        TextView labNum;
        TextView labOuterId;
        TextView labShowcase;
        TextView labDelist;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // A replacement listener is attached only to rows that getView binds in check mode after
        // the swap; rows already shown keep the old one until they are redrawn.
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
}
