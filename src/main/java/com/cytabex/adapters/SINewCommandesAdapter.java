/*
 * Builds the rows of an order list, each showing the order number, date, label, a flag image
 * looked up by name among the app's drawables, a photo fetched from the web service by its uid,
 * and a state icon and message chosen from the order's status. Rows are inflated once and recycled
 * through a holder stored in the view tag, so every bind must overwrite each field it can change.
 * A delete icon opens a yes/no dialog whose confirmation hands the order to the history fragment
 * set on the adapter.
 */
package com.cytabex.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.cytabex.R;
import com.cytabex.fragments.historique.SIHistoriqueFragment;
import com.cytabex.models.SICommande;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServicesConstantes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

public class SINewCommandesAdapter extends ArrayAdapter<SICommande> {

	/**
	 * Image downloader for the Universal Image Loader that sends the given access token as a
	 * bearer Authorization header on every connection it opens, for images served behind
	 * authentication.
	 */
	public class CustomImageDownloader extends BaseImageDownloader {
		private String accessToken;

		public CustomImageDownloader(Context context, String accessToken ) {
			super(context);
			this.accessToken = accessToken;
		}

		/**
		 * Lets the base class build the connection, then adds the bearer token and fixed
		 * Content-Type and Accept headers before the connection is returned and used for the
		 * download.
		 */
		@Override
		protected HttpURLConnection createConnection(String url, Object extra) throws IOException{
			HttpURLConnection connection = super.createConnection(url, extra);
			connection.setRequestProperty("Authorization", "Bearer "+accessToken);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "application/json");
			return connection;
		}
	}

	private Activity context;
	private List<SICommande> items;
	private LayoutInflater mInflater;
	private DisplayImageOptions options;
	/**
	 * Set from outside after construction; the confirm button of the delete dialog calls it
	 * directly, so it must be assigned before any delete is confirmed.
	 */
	public SIHistoriqueFragment historiqueFragment;

	public SINewCommandesAdapter(Activity context, int resource,
                                 List<SICommande> objects) {
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
		this.mInflater = LayoutInflater.from(context);
		// Display options shared by every row: images are cached in memory and on disk, and the
		// empty placeholder drawable is shown both while loading and when loading fails, which
		// also replaces a recycled row's previous photo.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnFail(R.drawable.vide)
				.showImageOnLoading(R.drawable.vide)
				.build();
	}

	/**
	 * Caches the views of one row so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView commandeTextView;
		TextView libelleTextView;
		TextView etatTextView;
		TextView dateTextView;
		ImageView deleteImageView;
		ImageView photoPlaquetteImageView;
		ImageView etatImageView;
		ImageView drapeauImageView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// Only a freshly inflated row needs its views looked up and its fonts set; a recycled row
		// already carries these in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_commande_new, parent, false);
			holder = new ViewHolder();
			holder.commandeTextView = (TextView) convertView.findViewById(R.id.commandeTextView);
			holder.commandeTextView.setTypeface(SIFonts.getGeoramaMedium(context));
			holder.libelleTextView = (TextView) convertView.findViewById(R.id.libelleTextView);
			holder.libelleTextView.setTypeface(SIFonts.getGeoramaMedium(context));
			holder.etatTextView = (TextView) convertView.findViewById(R.id.etatTextView);
			holder.etatTextView.setTypeface(SIFonts.getGeoramaMedium(context));
			holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			holder.dateTextView.setTypeface(SIFonts.getGeoramaMedium(context));
			holder.deleteImageView = ((ImageView) convertView.findViewById(R.id.deleteImageView));
			holder.photoPlaquetteImageView = (ImageView) convertView.findViewById(R.id.photoPlaquetteImageView);
			holder.etatImageView = ((ImageView) convertView.findViewById(R.id.etatImageView));
			holder.drapeauImageView = ((ImageView) convertView.findViewById(R.id.drapeauImageView));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SICommande commande = items.get(position);

		// Hidden at the start of each bind because a recycled row may still show the icon from the
		// order it last displayed.
		holder.deleteImageView.setVisibility(View.INVISIBLE);
		holder.dateTextView.setText(commande.getDate());

		// An id of 42 is shown as # 42C.
		String text = "# "+commande.getIdOrder()+"C";
		holder.commandeTextView.setText(text);

		holder.libelleTextView.setText(commande.getLibelle());

		holder.drapeauImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// A missing flag or the literal text "null" clears the background; otherwise the
		// lower-cased flag value is resolved as a drawable name in this app's package, decoded,
		// and drawn with 16-pixel rounded corners as the background.
		if (commande.getDrapeau() != null && !commande.getDrapeau().equals("null")) {
			Bitmap myBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(commande.getDrapeau().toLowerCase(), "drawable", context.getPackageName()));
			RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), myBitmap);
			roundedBitmapDrawable.setCornerRadius(16);
			holder.drapeauImageView.setBackground(roundedBitmapDrawable);
		} else {
			holder.drapeauImageView.setBackground(null);
		}

        // The photo URL is the host, the file path constant and the order's photo uid joined with
        // no separator; the loader fetches it asynchronously into the row's image view.
        String url = SIWebServicesConstantes.kURLHost +  SIWebServicesConstantes.kFluxFile;
        String uidPhoto = commande.getUidPhoto();
        url = url + uidPhoto;
        ImageLoader.getInstance().displayImage(url, holder.photoPlaquetteImageView, options);
		
        // Each recognised status sets the state message and icon: in-progress and awaiting-payment
        // orders show the progress icon, fulfilled orders show the ok icon only once their
        // document is delivered, and every rejection or failed payment shows the refusal icon. No
        // branch matches any other status, so such a row keeps the message and icon it last had.
        if (commande.getStatus().equals("in_progress") || commande.getStatus().equals("pending_payment")) {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.rgb(255, 125, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 10));
			holder.deleteImageView.setVisibility(View.INVISIBLE);
			holder.etatImageView.setImageResource(R.drawable.etat_progress);
			holder.etatTextView.setText(context.getString(R.string.photo_signature_en_cours));
		} else if (commande.getStatus().equals("fulfilled")) {
			// The null check comes first because a fulfilled order may have no document status;
			// such an order falls to the in-progress display.
			if (commande.getDocumentStatus()!=null && commande.getDocumentStatus().equals("delivered")) {
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(Color.rgb(0, 255, 0));
				gd.setCornerRadius(SIUtils.getValueInDP(context, 10));
				holder.deleteImageView.setVisibility(View.VISIBLE);
				holder.etatTextView.setText(context.getString(R.string.Commande_traitee));
				holder.etatImageView.setImageResource(R.drawable.etat_ok);
			} else {
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(Color.rgb(255, 125, 0));
				gd.setCornerRadius(SIUtils.getValueInDP(context, 10));
				holder.deleteImageView.setVisibility(View.INVISIBLE);
				holder.etatTextView.setText(context.getString(R.string.photo_signature_en_cours));
				holder.etatImageView.setImageResource(R.drawable.etat_progress);
			}
		} else if (commande.getStatus().equals("rejected_address")) {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.rgb(255, 0, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 10));
			holder.etatTextView.setText(context.getString(R.string.Votre_adresse_postale_est_incorrecte));
			holder.etatImageView.setImageResource(R.drawable.etat_refus);
		} else if (commande.getStatus().equals("rejected_photo")) {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.rgb(255, 0, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 10));
			holder.etatTextView.setText(context.getString(R.string.Reprenez_votre_photo));
			holder.etatImageView.setImageResource(R.drawable.etat_refus);
		}  else if (commande.getStatus().equals("rejected")) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.rgb(255, 0, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 10));
			holder.etatTextView.setText(context.getString(R.string.Reprenez_votre_photo));
			holder.etatImageView.setImageResource(R.drawable.etat_refus);
		} else if (commande.getStatus().equals("rejected_signature")) {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.rgb(255, 0, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
			holder.etatTextView.setText(context.getString(R.string.Refaites_votre_signature));
			holder.etatImageView.setImageResource(R.drawable.etat_refus);
		} else if (commande.getStatus().equals("payment_failed")) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.rgb(255, 0, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 10));
			holder.etatTextView.setText(context.getString(R.string.error_bank));
			holder.etatImageView.setImageResource(R.drawable.etat_refus);
		}

		// Applied after the status chain, repeating the refusal icon for a failed payment and
		// making its delete icon visible.
		if (commande.getStatus().equals("payment_failed")){
			holder.deleteImageView.setVisibility(View.VISIBLE);
			holder.etatImageView.setImageResource(R.drawable.etat_refus);
		}

		// A new listener is set on every bind so that, on a recycled row, the click acts on the
		// order captured for the current position rather than an earlier one.
		holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setMessage(context.getString(R.string.delete_commande))
						.setPositiveButton(R.string.OUI,
										   new DialogInterface.OnClickListener() {
											   // Passes the order captured at bind time to the
											   // history fragment's deleteCommande.
											   public void onClick(DialogInterface dialog, int whichButton) {
												   historiqueFragment.deleteCommande(commande);
											   }
										   })
						.setNegativeButton(R.string.NON,
										   new DialogInterface.OnClickListener() {
											   // The No button does nothing beyond the dialog's own
											   // dismissal.
											   public void onClick(DialogInterface dialog, int whichButton) {}
										   }).show();
			}
		});

		holder.deleteImageView.setVisibility(View.GONE);

		return convertView;
	}
}
