/*
 * Bottom sheet that asks the user to confirm the postal address of the current order. setupDialog
 * builds the address text from activity.currentCommande and routes the answers to the listener.
 * "Oui" calls continuerActionBottomSheet; "non" and a cancel (back key or a tap outside) call
 * closeBottomSheet. In each case the sheet is dismissed first. onAttach must run before
 * setupDialog, because the cast host supplies the fonts, the order and the analytics. The caller
 * must set the listener before the user can answer.
 */
package com.cytabex.fragments.coordonnees;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.utils.SIFonts;

public class SIDonneesPostalesDetailFragment extends BottomSheetDialogFragment
{
	/**
	 * The host is cast directly, so attaching this sheet to any other activity throws
	 * ClassCastException.
	 */
	private SIMainActivity activity;
	/**
	 * Called without a null check, so it must be set before the sheet is shown.
	 */
	private SIDonneesPostalesDetailFragmentListener donneesPostalesDetailFragmentListener;

	public void onAttach(Context context)
	{
		super.onAttach(context);

		activity = (SIMainActivity)context;
	}

	public void onResume()
	{
		super.onResume();

		// GOOGLE ANALYTICS
		Bundle bundle = new Bundle();
		// Logged on every onResume, so a sheet resumed again after a pause logs a second screen
		// view.
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIDonnesPostalesVerifViewController");
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIDonnesPostalesVerifViewController");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
	}

	public void setupDialog(Dialog dialog, int style)
	{
		super.setupDialog(dialog, style);
		// Inflated with no parent, using the host activity as context, then installed as the
		// dialog's whole content.
		View contentView = View.inflate(activity, R.layout.fragment_donnees_postales_detail, null);
		dialog.setContentView(contentView);

		((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

		TextView votreAdresseTextView = (TextView)contentView.findViewById(R.id.votreAdresseTextView);
		votreAdresseTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView votreAdresseValueTextView = (TextView)contentView.findViewById(R.id.votreAdresseValueTextView);
		votreAdresseValueTextView.setTypeface(SIFonts.getLatoRegular(activity));

		// Builds four lines: "nom prenom", the address, "codePostal ville", and the country.
		// String concatenation turns a null getter into the text "null" instead of skipping it.
		String adresse = "";
		adresse += activity.currentCommande.getNom();
		adresse += " ";
		adresse += activity.currentCommande.getPrenom();
		adresse += "\n";
		adresse += activity.currentCommande.getAdresse();
		adresse += "\n";
		adresse += activity.currentCommande.getCodePostal();
		adresse += " ";
		adresse += activity.currentCommande.getVille();
		adresse += "\n";
		adresse += activity.currentCommande.getPays();

		votreAdresseValueTextView.setText(adresse);

		TextView questionTextView = (TextView)contentView.findViewById(R.id.questionTextView);
		questionTextView.setTypeface(SIFonts.getLatoBold(activity));
		questionTextView.setText(getString(R.string.Votre_adresse_est_elle_correcte));

		TextView ouiTextView = (TextView)contentView.findViewById(R.id.ouiTextView);
		ouiTextView.setTypeface(SIFonts.getLatoRegular(activity));
		TextView nonTextView = (TextView)contentView.findViewById(R.id.nonTextView);
		nonTextView.setTypeface(SIFonts.getLatoRegular(activity));

		ouiTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismisses before notifying, so the listener sees the sheet already closing and
				// receives this fragment to identify it.
				dismiss();
				donneesPostalesDetailFragmentListener.continuerActionBottomSheet(SIDonneesPostalesDetailFragment.this);
			}
		});

		nonTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				donneesPostalesDetailFragmentListener.closeBottomSheet(SIDonneesPostalesDetailFragment.this);
			}
		});
	}

	/**
	 * onCancel fires only on back or an outside tap, never on dismiss(). Each way of closing
	 * therefore notifies the listener exactly once.
	 */
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		donneesPostalesDetailFragmentListener.closeBottomSheet(this);
	}

	public void setDonneesPostalesDetailFragmentListener(SIDonneesPostalesDetailFragmentListener donneesPostalesDetailFragmentListener)
	{
		this.donneesPostalesDetailFragmentListener = donneesPostalesDetailFragmentListener;
	}

	/**
	 * Lets one host tell apart which sheet answered, since both callbacks receive the sheet
	 * itself.
	 */
	public interface SIDonneesPostalesDetailFragmentListener
	{
		void closeBottomSheet(SIDonneesPostalesDetailFragment bottomSheetFragment);
		void continuerActionBottomSheet(SIDonneesPostalesDetailFragment bottomSheetFragment);
	}
}
