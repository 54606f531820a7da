/*
 * Feeds a ListView with one card per video record, where each record is a map of strings, and
 * starts playback when a card is tapped. getView fills recycled rows through a ViewHolder and
 * writes each record's id and category into hidden text views. It highlights the card that is
 * selected or whose id matches the activity's playing id. A tap reads those ids back from the row
 * and posts playIndex to VideoMainActivity through the playSong task. It then pauses other
 * playback by broadcast and opens MainPlayer_Activity. The hosting Activity must be a
 * VideoMainActivity, because getView and every tap cast parent to it.
 */
package com.lorriria.khitabejuma;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomVideosAdp extends BaseAdapter {
	
	private static final String TAG = "CustomVideosAdp";

	private ArrayList<HashMap<String, String>> data;
	private DisplayImageOptions options;
	Context context;
	/**
	 * Position set through setSelectedPosition, where -1 means none. getView takes its highlight
	 * from the row view's selected state, not from this value.
	 */
	int mSelectedItem = -1;
	String songs = "abcdefghijklmnop";
	private Config config;
	private DatabaseHandler dbHelper;
	private AQuery aq;
	private String url;
	int favourite = 0;
	private Activity parent;
	int recordId = 0;
	
	/**
	 * When true, a tap starts playback without the network check in onClick.
	 */
	private boolean offlineAdp = false;
	@SuppressWarnings("deprecation")
	public CustomVideosAdp(Activity activity, ArrayList<HashMap<String, String>> values,boolean offline ) {
		offlineAdp = offline;
		this.parent =  activity;
		// The application context outlives the activity and backs the AQuery, Config and
		// DatabaseHandler made here, while dialogs and startActivity use parent.
		context = parent.getApplicationContext();
		this.data = values;
		aq = new AQuery(context);
		config = new Config(context);
		dbHelper = new DatabaseHandler(context);
		
	    // Image options: a blank tile while loading, another drawable for empty URIs and the
	    // launcher icon on failure, cached in memory and on disk. RGB_565 uses two bytes per pixel
	    // instead of four.
	    options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.tile_blank)
        .showImageForEmptyUri(R.drawable.loading)
        .showImageOnFail(R.drawable.ic_launcher)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
	}
	   
	
	@Override
	public int getCount() {
		return data.size(); 
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart; the record id lives in the
		// map's "_id" value.
		return 0;
	}
	public int selectedPosition() {
	    return mSelectedItem;
	  }

	public void setSelectedPosition(int pos) {
	    mSelectedItem = pos;
	  }
	@Override
	public View getView(final int position, View convertView, ViewGroup viewgroup) {
		final ViewHolder holder;
		final View view;
        // A newly inflated row keeps a ViewHolder in its tag, so a recycled row skips the
        // findViewById lookups.
        if (convertView == null) {
   			view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.videos_row, viewgroup, false);
            holder = new ViewHolder();
            holder.imageView = view.findViewById(R.id.car_image);
            holder.title = view.findViewById(R.id.pagetitle);
            holder.recordId = view.findViewById(R.id.jokeId);
            holder.categoryId = view.findViewById(R.id.categoryId);
            holder.duration = view.findViewById(R.id.duration);
            holder.extratxt = view.findViewById(R.id.extraText);
            holder.isNew = view.findViewById(R.id.new_tag);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
            // A row recycled for another item drops the selection of the one it showed
            if (!holder.recordId.getText().toString().equals(data.get(position).get("_id")))
                view.setSelected(false);
        }
        // Each record needs "_id", "category", "title", "duration", "pub_date" and "isLatest".
        // Title, duration and isLatest are dereferenced below, so a missing one throws
        // NullPointerException.
        HashMap<String, String> record = data.get(position);
        
        holder.recordId.setText(record.get("_id"));
        holder.categoryId.setText(record.get("category"));
        holder.title.setText(getSummery(record.get("title")));
        holder.duration.setText(getSummery(record.get("duration")));
        holder.extratxt.setText(record.get("pub_date"));
        
        // Highlight the row that is selected or currently playing
        if (view.isSelected() ||  (holder.recordId.getText().toString().matches(((VideoMainActivity) parent).playingId())) ) { 
			    holder.imageView.setImageResource(R.drawable.ic_av_pause_arrow);
				view.setBackground(parent.getResources().getDrawable(R.drawable.card_bg_selected));
		}else{ 
			    holder.imageView.setImageResource(R.drawable.ic_av_play_arrow);
				view.setBackground(parent.getResources().getDrawable(R.drawable.card_bg));
		}
        // "1" shows the tag; any other value hides it with INVISIBLE, which keeps the tag's space,
        // so every row keeps the same layout.
        if(record.get("isLatest").matches("1"))
			holder.isNew.setVisibility(View.VISIBLE);
        else
			holder.isNew.setVisibility(View.INVISIBLE);
        

        // A new listener is made on each bind and captures this position and holder, so a recycled
        // row acts for the record it shows now.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("ShowToast")
            public void onClick(View view) {
            	view.setSelected(true);
            	
            	// Offline adapters skip the connectivity check. Otherwise a missing connection
            	// only shows a warning dialog, and nothing plays.
            	if (dbHelper.isNetworkAvailable() || offlineAdp) {
	            	// The ids are read back from the tapped row's hidden text views, which getView
	            	// set from the record.
	            	TextView recordId = view.findViewById(R.id.jokeId);
					TextView catId = view.findViewById(R.id.categoryId);
					Log.e("TAG", " COUNT " + position);
					// playSong only posts playIndex to the UI thread, so that call runs after this
					// handler returns, after the pause broadcast and startActivity below.
					new playSong().execute(new String[] { recordId.getText().toString() , catId.getText().toString()});
					Intent itn = new Intent(parent, MainPlayer_Activity.class);
					itn.putExtra("recordId", recordId.getText().toString());
					itn.putExtra("catId", catId.getText().toString());
					itn.putExtra("title", holder.title.getText().toString());
					itn.putExtra("position", position );
					((VideoMainActivity) parent).sendBroadcastPause();
					parent.startActivity(itn);
				}else{
					new AlertDialog.Builder(parent).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.internet_warning_title)
					.setMessage(R.string.internet_warning)
					.setNegativeButton(R.string.cancel, null).show();
				}
            	
            }
        });
        return view;
	}

	/**
	 * Returns txt unchanged up to 48 characters; a 60-character title comes back as its first 48.
	 * A null txt throws.
	 */
	public String getSummery(String txt) {
		String mTxt = txt;
		if (txt.length() > 48) {
			mTxt = txt.substring(0, 48);
		}
		return mTxt;
	}

	/**
	 * Child views of one inflated row, cached in the row's tag.
	 */
	static class ViewHolder {
		ImageView imageView;
		ImageView isNew;
		TextView title;
		TextView recordId;
		TextView categoryId;
		TextView duration;
		TextView extratxt;
	}

	/**
	 * Parses both params as integers on the worker thread, then hands playback to
	 * VideoMainActivity.playIndex on the UI thread. A non-numeric id throws NumberFormatException
	 * before anything is posted.
	 */
	class playSong extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			final Integer songIndex = Integer.valueOf(params[0]);
			final Integer category = Integer.valueOf(params[1]);
			parent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((VideoMainActivity) parent).playIndex(songIndex, category,true);
				}
			});
			return null;
		}
	}
}
