/*
 * Binds a list of SICommande orders to rows of the row_commande layout and reuses each row through
 * a ViewHolder kept in its tag. Each order's status string picks the colour of a rounded etatView
 * badge and decides whether the delete icon shows. Tapping the delete icon opens a yes/no dialog,
 * and confirming hands the order to historiqueFragment.deleteCommande. That public field is read
 * only at confirmation time, so it has to be assigned before the user can confirm a delete.
 */
package com.cytabex.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytabex.R;
import com.cytabex.fragments.historique.SIHistoriqueFragment;
import com.cytabex.models.SICommande;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;

import java.util.List;

public class SICommandesAdapter extends ArrayAdapter<SICommande> {

	private Activity context;
	private List<SICommande> items;
	private LayoutInflater mInflater;
	/**
	 * Not set by the constructor; it is dereferenced only inside the confirm button's handler.
	 */
	public SIHistoriqueFragment historiqueFragment;

	public SICommandesAdapter(Activity context, int resource,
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
			// A new row is inflated only when no recycled view is supplied, and its looked-up
			// children are cached in the tag so recycled rows skip findViewById.
			convertView = mInflater.inflate(R.layout.row_commande, parent, false);
			holder = new ViewHolder();
			holder.commandeTextView = (TextView) convertView.findViewById(R.id.commandeTextView);
			holder.commandeTextView.setTypeface(SIFonts.getLatoRegular(context));
			holder.deleteImageView = ((ImageView) convertView.findViewById(R.id.deleteImageView));
			holder.etatView = convertView.findViewById(R.id.etatView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SICommande commande = items.get(position);

		// Reset first because a recycled row keeps the previous order's visibility; a status
		// matching no branch below leaves both the icon and the badge hidden.
		holder.deleteImageView.setVisibility(View.INVISIBLE);

		// For an id of 42 the middle reads "42C", between the two localized strings; the label
		// goes on a second line and the whole text is uppercased.
		String text = context.getString(R.string.Photo_n_)+" "+commande.getIdOrder()+"C "+context.getString(R.string.du)+" "+commande.getDate()+"\n"+commande.getLibelle();
        holder.commandeTextView.setText(text.toUpperCase());

        holder.etatView.setVisibility(View.INVISIBLE);

        // Orange badge for orders still in progress or awaiting payment; no delete icon.
        if (commande.getStatus().equals("in_progress") || commande.getStatus().equals("pending_payment")) {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.rgb(255, 125, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
			holder.etatView.setBackground(gd);
			holder.etatView.setVisibility(View.VISIBLE);
			holder.deleteImageView.setVisibility(View.INVISIBLE);
		} else if (commande.getStatus().equals("fulfilled")) {
            // A fulfilled order gets a green badge and a delete icon only when its document status
            // is "delivered"; a null document status takes the orange branch.
            if (commande.getDocumentStatus()!=null && commande.getDocumentStatus().equals("delivered")) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.rgb(0, 255, 0));
                gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
                holder.etatView.setBackground(gd);
                holder.etatView.setVisibility(View.VISIBLE);
                holder.deleteImageView.setVisibility(View.VISIBLE);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.rgb(255, 125, 0));
                gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
                holder.etatView.setBackground(gd);
                holder.etatView.setVisibility(View.VISIBLE);
                holder.deleteImageView.setVisibility(View.INVISIBLE);
            }
		} else if (commande.getStatus().equals("rejected_address")) {
			// The rejected statuses all draw a red badge and leave the delete icon invisible from
			// the reset above.
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.rgb(255, 0, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
			holder.etatView.setBackground(gd);
			holder.etatView.setVisibility(View.VISIBLE);
		} else if (commande.getStatus().equals("rejected_photo")) {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.rgb(255, 0, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
			holder.etatView.setBackground(gd);
			holder.etatView.setVisibility(View.VISIBLE);
		}  else if (commande.getStatus().equals("rejected")) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.rgb(255, 0, 0));
            gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
            holder.etatView.setBackground(gd);
            holder.etatView.setVisibility(View.VISIBLE);
        } else if (commande.getStatus().equals("rejected_signature")) {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.rgb(255, 0, 0));
			gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
			holder.etatView.setBackground(gd);
			holder.etatView.setVisibility(View.VISIBLE);
		} else if (commande.getStatus().equals("payment_failed")) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.rgb(255, 0, 0));
            gd.setCornerRadius(SIUtils.getValueInDP(context, 15));
            holder.etatView.setBackground(gd);
            holder.etatView.setVisibility(View.VISIBLE);
        }

		// Runs after the chain, so for payment_failed the red badge set above is removed with
		// GONE, which also frees its space, and the delete icon is shown instead.
		if (commande.getStatus().equals("payment_failed")){
			holder.deleteImageView.setVisibility(View.VISIBLE);
			holder.etatView.setVisibility(View.GONE);
		}

		// Re-attached on every bind so the handler captures this position's order, not the one the
		// recycled row showed earlier.
		holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setMessage(context.getString(R.string.delete_commande))
						.setPositiveButton(R.string.OUI,
										   new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int whichButton) {
												   // The adapter does not remove the order from items
												   // itself; that is left to the fragment.
												   historiqueFragment.deleteCommande(commande);
											   }
										   })
						.setNegativeButton(R.string.NON,
										   new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int whichButton) {}
										   }).show();
			}
		});

		return convertView;
	}

	/**
	 * Caches the three child views of one row so rebinding avoids repeated lookups.
	 */
	static class ViewHolder {
		TextView commandeTextView;
		View etatView;
		ImageView deleteImageView;
	}
}
