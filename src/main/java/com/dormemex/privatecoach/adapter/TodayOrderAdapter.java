/*
 * Binds a list of OrderBean records to rows showing the user's nickname, booked date, booked hours
 * and order state, reusing row views through a ViewHolder. Dates come from millisecond timestamps
 * held as strings, and states from integer codes held as strings.
 */
package com.dormemex.privatecoach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.bean.OrderBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TodayOrderAdapter extends BaseAdapter {

    private List<OrderBean> list;
    private Context context;



    /**
     * The caller's list reference is stored as-is, so later changes to that list appear once the
     * adapter is notified.
     */
    public TodayOrderAdapter(Context context,List list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder item = null;

        // A new row is inflated only when there is no view to recycle; its child views are looked
        // up once and cached in the tag for reuse.
        if (convertView == null){
            item = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.item_todayorder_list,null);

            item.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            item.tv_yuyueHours = (TextView) convertView.findViewById(R.id.tv_yuyueTime);
            item.tv_yuyueDate= (TextView) convertView.findViewById(R.id.tv_yuyueDate);
            item.tv_orderState = (TextView) convertView.findViewById(R.id.tv_orderState);
            convertView.setTag(item);
        }else {
            item = (ViewHolder) convertView.getTag();
        }

        OrderBean orderBean = list.get(position);

        item.tv_username.setText(orderBean.nickname);

        Calendar calendar   =   Calendar.getInstance();
        // plan_begin_time must be a numeric millisecond string, otherwise Long.valueOf throws
        // NumberFormatException; the date is formatted in the device's default time zone.
        calendar.setTimeInMillis(Long.valueOf(orderBean.plan_begin_time));
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(calendar.getTime());
        item.tv_yuyueDate.setText(date);
        // For example, plan_hours "2" is shown as "2小时".
        item.tv_yuyueHours.setText(orderBean.plan_hours+"小时");

        // state is parsed as an int, so a non-numeric value throws; ZHIFUBAO and WEIXIN both map
        // to the same paid label.
        switch (Integer.parseInt(orderBean.state)){
            case OrderBean.NOONERECEVING:
                item.tv_orderState.setText("无人接单");
                break;
            case OrderBean.COACHRECEVING:
                item.tv_orderState.setText("已经接单");
                break;
            case OrderBean.HAVINGEND:
                item.tv_orderState.setText("已结束");
                break;
            case OrderBean.ZHIFUBAO:
                item.tv_orderState.setText("已付款");
                break;
            case OrderBean.WEIXIN:
                item.tv_orderState.setText("已付款");
                break;
            case OrderBean.HAVINGCLOSE:
                item.tv_orderState.setText("交易关闭");
                break;
            case OrderBean.STUDTYING:
                item.tv_orderState.setText("正在练车");
                break;
        }

        return convertView;
    }

    /**
     * Holds a row's four TextViews so that getView skips repeated findViewById calls on recycled
     * rows.
     */
    private class ViewHolder{
        public TextView tv_username;
        public TextView tv_yuyueHours;
        public TextView tv_yuyueDate;
        public TextView tv_orderState;
    }
}
