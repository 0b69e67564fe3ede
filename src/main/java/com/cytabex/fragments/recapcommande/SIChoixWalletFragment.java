/*
 * Bottom sheet that lists the wallets usable to pay for the current order and hands the chosen one
 * back to the screen that opened it. The caller fills one of two public host fields,
 * recapCommandeFragment or paiementAddOfferViewFragment, before the dialog is built. setupDialog
 * reads the currency symbol from that host's current order, adds a row for the user's own wallet
 * only when its credit covers the price, then adds a row for every wallet in the host's
 * arrayOfWallets. Each row's button opens a confirmation dialog whose OUI dismisses the sheet and
 * calls the host's choixWallet. Cancelling the sheet reports to the listener through
 * closeBottomSheet.
 */
package com.cytabex.fragments.recapcommande;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cytabex.R;
import com.cytabex.fragments.historique.addoffer.SIPaiementAddOfferViewFragment;
import com.cytabex.models.SIWallet;
import com.cytabex.utils.SIFonts;

import org.json.JSONException;

public class SIChoixWalletFragment extends BottomSheetDialogFragment {

    /**
     * Host set by the caller when the sheet serves the add-offer payment; setupDialog reads its
     * activity, myWallet, prix and arrayOfWallets.
     */
    public SIPaiementAddOfferViewFragment paiementAddOfferViewFragment;
    /**
     * Host set by the caller for the order recap; if both hosts are set, rows for both are added
     * and the currency symbol comes from paiementAddOfferViewFragment, because its branch assigns
     * last.
     */
    public SIRecapCommandeFragment recapCommandeFragment;

    private SIChoixWalletFragmentListener choixWalletFragmentListener;

    /**
     * Stored in onAttach because setupDialog needs a context to inflate the layout and load fonts.
     */
    private Context context;


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;

    }


    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog, style);
        // Stays null when neither host is set or when the JSON lookup below throws.
        String deviseStr = null;
        final View contentView = View.inflate(context, R.layout.fragment_choix_wallet, null);
        dialog.setContentView(contentView);

        if ( recapCommandeFragment != null )
        {
            // An order with no type uses its own currency symbol; a typed order takes
            // local_currency_symbol from the type's content dictionary.
            if ( recapCommandeFragment.activity.currentCommande.getType() == null )
                deviseStr = recapCommandeFragment.activity.currentCommande.getCurrencySymbol();
            else
            {
                // A JSONException is swallowed, leaving deviseStr at its previous value.
                try {deviseStr = recapCommandeFragment.activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");} catch (JSONException defaultDevise) {}
            }
        }
        if ( paiementAddOfferViewFragment != null )
        {
            if ( paiementAddOfferViewFragment.activity.currentCommande.getType() == null )
                deviseStr = paiementAddOfferViewFragment.activity.currentCommande.getCurrencySymbol();
            else
            {
                try {deviseStr = paiementAddOfferViewFragment.activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");} catch (JSONException defaultDevise) {}
            }
        }
        // Fixed after both host branches, so every button label below shows the same symbol.
        final String currencySymbol = deviseStr;

        // The parent exists only after setContentView has wrapped contentView in the dialog's
        // container; making it transparent lets the layout's own background show.
        View parent = (View)contentView.getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);


        TextView content2TextView = (TextView)contentView.findViewById(R.id.content2TextView);
        content2TextView.setTypeface(SIFonts.getGeoramaRegular(this.context));

        LinearLayout contentPorteMonnaieLayout = contentView.findViewById(R.id.contentPorteMonnaieLayout);
        if ( this.recapCommandeFragment != null )
        {
            if ( this.recapCommandeFragment.myWallet != null )
            {
                // Your own wallet is offered only if it covers the price: with credit 12.5 and
                // prix 10 the row appears, while with credit 9.99 it is left out.
                if (this.recapCommandeFragment.myWallet.getCredit() >= this.recapCommandeFragment.prix)
                {
                    LinearLayout row_wallet = (LinearLayout)this.recapCommandeFragment.activity.mInflater.inflate(R.layout.row_wallet, contentPorteMonnaieLayout, false);

                    TextView walletTextView = (TextView)row_wallet.findViewById(R.id.walletTextView);
                    walletTextView.setTypeface(SIFonts.getGeoramaRegular(this.recapCommandeFragment.activity));
                    // "%.2f" rounds to two decimals using the default locale, so 12.5 prints as
                    // "12.50", or "12,50" under a French locale.
                    walletTextView.setText(getString(R.string.Votre_porte_monnaie)+"\n"+getString(R.string.Solde_)+" "+String.format("%.2f",this.recapCommandeFragment.myWallet.getCredit())+" "+this.recapCommandeFragment.myWallet.getCurrency());

                    TextView walletButtonTextView = (TextView)row_wallet.findViewById(R.id.walletButtonTextView);
                    walletButtonTextView.setTypeface(SIFonts.getGeoramaSemiBold(this.recapCommandeFragment.activity));
                    walletButtonTextView.setText(getString(R.string.ACHETER_POUR)+" "+String.format("%.2f",this.recapCommandeFragment.prix)+" " + currencySymbol);
                    walletButtonTextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0)
                        {
                            // A confirmation is requested before paying; NON has an empty
                            // listener, so only the alert closes and the sheet stays open.
                            new AlertDialog.Builder(recapCommandeFragment.activity)
                                    .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The sheet is dismissed before the host is notified;
                                            // dismiss() does not pass through onCancel, so the
                                            // listener gets no closeBottomSheet on this path.
                                            dismiss();
                                            recapCommandeFragment.choixWallet(recapCommandeFragment.myWallet);

                                        }
                                    }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).setMessage(getString(R.string.Souhaitez_vous_utiliser_votre_porte_monnaie_pour_payer_)).create().show();
                        }
                    });
                    contentPorteMonnaieLayout.addView(row_wallet);
                }

            }

            // Other wallets are listed whatever their credit, unlike your own wallet above; an
            // empty list adds no rows.
            for ( final SIWallet wallet : this.recapCommandeFragment.arrayOfWallets )
            {
                LinearLayout row_wallet = (LinearLayout)this.recapCommandeFragment.activity.mInflater.inflate(R.layout.row_wallet, contentPorteMonnaieLayout, false);

                TextView walletTextView = (TextView)row_wallet.findViewById(R.id.walletTextView);
                walletTextView.setTypeface(SIFonts.getGeoramaRegular(this.recapCommandeFragment.activity));
                String solde = String.format("%.2f",wallet.getCredit());
                // Each row names the wallet by its email and shows its balance in the wallet's own
                // currency, while the button uses the order's currency symbol.
                walletTextView.setText(getString(R.string.Porte_monnaie_de)+" "+wallet.getEmail()+"\n"+getString(R.string.Solde_)+" "+solde+" "+wallet.getCurrency());

                TextView walletButtonTextView = (TextView)row_wallet.findViewById(R.id.walletButtonTextView);
                walletButtonTextView.setTypeface(SIFonts.getGeoramaSemiBold(this.recapCommandeFragment.activity));
                walletButtonTextView.setText(getString(R.string.ACHETER_POUR)+" "+String.format("%.2f",this.recapCommandeFragment.prix)+" " + currencySymbol);
                walletButtonTextView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        new AlertDialog.Builder(recapCommandeFragment.activity)
                                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dismiss();
                                        // The loop variable is final so this listener hands back
                                        // the wallet of its own row.
                                        recapCommandeFragment.choixWallet(wallet);

                                    }
                                } ).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        } ).setMessage(String.format(getString(R.string.Souhaitez_vous_utiliser_le_porte_monnaie_de_),wallet.getEmail())).create().show();
                    }
                });
                contentPorteMonnaieLayout.addView(row_wallet);
            }
        }
        // Same layout as the recap branch, but reads prix, myWallet, arrayOfWallets and the
        // inflater from the add-offer host.
        if ( this.paiementAddOfferViewFragment != null )
        {
            if ( this.paiementAddOfferViewFragment.myWallet != null )
            {
                // The same balance test applies: the row is shown when credit is greater than or
                // equal to prix, so exactly equal amounts qualify.
                if (this.paiementAddOfferViewFragment.myWallet.getCredit() >= this.paiementAddOfferViewFragment.prix)
                {
                    LinearLayout row_wallet = (LinearLayout)this.paiementAddOfferViewFragment.activity.mInflater.inflate(R.layout.row_wallet, contentPorteMonnaieLayout, false);

                    TextView walletTextView = (TextView)row_wallet.findViewById(R.id.walletTextView);
                    walletTextView.setTypeface(SIFonts.getGeoramaRegular(this.paiementAddOfferViewFragment.activity));
                    walletTextView.setText(getString(R.string.Votre_porte_monnaie)+"\n"+getString(R.string.Solde_)+" "+String.format("%.2f",this.paiementAddOfferViewFragment.myWallet.getCredit())+" "+this.paiementAddOfferViewFragment.myWallet.getCurrency());

                    TextView walletButtonTextView = (TextView)row_wallet.findViewById(R.id.walletButtonTextView);
                    walletButtonTextView.setTypeface(SIFonts.getGeoramaSemiBold(this.paiementAddOfferViewFragment.activity));
                    walletButtonTextView.setText(getString(R.string.ACHETER_POUR)+" "+String.format("%.2f",this.paiementAddOfferViewFragment.prix)+" " + currencySymbol);
                    walletButtonTextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0)
                        {
                            new AlertDialog.Builder( paiementAddOfferViewFragment.activity)
                                    .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dismiss();
                                            // Passes the user's own wallet object from the host
                                            // back to that host.
                                            paiementAddOfferViewFragment.choixWallet(paiementAddOfferViewFragment.myWallet);

                                        }
                                    } )
                                    .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                        }
                                    } ).setMessage(getString(R.string.Souhaitez_vous_utiliser_votre_porte_monnaie_pour_payer_)).create().show();
                        }
                    });
                    contentPorteMonnaieLayout.addView(row_wallet);
                }
            }

            // Adds one row per shared wallet, and each button's listener keeps its own wallet.
            for ( final SIWallet wallet : this.paiementAddOfferViewFragment.arrayOfWallets )
            {
                LinearLayout row_wallet = (LinearLayout)this.paiementAddOfferViewFragment.activity.mInflater.inflate(R.layout.row_wallet, contentPorteMonnaieLayout, false);

                TextView walletTextView = (TextView)row_wallet.findViewById(R.id.walletTextView);
                walletTextView.setTypeface(SIFonts.getGeoramaRegular(this.paiementAddOfferViewFragment.activity));
                String solde = String.format("%.2f",wallet.getCredit());
                walletTextView.setText(getString(R.string.Porte_monnaie_de)+" "+wallet.getEmail()+"\n"+getString(R.string.Solde_)+" "+solde+" "+wallet.getCurrency());

                TextView walletButtonTextView = (TextView)row_wallet.findViewById(R.id.walletButtonTextView);
                walletButtonTextView.setTypeface(SIFonts.getGeoramaSemiBold(this.paiementAddOfferViewFragment.activity));
                walletButtonTextView.setText(getString(R.string.ACHETER_POUR)+" "+String.format("%.2f",this.paiementAddOfferViewFragment.prix)+" " + currencySymbol);
                walletButtonTextView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        new AlertDialog.Builder(paiementAddOfferViewFragment.activity)
                                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dismiss();
                                        // Sheet is closed first, then the wallet from this row is
                                        // handed to the host.
                                        paiementAddOfferViewFragment.choixWallet(wallet);
                                    }
                                } ).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        } ).setMessage(String.format(getString(R.string.Souhaitez_vous_utiliser_le_porte_monnaie_de_),wallet.getEmail())).create().show();
                    }
                });
                contentPorteMonnaieLayout.addView(row_wallet);
            }
        }
    }


    /**
     * Runs when the user cancels the sheet, for example by pressing back or tapping outside it; a
     * listener must have been set, or the call below throws NullPointerException.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        this.choixWalletFragmentListener.closeBottomSheet(this);
    }



    public SIChoixWalletFragmentListener getChoixWalletFragmentListener() {
        return choixWalletFragmentListener;
    }

    public void setChoixWalletFragmentListener( SIChoixWalletFragmentListener choixWalletFragmentListener) {
        this.choixWalletFragmentListener = choixWalletFragmentListener;
    }


    /**
     * Callback for the screen that opens the sheet; in this class only closeBottomSheet is called,
     * from onCancel.
     */
    public interface SIChoixWalletFragmentListener
    {

        void continuerActionBottomSheet( SIChoixWalletFragment choixWalletFragment );
        void closeBottomSheet( SIChoixWalletFragment choixWalletFragment );
    }
}
