/*
 * Lists wallet top-up packages as single-choice rows, where tapping a row's name, description or
 * checkbox marks that package as the only Default one and redraws the list. The adapter itself is
 * the click listener, and each row's views carry their position as a string tag that onClick
 * parses back into an index. packageSelected follows the last clicked row and is also moved by
 * getView when it binds a Default package; getPackageSelected returns the package at that index.
 * With PaymentMethod 7, picking the last package opens a dialog whose accepted amount is written
 * into that last package.
 */
package com.belnenor.pangousa.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.WalletPackage;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

public class WalletPackageAdapter extends ArrayAdapter<WalletPackage> implements View.OnClickListener{
    private Context ctx;
    private List<WalletPackage> walletPackageList;
    /**
     * Index into walletPackageList; it starts at 0, so getPackageSelected returns the first
     * package until a click or a bound Default row changes it.
     */
    private int packageSelected = 0;

    public WalletPackageAdapter(Context ctx, int resource, List<WalletPackage> walletPackageList) {
        super(ctx, resource, walletPackageList);
        this.ctx = ctx;
        this.walletPackageList = walletPackageList;
    }
    public int getCount() {
        return walletPackageList.size();
    }

    public int getItemViewType(int position) {
        return walletPackageList.get(position).Id;
    }

    @Override
    public WalletPackage getItem(int position) {
        return walletPackageList.get(position);
    }

    public WalletPackage getPackageSelected(){
        return walletPackageList.get(packageSelected);
    }
    /**
     * Looks the three views up and re-attaches listeners and tags on every bind, so a recycled row
     * always reports its current position.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        WalletPackage item = getItem(position);
        View vi = convertView;
        if (convertView == null)
            vi = View.inflate(getContext(), R.layout.list_item_wallet_package, null);

        final TextView tvFund = (TextView) vi.findViewById(R.id.tvFund);
        final TextView tvFundDescription = (TextView) vi.findViewById(R.id.tvFundDescription);
        final CheckBox cbFund= (CheckBox) vi.findViewById(R.id.cbFund);

        tvFund.setOnClickListener(this);
        tvFundDescription.setOnClickListener(this);
        cbFund.setOnClickListener(this);

        tvFund.setTag(position + "");
        tvFundDescription.setTag(position + "");
        cbFund.setTag(position + "");

        tvFund.setText(item.Name);
        // Method 2 uses the paypal string, 3 the venmo string and any other value the card string;
        // the chosen text replaces the <paymentMethod> placeholder in the description.
        String paymentMethod = PangoData.getPangoUser().walletInfo.PaymentMethod == 2? ctx.getString(R.string.paypal): (PangoData.getPangoUser().walletInfo.PaymentMethod == 3? ctx.getString(R.string.venmo): ctx.getString(R.string.card));
        tvFundDescription.setText(item.Description.replace("<paymentMethod>", paymentMethod));

        cbFund.setChecked(item.Default);

        // Binding a Default row moves packageSelected to it, so the index can change while
        // scrolling as well as on click.
        if(item.Default)
            packageSelected = position;
        return vi;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cbFund:
            case R.id.tvFund:
            case R.id.tvFundDescription:
                packageSelected = Integer.parseInt(v.getTag().toString());
                // Sets Default on the clicked package and clears it on all others, leaving exactly
                // one checked after the refresh.
                for(int i = 0; i < walletPackageList.size(); i++){
                    WalletPackage walletPackage = walletPackageList.get(i);
                    walletPackage.Default = i == packageSelected;
                    walletPackageList.set(i, walletPackage);

                }

                // For payment method 7, picking the last package opens the amount dialog,
                // prefilled with that package's price truncated to an int.
                if(PangoData.getPangoUser().walletInfo.PaymentMethod == 7 && packageSelected == walletPackageList.size() - 1){
                    showEnterAmountPopup((int) walletPackageList.get(packageSelected).Price);
                }
                notifyDataSetChanged();
                break;
        }
    }
    private void showEnterAmountPopup(int amount){
        // Fallback ACH bounds, replaced when amountRangeACH contains a dash; e.g. a range of
        // 50-900 makes 50 the minimum and 900 the maximum.
        int minAch = 35;
        int maxAch = 1100;
        View vi = View.inflate(ctx, R.layout.dialog_enter_amount, null);
        final TextView lblAmount = (TextView) vi.findViewById(R.id.lblAmount);
        final EditText txtAmount = (EditText) vi.findViewById(R.id.txtAmount);
        Button btnOk = (Button) vi.findViewById(R.id.btnOk);

        if(PangoData.getPangoUser().sysInformation.amountRangeACH.contains("-")){
            String[] temp = PangoData.getPangoUser().sysInformation.amountRangeACH.split("-");
            minAch = Integer.parseInt(temp[0]);
            maxAch = Integer.parseInt(temp[1]);
        }
        final int minAch_ = minAch;
        final int maxAch_ = maxAch;
        String label = String.format(ctx.getString(R.string.other_amount_desc), PangoData.getPangoUser().sysInformation.currencySymbol, minAch + "");
        final String descAchAlert = String.format(ctx.getString(R.string.other_amount_desc_alert), PangoData.getPangoUser().sysInformation.currencySymbol, minAch + "", PangoData.getPangoUser().sysInformation.currencySymbol, maxAch + "");

        // A price of zero or less leaves the field empty instead of showing 0.
        if(amount > 0)
            txtAmount.setText(amount + "");
        lblAmount.setText(label);
        txtAmount.setSelection(txtAmount.getText().length());
        final Dialog dialog = AlertUtil.getDecoratedDialog(ctx, ctx.getString(R.string.app_name), vi, true, null, null);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int amount = 0;

                try{
                    // If parsing fails, amount stays 0 and the isNumber and range checks below
                    // decide whether the input is rejected.
                    amount = Integer.parseInt(txtAmount.getText().toString().trim());

                }catch (Exception ex){}

                // Bad input keeps the dialog open and shows the allowed range; e.g. with bounds 35
                // and 1100, 20 is refused while 35 is accepted.
                if(!Util.isNumber(txtAmount.getText().toString()) || amount < minAch_ || amount > maxAch_){
                    AlertUtil.showPopupMessage(ctx, descAchAlert);
                    return;
                }

                dialog.dismiss();
                // An accepted amount becomes the last package's price, its name is rebuilt as
                // currency symbol, amount and the fund string, and it is marked Default so the
                // next bind selects it.
                WalletPackage walletPackage = walletPackageList.get(walletPackageList.size() - 1);
                walletPackage.Price = amount;
                walletPackage.Name = PangoData.getPangoUser().sysInformation.currencySymbol + amount + " " + ctx.getString(R.string.fund);
                walletPackage.Default = true;
                walletPackageList.set(walletPackageList.size() - 1, walletPackage);
                notifyDataSetChanged();
            }
        });
        dialog.show();
    }
}
