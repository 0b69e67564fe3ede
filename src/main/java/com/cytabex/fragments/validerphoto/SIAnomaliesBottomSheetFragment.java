/*
 * Displays the refus text in a bottom sheet and tells the listener when the sheet closes. refus is
 * read once in setupDialog, so the caller must assign it before the dialog is created. OK
 * dismisses and notifies; a cancel notifies through onCancel.
 */
package com.cytabex.fragments.validerphoto;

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
 * Motif du refus de la photo (premiere anomalie traduite, ou photo non traitee), ouvert par
 * SIValiderPhotoFragment et SIUpdatePhotoFragment.
 */
public class SIAnomaliesBottomSheetFragment extends BottomSheetDialogFragment {
    private Context context;
    /**
     * A null value leaves the text view empty, because TextView shows null as an empty string.
     * Changing it after the dialog is built has no visible effect.
     */
    public String refus;
    /**
     * Both close paths call it without a null check, so it must be set before the sheet is shown.
     */
    private SIAnomaliesBottomSheetFragmentListener anomaliesBottomSheetFragmentListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(context, R.layout.fragment_anomalies_bottom_sheet, null);
        dialog.setContentView(contentView);

        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        TextView refusTextView = (TextView) contentView.findViewById(R.id.refusTextView);
        refusTextView.setTypeface(SIFonts.getGeoramaRegular(context));
        refusTextView.setText(refus);

        Button okButton = (Button) contentView.findViewById(R.id.okButton);
        okButton.setTypeface(SIFonts.getGeoramaBold(context));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire onCancel, so closing with OK reports once, just as a
                // cancel does.
                dismiss();
                anomaliesBottomSheetFragmentListener.closeBottomSheet(SIAnomaliesBottomSheetFragment.this);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached by the back key or a tap outside; it reports the same callback as OK.
        anomaliesBottomSheetFragmentListener.closeBottomSheet(this);
    }

    public void setAnomaliesBottomSheetFragmentListener(SIAnomaliesBottomSheetFragmentListener anomaliesBottomSheetFragmentListener) {
        this.anomaliesBottomSheetFragmentListener = anomaliesBottomSheetFragmentListener;
    }

    public interface SIAnomaliesBottomSheetFragmentListener {
        void closeBottomSheet(SIAnomaliesBottomSheetFragment bottomSheetFragment);
    }
}
