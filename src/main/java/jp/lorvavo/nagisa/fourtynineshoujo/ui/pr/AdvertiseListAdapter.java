/*
 * Renders each Advertise as a row with icon, title, a count and a price, and routes the row's buy
 * button to the Billing callback with that row's product id. Rows are recycled through
 * convertView, so every field and the click listener are set again on each call.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.pr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Advertise;

/**
 * CMを一覧で表示するためのアダプタークラスです.<br />
 * 
 */
public class AdvertiseListAdapter extends ArrayAdapter<Advertise> {

    /**
     * レイアウトインフレータ.
     */
    private LayoutInflater inflater;

    /**
     * 一覧.
     */
    private List<Advertise> list;

    /**
     * 購入イベント.
     */
    private AdvertiseActivity.Billing billing;

    /**
     * コンストラクタ.<br />
     *
     * @param context コンテキスト
     * @param list 一覧
     * @param billing 購入イベント
     */
    public AdvertiseListAdapter(Context context, List<Advertise> list, AdvertiseActivity.Billing billing) {
        // Resource 0 is passed because getView inflates its own layout and never uses the default
        // one.
        super(context, 0, list);
        this.billing = billing;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_advertise, null);
        }
        Advertise item = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.list_pr_image);
        Button buy = (Button) view.findViewById(R.id.list_pr_buy);
        // A new listener is set on each bind so a recycled row buys the product of its current
        // position, not the one it first showed.
        buy.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                billing.buyItem(list.get(position).getProductId());
            }
        });
        TextView title = (TextView) view.findViewById(R.id.list_pr_title);
        TextView num = (TextView) view.findViewById(R.id.list_pr_num);
        TextView value = (TextView) view.findViewById(R.id.list_pr_value);

        icon.setImageResource(item.getResourceId());
        title.setText(item.getTitle());
        // The count is shown times 50; e.g. getNum of 3 fills pr_num with 150.
        num.setText(getContext().getString(R.string.pr_num, item.getNum() * 50));
        value.setText(item.getValue());

        return view;
    }
}
