/*
 * Backs a product list with ProductModel items: setData replaces the whole list with a single
 * change notification, and getView reuses rows, loads each image through ImageLoader and shows the
 * newbindtag mark only when num is above zero.
 */
package com.jd.lib.link.bind.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.lib.link.R;
import com.jd.lib.link.bind.model.ProductModel;
import com.jd.lib.link.image.ImageLoader;
import com.jd.lib.link.utils.DisplayOptions;

import java.util.List;

/** The products of the add-device lists: image, name and a "new" mark while num > 0. */
public class ProductModelAdapter extends ArrayAdapter<ProductModel> {

    public ProductModelAdapter(Context context, List<ProductModel> data) {
        super(context, 0, data);
    }

    public void setData(List<ProductModel> data) {
        // Turning notify off stops clear and addAll from each refreshing the list; the final
        // notifyDataSetChanged refreshes once and turns automatic notify back on. Null data leaves
        // the list empty.
        setNotifyOnChange(false);
        clear();
        if (data != null) addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only new rows are inflated; recycled ones are refilled below.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_product_model_list_item, parent, false);
        }
        ProductModel model = getItem(position);
        ImageLoader.getInstance().displayImage(model.getImg_url(), (ImageView) view.findViewById(R.id.device_logo), DisplayOptions.getDefault());
        ((TextView) view.findViewById(R.id.device_name)).setText(model.getProduct_name());
        // A num of 0 or less hides the mark.
        view.findViewById(R.id.newbindtag).setVisibility(model.getNum() > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
