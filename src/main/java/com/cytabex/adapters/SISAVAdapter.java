package com.cytabex.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytabex.R;
import com.cytabex.models.SISav;
import com.cytabex.models.SISavMessage;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SISAVAdapter extends ArrayAdapter<SISav> {

	private Activity context;
	private List<SISav> items;
	private LayoutInflater mInflater;

	public SISAVAdapter(Activity context, int resource, List<SISav> objects) {
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_sav, parent, false);
			holder = new ViewHolder();
			holder.pastilleView = convertView.findViewById(R.id.pastilleView);
			holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			holder.dateTextView.setTypeface(SIFonts.getGeoramaBold(context));
			holder.commandeTextView = (TextView) convertView.findViewById(R.id.commandeTextView);
			holder.commandeTextView.setTypeface(SIFonts.getGeoramaMedium(context));
			holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
			holder.messageTextView.setTypeface(SIFonts.getGeoramaRegular(context));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SISav sav = items.get(position);
		
		SISavMessage lastMessage = sav.getMessages().size() > 0 ? sav.getMessages().get(sav.getMessages().size() - 1) : new SISavMessage();

		holder.commandeTextView.setText(context.getString(R.string.Commande_n_)+" "+sav.getIdCommande()+"C");

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		Date messageDate = null;
		try {
			messageDate = formatter.parse(lastMessage.getDate());
		} catch (ParseException | NullPointerException e) {
			
		}

		Calendar calendarMessage = Calendar.getInstance();
		Calendar calendarNow = Calendar.getInstance();

		if (messageDate != null) calendarMessage.setTime(messageDate);
		calendarNow.setTime(new Date());

		if (messageDate == null) {
			holder.dateTextView.setText("");
		} else if (calendarMessage.get(Calendar.DAY_OF_YEAR) == calendarNow.get(Calendar.DAY_OF_YEAR) && calendarMessage.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR)){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			holder.dateTextView.setText(sdf.format(messageDate));
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			holder.dateTextView.setText(sdf.format(messageDate));
		}

		holder.messageTextView.setText(lastMessage.getContent());

		SIAppPreferences preferences = new SIAppPreferences(context);

		boolean isVu = (preferences.getVariable("read_"+sav.getIdSAV()+"_"+lastMessage.getIdMessage())!=null);

		if (isVu||lastMessage.isMe()) {

			holder.pastilleView.setVisibility(View.INVISIBLE);
			holder.dateTextView.setTextColor(Color.rgb(145, 145, 145));
			holder.messageTextView.setTextColor(Color.rgb(145, 145, 145));
			holder.commandeTextView.setTextColor(Color.rgb(145, 145, 145));

		} else {
			holder.pastilleView.setVisibility(View.VISIBLE);
			holder.dateTextView.setTextColor(Color.rgb(0, 0, 0));
			holder.messageTextView.setTextColor(Color.rgb(45, 62, 82));
			holder.commandeTextView.setTextColor(Color.rgb(45, 62, 82));
		}

		return convertView;
	}

	static class ViewHolder {
		View pastilleView;
		TextView dateTextView;
		TextView commandeTextView;
		TextView messageTextView;
	}
}
