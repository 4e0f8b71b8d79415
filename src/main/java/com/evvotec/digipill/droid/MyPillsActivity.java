/*
 * Lists the user's pills with rows coloured by each pill's colour resource and marked as
 * downloaded or not, and lets the user open or delete them. onStart creates a new
 * UserPillRepository and adapter and refreshList fills the adapter or shows an empty state; onStop
 * resets and drops the repository, so it is only usable between those callbacks. Tapping a row
 * opens PillPlayActivity when the pill's file is present and PillStoreDetailActivity otherwise.
 * The delete icon stores its row in selectedPosition and opens dialog 2, whose yes button deletes
 * the file and saves the repository.
 */
package com.evvotec.digipill.droid;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class MyPillsActivity extends PillListActivity {

	private static final String TAG = MyPillsActivity.class.getName();
	
	UserPillRepository pillFiles;
	/**
	 * -1 means no row awaits deletion; confirmDelete sets it and both dialog buttons clear it.
	 */
	private int selectedPosition = -1;
	

	/**
	 * These three mappers turn one of the four pill colours into a matching drawable; any other
	 * colour gives -1, which getView treats as no image.
	 */
	private int getPillBarDrawable(int resId) {
		int drawableResId;
		switch (resId) {
		case R.color.color_green:
			drawableResId = R.drawable.ic_pill_green_short_bar;
			break;
		case R.color.color_blue:
			drawableResId = R.drawable.ic_pill_blue_short_bar;
			break;
		case R.color.color_pink:
			drawableResId = R.drawable.ic_pill_pink_short_bar;
			break;
		case R.color.color_yellow:
			drawableResId = R.drawable.ic_pill_yellow_short_bar;
			break;
		default:
			drawableResId = -1;
		}
		return drawableResId;
	}

	private int getPlayDrawable(int colorId) {
		int drawableResId;
		switch (colorId) {
		case R.color.color_green:
			drawableResId = R.drawable.selector_play_green;
			break;
		case R.color.color_blue:
			drawableResId = R.drawable.selector_play_blue;
			break;
		case R.color.color_pink:
			drawableResId = R.drawable.selector_play_red;
			break;
		case R.color.color_yellow:
			drawableResId = R.drawable.selector_play_yellow;
			break;
		default:
			drawableResId = -1;
		}
		return drawableResId;
	}
	
	private int getDeleteDrawable(int colorId) {
		int drawableResId;
		switch (colorId) {
		case R.color.color_green:
			drawableResId = R.drawable.ic_delete_pill_green;
			break;
		case R.color.color_blue:
			drawableResId = R.drawable.ic_delete_pill_blue;
			break;
		case R.color.color_pink:
			drawableResId = R.drawable.ic_delete_pill_red;
			break;
		case R.color.color_yellow:
			drawableResId = R.drawable.ic_delete_pill_yellow;
			break;
		default:
			drawableResId = -1;
		}
		return drawableResId;
	}

	private void refreshList() {
		// An empty repository shows the empty-state image; the adapter is not cleared because
		// setPills returns early on an empty list.
		if (pillFiles.size() > 0) {
			showList();
			setPills(pillFiles.getPillList()); 
		}
		else {
			showNoPills(R.drawable.ic_no_pills);
		}
	}

	/**
	 * Deletes only the file behind the selected row and redraws it; since getView checks whether
	 * the file exists, the row loses its delete icon and turns grey. Pills and downloads are then
	 * saved.
	 */
	private void deleteSelected() {
		if (selectedPosition == -1) {
			return;
		}
		
		PillListAdapter listAdapter = (PillListAdapter)getListAdapter();
		
		String pillKey = listAdapter.getItem(selectedPosition).getPillKey();
		String filePath = pillFiles.getDownload(pillKey);
		
		// Try to delete the file.
		if (! TextUtils.isEmpty(filePath)) {
			try {
				// The stored download is parsed as a URI so File can open it; a malformed string
				// is logged and nothing is deleted.
				URI uri = new URI(filePath);
				new File(uri).delete();
			}
			catch (URISyntaxException ex) {
				Log.e(TAG, "Failed to delete file: " + filePath);
			}
		}
		
		listAdapter.notifyDataSetChanged();
		
		//Persist it.
		pillFiles.savePills(getApplicationContext());
		pillFiles.saveDownloads(getApplicationContext());
		
		selectedPosition = -1;
	}
	
	private void confirmDelete(Integer position) {
		selectedPosition = position;
		// Dialog 2 is the delete confirmation built in onCreateDialog around selectedPosition.
		showDialog(2);
	}
	
	void setPills(List<DigiPill> pillsList) {

		// A null or empty list leaves the adapter as it is.
		if (pillsList == null || pillsList.size() == 0) {
			return;
		}

		PillListAdapter listAdapter = (PillListAdapter) getListAdapter();
		// Turning off notify-on-change avoids a redraw for every add; notifyDataSetChanged below
		// redraws once and turns the flag back on.
		listAdapter.setNotifyOnChange(false);
		listAdapter.clear();
		for (DigiPill pill : pillsList) {
			listAdapter.add(pill);
		}
		listAdapter.notifyDataSetChanged();
	}

	private class PillListAdapter extends ArrayAdapter<DigiPill> {
		private LayoutInflater inflater;
		
		public PillListAdapter(Context context, int resource) {
			super(context, resource);
			inflater = getLayoutInflater();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			RowViewHolder holder;
			
			if (convertView == null) {
				// Hold on to the ViewHolder, since it's expensive to find the
				// row views.
				view = inflater.inflate(R.layout.listrow_my_pills, null);
				holder = new RowViewHolder();
				holder.captionView = (TextView) view
						.findViewById(R.id.text_caption);
				holder.descriptionView = (TextView) view
						.findViewById(R.id.text_description);

				holder.adpitchView = (TextView) view
						.findViewById(R.id.text_adpitch);				
				holder.smallPillImage = (ImageView) view
						.findViewById(R.id.image_small_pill);
				holder.timeView = (TextView) view.findViewById(R.id.text_time);

				holder.titleBarImage = (ImageView) view
						.findViewById(R.id.image_title_bar);

				holder.playImage = (ImageView) view
						.findViewById(R.id.image_play);

				holder.shortBarImage = (ImageView) view
						.findViewById(R.id.image_short_bar);
				
				holder.deleteImage = (ImageView) view
						.findViewById(R.id.image_delete);
				// The listener is attached once per new row and reads the position from the tag
				// set on each bind, so a recycled row deletes the pill it currently shows.
				holder.deleteImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDelete((Integer) v.getTag());
					}
				});

				// Fonts are loaded only when a row is first inflated, not when a view is reused.
				Typeface typeface = Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
				Typeface boldTypeface = Typeface.createFromAsset(getAssets(),"Roboto-Medium.ttf");
				holder.adpitchView.setTypeface(typeface);
				holder.captionView.setTypeface(boldTypeface);
				holder.descriptionView.setTypeface(boldTypeface);
				holder.timeView.setTypeface(boldTypeface);
				

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (RowViewHolder) view.getTag();
			}

			// Retrieve the pill item from the list
			DigiPill pill = getItem(position);

			// Set text views
			holder.captionView.setText(pill.getCaption());
			holder.descriptionView.setText(Html.fromHtml(String.format(
					getResources().getString(R.string.fmt_prescribed_for), 
					pill.getPrescription())));
			holder.adpitchView.setText(pill.getAdPitch());
			holder.timeView.setText(pill.getLength());


			// White is the fallback colour.
			int color;
			if (pill.getColorResId() != -1) {
				color = getResources().getColor(pill.getColorResId());
			} else {
				color = getResources().getColor(android.R.color.white);
			}
			
			holder.captionView.setTextColor(color);
			holder.timeView.setTextColor(color);
			
			if (pill.getIconResId(getContext()) != -1) {
				holder.smallPillImage.setImageResource(pill.getIconResId(getContext()));
			} else {
				holder.smallPillImage.setImageDrawable(null);
			}
			
			holder.titleBarImage.setImageResource(pill.getColorResId());

			int resId = getPlayDrawable(pill.getColorResId());
			if (resId != -1) {
				holder.playImage.setImageResource(resId);
			} else {
				holder.playImage.setImageDrawable(null);
			}

			resId = getPillBarDrawable(pill.getColorResId());
			if (resId != -1) {
				holder.shortBarImage.setImageResource(resId);
			} else {
				holder.shortBarImage.setImageDrawable(null);
			}

			String pillKey = pill.getPillKey();
			Log.i("Tag", pillKey);
			String filePath = pillFiles.getDownload(pillKey);
			boolean isDownloaded = false;
			// The file check runs only from Honeycomb on; below that isDownloaded stays false. Any
			// exception, such as a null or malformed path, also leaves it false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					URI uri = new URI(filePath);
					isDownloaded = new File(uri).exists();
				} 
				catch (Exception junk) {}
			}
			
			resId = getDeleteDrawable(pill.getColorResId());
			// Set on every bind because rows are recycled across positions.
			holder.deleteImage.setTag(Integer.valueOf(position));
			// The delete icon appears only for a removable pill with one of the four colours whose
			// file exists.
			if (pill.isRemovable() && resId != -1 && isDownloaded) {
				holder.deleteImage.setImageResource(resId);
			}
			else {
				holder.deleteImage.setImageDrawable(null);
			}

			// A removable pill without its file gets dark grey description and pitch text; every
			// other pill gets black.
			if (pill.isRemovable() && ! isDownloaded) {
				holder.descriptionView.setTextColor(getResources().getColor(R.color.color_darkgray));
				holder.adpitchView.setTextColor(getResources().getColor(R.color.color_darkgray));
			}
			else {
				holder.descriptionView.setTextColor(getResources().getColor(R.color.color_black));
				holder.adpitchView.setTextColor(getResources().getColor(R.color.color_black));						
			}
			
			return view;
		}

		private class RowViewHolder {

			TextView captionView;
			TextView descriptionView;
			TextView adpitchView;
			TextView timeView;
			ImageView smallPillImage;
			ImageView titleBarImage;
			ImageView shortBarImage;
			ImageView playImage;
			ImageView deleteImage;
		}

	}
	
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

        setTitle(R.string.main_menu_my_pills, R.color.color_green);
    }
    
	/**
	 * Both buttons call removeDialog rather than dismiss, so the next confirmDelete builds a new
	 * dialog with that pill's caption and colour.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			View.OnClickListener yesListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(2);
					deleteSelected();
				}
			};

			View.OnClickListener noListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(2);
					selectedPosition = -1;
				}
			};	
			
			DigiPill pill = ((PillListAdapter) getListAdapter()).getItem(selectedPosition);

			DialogHelper.YesNoDialogView msgView = 
					DialogHelper.createYesNoDialog(this, pill.getCaption(), 
							getString(R.string.delete_confirmation), 
							pill.getColorResId(), yesListener, noListener);
			
			dialog = new Dialog(this, R.style.alert_dialogue_custom);
			dialog.setContentView(msgView.getView());
			
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Launch the viewer intent.
		DigiPill pill = (DigiPill) getListAdapter().getItem((int) id);
		
		boolean showIntro = true;
		
		// A non-removable pill plays as soon as it has a download entry, without a file check.
		if (pillFiles.isDownloaded(pill.getPillKey())) {
			// Even if the entry exists, check if file actually exists. If it doesn't exist, present 
			// the option to download via intro screen.
			if (pill.isRemovable()) {
				String fileName = pillFiles.getDownload(pill.getPillKey());
				Uri fileUri = Uri.parse(fileName);
				File f = new File(fileUri.getPath());
				if (f.exists()) {
					showIntro = false;
				}
				else {
					// A missing file clears the download entry and saves it, so the row then shows
					// as not downloaded and the intro screen opens.
					pillFiles.setDownload(pill.getPillKey(), null);
					//Persist it.
					pillFiles.saveDownloads(getApplicationContext());					
				}
			}
			else {
				showIntro = false;
			}
		}
		
		if (showIntro) {
			Intent intent = new Intent(this, PillStoreDetailActivity.class);
			intent.putExtra("com.evvotec.digipill.DigiPill", pill);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, PillPlayActivity.class);
			intent.putExtra("com.evvotec.digipill.DigiPill", pill);
			intent.putExtra("com.evvotec.digipill.DigiPill.FileName", pillFiles.getDownload(pill.getPillKey()));
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new repository on each start picks up changes saved by other screens while this one
		// was stopped.
		pillFiles = new UserPillRepository(getApplicationContext()); 

		// The resource id is -1 because getView inflates its own row layout.
		setListAdapter(new PillListAdapter(this, -1));
		refreshList();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (pillFiles != null) {
			pillFiles.reset();
			pillFiles = null;
		}
	}
}
