/*
 * Backs a list of payment methods: each entry is drawn either as a bold, centered section header
 * or as an inflated payment row whose icons, arrow, buttons and checkbox depend on the entry's
 * numeric type. Every clickable child of a row shares one click handler, which reads the row
 * position back from the view's tag. Depending on the child and the type, it makes that entry the
 * default, asks the hosting fragment to open it, or starts a delete. Each server call turns the
 * fragment's loading state on and off around the request, and on success updates the shared user
 * data in PangoData. A failed call with status 540 shows a maintenance dialog whose OK button
 * sends the fragment back to its start.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.DeleteCCResult;
import com.belnenor.pangousa.model.DeletePaypalResponse;
import com.belnenor.pangousa.model.DeleteVenmoResponse;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.PaypalInfo;
import com.belnenor.pangousa.model.UpdateUnivCardResponse;
import com.belnenor.pangousa.model.VenmoInfo;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.PangoServices.Services;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.util.List;

/**
 * The adapter is itself the click listener for every row child, so all taps from every row end up
 * in the single onClick below.
 */
public class PaymentInfoAdapter extends ArrayAdapter<PaymentMethod> implements  View.OnClickListener
{
    private static final int HEADER_CARDS = 1;
    private static final int HEADER_WALLET = 2;
    private static final int HEADER_UNIV_CARDS = 3;
    
    private static final int TYPE_PAYMENT = 0;

    /**
     * Child views of the row being bound. getView overwrites them on every call, so they only ever
     * describe the most recently bound row; onClick does not read them and works from the view's
     * tag instead.
     */
    private LinearLayout ly_father;
    private LinearLayout ly_payment_method;
    private CheckBox checkbox_payment_method;
    private ImageView iv_payment_method;
    private ImageView iv_edit_cc;
    private ImageView iv_delete_cc;
    private PangoRow row_payment_method;

    /**
     * ctx supplies resources, dialogs and service calls. The fragment receives the loading,
     * selection, reload and go-to-init callbacks.
     */
    private Context ctx;
    private PaymentInfoFragment paymentInfoFragment;
    /**
     * The same list given to the superclass. getItem, getCount and checkboxSelected read and
     * change it directly, so setting default flags here changes the caller's entries themselves.
     */
    private List<PaymentMethod> paymentMethodList; 

    private int numCards = 0;
    private int numWallet = 0;
    private int numUnivCards = 0;

    public PaymentInfoAdapter(Context context, PaymentInfoFragment paymentInfoFragment, int textViewResourceId, List<PaymentMethod> payments)
    {
        super(context, textViewResourceId, payments);
        this.ctx = context;
        this.paymentInfoFragment = paymentInfoFragment;
        this.paymentMethodList = payments;
    }

    @Override
    public PaymentMethod getItem(int position)
    {
        // Out-of-range positions give null instead of throwing. For example, with 4 entries,
        // position 4 or -1 returns null.
        if (position<0 || position >= this.paymentMethodList.size()){
            return null;
        }
        return this.paymentMethodList.get( position);
    }
    @Override
    public int getCount(){
        // The count is read from the list on each call, so entries added to or removed from it
        // show up after notifyDataSetChanged.
        return this.paymentMethodList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        PaymentMethod i = getItem(position);

        // The type decides both whether this is a header and every per-type styling choice below.
        int type = i.getType();

        // Section header row
        if ( type == PaymentInfoFragment.PM_HEADER){
            // A header is built fresh on every call, and convertView is ignored. Because it has no
            // ly_father child, a header later offered as convertView fails the check below and a
            // new row is inflated in its place.
            TextView titleText = new TextView(getContext());
            titleText.setText( i.getText() );
            titleText.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            titleText.setTextColor(getContext().getResources().getColor(R.color.white));
            titleText.setBackgroundColor(getContext().getResources().getColor(R.color.blue_text));
            titleText.setTextSize(17);
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            titleText.setGravity(Gravity.CENTER);
            // Padding is given in pixels: 35 above and 35 below, none at the sides.
            titleText.setPadding(0,35,0,35);

            // No handler and no position tag are attached, so onClick never receives a header.
            titleText.setOnClickListener( null );

            return titleText;
        }

        // A recycled payment row is reused as is; a recycled header is replaced by a new row.
        // Every child view and listener below is reset for this position, so nothing from the
        // previous row carries over.
        if (v == null || v.findViewById(R.id.ly_father) == null){
            LayoutInflater vi = LayoutInflater.from( getContext() );
            v = vi.inflate(R.layout.list_item_payment_info, null);
        }


        // The lookups run on every bind rather than being cached in a holder, so they always match
        // whichever view v is now.
        this.ly_father              = (LinearLayout)    v.findViewById(R.id.ly_father);
        this.ly_payment_method      = (LinearLayout)    v.findViewById(R.id.ly_payment_method);
        this.checkbox_payment_method= (CheckBox)        v.findViewById(R.id.checkbox_payment_method);
        this.iv_payment_method      = (ImageView)       v.findViewById(R.id.iv_payment_method);
        this.iv_edit_cc             = (ImageView)       v.findViewById(R.id.iv_edit_cc);
        this.iv_delete_cc           = (ImageView)       v.findViewById(R.id.iv_delete_cc);
        this.row_payment_method     = (PangoRow)        v.findViewById(R.id.row_payment_method);


        // All seven children route to this.onClick, which tells them apart by view id.
        this.ly_father.setOnClickListener( this);
        this.ly_payment_method.setOnClickListener( this);
        this.checkbox_payment_method.setOnClickListener( this);
        this.iv_payment_method.setOnClickListener( this);
        this.iv_edit_cc.setOnClickListener( this);
        this.iv_delete_cc.setOnClickListener( this);
        this.row_payment_method.setOnClickListener( this);


        // --------------------
        // TAG
        // --------------------
        this.ly_father.setTag( position+"");
        // Like the tag on ly_father, each tag holds the position as a decimal string, such as "3",
        // which onClick turns back into an int with Integer.parseInt.
        this.ly_payment_method.setTag( position+"");
        this.checkbox_payment_method.setTag( position+"");
        this.iv_payment_method.setTag( position+"");
        this.iv_edit_cc.setTag( position+"");
        this.iv_delete_cc.setTag( position+"");
        this.row_payment_method.setTag( position+"");

        // --------------------
        // Init
        // --------------------
        this.checkbox_payment_method.setChecked( i.isDefault());
        // The checked state above and the title here are set on every bind, so a recycled row
        // never keeps the previous entry's default mark or text.
        this.row_payment_method.setTitle(i.getText());

        // Left Image
        {
            Drawable img = null;
            // Types 0 and 9 get the credit_card image, and types 6 and 8 the university_card
            // image. Every other type, for example 1, 2, 3 or 11, falls through to wallet.
            if (i.getType() == 0||i.getType() == 9)
            {
                img = ctx.getResources().getDrawable(R.drawable.credit_card);
            }else if (i.getType() == 6 ||i.getType() == 8  )
            {
                img = ctx.getResources().getDrawable(R.drawable.university_card);
            }else{
                img = ctx.getResources().getDrawable(R.drawable.wallet);
            }

            this.row_payment_method.setLeftImage(img);
        }




        // Right Image
        {
            Drawable img = null;
            // Types 0, 1 and 6 get next_arrow_empty; every other type gets next_arrow. The same
            // three types are the ones a row tap makes default in onClick.
            if (i.getType() == 0 || i.getType() == 1 || i.getType() == 6){
                img = ctx.getResources().getDrawable(R.drawable.next_arrow_empty);
            }else{
                img = ctx.getResources().getDrawable(R.drawable.next_arrow);
            }

            this.row_payment_method.setRightImage(img);
        }

        {
            boolean wrapTextMultipleLines;
            // Only types 1 and 11 let the title wrap over several lines. The two 14 arguments are
            // passed to PangoRow unchanged.
            if (i.getType() == 1 ||  i.getType() == 11){
                wrapTextMultipleLines = true;
            }else{
                wrapTextMultipleLines = false;
            }

            this.row_payment_method.setTitleMultipleLines(wrapTextMultipleLines, 14, 14);
        }

        // Buttons
        {

            // Edit shows for types 0, 1 and 6, and delete only for types 0 and 6. INVISIBLE keeps
            // the icon's space in the layout, and a hidden icon receives no clicks.
            this.iv_edit_cc.setVisibility((i.getType() == 0||i.getType() == 1||i.getType() == 6) ? View.VISIBLE : View.INVISIBLE);
            this.iv_delete_cc.setVisibility((i.getType() == 0||i.getType() == 6) ? View.VISIBLE : View.INVISIBLE);
        }

        // Checkbox
        {
            // Types 9, 11 and 8 remove the checkbox from the layout (GONE) and show
            // iv_payment_method in its place; all other types do the reverse. Both views are set
            // on every bind, so recycled rows stay consistent.
            if ( type == 9 || type == 11|| type == 8){
                this.checkbox_payment_method.setVisibility( View.GONE);
                this.iv_payment_method.setVisibility( View.VISIBLE );
            }else{
                this.checkbox_payment_method.setVisibility( View.VISIBLE);
                this.iv_payment_method.setVisibility( View.GONE );
            }
        }

        return v;
    }

    @Override
    public void onClick(View v)
    {
        // Starts at 0. If the tag is missing or not a number, the parse throws, the exception is
        // logged, and the click acts on the first entry.
        int position = 0;

        try{
            position = Integer.parseInt((v.getTag()) + "");
        }catch(Exception e){
            BelnenorLogCat.v( "Pango", e.toString());
        }

        PaymentMethod pm = getItem( position);
        // Read before checkboxSelected rewrites the flags, so checkboxSelected can still tell
        // whether this entry was already the default and whether the server must be told.
        boolean isDefault = pm.isDefault();

        switch ( v.getId())
        {


            // A checkbox tap makes the entry default whatever its type.
            case R.id.checkbox_payment_method:
            {
                checkboxSelected(position, isDefault);
            }
            break;
            case R.id.ly_father:
            case R.id.ly_payment_method:
            {
                // For types 0, 1 and 6, a tap on the row background acts like the checkbox. Other
                // types hand the position to the fragment's rowSelected.
                if ( pm.getType() == 0 || pm.getType() == 1 || pm.getType() == 6 ){
                    checkboxSelected( position, isDefault);
                }else{
                    this.paymentInfoFragment.rowSelected( position );
                }
            }
            break;
            case R.id.row_payment_method:
            case R.id.iv_payment_method:
            {
                // The title row and the side image follow the same rule as the row background
                // above.
                if ( pm.getType() == 0 || pm.getType() == 1 || pm.getType() == 6 ){
                    checkboxSelected( position, isDefault);
                }else{
                    this.paymentInfoFragment.rowSelected( position );
                }
            }
            break;
            case R.id.iv_edit_cc:
            {
                // Edit always hands the position to the fragment, whatever the entry's type.
                this.paymentInfoFragment.rowSelected( position );
            }
            break;
            case R.id.iv_delete_cc:
            {
                // The delete flow is chosen by type: 2 goes to deletePaypal, 3 to deleteVenmo, 0
                // to deleteCreditCard and 6 to deleteUnivCard. Any other type does nothing.
                if ( pm.getType() == 2 ){
                    deletePaypal( pm);
                }else if(pm.getType() == 3 ){
                    deleteVenmo( pm);
                }else if ( pm.getType() == 0 ) {
                    deleteCreditCard(pm);
                }else if ( pm.getType() == 6) {
                    deleteUnivCard(pm);
                }
            }
            break;
            default:
            {

            }
            break;
        }

    }


    /**
     * Asks for confirmation, naming the card by its text. Yes closes the dialog, turns loading on
     * and calls the delete service with the entry's tokenId; Cancel only closes the dialog. The
     * other three delete methods follow this same shape and differ only in which user fields they
     * update.
     */
    private void deleteCreditCard( final PaymentMethod pm)
    {
        AlertUtil.getDecoratedDialog( this.ctx, 1, R.string.app_name, this.ctx.getString(R.string.delete_card_message, pm.getText()), true, R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                paymentInfoFragment.setLoading(true);

                PangoServices.deleteCreditCard( ctx, pm.getTokenId(), new PangoServices.PangoModelListener(){
                    @Override
                    public void onServiceSuccess(Services serviceType, List<? extends Parseable> listResult){
                        paymentInfoFragment.setLoading(false);

                        // Loading has already been cleared, so a null result list ends the call
                        // silently, with no message.
                        if(listResult == null){
                            return;
                        }

                        // Only the first element of the result is examined.
                        DeleteCCResult res = (DeleteCCResult) listResult.get(0);


                        if( res == null){
                            AlertUtil.showPopupMessage( ctx, ctx.getString( R.string.delete_card_ko, pm.getText()) );
                        }else{

                            // Status 1 means success. The server's message is preferred; if it is
                            // empty, the local delete_card_ok text is filled in with the card's
                            // text.
                            if (res.status == 1){
                                EventsFirebase.createEvent( EventsFirebase.DELETE_CREDIT_CARD, "account_id", PangoData.getPangoUser().account_id );
                                String txt = TextUtils.isEmpty(res.message)?ctx.getString( R.string.delete_card_ok, pm.getText()):res.message;

                                Toast.makeText( ctx, txt, Toast.LENGTH_LONG).show();
                                // The whole stored user is replaced by the returned userInfo, and
                                // reloadTable then rebuilds the list from it.
                                PangoData.setPangoUser(res.userInfo);
                                paymentInfoFragment.reloadTable();


                            }else{
                                String txt = TextUtils.isEmpty(res.message)?ctx.getString( R.string.delete_card_ko, pm.getText()):res.message;
                                AlertUtil.showPopupMessage( ctx, txt );
                            }
                        }
                    }


                    @Override
                    public void onServiceError(Services serviceType, PangoServiceError serviceError){
                        paymentInfoFragment.setLoading(false);
                        // Status 540 shows the maintenance dialog, whose OK closes it and calls
                        // goToInit. The return skips the generic failure popup below.
                        if(serviceError != null && serviceError.getStatus() == 540){
                            AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                dialog.dismiss();
                                paymentInfoFragment.goToInit();
                            }
                            }, null, null, false, false).show();
                        return;
                        }

                        // Any other error, including a null serviceError, shows the delete_card_ko
                        // text naming the card, then logs the error.
                        AlertUtil.showPopupMessage( ctx, ctx.getString( R.string.delete_card_ko, pm.getText()) );
                        BelnenorLogCat.d( "Robin", "onServiceError"+serviceError);

                    }

                    });

            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        }, true).show();
    }


    /**
     * Same confirm-call-update shape as deleteCreditCard, using the delete_payment message texts.
     */
    private void deletePaypal( final PaymentMethod pm)
    {
        AlertUtil.getDecoratedDialog( this.ctx, 1, R.string.app_name, this.ctx.getString( R.string.delete_payment_message, pm.getText()) , true, R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                paymentInfoFragment.setLoading( true);




                PangoServices.deletePaypal( ctx, pm.getTokenId(), new PangoServices.PangoModelListener(){

                    @Override
                    public void onServiceSuccess(Services serviceType, List<? extends Parseable> listResult){
                        paymentInfoFragment.setLoading( false );

                        if(listResult == null){
                            return;
                        }

                        DeletePaypalResponse res = (DeletePaypalResponse) listResult.get(0);


                        if( res == null){
                            AlertUtil.showPopupMessage( ctx, ctx.getString( R.string.delete_payment_ko, pm.getText()) );
                        }else{

                            if (res.status == 1){
                                EventsFirebase.createEvent( EventsFirebase.DELETE_PAYPAL, "account_id", PangoData.getPangoUser().account_id);
                                String txt = TextUtils.isEmpty(res.message)?ctx.getString( R.string.delete_payment_ok, pm.getText()):res.message;

                                Toast.makeText( ctx, txt, Toast.LENGTH_LONG).show();

                                // Wallet data comes from the response. The stored PaypalInfo is
                                // replaced by a blank one (zero numbers, false flag, empty
                                // strings) that keeps only the current account_id.
                                PangoData.getPangoUser().walletInfo = res.walletInfo;
                                PangoData.getPangoUser().paypalInfo = new PaypalInfo( 0,  PangoData.getPangoUser().account_id, false, "", 0L, 0L, "", "", "", "", "",  "",  "");
                                paymentInfoFragment.reloadTable();


                            }else
                            {
                                String txt = TextUtils.isEmpty(res.message)?ctx.getString( R.string.delete_payment_ko, pm.getText()):res.message;
                                AlertUtil.showPopupMessage( ctx, txt );

                            }
                        }
                    }

                    @Override
                    public void onServiceError(Services serviceType, PangoServiceError serviceError){
                        paymentInfoFragment.setLoading(false);
                        if(serviceError != null && serviceError.getStatus() == 540){
                        AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                        dialog.dismiss();
                        paymentInfoFragment.goToInit();
                        }
                        }, null, null, false, false).show();
                         return;
                        }

                        AlertUtil.showPopupMessage( ctx, ctx.getString( R.string.delete_payment_ko, pm.getText()) );
                        BelnenorLogCat.d( "Robin", "onServiceError"+serviceError);

                    }

                });



            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        }, true).show();




    }



    private void deleteVenmo( final PaymentMethod pm)
    {
        AlertUtil.getDecoratedDialog( this.ctx, 1, R.string.app_name, this.ctx.getString( R.string.delete_payment_message, pm.getText()) , true, R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                paymentInfoFragment.setLoading( true);




                PangoServices.deleteVenmo( ctx, pm.getTokenId(), new PangoServices.PangoModelListener(){

                    @Override
                    public void onServiceSuccess(Services serviceType, List<? extends Parseable> listResult){
                        paymentInfoFragment.setLoading( false );

                        if(listResult == null){
                            return;
                        }

                        DeleteVenmoResponse res = (DeleteVenmoResponse) listResult.get(0);


                        if( res == null){
                            AlertUtil.showPopupMessage( ctx, ctx.getString( R.string.delete_payment_ko, pm.getText()) );
                        }else{

                            if (res.status == 1){
                                // The event and the update below mirror the PayPal flow, but for
                                // the Venmo fields.
                                EventsFirebase.createEvent( EventsFirebase.DELETE_VENMO, "account_id", PangoData.getPangoUser().account_id);
                                String txt = TextUtils.isEmpty(res.message)?ctx.getString( R.string.delete_payment_ok, pm.getText()):res.message;

                                Toast.makeText( ctx, txt, Toast.LENGTH_LONG).show();

                                PangoData.getPangoUser().walletInfo = res.walletInfo;
                                // As in deletePaypal, a blank VenmoInfo carrying only the
                                // account_id replaces the stored one.
                                PangoData.getPangoUser().venmoInfo = new VenmoInfo( 0,  PangoData.getPangoUser().account_id, false, "", 0L, 0L, "", "", "", "");
                                paymentInfoFragment.reloadTable();


                            }else
                            {
                                String txt = TextUtils.isEmpty(res.message)?ctx.getString( R.string.delete_payment_ko, pm.getText()):res.message;
                                AlertUtil.showPopupMessage( ctx, txt );

                            }
                        }
                    }

                    @Override
                    public void onServiceError(Services serviceType, PangoServiceError serviceError){
                        paymentInfoFragment.setLoading(false);
                        if(serviceError != null && serviceError.getStatus() == 540){
                        AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                        dialog.dismiss();
                        paymentInfoFragment.goToInit();
                        }
                        }, null, null, false, false).show();
                         return;
                        }

                        AlertUtil.showPopupMessage( ctx, ctx.getString( R.string.delete_payment_ko, pm.getText()) );
                        BelnenorLogCat.d( "Robin", "onServiceError"+serviceError);

                    }

                });



            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        }, true).show();




    }


    /**
     * Same confirm-call-update shape as the others; on success, both the university-card data and
     * the default payment method type are taken from the response.
     */
    private void deleteUnivCard( final PaymentMethod pm)
    {
        AlertUtil.getDecoratedDialog( this.ctx, 1, R.string.app_name, this.ctx.getString( R.string.delete_payment_message, pm.getText()) , true, R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                paymentInfoFragment.setLoading( true);


                PangoServices.deleteUnivCard( ctx, pm.getTokenId(), new PangoServices.PangoModelListener() {
                    @Override
                    public void onServiceSuccess( Services serviceType, List<? extends Parseable> listResult ){
                        paymentInfoFragment.setLoading( false );

                        if ( listResult == null ) {
                            return;
                        }

                        UpdateUnivCardResponse res = (UpdateUnivCardResponse) listResult.get( 0 );


                        if ( res == null ) {
                            AlertUtil.showPopupMessage( ctx, ctx.getString( R.string.delete_payment_ko, pm.getText() ) );
                        } else {

                            if ( res.status == 1 ) {
                                EventsFirebase.createEvent( EventsFirebase.DELETE_UNIV_CARD, "account_id", PangoData.getPangoUser().account_id );
                                String txt = android.text.TextUtils.isEmpty( res.message ) ? ctx.getString( R.string.delete_payment_ok, pm.getText() ) : res.message;

                                Toast.makeText( ctx, txt, Toast.LENGTH_LONG ).show();


                                PangoData.getPangoUser().univCardInfo = res.univCardInfo;
                                // Both fields are written before reloadTable, so the rebuilt table
                                // reads the response's values.
                                PangoData.getPangoUser().defaultPaymentMethod = res.defaultPaymentMethod;
                                paymentInfoFragment.reloadTable();


                            } else {
                                String txt = android.text.TextUtils.isEmpty( res.message ) ? ctx.getString( R.string.delete_payment_ko, pm.getText() ) : res.message;
                                AlertUtil.showPopupMessage( ctx, txt );

                            }
                        }
                    }

                    @Override
                    public void onServiceError( Services serviceType, PangoServiceError serviceError ){
                        paymentInfoFragment.setLoading( false );
                        if ( serviceError != null && serviceError.getStatus() == 540 ) {
                            AlertUtil.getDecoratedDialogMaintenance( ctx, 1, R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int which ){
                                    dialog.dismiss();
                                    paymentInfoFragment.goToInit();
                                }
                            }, null, null, false, false ).show();
                            return;
                        }

                        AlertUtil.showPopupMessage( ctx, ctx.getString( R.string.delete_payment_ko, pm.getText() ) );
                        BelnenorLogCat.d( "Robin", "onServiceError" + serviceError );

                    }

                } );



            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        }, true).show();
    }

    /**
     * Walks the whole list, headers included, so exactly one entry ends up flagged default. For
     * example, with [header, A, B, header, C] and position 2, only B is true. The flags change
     * locally before any server call, so the redraw at the end shows the choice at once.
     */
    private void checkboxSelected(int position, boolean isDefault)
    {
        PaymentMethod pm = getItem( position );

        for(int i = 0; i< this.paymentMethodList.size(); i++){
            PaymentMethod pm2 = this.paymentMethodList.get( i);

            if (i == position){
                pm2.setDefault( true );
            }else{
                pm2.setDefault( false );
            }

            // Writes the same object back into its slot; setDefault has already changed it in
            // place.
            this.paymentMethodList.set( i, pm2);
        }

        // The server is only told when the tapped entry was not already the default. Tapping the
        // current default just redraws.
        if ( !isDefault ){
            updatePaymentMethod( pm);
        }

        notifyDataSetChanged();

        return;
    }
    /**
     * Sends the chosen entry as the new default. The fragment shows loading until the request
     * succeeds or fails.
     */
    private void updatePaymentMethod( final PaymentMethod pm)
    {
        this.paymentInfoFragment.setLoading( true );

        PangoServices.updatePaymentMethod( this.ctx, pm, new PangoServices.PangoModelListener(){
            @Override
            public void onServiceSuccess(Services serviceType, List<? extends Parseable> listResult){
                paymentInfoFragment.setLoading( false );
                GenericResponse res = (GenericResponse) listResult.get(0);
                // Only status 1 updates the shared user: defaultPaymentMethod becomes the entry's
                // type, and wallet Active becomes true only for type 1. For example, choosing a
                // type 0 entry sets Active to false.
                if ( res != null && res.getStatus() == 1 ){
                    EventsFirebase.createEvent( EventsFirebase.UPDATE_PAYMENT_METHOD, "account_id", PangoData.getPangoUser().account_id);
                    PangoData.getPangoUser().defaultPaymentMethod = pm.getType();
                    PangoData.getPangoUser().walletInfo.Active = (pm.getType() == 1);

                    // For type 0, the default flags in the user's card list are also synced by
                    // tokenId.
                    if ( pm.getType() == 0 ){
                        changeDefaultCreditCard( pm.getTokenId());
                    }
                }

                // Any non-empty server message is shown, whether the status was 1 or not.
                if(res != null && !TextUtils.isEmpty(res.getMessage())){
                    AlertUtil.showPopupMessage( ctx, res.getMessage());
                }
            }

            @Override
            public void onServiceError( Services serviceType, PangoServiceError serviceError ){
                BelnenorLogCat.d("Robin", "onServiceError"+serviceError);

                paymentInfoFragment.setLoading( false );

                if(serviceError != null && serviceError.getStatus() == 540){
                    AlertUtil.getDecoratedDialogMaintenance(ctx, 1, R.string.app_name, serviceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        paymentInfoFragment.goToInit();
                    }
                    }, null, null, false, false).show();
                    return;
                }

                // Other errors show a dialog with String.valueOf(serviceError), which reads "null"
                // when no error object arrived. OK only closes it.
                AlertUtil.getDecoratedDialog( ctx, 1, R.string.app_name, String.valueOf(serviceError) , false, R.string.ok, null, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                }, null, null, false ).show();
            }

        } );

    }

    /**
     * Counts the entries of type 0. A null list and an empty list both give 0.
     */
    private int numberCC()
    {
        if ( this.paymentMethodList == null ) {
            return 0;
        }


        int x = 0;
        for ( PaymentMethod pm : paymentMethodList ) {
            if ( pm.getType() == 0 ) {
                x++;
            }
        }

        return x;
    }


    /**
     * Marks each stored card as default exactly when its tokenId equals the given one. For
     * example, with tokens [5, 7] and tokenId 7, the flags become false and true; if two cards
     * shared token 7, both would be true.
     */
    private void changeDefaultCreditCard(int tokenId)
    {
        for(int i = 0; i< PangoData.getPangoUser().ccInfo.size(); i++){
            CCInfo cci = PangoData.getPangoUser().ccInfo.get(i);

            cci.isDefault = cci.tokenId == tokenId;
        }

    }

}
