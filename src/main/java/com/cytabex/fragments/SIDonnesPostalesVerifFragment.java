package com.cytabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.utils.SIFonts;

public class SIDonnesPostalesVerifFragment extends Fragment
{
	private SIMainActivity activity;

	public void onAttach(Context context)
	{
		super.onAttach(context);

		activity = (SIMainActivity)context;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_donnes_postales_verif, container, false);
	}

	public void onResume()
	{
		super.onResume();

		// GOOGLE ANALYTICS
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIDonnesPostalesVerifViewController");
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIDonnesPostalesVerifViewController");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		initView();
	}

	public void initView()
	{
		TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(SIFonts.getArialBlack(activity));

		ImageView btnMenuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
		btnMenuImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});

		ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.back(true);
			}
		});

		TextView votreAdresseTextView = (TextView)getView().findViewById(R.id.votreAdresseTextView);
		votreAdresseTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView votreAdresseValueTextView = (TextView)getView().findViewById(R.id.votreAdresseValueTextView);
		votreAdresseValueTextView.setTypeface(SIFonts.getLatoRegular(activity));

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

		TextView questionTextView = (TextView)getView().findViewById(R.id.questionTextView);
		questionTextView.setTypeface(SIFonts.getLatoBold(activity));
		questionTextView.setText(getString(R.string.Votre_adresse_est_elle_correcte));

		TextView ouiTextView = (TextView)getView().findViewById(R.id.ouiTextView);
		ouiTextView.setTypeface(SIFonts.getLatoRegular(activity));
		TextView nonTextView = (TextView)getView().findViewById(R.id.nonTextView);
		nonTextView.setTypeface(SIFonts.getLatoRegular(activity));

		ouiTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// on affiche l'écran de paiement
				activity.mainLoadingLayout.setVisibility(View.VISIBLE);
				SIPaiementFragment fragment = new SIPaiementFragment();
				activity.pushFragment(fragment, true);
			}
		});

		nonTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.back(true);
			}
		});
	}
}
