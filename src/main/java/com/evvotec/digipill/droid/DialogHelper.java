/*
 * Builds two dialog views styled in one colour: a yes/no box whose two buttons share a stroked
 * selector, and a progress box with two stacked ring drawables whose level follows a percentage.
 * It also holds unrelated app utilities: saving and loading an object in an app-private file with
 * Java serialisation, registering a built-in product in a pill repository, and checking
 * connectivity. createYesNoDialog fills a YesNoDialogView and hides any button that has no
 * listener. ProgressDialogView keeps its foreground ring so setProgress can change that ring's
 * level later. loadObject reads what saveObject wrote under the same file name.
 */
package com.evvotec.digipill.droid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * Helper functions for creating / displaying dialog boxes etc.
 */
public class DialogHelper {
	
	/**
	 * Uses the fully qualified class name as the log tag for the load and save errors below.
	 */
	private static final String TAG = DialogHelper.class.getName();
		
	public static class YesNoDialogView
	{
		/**
		 * Holds the inflated root that callers place in a dialog; the other fields point at
		 * children inside it.
		 */
		View view;
		/* remember some of our view children */
		TextView message;
		TextView title;
		ImageView bottomBar;
		Button positiveButton; 
		Button negativeButton;
		
		/**
		 * colorRes is a colour resource id, resolved with getColor and used for the title text,
		 * the bottom bar and the button strokes.
		 */
		public YesNoDialogView(Context context, int colorRes) {
			Resources res = context.getResources();
			view = View.inflate(context, R.layout.dialog_yes_no, null);
			
			message = (TextView) view.findViewById(R.id.text_message);
			int color = res.getColor(colorRes);
			title = (TextView) view.findViewById(R.id.text_title);
			title.setTextColor(color);
			
			bottomBar = (ImageView) view.findViewById(R.id.image_bottom_bar);
			bottomBar.setBackgroundColor(res.getColor(colorRes));
			
			// Converts 3dp to pixels, so a density of 2.0 gives 6.0, which the int cast below
			// turns into a 6 px stroke.
			float thickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, res.getDisplayMetrics());
			// need to set the stroke for all of these states
			// mutate() keeps this stroke from reaching other users of the selector.
			StateListDrawable bgDrawable = (StateListDrawable) res.getDrawable(R.drawable.selector_dialog_button).mutate();
			if (bgDrawable != null) {
				// Selects state indices 0 to 9 in turn so that getCurrent returns each state's
				// drawable; the cast assumes every drawable the selector yields is a
				// GradientDrawable.
				for (int i = 0; i < 10; i++) {
				    bgDrawable.selectDrawable(i);
				    GradientDrawable gradDrawable = (GradientDrawable) bgDrawable.getCurrent();
				    if (gradDrawable != null) {
				    	gradDrawable.setStroke((int)thickness, color);
				    }
				}
			}
			
			positiveButton = (Button) view.findViewById(R.id.button1);
			// Each button gets its own selector instance on the same states, so each keeps its own
			// pressed and focused state.
			positiveButton.setBackgroundDrawable(bgDrawable);
			negativeButton = (Button) view.findViewById(R.id.button2);
			negativeButton.setBackgroundDrawable(bgDrawable.getConstantState().newDrawable(res));
		}

		public View getView()
		{
			return view;
		}
		
		public TextView getTitle()
		{
			return title;
		}
		
		public TextView getMessage()
		{
			return message;
		}
		
		public Button getPositiveButton()
		{
			return positiveButton;
		}
		
		public Button getNegativeButton()
		{
			return negativeButton;
		}
		
		public ImageView getBottomBar()
		{
			return bottomBar;
		}
	}

	/**
	 * Wraps the inflated progress layout as its only child, so the dialog can use this
	 * LinearLayout directly as its content.
	 */
	public static class ProgressDialogView extends LinearLayout {
		
		TextView titleView, messageView;
		GradientDrawable progressDrawable;
		
		/**
		 * Unlike YesNoDialogView, color here is an ARGB value, not a resource id; progressDrawable
		 * is a resource id that must resolve to a RotateDrawable wrapping a GradientDrawable, or
		 * the casts throw.
		 */
		public ProgressDialogView(Context context, int color, String title, String message, int progressDrawable) {
			super(context);
			final Resources res = context.getResources();
			
			setId(R.id.root_layout);
			
			View view = View.inflate(context, R.layout.dialog_progress, null);
			
			titleView = (TextView) view.findViewById(R.id.text_title);
			titleView.setText(title);
			
			messageView = (TextView) view.findViewById(R.id.text_message);
			messageView.setText(message);
			
			RotateDrawable rotInner = (RotateDrawable) res.getDrawable(progressDrawable).mutate();
			if(rotInner != null) {
            	GradientDrawable innerDrawable = (GradientDrawable) rotInner.getDrawable();
            	
            	// 10000 is the top of the drawable level range, so a level-driven ring draws its
            	// full sweep as the background track.
            	innerDrawable.setLevel(10000);
            	
            	// The mask keeps the RGB bits and lowers the alpha, so for example 0xFF336699
            	// becomes 0x44336699, about 27% opaque.
            	innerDrawable.setColor(color & 0x44FFFFFF);  // make the inner background translucent
            	
            }
			
			ImageView imgProgress = (ImageView) view.findViewById(R.id.image_progress);
			
			imgProgress.setBackgroundDrawable(rotInner);
			
			// Loaded a second time so the foreground ring is a separate drawable from the
			// translucent background ring and can take its own level and the full colour; mutate()
			// keeps the two colours apart.
			Drawable rotDrawable = res.getDrawable(progressDrawable).mutate();
            rotInner = (RotateDrawable) rotDrawable;
            if(rotInner != null) {
            	this.progressDrawable = (GradientDrawable) rotInner.getDrawable();
            	
            	this.progressDrawable.setColor(color);
            }
            
			imgProgress.setImageDrawable(rotDrawable);
			
			ImageView imgBottomBar = (ImageView) view.findViewById(R.id.image_bottom_bar);
			imgBottomBar.setBackgroundColor(color);
			
			addView(view);
		}
		
		public TextView getMessage() {
			return messageView;
		}
		
		public TextView getTitle() {
			return titleView;
		}
		
		/**
		 * Maps a percentage onto the 0 to 10000 level range; for example, 25 gives level 2500, a
		 * quarter ring. Values outside 0 to 100 are not clamped here.
		 */
		public void setProgress(int progress) {
			if(progressDrawable != null)
				progressDrawable.setLevel(progress * 100);
		}
	}
	
	/**
	 * color is a colour resource id. A null listener hides its button with GONE, so passing only
	 * okClickListener gives a single-button dialog. The message text is always set to black, and
	 * the caller shows getView() inside its own dialog.
	 */
	public static YesNoDialogView createYesNoDialog(Context context, String strTitle, String strMessage, int color,
			View.OnClickListener okClickListener, View.OnClickListener cancelClickListener) {
		Resources res = context.getResources();
		/* create our dialog */
		int titleColor = res.getColor(color);
		YesNoDialogView dialog = new YesNoDialogView(context, color);
		dialog.getTitle().setText(strTitle);
		dialog.getTitle().setTextColor(titleColor);
		dialog.getMessage().setText(strMessage);
		   		   		    		 
		dialog.getMessage().setTextColor(res.getColor(android.R.color.black));
		dialog.getBottomBar().setBackgroundColor(titleColor);
		    		 
		if (okClickListener != null) {
			dialog.getPositiveButton().setOnClickListener(okClickListener);
			dialog.getPositiveButton().setTextColor(titleColor);
		}
		else {
			dialog.getPositiveButton().setVisibility(View.GONE);
		}
		    		 
		if (cancelClickListener != null) {
			dialog.getNegativeButton().setOnClickListener(cancelClickListener);
			dialog.getNegativeButton().setTextColor(titleColor);
					
		}
		else {
			dialog.getNegativeButton().setVisibility(View.GONE);
		}

		return dialog;
	}
	
	/**
	 * Returns the deserialised object, or null after any failure, including a missing file; the
	 * caller must cast the result to the type that was saved.
	 */
	public static Object loadObject(Context context, String fileName)
	{
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Object obj = null;
        try {
                fis = context.openFileInput(fileName);
                ois = new ObjectInputStream(fis);
                // Reads only the first object in the file, and its classes must be present in the
                // app, or ClassNotFoundException leaves the result null.
                obj = ois.readObject();
                
        } catch (FileNotFoundException e) {
        	Log.e(TAG, "Failed to create file in stream: " + e);
        } catch (StreamCorruptedException e) {
        	Log.e(TAG, "Failed to read an object: " + e);
        } catch (IOException e) {
        	Log.e(TAG, "Failed to create file in stream: " + e);
        } catch (ClassNotFoundException e) {
        	Log.e(TAG, "Couldn't unserialise object: " + e);
        }
        finally {
        	if(ois != null)
				try {
					ois.close();
				} catch (IOException e) {}
        	if(fis != null)
        		try {
					fis.close();
				} catch (IOException e) {}
			
        }
        return obj;
	}
	
	/**
	 * Returns true only once the object is written and the file closed; the file is private to the app and any
	 * existing file of that name is overwritten.
	 */
	public static boolean saveObject(Context context, String fileName, Object object)
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
        try {
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                // The object and everything it references must be Serializable, or a
                // NotSerializableException, which is an IOException, is caught and false is
                // returned.
                oos.writeObject(object);
                // Closed here so that a failed final flush is reported, not dropped.
                oos.close();
                return true;
        } catch (FileNotFoundException e) {
        	Log.e(TAG, "Failed to create file out stream: " + e);
        } catch (IOException e) {
        	Log.e(TAG, "Failed to create object out stream: " + e);
        }
        finally {
        	// On success the streams are already closed, and closing them again does nothing, so
        	// these closes only matter on the failure paths.
        	if(oos != null)
				try {
					oos.close();
				} catch (IOException e) {}
        	if(fos != null)
        		try {
					fos.close();
				} catch (IOException e) {}
        }
        return false;
	}
	
	/**
	 * Builds the built-in product from string resources and fixed keys, adds it to the repository,
	 * and then points its download at a raw resource bundled in the app. The id "tbreak_id" links
	 * addPill and setDownload, so the two must stay the same.
	 */
	public static void registerTBreakProduct(Context context, UserPillRepository pills)
	{
		DigiPill pill = DigiPill.create("tbreak_id",
				context.getString(R.string.tbreak_caption),
				context.getString(R.string.tbreak_description),
				context.getString(R.string.tbreak_adpitch),
				context.getString(R.string.tbreak_warning),
				"blue",
				"13m 8s",
				"STORE_T-BREAK_PACKET",
				"PILL_T-BREAK_ICON",
				"STORE_ICON_T-BREAK");
		/* add our product to the list */
		pills.addPill(pill);
		pills.setDownload("tbreak_id", "android.resource://" + context.getPackageName() + "/" + R.raw.tbreak_pill);
	}
	
	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so this is true only
		// when a network exists and reports that it is connected; the call needs the
		// ACCESS_NETWORK_STATE permission.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
