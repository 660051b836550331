/*
 * Turns a flat list of pick-list items into an expandable list with one group per product id and
 * the matching items as its children. buildGroups does the work: it recomputes each item's
 * Completed from its buyer orders, keeps only the items the mode cares about, sums a count per
 * group and drops empty groups. MODE_WAIT keeps items with quantity left, and MODE_COMPLETED keeps
 * items with some quantity taken. groups fixes display order and groupMap holds the children per
 * product id; both are replaced on each rebuild, so callers call notifyDataSetChanged afterwards.
 * Row checkboxes write Checked back onto the items, which getCheckedItems then collects.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shopowner.taobao.com.entity.TakeListItem;
import shopowner.taobao.com.entity.TakeListItemOrder;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class TakeListAdapter extends BaseExpandableListAdapter {
	/**
	 * MODE_WAIT lists quantities still to take, and MODE_COMPLETED lists quantities already taken.
	 */
	public static final int MODE_WAIT = 1;
	public static final int MODE_COMPLETED = 2;
	
	private Activity context;
	private int mode = MODE_WAIT;
	private LayoutInflater inflater;
	/**
	 * groups and groupMap are kept in step: every GroupItem's NumIid is a key in groupMap, which
	 * the position-based getters below rely on.
	 */
	private List<GroupItem> groups = null;
	private Map<Long,List<TakeListItem>> groupMap = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	
	public TakeListAdapter(Activity context,List<TakeListItem> items,int mode){
		this.context = context;
		this.inflater = context.getLayoutInflater();
		this.mode = mode;
		buildGroups(items);
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
		.build();
	}
	
	/**
	 * Num holds the total computed in buildGroups: remaining units in MODE_WAIT, completed units
	 * in MODE_COMPLETED. The constructor starts it at 0.
	 */
	private class GroupItem{
		public Long NumIid;
		public String Title;
		public String OuterId;
		public Long Num;
		public GroupItem(){
			NumIid = 0L;
			Num = 0L;
		}
	}
	
	public void buildGroups(List<TakeListItem> items){
		groups = new ArrayList<GroupItem>();
		groupMap = new HashMap<Long,List<TakeListItem>>();
		for(TakeListItem item : items){
			if((mode==MODE_WAIT && item.Completed>=item.Num)
			 ||(mode==MODE_COMPLETED && item.Completed<=0)){
				continue;
			}
			// Only the first qualifying item of each product id creates a group. getChildrens
			// collects all its siblings at once, so later items with the same id are skipped here.
			if(groupMap.containsKey(item.NumIid)){
				continue;
			}
			GroupItem group = new GroupItem();
			group.NumIid = item.NumIid;
			group.Title = item.Title;
			group.OuterId = item.OuterId;
			groups.add(group);
			groupMap.put(item.NumIid, getChildrens(items,item.NumIid));
		}
		// A group with children Num 3/Completed 1 and Num 2/Completed 0 totals 2+2 = 4 in
		// MODE_WAIT. In MODE_COMPLETED only the first child qualifies, so the total is 1.
		for(GroupItem group : groups){
			Long num = 0L;
			if(groupMap.containsKey(group.NumIid)){
				List<TakeListItem> childrens = groupMap.get(group.NumIid);
				for(TakeListItem item : childrens){
					if(mode==MODE_WAIT){
						num+= (item.Num-item.Completed);
					}else{
						num+= item.Completed;
					}
				}
			}
			group.Num = num;
		}
		// Walking backwards lets remove(i) run without shifting entries not yet visited. Removed
		// groups also leave groupMap, so getCheckedItems no longer sees their children.
		for(int i=groups.size()-1;i>=0;i--){
			if(groups.get(i).Num<=0){
				groupMap.remove(groups.get(i).NumIid);
				groups.remove(i);
			}
		}
	}

	/**
	 * Scans the whole list on each call. As a side effect it sets Completed on every item,
	 * including items of other products, to the sum of its buyer orders' Completed. Matching items
	 * that pass the mode filter are unchecked and returned in list order.
	 */
	private List<TakeListItem> getChildrens(List<TakeListItem> list,Long numIid){
		List<TakeListItem> items = new ArrayList<TakeListItem>();
		for(TakeListItem item : list){
			item.Completed = getCompletedOrderNum(item.Buyers);
			if((mode==MODE_WAIT && item.Completed>=item.Num)
			 ||(mode==MODE_COMPLETED && item.Completed<=0)){
				continue;
			}
			if(item.NumIid.equals(numIid)){
				item.Checked = false;
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * An empty buyers list gives 0; orders with Completed 1 and 2 give 3.
	 */
	private Long getCompletedOrderNum(List<TakeListItemOrder> buyers){
		Long num = 0L;
		for(TakeListItemOrder order : buyers){
			num+= order.Completed;
		}
		return num;
	}
	
	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Looks up the children through the group's NumIid, relying on buildGroups keeping both
		// collections in step.
		return groupMap.get(groups.get(groupPosition).NumIid).size();
	}

	@Override
	public GroupItem getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public TakeListItem getChild(int groupPosition, int childPosition) {
		return groupMap.get(groups.get(groupPosition).NumIid).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the item's hashCode and group ids are positions; hasStableIds reports true
		// for these.
		return groupMap.get(groups.get(groupPosition).NumIid).get(childPosition).hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Collects checked children across all groups in HashMap key order, not screen order.
	 */
	public List<TakeListItem> getCheckedItems(){
		List<TakeListItem> result = new ArrayList<TakeListItem>();
		for(Long key : groupMap.keySet()){
			for(TakeListItem item : groupMap.get(key)){
				if(item.Checked){
					result.add(item);
				}
			}
		}
		return result;
	}
	
	private class GroupViewHolder {
		TextView labTitle;
		TextView labOuterId;
		TextView labNum;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		GroupViewHolder holder = null;
		// Inflates and caches the three labels only for a new row; recycled rows reuse the holder
		// from the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_takelist_group, null);
			holder = new GroupViewHolder();
			holder.labTitle = (TextView)view.findViewById(R.id.labTitle);
			holder.labOuterId = (TextView)view.findViewById(R.id.labOuterId);
			holder.labNum = (TextView)view.findViewById(R.id.labNum);
			view.setTag(holder);
		} else {
			holder = (GroupViewHolder) view.getTag();
		}
		GroupItem group = getGroup(groupPosition);
		holder.labTitle.setText(group.Title);
		holder.labOuterId.setText(group.OuterId);
		holder.labNum.setText(group.Num.toString());
		return view;
	}
	
	private class ViewHolder {
		CheckBox chkId;
		ImageView imgPic;
		TextView labSkuName;
		TextView labSkuOuterId;
		TextView labBuyer;
		ImageView imgFlag1;
		ImageView imgFlag2;
		ImageView imgFlag3;
		ImageView imgFlag4;
		ImageView imgFlag5;
		TextView labNum;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View view, ViewGroup parent) {
		TakeListItem item = getChild(groupPosition, childPosition);
		ViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_take_list_item, null);
			holder = new ViewHolder();
			holder.chkId = (CheckBox)view.findViewById(R.id.chkId);
			holder.imgPic = (ImageView)view.findViewById(R.id.imgPic);
			holder.labSkuName = (TextView)view.findViewById(R.id.labSkuName);
			holder.labSkuOuterId = (TextView)view.findViewById(R.id.labSkuOuterId);
			holder.labBuyer = (TextView)view.findViewById(R.id.labBuyer);
			holder.imgFlag1 = (ImageView)view.findViewById(R.id.imgFlag1);
			holder.imgFlag2 = (ImageView)view.findViewById(R.id.imgFlag2);
			holder.imgFlag3 = (ImageView)view.findViewById(R.id.imgFlag3);
			holder.imgFlag4 = (ImageView)view.findViewById(R.id.imgFlag4);
			holder.imgFlag5 = (ImageView)view.findViewById(R.id.imgFlag5);
			holder.labNum = (TextView)view.findViewById(R.id.labNum);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		//绑定数据
		holder.chkId.setTag(item);
		holder.chkId.setChecked(item.Checked);
		// The listener field is read at bind time, so one set through setOnCheckedChangeListener
		// reaches only rows bound afterwards.
		holder.chkId.setOnCheckedChangeListener(onCheckedChangeListener);
		
		// The picture starts hidden on each bind, and a load starts only for URLs longer than 10
		// characters. A file not yet in the external cache dir under its MD5 name is loaded only
		// when MyApp.checkDownloadPic() returns true.
		holder.imgPic.setVisibility(View.GONE);
		if(item.PicUrl!=null && item.PicUrl.length()>10){
			File filePic = new File(context.getExternalCacheDir(), new Md5FileNameGenerator().generate(item.PicUrl));
			if(filePic.exists()){
				imageLoader.displayImage(item.PicUrl, holder.imgPic, options, TradeAdapter.imageLoadingListener);
			}else{
				if(MyApp.checkDownloadPic()){
					imageLoader.displayImage(item.PicUrl, holder.imgPic, options, TradeAdapter.imageLoadingListener);
				}
			}
		}
		if(item.SkuName!=null){
			holder.labSkuName.setText(TopUtil.getSkuPropsName(item.SkuName,false));
		}else{
			holder.labSkuName.setText(R.string.trade_take_list_nosku);
		}
		if(item.SkuOuterId!=null){
			holder.labSkuOuterId.setText(item.SkuOuterId);
			holder.labSkuOuterId.setVisibility(View.VISIBLE);
		}else{
			holder.labSkuOuterId.setVisibility(View.GONE);
		}
		holder.labBuyer.setText(context.getString(R.string.trade_take_list_buyers,item.Buyers.size()));
		// All five flags are reset first because recycled rows keep their old visibility. Then
		// each buyer order with SellerFlag 1 to 5 shows that flag, and other values show none.
		holder.imgFlag1.setVisibility(View.GONE);
		holder.imgFlag2.setVisibility(View.GONE);
		holder.imgFlag3.setVisibility(View.GONE);
		holder.imgFlag4.setVisibility(View.GONE);
		holder.imgFlag5.setVisibility(View.GONE);
		for(TakeListItemOrder order : item.Buyers){
			if(order.SellerFlag != null){
				switch (order.SellerFlag.intValue()) {
				case 1:
					holder.imgFlag1.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.imgFlag2.setVisibility(View.VISIBLE);
					break;
				case 3:
					holder.imgFlag3.setVisibility(View.VISIBLE);
					break;
				case 4:
					holder.imgFlag4.setVisibility(View.VISIBLE);
					break;
				case 5:
					holder.imgFlag5.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
		// Completed 1 of Num 3 shows "1/3" on red, Completed 3 of 3 shows "3" on green, and
		// nothing completed shows the Num on red.
		if(item.Completed > 0){
			if(item.Completed>=item.Num){
				holder.labNum.setText(item.Num.toString());
				holder.labNum.setBackgroundColor(Color.rgb(51, 191, 44));
			}else{
				holder.labNum.setText(item.Completed+"/"+item.Num);
				holder.labNum.setBackgroundColor(Color.rgb(255, 86, 86));
			}
		}else{
			holder.labNum.setText(item.Num.toString());
			holder.labNum.setBackgroundColor(Color.rgb(255, 86, 86));
		}
		return view;
	}
	
	/**
	 * Default listener: it only records the state on the item and logs it.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			TakeListItem item = (TakeListItem)buttonView.getTag();
			item.Checked = isChecked;
			Utility.println("onCheckedChanged, title="+item.Title+",checked="+item.Checked);
		}
	};
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void onDestroy() {
    }

	public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
		return onCheckedChangeListener;
	}

	public void setOnCheckedChangeListener(
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}
}
