/*
 * Lists wallet top-up transactions, one recycled row each, showing id, payment method, date,
 * balance, description and charge. getView chooses labels, text, sizes and visibility from the
 * transaction's payment method code and pending flag. In selectable mode, checkboxes on
 * non-pending rows collect transaction ids into a set. setSelectable clears that set and
 * getSelectedSession returns it as an array.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.TopUpTransaction;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TopUpTransactionsAdapter extends ArrayAdapter<TopUpTransaction> {
    private static final int TYPE_TICKET = 0;
    /**
     * Shared across instances and built once at class load from Util.getFormatDateTime().
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Util.getFormatDateTime());

    private List<TopUpTransaction> TopUpTransactions;
    private Drawable pending, paid, cancelled;
    private int paidColor;
    private Context ctx;


    public TopUpTransactionsAdapter(Context context, int resource, List<TopUpTransaction> objects) {
        super(context, resource, objects);
        this.ctx = context;
        this.TopUpTransactions = objects;
        Resources res = context.getResources();
        pending = res.getDrawable(R.drawable.wallet_mini);
        paid = res.getDrawable(R.drawable.wallet_mini);
        cancelled = res.getDrawable(R.drawable.wallet_mini);

        paidColor = res.getColor(R.color.gray_pango);
    }

    @Override
    public int getCount() {
        return TopUpTransactions.size();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so any recycled view can be rebound to any transaction.
        return TYPE_TICKET;
    }

    @Override
    public TopUpTransaction getItem(int position) {
        return TopUpTransactions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopUpTransaction topUpTransaction = getItem(position);
        // All rows use the gray colour whatever their state.
        final int tcT = paidColor;
        TicketHolder holder;
        // Child views are looked up once on inflation and kept in the holder tag for reuse.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_top_up_transaction, null);
            holder = new TicketHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            holder.tv_top_up_text = (TextView) convertView.findViewById(R.id.tv_top_up_text);
            holder.tv_description_text = (TextView) convertView.findViewById(R.id.tv_description_text);
            holder.tv_card_text = (TextView) convertView.findViewById(R.id.tv_card_text);
            holder.tv_day_time_text = (TextView) convertView.findViewById(R.id.tv_day_time_text);
            holder.tv_balance_text = (TextView) convertView.findViewById(R.id.tv_balance_text);
            holder.tv_id_text = (TextView) convertView.findViewById(R.id.tv_id_text);

            holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            holder.tv_card = (TextView) convertView.findViewById(R.id.tv_card);
            holder.tv_day_time = (TextView) convertView.findViewById(R.id.tv_day_time);
            holder.tv_balance = (TextView) convertView.findViewById(R.id.tv_balance);
            holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
            holder.tv_charge_text = (TextView) convertView.findViewById(R.id.tv_charge_text);

            holder.ly_father = (LinearLayout)convertView.findViewById(R.id.ly_father);

            holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // The listener reads the transaction id from the tag set on each bind, so after
            // recycling it toggles the row currently shown.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        selectedTickets.add((Long) v.getTag());
                    } else {
                        selectedTickets.remove((Long) v.getTag());
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (TicketHolder) convertView.getTag();
        }
        holder.icon.setImageDrawable(paid);

        // Pending top-ups cannot be selected.
        if (isSelectable && !topUpTransaction.IsPending) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setTag(topUpTransaction.Id);
            // Restores the checked state, because a recycled checkbox may carry the previous row's
            // state.
            holder.checkbox.setChecked(selectedTickets.contains(topUpTransaction.Id));
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }

        holder.tv_id_text.setTextColor(tcT);
        holder.tv_card_text.setTextColor(tcT);
        holder.tv_day_time_text.setTextColor(tcT);
        holder.tv_balance_text.setTextColor(tcT);
        holder.tv_description_text.setTextColor(tcT);

        holder.tv_id.setTextColor(tcT);
        holder.tv_card.setTextColor(tcT);
        holder.tv_day_time.setTextColor(tcT);
        holder.tv_balance.setTextColor(tcT);
        holder.tv_description.setTextColor(tcT);
        holder.tv_charge_text.setTextColor(tcT);
        // PaymentMethod must be non-null because it is compared as a string. Codes "2", "3" and
        // "7" are treated as PayPal, Venmo and ACH bank; any other value is shown as a card.
        String payDesc2 = "2";
        String payDesc3 = "3";
        String payDesc7 = "7";
        boolean isPayPal = topUpTransaction.PaymentMethod.equals(payDesc2);
        boolean isVenmo = topUpTransaction.PaymentMethod.equals(payDesc3);
        boolean isAchBank = topUpTransaction.PaymentMethod.equals(payDesc7);

        holder.tv_id_text.setText(ctx.getString(R.string.transaction_id) + ": ");
        // The three non-card methods get the generic payment-method label; everything else gets
        // the credit-card label.
        holder.tv_card_text.setText((isPayPal || isVenmo || isAchBank) ? (ctx.getString(R.string.payment_method) + ": ") : (ctx.getString(R.string.ccard) + ": "));
        holder.tv_day_time_text.setText(ctx.getString(R.string.date) + ": ");
        holder.tv_balance_text.setText(ctx.getString(R.string.current_balance) + ": ");
        holder.tv_description_text.setText(ctx.getString(R.string.description) + ": ");

        holder.tv_id.setText(topUpTransaction.Id + "");

        // Card text defaults to the raw Card value. For the three non-card methods it is prefixed
        // with the method name: an ACH transaction with Card "1234" shows the ach_bank string
        // followed by " (1234)".
        String cardText = topUpTransaction.Card;
        if(isAchBank)
            cardText = ctx.getString(R.string.ach_bank) + " (" + topUpTransaction.Card + ")";
        else if(isPayPal)
            cardText = ctx.getString(R.string.paypal) + " (" + topUpTransaction.Card + ")";
        else if(isVenmo)
            cardText = ctx.getString(R.string.venmo) + " (" + topUpTransaction.Card + ")";

        holder.tv_card.setText(cardText);

        // The formatted date is upper-cased, which affects any letters it contains, such as month
        // names or AM/PM markers.
        holder.tv_day_time.setText(dateFormat.format(new Date(topUpTransaction.getActionDate())).toUpperCase());
        // Two decimal places: a balance of 12.5 shows as "12.50" before the currency symbol.
        holder.tv_balance.setText(Util.addCurrencySymbol(String.format("%.2f", topUpTransaction.CurrentBalance)));
        holder.tv_description.setText(topUpTransaction.Description);
        holder.tv_charge_text.setText(Util.addCurrencySymbol(String.format("%.2f", topUpTransaction.Charge)));
        // The background is set again on every bind.
        holder.ly_father.setBackgroundResource(R.color.white);

        // The longer non-card text gets 11 sp over two lines, while card values use 14 sp on one
        // line. TextView.setTextSize(float) takes scaled pixels.
        holder.tv_card.setTextSize((isPayPal || isVenmo || isAchBank) ? 11 : 14);
        holder.tv_card.setLines((isPayPal || isVenmo || isAchBank) ? 2 : 1);

        holder.tv_card_text.setTextSize((isPayPal || isVenmo || isAchBank) ? 11 : 14);
        holder.tv_card_text.setLines((isPayPal || isVenmo || isAchBank) ? 2 : 1);

        // Pending rows use the pending label and hide both the balance label and its value.
        holder.tv_top_up_text.setText(ctx.getString(topUpTransaction.IsPending ? R.string.pending_topup : R.string.top_up_minus));
        holder.tv_balance_text.setVisibility(topUpTransaction.IsPending ? View.GONE : View.VISIBLE);
        holder.tv_balance.setVisibility(topUpTransaction.IsPending ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Insertion-ordered, so getSelectedSession returns ids in the order they were checked;
     * unchecking and checking again moves an id to the end.
     */
    private Set<Long> selectedTickets = new LinkedHashSet<>();
    private boolean isSelectable;

    public boolean isSelectable() {
        return isSelectable;
    }

    /**
     * Drops earlier picks and redraws all rows so the checkboxes show or hide.
     */
    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
        selectedTickets.clear();
        notifyDataSetChanged();
    }

    public Long[] getSelectedSession() {
        return selectedTickets.toArray(new Long[selectedTickets.size()]);
    }

    private class TicketHolder {
        ImageView icon;
        TextView tv_description_text, tv_card_text, tv_day_time_text, tv_balance_text, tv_id_text, tv_top_up_text;
        TextView tv_description, tv_card, tv_day_time, tv_balance, tv_id, tv_charge_text;
        LinearLayout ly_father;

        CheckBox checkbox;
    }
}
