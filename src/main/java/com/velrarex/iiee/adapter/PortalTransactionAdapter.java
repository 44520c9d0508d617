/*
 * Shows one row per portal transaction, with its number, payment channel, status, a total computed
 * from its detail lines, and a reformatted date. Row taps go to an optional listener that receives
 * the transaction at that position.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.model.TransactionObject;
import com.velrarex.iiee.util.TextUtils;

import java.util.Date;
import java.util.List;

public class PortalTransactionAdapter extends RecyclerView.Adapter<PortalTransactionAdapter.ViewHolder> {

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textTransNum;
        TextView textChannel;
        TextView textAmount;
        TextView textStatus;
        TextView textDate;

        ViewHolder(View itemView) {
            super(itemView);
            textTransNum = itemView.findViewById(R.id.text_transaction_number);
            textChannel = itemView.findViewById(R.id.text_channel);
            textAmount = itemView.findViewById(R.id.text_amount);
            textStatus = itemView.findViewById(R.id.text_status);
            textDate = itemView.findViewById(R.id.text_date);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Reads from the same list that binding uses, so the clicked position
                        // matches the transaction shown.
                        listener.onItemClick(mObjects.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    private OnItemClickListener listener;
    private List<TransactionObject> mObjects;

    public PortalTransactionAdapter(Context context, List<TransactionObject> objects) {
        mObjects = objects;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_portal_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransactionObject object = mObjects.get(position);

        double quantity;
        double price;
        double amount = 0.0;

        holder.textTransNum.setText(object.getTransactionNumber());
        holder.textChannel.setText(object.getPaymentChannel());

        // The total is computed here from the detail lines rather than read from the transaction.
        for (TransactionObject.TransactionDetailsObject details: object.getDetails()) {
            quantity = details.getQuantity();
            // Each line costs its discount if one is set, otherwise its price, plus any membership
            // fee. For example, quantity 2, price "500", discount "400" and membership fee "100"
            // add 2 × 500 = 1000, shown as "₱ 1000.0".
            price = Double.parseDouble(details.getDiscount().isEmpty()?details.getPrice():details.getDiscount())
                    + (details.getMembershipFee().isEmpty()?0:Double.parseDouble(details.getMembershipFee()));
            amount+=(quantity * price);
        }

        holder.textAmount.setText("₱ " + amount);
        holder.textStatus.setText(object.getStatus());

        // Shows the update time when there is one, otherwise the creation time, parsed and
        // reformatted as in "Mar 05, 2021 02:30 PM".
        String date = object.getDateUpdated().isEmpty()?object.getDateCreated():object.getDateUpdated();
        Date convertedDate = TextUtils.convertStringToDate(date, "yyyy-MM-dd HH:mm:ss");
        holder.textDate.setText(TextUtils.convertDateToString(convertedDate, "MMM dd, yyyy hh:mm a"));
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(TransactionObject item);
    }
}
