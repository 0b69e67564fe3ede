/*
 * Shows a bottom sheet that lists a plan's included options and, when the current order's type has
 * an optional offer whose product needs sending by post, that offer's price. onAttach keeps the
 * context, then setupDialog builds the whole view from it and reads the "optional_offers" array
 * from the host SIMainActivity's currentCommande. Both buttons dismiss the sheet and then call the
 * listener, and a cancel also calls it. So the listener has to be set before the user can act,
 * because it is called without a null check.
 */
package com.cytabex.fragments.chooseorder.paidorfree;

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

public class SIPlanPaidFreeChooseDetailFragment extends BottomSheetDialogFragment {

    /**
     * Set in onAttach and used by setupDialog for inflating and fonts. It is also cast to
     * SIMainActivity, so the host must be that activity.
     */
    private Context context;

    /**
     * closeBottomSheet is called for the "jaicompris" button and for cancel.
     * continuerActionBottomSheet is called for the continue button.
     */
    public interface SIPlanPaidFreeChooseDetailFragmentListener {
        public void closeBottomSheet(SIPlanPaidFreeChooseDetailFragment fragment);
        public void continuerActionBottomSheet(SIPlanPaidFreeChooseDetailFragment fragment);
    }

    private SIPlanPaidFreeChooseDetailFragmentListener planPaidFreeChooseDetailFragmentListener;

    public SIPlanPaidFreeChooseDetailFragment()
    {
        super();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.context = context;

    }

    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);

        // Inflated without a parent; setContentView attaches it to the dialog's container.
        View view = View.inflate(context, R.layout.fragment_plan_paid_free_choose_detail, null);

        // Must come before the getParent call that follows, since the inflated view has no parent
        // until it is attached here. Making that container transparent lets the layout's own
        // background show.
        dialog.setContentView(view);

        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);

        TextView titleTextView =  view.findViewById(R.id.inclusTextView);
        titleTextView.setTypeface(SIFonts.getGeoramaMedium(context));

        TextView option1TextView =  view.findViewById(R.id.option1TextView);
        option1TextView.setTypeface(SIFonts.getGeoramaRegular(context));

        TextView option2TextView =  view.findViewById(R.id.option2TextView);
        option2TextView.setTypeface(SIFonts.getGeoramaRegular(context));

        TextView option3TextView =  view.findViewById(R.id.option3TextView);
        option3TextView.setTypeface(SIFonts.getGeoramaRegular(context));

        TextView option4TextView =  view.findViewById(R.id.option4TextView);
        option4TextView.setTypeface(SIFonts.getGeoramaRegular(context));

        TextView option5TextView =  view.findViewById(R.id.option5TextView);
        option5TextView.setTypeface(SIFonts.getGeoramaRegular(context));

        TextView option6TextView =  view.findViewById(R.id.option6TextView);
        option6TextView.setTypeface(SIFonts.getGeoramaRegular(context));

        TextView option7TextView =  view.findViewById(R.id.option7TextView);
        option7TextView.setTypeface(SIFonts.getGeoramaRegular(context));

        TextView option8TextView =  view.findViewById(R.id.option8TextView);
        option8TextView.setTypeface(SIFonts.getGeoramaRegular(context));

        TextView tarifTextView = view.findViewById(R.id.tarifTextView);
        tarifTextView.setTypeface(SIFonts.getGeoramaSemiBold(context));

        TextView tarif2TextView = view.findViewById(R.id.tarif2TextView);
        tarif2TextView.setTypeface(SIFonts.getGeoramaSemiBold(context));

        LinearLayout impressionLayout = view.findViewById(R.id.impressionLayout);

        JSONArray optionnalArray = null;

        // If the key is missing or the JSON lookup fails, the array stays null and the print
        // section is hidden below.
        try {
            optionnalArray = ((SIMainActivity)context).currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        } catch (JSONException e) {

        }

        String priceString = "";

        if ((optionnalArray != null) && (optionnalArray.length() > 0))
        {
            JSONObject objOffer = null;

            // Later matches overwrite earlier ones, so the last matching offer wins. For offers A
            // (post needed), B (not) and C (post needed), C is the one shown.
            for (int i = 0; i < optionnalArray.length(); i++)
            {
                JSONObject optionnalObject =  null;

                try {
                    optionnalObject = (JSONObject) optionnalArray.get(i);
                } catch (JSONException e) {

                }

                JSONObject productObject =  null;

                // An element without a "product" object leaves productObject null and is skipped.
                try {
                    productObject = optionnalObject.getJSONObject("product");
                } catch (JSONException e) {

                }

                if (productObject != null)
                {
                    try {
                        // A missing or non-boolean "send_by_post_needed" throws, and that offer is
                        // ignored.
                        if (productObject.getBoolean("send_by_post_needed")) {
                            objOffer = optionnalObject;
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            if (objOffer != null)
            {
                try {
                    // Uses the default locale, so 4.5 with symbol "€" gives "4.50 €" or "4,50 €".
                    // If the amount is missing, the string stays empty. If only the symbol is
                    // missing, the number and trailing space are kept.
                    priceString += String.format("%.2f", objOffer.getDouble("amount_in_local_currency"));
                    priceString += " ";
                    priceString += objOffer.getString("local_currency_symbol");
                } catch (JSONException e) {

                }

                // Both price views get the same text.
                tarifTextView.setText(priceString);
                tarif2TextView.setText(priceString);
            }
            else
            {
                // No offer needs posting, so the print section is removed from the layout.
                impressionLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // Reached when the array is null or empty.
            impressionLayout.setVisibility(View.GONE);
        }


        Button jaicomprisButton =  view.findViewById(R.id.jaicomprisButton);
        jaicomprisButton.setTypeface(SIFonts.getGeoramaBold(getActivity()));
        jaicomprisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the listener runs, in the same order for both buttons.
                dismiss();
                planPaidFreeChooseDetailFragmentListener.closeBottomSheet(SIPlanPaidFreeChooseDetailFragment.this);
            }
        });

        Button continuerButton =  view.findViewById(R.id.continuerButton);
        continuerButton.setTypeface(SIFonts.getGeoramaBold(getActivity()));
        // Replaces whatever label the layout gives this button.
        continuerButton.setText(getString(R.string.Continuer_paiement));
        continuerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                planPaidFreeChooseDetailFragmentListener.continuerActionBottomSheet(SIPlanPaidFreeChooseDetailFragment.this);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);

        // Back press or an outside tap is reported the same way as the "jaicompris" button.
        planPaidFreeChooseDetailFragmentListener.closeBottomSheet(this);
    }

    public SIPlanPaidFreeChooseDetailFragmentListener getPlanPaidFreeChooseDetailFragmentListener() {
        return planPaidFreeChooseDetailFragmentListener;
    }

    public void setPlanPaidFreeChooseDetailFragmentListener(SIPlanPaidFreeChooseDetailFragmentListener planPaidFreeChooseDetailFragmentListener) {
        this.planPaidFreeChooseDetailFragmentListener = planPaidFreeChooseDetailFragmentListener;
    }
}
