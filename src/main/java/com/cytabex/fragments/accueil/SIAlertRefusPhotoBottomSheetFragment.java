/*
 * Shows a bottom-sheet alert with one of three messages and reports the user's choice to a
 * registered listener. The caller sets one of the three public flags and the listener before the
 * sheet is shown. setupDialog inflates the layout, applies fonts and picks the message and the
 * confirm-button text from the flags. The confirm button calls viewHistorique and the other button
 * calls continuerActionBottomSheet, each after dismissing. Cancelling the sheet calls
 * closeBottomSheet.
 */
package com.cytabex.fragments.accueil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cytabex.R;
import com.cytabex.utils.SIFonts;

public class SIAlertRefusPhotoBottomSheetFragment extends BottomSheetDialogFragment {
	/**
	 * Saved in onAttach and used by setupDialog to inflate the layout and load fonts, so it relies
	 * on attachment happening first.
	 */
	private Context context;
	/**
	 * Read only in setupDialog, so changing these after the dialog is built does not change the
	 * text.
	 */
	public boolean popupCommandeRefusPhoto;
	public boolean popupCommandeRefusSignature;
	public boolean popupCommandeRefusAdresse;
	private SIAlertRefusPhotoBottomSheetFragmentListener alertRefusPhotoBottomSheetFragmentListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}
	
	@Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(context, R.layout.fragment_alert_refus_photo_bottom_sheet, null);
        dialog.setContentView(contentView);
        
        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        TextView contentTextView = (TextView) contentView.findViewById(R.id.content2TextView);
		contentTextView.setTypeface(SIFonts.getGeoramaRegular(context));
		
		TextView ouiTextView = (TextView) contentView.findViewById(R.id.ouiTextView);
		ouiTextView.setTypeface(SIFonts.getGeoramaBold(context));
		
		// Photo is checked first, then signature, then address. If several flags are true the
		// first one wins. If none is true, the layout's default texts stay.
		if(popupCommandeRefusPhoto) {
			contentTextView.setText(getString(R.string.popup_accueil_alert_photo));
			ouiTextView.setText(getString(R.string.Reprendre_la_photo));
		}else if(popupCommandeRefusSignature) {
			contentTextView.setText(getString(R.string.popup_accueil_alert_signature));
			ouiTextView.setText(getString(R.string.Refaites_votre_signature));
		}else if(popupCommandeRefusAdresse) {
			contentTextView.setText(getString(R.string.popup_accueil_alert_adresse));
			ouiTextView.setText(getString(R.string.Saisir_mon_adresse));
		}
		
		TextView nonTextView = (TextView) contentView.findViewById(R.id.nonTextView);
		nonTextView.setTypeface(SIFonts.getGeoramaBold(context));

		ouiTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before the callback, so the listener runs with the sheet already
				// closing.
				dismiss();
				alertRefusPhotoBottomSheetFragmentListener.viewHistorique(SIAlertRefusPhotoBottomSheetFragment.this);
			}
		});
		
		nonTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				alertRefusPhotoBottomSheetFragmentListener.continuerActionBottomSheet(SIAlertRefusPhotoBottomSheetFragment.this);
			}
		});
        
    }
	
	/**
	 * Runs on a back press or an outside tap, not on the button taps, because dismiss does not
	 * cancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		alertRefusPhotoBottomSheetFragmentListener.closeBottomSheet(this);
	}
	
	/**
	 * Each callback receives this fragment, so one listener can tell several sheets apart.
	 */
	public interface SIAlertRefusPhotoBottomSheetFragmentListener {
		public void closeBottomSheet(SIAlertRefusPhotoBottomSheetFragment bottomSheetFragment);
		public void viewHistorique(SIAlertRefusPhotoBottomSheetFragment bottomSheetFragment);
		public void continuerActionBottomSheet(SIAlertRefusPhotoBottomSheetFragment bottomSheetFragment);
	}

	public SIAlertRefusPhotoBottomSheetFragmentListener getAlertRefusPhotoBottomSheetFragmentListener() {
		return alertRefusPhotoBottomSheetFragmentListener;
	}

	public void setAlertRefusPhotoBottomSheetFragmentListener(
			SIAlertRefusPhotoBottomSheetFragmentListener alertRefusPhotoBottomSheetFragmentListener) {
		this.alertRefusPhotoBottomSheetFragmentListener = alertRefusPhotoBottomSheetFragmentListener;
	}

}
