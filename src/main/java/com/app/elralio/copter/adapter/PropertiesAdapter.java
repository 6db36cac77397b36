/*
 * Shows ListItem rows in two layouts, chosen by each item's getType(). Type 0 is a title row with
 * left text only. Type 1 is a full row with left and right text, a right image and an arrow.
 * getView inflates a layout and builds a ViewHolder for a new view, or reads the holder from a
 * recycled view's tag. In both cases it passes the holder to initView, which copies the item's
 * texts, visibility and click listeners onto it. getItem returns the position, not the ListItem.
 */
package com.app.elralio.copter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.bean.ListItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PropertiesAdapter extends BaseAdapter {

	private List<ListItem> items;
	private LayoutInflater mInflater;
	private Context context;

	public PropertiesAdapter(List<ListItem> items, Context context) {
		this.items = items;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 设置有多少种不同类型的布局
	@Override
	public int getViewTypeCount() {
		// ListView expects getItemViewType to return values from 0 up to this count minus 1, so
		// ListItem types must be 0 or 1.
		return 2;
	}

	// 根据位置返回类型
	@Override
	public int getItemViewType(int position) {
		// ListView recycles views by this value, so a recycled convertView always has a holder of
		// the matching layout.
		return items.get(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ListItem item = items.get(position);

		// Only one of the two holders is filled on each call, depending on the type.
		ViewHolder holderTitle = null;
		ViewHolder holderIntroduce = null;
		if (convertView == null) {
			// Fields are filled when a view is first inflated and again when it is recycled.
			switch (type) {
			case 0:
				// A tag is set on title views so the recycled branch for type 0 reads the holder.
				convertView = mInflater.inflate(R.layout.properties_adapter_title, null);
				holderTitle = new ViewHolder();
				holderTitle.left_text = (TextView) convertView.findViewById(R.id.left_text);
				convertView.setTag(holderTitle);
				initView(item, holderTitle);
				break;
			case 1:
				convertView = mInflater.inflate(R.layout.properties_adapter, null);
				holderIntroduce = new ViewHolder();

				holderIntroduce.left_text = (TextView) convertView.findViewById(R.id.left_text);
				holderIntroduce.right_text = (TextView) convertView.findViewById(R.id.right_text);
				holderIntroduce.right_image = (ImageView) convertView.findViewById(R.id.right_image);
				holderIntroduce.right_arrow = (ImageView) convertView.findViewById(R.id.right_arrow);
				convertView.setTag(holderIntroduce);
				initView(item, holderIntroduce);
				break;
			}
		} else {
			switch (type) {
			case 0:
				holderTitle = (ViewHolder) convertView.getTag();
				initView(item, holderTitle);
				break;
			case 1:
				holderIntroduce = (ViewHolder) convertView.getTag();
				initView(item, holderIntroduce);
				break;
			}

		}

		return convertView;
	}

	/**
	 * initView only shows views and sets text and listeners; it never hides or clears them. A
	 * recycled row keeps its old state for any part the new item leaves blank.
	 */
	private void initView(ListItem item, ViewHolder holder) {
		if (item == null) {
			return;
		}
		if (holder == null) {
			return;
		}
		// StringUtils.isBlank counts null, empty and whitespace-only strings as blank, and those
		// leave the view unchanged.
		if (!StringUtils.isBlank(item.getLeftText())) {
			if (holder.left_text != null) {
				holder.left_text.setVisibility(View.VISIBLE);
				holder.left_text.setText(item.getLeftText());
				if (item.getLeftTextOnClickListener() != null) {
					holder.left_text.setClickable(true);
					holder.left_text.setOnClickListener(item.getLeftTextOnClickListener());
				}
			}
		}
		if (!StringUtils.isBlank(item.getRightText())) {
			// A title holder has no right-hand views, so these null checks skip them for type 0
			// rows.
			if (holder.right_text != null) {
				holder.right_text.setVisibility(View.VISIBLE);
				holder.right_text.setText(item.getRightText());
				if (item.getRightTextOnClickListener() != null) {
					holder.right_text.setClickable(true);
					holder.right_text.setOnClickListener(item.getRightTextOnClickListener());
				}
			}
		}
		// The image URL only decides visibility and the click listener. No image is loaded from it
		// here.
		if (!StringUtils.isBlank(item.getRightImageUrl())) {
			if (holder.right_image != null) {
				holder.right_image.setVisibility(View.VISIBLE);
				if (item.getRightImageOnClickListener() != null) {
					holder.right_image.setClickable(true);
					holder.right_image.setOnClickListener(item.getRightImageOnClickListener());
				}
			}
		}
		// The arrow is shown only when the item asks for it and the layout has one, which only
		// type 1 does.
		if (holder.right_arrow != null && item.isShowRightArrow()) {
			holder.right_arrow.setVisibility(View.VISIBLE);
			if (item.getRightArrowOnClickListener() != null) {
				holder.right_arrow.setClickable(true);
				holder.right_arrow.setOnClickListener(item.getRightArrowOnClickListener());
			}
		}

	}

	/**
	 * A title row fills only left_text, and its other fields stay null.
	 */
	private static class ViewHolder {
		public TextView left_text;
		public TextView right_text;
		public ImageView right_image;
		public ImageView right_arrow;

	}

}
