/*
 * Shows a store list of pills from an asset-backed repository, leaving out any pill whose key is
 * already in the user's repository. On create, a background LoadTask shows progress dialog 0,
 * records the check time, and reloads the repository. Back on the UI thread it fills the adapter,
 * then re-reads the assets through reloadPills to show the list or an empty state. A failed
 * connection raises dialog 1, whose OK button finishes the activity. Cancelling the progress
 * dialog cancels the task and also finishes the activity. After the first load, every resume
 * rebuilds the list, and tapping a row opens the detail screen with that pill.
 */
package com.evvotec.digipill.droid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Iterator;
import java.util.List;

public class PillStoreActivity extends PillListActivity {
	private static final String TAG = PillStoreActivity.class.getName();
	
	/**
	 * Holds the running load; it is set in onCreate and cleared when the load finishes or the
	 * progress dialog is cancelled.
	 */
	private AsyncTask<Void,Void,Void> loadTask;
	/**
	 * Becomes true only after the first load finishes, so onResume does not rebuild the list
	 * before there is data.
	 */
	private Boolean dataLoaded = false;
	
	// Currently applies no filtering.
	private void filterPills(List<DigiPill> pills) {
	}
	
	private class PillAdapter extends ArrayAdapter<DigiPill> {
		private class PillViewHolder {
			ImageView titleImage;
			TextView captionView;
			TextView descriptionView;
			ImageView packagingImage;
		}
		
		private LayoutInflater inflater;
		private ImageLoader imageLoader;
		private DisplayImageOptions displayOptions;
		final boolean showImages;

		public PillAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			inflater = getLayoutInflater();

			// Read once when the adapter is built, so if the network is down then, remote icons
			// stay blank for as long as this adapter lives.
			showImages = DialogHelper.isNetworkAvailable(context);
			
 			imageLoader = getImageLoader();
			// Uses a transparent placeholder and failure image, caches in memory and on disc, and
			// decodes to RGB_565 (2 bytes per pixel instead of 4) with a 300 ms fade-in.
			displayOptions = new DisplayImageOptions.Builder()
            	.showStubImage(android.R.color.transparent)
            	.showImageOnFail(android.R.color.transparent)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
            	.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .build();
		}

		private void loadImage(DigiPill pill, ImageView imageView) {
			// A recycled row may still have a download pending for an earlier pill, and without
			// this cancel that image could land on this row later.
			imageLoader.cancelDisplayTask(imageView);
			// A bundled icon takes precedence; -1 means there is none, so the URI is tried next.
			if (pill.getStoreListIconResId(imageView.getContext()) != -1) {
            	imageView.setImageResource(pill.getStoreListIconResId(imageView.getContext()));
            } else {
            	String uri = pill.getStoreListIconUri(imageView.getContext());
            	
            	// Clearing the drawable stops a recycled row from keeping the previous pill's
            	// picture when there is no URI or no network.
            	if (TextUtils.isEmpty(uri) || !showImages)
            		imageView.setImageDrawable(null);            		
            	else
            		imageLoader.displayImage(uri, imageView, displayOptions);
            }
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PillViewHolder holder = null;

			// Child views are looked up and the typeface is loaded only when a row is first
			// inflated, and the holder is kept in the view's tag for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listrow_pill_store, null);

				holder = new PillViewHolder();
				holder.titleImage = (ImageView)convertView.findViewById(R.id.image_title_bar);
				holder.captionView = (TextView)convertView.findViewById(R.id.text_caption);
				holder.descriptionView = (TextView)convertView.findViewById(R.id.text_description);
				holder.packagingImage = (ImageView)convertView.findViewById(R.id.image_packaging);

				Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

				holder.captionView.setTypeface(tf);
				holder.descriptionView.setTypeface(tf);
				convertView.setTag(holder);
			} else {
				holder = (PillViewHolder)convertView.getTag();
			}

			DigiPill pill = getItem(position);
			holder.captionView.setText(pill.getCaption());

			// The prescription is put into the format string, and the result is parsed as HTML so
			// that markup in the resource is rendered.
			String description = String.format(getResources().getString(R.string.fmt_prescribed_for), pill.getPrescription());
			
			holder.descriptionView.setText(Html.fromHtml(description));

			// White is used when the pill has no color (-1).
			int color = getResources().getColor(android.R.color.white);
			if (pill.getColorResId() != -1)
				color = getResources().getColor(pill.getColorResId());
			holder.titleImage.setBackgroundColor(color);
			holder.captionView.setTextColor(color);

            loadImage(pill, holder.packagingImage);
                        
			return convertView;
		}
	}
	
	/**
	 * Removes entries in place through the iterator, because removing from the list inside a
	 * for-each loop would throw ConcurrentModificationException.
	 */
	private void removeCachedPills(List<DigiPill> loadedPills) {
		UserPillRepository cachedPills = new UserPillRepository(getApplicationContext());
		
		Iterator<DigiPill> iterator = loadedPills.iterator();
		while (iterator.hasNext()) {
			DigiPill pill = iterator.next();
			if (cachedPills.getPillById(pill.getPillKey()) != null)
				iterator.remove();
		}
		
		cachedPills.reset();
	}
	
	/**
	 * Runs on the calling thread and re-reads the asset repository each time, so pills added to
	 * the user repository since the last call drop out.
	 */
	private void reloadPills() {
		AssetPillRepository assetPills = new AssetPillRepository(getApplicationContext());
		List<DigiPill> pills = assetPills.getPillList();
		
		filterPills(pills);
		removeCachedPills(pills);
		
		// An empty result, for example when every asset pill is already cached, shows the no-stock
		// image instead of the list.
		if (pills.size() > 0) {
			showList();
			showPills(pills);
		} else
			showNoPills(R.drawable.ic_no_stock);
		
		assetPills.reset();			
	}
	
	/**
	 * A null or empty list returns early and leaves the adapter's old rows in place.
	 */
	void showPills(List<DigiPill> pills) {
		if (pills==null || pills.size() == 0)
			return;

		PillAdapter adapter = (PillAdapter)getListAdapter();
		// Turning off auto-notify stops clear and every add from each refreshing the list; the
		// single notifyDataSetChanged at the end does one refresh.
		adapter.setNotifyOnChange(false);
		adapter.clear();

		for(DigiPill pill : pills) {
			adapter.add(pill);
		}

		adapter.notifyDataSetChanged();
	}
	
	public class LoadTask extends AsyncTask<Void,Void,Void> {
		private AssetPillRepository database = null;
		private List<DigiPill> loadedPills = null;
		private boolean connectionFailed = false;
	
		/**
		 * Runs on the background thread. The check time is saved before the reload, so a failed
		 * attempt still counts as a check.
		 */
		protected Void loadPills(Void... params) {
			Context context = getApplicationContext();
    	
			database = new AssetPillRepository(context);
			
			AppSettings settings = new AppSettings(context);
			settings.setCheckedDate(System.currentTimeMillis());
			settings.commitEdits();

    		// reload returns false on failure, and that flag later decides whether dialog 1 is
    		// shown.
    		connectionFailed = !database.reload(context);

    		// If the task was cancelled or the reload failed, loadedPills stays null and nothing
    		// is shown from this load.
    		if (!isCancelled() && !connectionFailed) {
    			List<DigiPill> pills = database.getPillList();
    			removeCachedPills(pills);
    			loadedPills = pills;
    		}
			
			database.reset();
			database = null;
				
			return null;
		}
		
		/**
		 * Takes the repository out of the field first, then prepares and resets it.
		 */
		void cancelLoad() {		
			AssetPillRepository temp = database;
			database = null;
			
			if (temp != null) {
				temp.prepareReset();
				temp.reset();
			}
		}
	
		/**
		 * Called from onPostExecute on the UI thread, so it can touch views and dialogs.
		 */
		protected void onLoadFinished(Void params) {
			dataLoaded = true;
			removeDialogQuietly(0);
			loadTask = null;
			
			if (loadedPills != null && loadedPills.size() > 0) {
				showList();
				showPills(loadedPills);
				loadedPills.clear();
				loadedPills = null;
			}
			
			// Rebuilds the list from the assets again, which also shows the empty state when
			// nothing is left.
			PillStoreActivity.this.reloadPills();
		
			// The error dialog opens over whatever list or empty state reloadPills has left on
			// screen.
			if (connectionFailed)
				showDialog(1);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadPills(params);
		}
	
		@Override
		public void onCancelled() {
			// The flag is cleared so that a cancelled load is not reported as a connection error.
			cancelLoad();
			connectionFailed = false;			
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dialog 0 is the progress dialog; it is opened on the UI thread before doInBackground
			// starts.
			showDialog(0);
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setTitle(R.string.main_menu_pill_store, R.color.color_yellow);
        // The resource id passed is -1 because getView inflates its own row layout.
        setListAdapter(new PillAdapter(this, -1));
        
        loadTask = new LoadTask().execute();
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {	
		Dialog dlg = null;
				
		switch(id) {
		// The back key can cancel the progress dialog, but a touch outside it cannot.
		case 0:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dlg = progressDialog;				
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setInverseBackgroundForced(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				// Clears loadTask before cancelling, so onStart and other code see no running
				// load. The task is cancelled with interrupt and the activity closes.
				public void onCancel(DialogInterface dialog) {
					removeDialogQuietly(0);
					AsyncTask<Void,Void,Void> task = loadTask;
					loadTask = null;
					if (task != null)
						task.cancel(true);
					finish();
				}
			});
			break;

		// Dialog 1 reports a connection error. It has only a negative button, relabelled OK, which
		// removes the dialog and finishes the activity.
		case 1:
			 View.OnClickListener negativeListener = new View.OnClickListener() {
			public void onClick(View v) {
				removeDialogQuietly(1);
				finish();
			}      
			};
			DialogHelper.YesNoDialogView dialogContainer = DialogHelper.createYesNoDialog(
				PillStoreActivity.this, getString(R.string.warning), 
				getString(R.string.connection_error), R.color.color_yellow, null, 
				negativeListener);
			dialogContainer.getNegativeButton().setText(getString(R.string.ok));
			
			dlg = new Dialog(PillStoreActivity.this, R.style.alert_dialogue_custom);
			dlg.setContentView(dialogContainer.getView());
			break;
			
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		// The default case may return null from super, hence the check.
		if (dlg != null)
			dlg.setCanceledOnTouchOutside(false);
		
		return dlg;
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		
		// Uses id as the index into the adapter. ArrayAdapter's getItemId returns the position, so
		// this picks the tapped row.
		DigiPill pill = (DigiPill)getListAdapter().getItem((int) id);
		
		Intent intent = new Intent(PillStoreActivity.this, PillStoreDetailActivity.class);
		
		intent.putExtra("com.evvotec.digipill.DigiPill", pill);
		
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (dataLoaded)
			reloadPills();
	}
	
	@Override 
	public void onStart() {
		super.onStart();
		
		if (loadTask == null) {
			AssetPillRepository assetPills = new AssetPillRepository(getApplicationContext());
			List<DigiPill> pills = assetPills.getPillList();
			removeCachedPills(pills);
			assetPills.reset();
		}
	}
}
