/*
 * Shows a bottom sheet that lists what the plan includes and, when the current order type has an
 * optional offer whose product must be sent by post, shows that offer's price, otherwise hides the
 * price row. Both buttons dismiss the sheet and then report to the listener; a cancel reports a
 * close as well. The listener is called without a null check, so the caller must set it before the
 * user can tap or cancel. The host must be a SIMainActivity, because the offers are read from its
 * current order.
 */
package com.cytabex.fragments.chooseorder.paid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.utils.SIFonts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPlanPaidChooseDetailFragment extends BottomSheetDialogFragment {

    /**
     * Saved in onAttach and used by setupDialog both to inflate the layout and, after a cast to
     * SIMainActivity, to read the current order.
     */
    private Context context;
    private SIPlanPaidChooseDetailFragmentListener planPaidChooseDetailFragmentListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // The view is inflated with no parent; it only gets its bottom-sheet container once it is
        // set as content, which is why the container's background is cleared on the next step and
        // not before.
        View contentView = View.inflate(context, R.layout.fragment_plan_paid_choose_detail, null);
        dialog.setContentView(contentView);

        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        ((TextView) contentView.findViewById(R.id.inclusTextView)).setTypeface(SIFonts.getGeoramaMedium(context));
        ((TextView) contentView.findViewById(R.id.option1TextView)).setTypeface(SIFonts.getGeoramaRegular(context));
        ((TextView) contentView.findViewById(R.id.option2TextView)).setTypeface(SIFonts.getGeoramaRegular(context));
        ((TextView) contentView.findViewById(R.id.option3TextView)).setTypeface(SIFonts.getGeoramaRegular(context));
        ((TextView) contentView.findViewById(R.id.option4TextView)).setTypeface(SIFonts.getGeoramaRegular(context));
        ((TextView) contentView.findViewById(R.id.option5TextView)).setTypeface(SIFonts.getGeoramaRegular(context));
        ((TextView) contentView.findViewById(R.id.option6TextView)).setTypeface(SIFonts.getGeoramaRegular(context));
        ((TextView) contentView.findViewById(R.id.option7TextView)).setTypeface(SIFonts.getGeoramaRegular(context));
        ((TextView) contentView.findViewById(R.id.option8TextView)).setTypeface(SIFonts.getGeoramaRegular(context));

        TextView tarifView = (TextView) contentView.findViewById(R.id.tarifTextView);
        tarifView.setTypeface(SIFonts.getGeoramaSemiBold(context));

        LinearLayout impressionLayout = (LinearLayout) contentView.findViewById(R.id.impressionLayout);
        // Stays null if the order type has no optional_offers array, because the JSONException is
        // swallowed; the price row is then hidden.
        JSONArray optional_offers = null;
        try {
            optional_offers = ((SIMainActivity) context).currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        }catch (JSONException e){}
        if (optional_offers != null && optional_offers.length() > 0) {
            // Last offer whose product must be sent by post
            JSONObject optional_offer = null;
            // Each matching offer replaces the previous one. Products that have no boolean
            // send_by_post_needed value are passed over, because that exception is swallowed too.
            for (int i = 0 ; i < optional_offers.length() ; i++){
                JSONObject offer = null;
                try {
                    offer = (JSONObject) optional_offers.get(i);
                }catch (JSONException e){}
                JSONObject product = null;
                try {
                    product = offer.getJSONObject("product");
                }catch (JSONException e){}
                if (product != null) {
                    try {
                        if (product.getBoolean("send_by_post_needed") == true) {
                            optional_offer = offer;
                        }
                    }catch (JSONException e){ }
                }
            }
            // If no product asked for sending by post, the price row is hidden just as when there
            // are no offers.
            if (optional_offer != null) {
                String tarif = "";
                try {
                    // For an amount of 12.5 and a symbol "€" this builds "12.50 €". String.format
                    // uses the default locale, so the separator can be a comma, as in "12,50 €".
                    // If the symbol is missing, the text already built, "12.50 ", is kept.
                    tarif = tarif + String.format("%.2f", optional_offer.getDouble("amount_in_local_currency"));
                    tarif = tarif +  " ";
                    tarif = tarif + optional_offer.getString("local_currency_symbol");
                } catch (JSONException e) {}
                tarifView.setText(tarif);
            }else {
                impressionLayout.setVisibility(View.GONE);
            }
        }else {
            impressionLayout.setVisibility(View.GONE);
        }

        Button jaicomprisButton = (Button) contentView.findViewById(R.id.jaicomprisButton);
        jaicomprisButton.setTypeface(SIFonts.getGeoramaBold(getActivity()));
        jaicomprisButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A dismiss made in code does not trigger onCancel, so closeBottomSheet is
                // reported once, here.
                dismiss();
                planPaidChooseDetailFragmentListener.closeBottomSheet(SIPlanPaidChooseDetailFragment.this);
            }
        });
        Button continuerButton = (Button) contentView.findViewById(R.id.continuerButton);
        continuerButton.setTypeface(SIFonts.getGeoramaBold(getActivity()));
        continuerButton.setText(getString(R.string.Continuer_paiement));
        continuerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                // The caller decides what continuing means; the sheet is already dismissed at this
                // point.
                planPaidChooseDetailFragmentListener.continuerActionBottomSheet(SIPlanPaidChooseDetailFragment.this);
            }
        });

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached when the user backs out or taps outside the sheet; reporting a close lets the
        // caller allow the sheet to be opened again.
        planPaidChooseDetailFragmentListener.closeBottomSheet(SIPlanPaidChooseDetailFragment.this);
    }

    public SIPlanPaidChooseDetailFragmentListener getPlanPaidChooseDetailFragmentListener() {
        return planPaidChooseDetailFragmentListener;
    }

    public void setPlanPaidChooseDetailFragmentListener(SIPlanPaidChooseDetailFragmentListener planPaidChooseDetailFragmentListener) {
        this.planPaidChooseDetailFragmentListener = planPaidChooseDetailFragmentListener;
    }

    /**
     * closeBottomSheet reports that the sheet was left without continuing;
     * continuerActionBottomSheet reports that the user chose to go on to payment.
     */
    public interface SIPlanPaidChooseDetailFragmentListener{
        void closeBottomSheet(SIPlanPaidChooseDetailFragment fragment);
        void continuerActionBottomSheet(SIPlanPaidChooseDetailFragment fragment);
    }
}
