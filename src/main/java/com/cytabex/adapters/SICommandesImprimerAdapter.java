/*
 * Binds SICommande orders to row_imprimer rows, showing each order's number and date with a fixed
 * localized line, plus the order's bitmap when it has one. Rows are recycled through a ViewHolder
 * stored in the view's tag, as in the history list adapter.
 */
package com.cytabex.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytabex.R;
import com.cytabex.models.SICommande;
import com.cytabex.utils.SIFonts;

import java.util.List;

public class SICommandesImprimerAdapter extends ArrayAdapter<SICommande> {

	private Activity context;
	private List<SICommande> items;
	private LayoutInflater mInflater;

	public SICommandesImprimerAdapter(Activity context, int resource,
			List<SICommande> objects) {
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_imprimer, parent, false);
			holder = new ViewHolder();
			holder.commandeDetailTextView = (TextView) convertView.findViewById(R.id.commandeDetailTextView);
			holder.commandeDetailTextView.setTypeface(SIFonts.getGeoramaMedium(context));
            // Only this view's typeface is set in this adapter; getView never changes its text.
            holder.jeCommandeTextView = (TextView) convertView.findViewById(R.id.jeCommandeTextView);
            holder.jeCommandeTextView.setTypeface(SIFonts.getGeoramaBold(context));
			holder.photoPlaquetteImageView = (ImageView) convertView.findViewById(R.id.photoPlaquetteImageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SICommande commande = items.get(position);

		// Same number and date format as the history list, but not uppercased, and the second line
		// is a fixed resource string instead of the order label.
		String text = context.getString(R.string.Photo_n_)+" "+commande.getIdOrder()+"C "+context.getString(R.string.du)+" "+commande.getDate()+"\n"+context.getString(R.string.Recevez_vos_photos_par_courrier_au_format_11x15);
		holder.commandeDetailTextView.setText(text);

		if (commande.getPhoto()!=null) {
			holder.photoPlaquetteImageView.setImageBitmap(commande.getPhoto());
		} else {
			// Clearing the image matters on a recycled row, which would otherwise keep showing the
			// previous order's bitmap.
			holder.photoPlaquetteImageView.setImageDrawable(null);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView commandeDetailTextView;
        TextView jeCommandeTextView;
		ImageView photoPlaquetteImageView;
	}
}
