/*
 * Static help sheet. setupDialog inflates the layout, applies the fonts and makes the OK button
 * dismiss the sheet and report to the listener. A cancel reports the same closeBottomSheet, so the
 * caller hears of the closing either way.
 */
package com.cytabex.fragments.countries;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cytabex.R;
import com.cytabex.utils.SIFonts;

/**
 * Aide du choix du pays et du type de document (bouton info de SICountriesFragment et SITypesFragment).
 */
public class SICountryTypeHelpBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Stored in onAttach and used in setupDialog, which the dialog lifecycle runs after
     * attachment.
     */
    private Context context;
    /**
     * Used without a null check by both close paths, so the opener must set it before showing the
     * sheet.
     */
    private SICountryTypeHelpBottomSheetFragmentListener countryTypeHelpBottomSheetFragmentListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(context, R.layout.fragment_country_type_help_bottom_sheet, null);
        dialog.setContentView(contentView);

        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        ((TextView) contentView.findViewById(R.id.aideTextView)).setTypeface(SIFonts.getGeoramaRegular(context));

        Button okButton = (Button) contentView.findViewById(R.id.okButton);
        okButton.setTypeface(SIFonts.getGeoramaBold(context));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not trigger onCancel, so the OK path and the cancel path each
                // notify once and never both.
                dismiss();
                countryTypeHelpBottomSheetFragmentListener.closeBottomSheet(SICountryTypeHelpBottomSheetFragment.this);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached through the back key or an outside tap; it reports the same callback as OK.
        countryTypeHelpBottomSheetFragmentListener.closeBottomSheet(this);
    }

    public void setCountryTypeHelpBottomSheetFragmentListener(SICountryTypeHelpBottomSheetFragmentListener countryTypeHelpBottomSheetFragmentListener) {
        this.countryTypeHelpBottomSheetFragmentListener = countryTypeHelpBottomSheetFragmentListener;
    }

    public interface SICountryTypeHelpBottomSheetFragmentListener {
        void closeBottomSheet(SICountryTypeHelpBottomSheetFragment bottomSheetFragment);
    }
}
