/*
 * Renders each SICommande in the list as an invoice row whose single text view shows the order
 * number, date and label. Rows are inflated once and then recycled through a holder stored in the
 * view tag, so view lookup and font setup happen only on first inflation.
 */
package com.cytabex.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytabex.R;
import com.cytabex.models.SICommande;
import com.cytabex.utils.SIFonts;

import java.util.List;

public class SIFacturesAdapter extends ArrayAdapter<SICommande> {

	private Activity context;
	private List<SICommande> items;
	private LayoutInflater mInflater;

	public SIFacturesAdapter(Activity context, int resource,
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
			convertView = mInflater.inflate(R.layout.row_facture, parent, false);
			holder = new ViewHolder();
			holder.commandeTextView = (TextView) convertView.findViewById(R.id.commandeTextView);
			holder.commandeTextView.setTypeface(SIFonts.getGeoramaMedium(context));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SICommande commande = items.get(position);

		// Joins the localized prefix, the order id with a C suffix, the localized connector, the
		// date and, on a second line, the label; an id of 42 yields 42C before the whole text is
		// upper-cased below.
		String text = context.getString(R.string.Facture_n_)+" "+commande.getIdOrder()+"C "+context.getString(R.string.du)+" "+commande.getDate()+"\n"+commande.getLibelle();
        holder.commandeTextView.setText(text.toUpperCase());

		return convertView;
	}

	static class ViewHolder {
		TextView commandeTextView;
	}
}
