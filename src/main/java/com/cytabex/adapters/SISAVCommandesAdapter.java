/*
 * Binds a list of SICommande orders to rows inflated from row_sav_commande, one row per list item.
 * getView reuses recycled rows through a holder stored as the view tag, so view lookups and
 * typeface setup happen only when a row is first inflated. Each call then writes that order's
 * detail line and photo into the holder's views.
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

public class SISAVCommandesAdapter extends ArrayAdapter<SICommande> {
	
    private Activity context;
    private List<SICommande> items;
    private LayoutInflater mInflater;

	public SISAVCommandesAdapter(Activity context, int resource,
			List<SICommande> items) {
		super(context, resource, items);
		this.context = context;
		this.items = items;
        mInflater = LayoutInflater.from(this.context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The holder type is SICommandesImprimerAdapter.ViewHolder, so every recycled convertView
		// passed in must carry a tag of that type, or the cast in the else branch fails.
		SICommandesImprimerAdapter.ViewHolder holder; 
		
		if (convertView == null) {
			// pour ne pas inflate tout le layout mais plutot prendre le tag du layout cache en memoire
            convertView = mInflater.inflate(R.layout.row_sav_commande, parent, false);
            holder = new SICommandesImprimerAdapter.ViewHolder();
            holder.commandeDetailTextView =  (TextView) convertView.findViewById(R.id.commandeDetailTextView);
            holder.commandeDetailTextView.setTypeface(SIFonts.getGeoramaRegular(context));
            holder.jeCommandeTextView =  (TextView) convertView.findViewById(R.id.jeCommandeTextView);
            holder.jeCommandeTextView.setTypeface(SIFonts.getGeoramaBold(context));

			holder.photoPlaquetteImageView = (ImageView) convertView.findViewById(R.id.photoPlaquetteImageView);

			convertView.setTag(holder);
        } else {
            holder = (SICommandesImprimerAdapter.ViewHolder) convertView.getTag();
        }
		
		SICommande commande = items.get(position);
		
		// For order id 42 dated D, this gives the Photo_n_ string, a space, 42C, a space, the du
		// string, a space and D.
		String details = context.getString(R.string.Photo_n_) +
				" " + commande.getIdOrder() + "C " + context.getString(R.string.du) + " " + commande.getDate();
		holder.commandeDetailTextView.setText(details);
		// The else branch clears the image so a recycled row never keeps the previous order's
		// bitmap.
		if(commande.getPhoto() != null) {
			holder.photoPlaquetteImageView.setImageBitmap(commande.getPhoto());
		} else {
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
