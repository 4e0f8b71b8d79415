/*
 * Plays one pill's audio through a bound MediaPlayerService and shows the playback progress on a
 * themed ring, which the user can also drag to seek. onCreate reads the pill and its file path
 * from the intent or saved state, populateViews styles the screen and wires its buttons, and
 * onStart and onStop bind and unbind the service. While audio plays, a Timer posts a ProgressTask
 * to the UI thread every 100 ms. When playback finishes, a vertical dialog offers a Facebook post,
 * a friend invite or a store rating. A Facebook choice is stored as a pending operation, the
 * session is opened, and the session callback carries out the operation once the session reports
 * it is open.
 */
package com.evvotec.digipill.droid;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evvotec.digipill.droid.dialog.VerticalDialog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements VerticalDialog.ButtonListener so that the rating dialog reports the
 * index of the pressed button to onButtonClick.
 */
public class PillPlayActivity extends BaseToolbarActivity implements VerticalDialog.ButtonListener {

	private static String TAG = PillPlayActivity.class.getName();
	
	/**
	 * The publish permission that must be granted before a post; publishToFeed requests it when
	 * the session lacks any entry of this list.
	 */
	private static final List<String> PERMISSIONS = Arrays
		    .asList("publish_actions");
	
	/**
	 * Set from the intent extra or the saved bundle. While it is null, populateViews does nothing,
	 * so theme and progressDrawable stay unset.
	 */
	private DigiPill pill = null;
	/**
	 * True once bindService has been called, so unbindPlayerService unbinds only after a bind.
	 */
	private boolean bound = false;

	/**
	 * Keyed by the colour resource id that pill.getColorResId() returns. A colour with no entry
	 * yields a null theme, and then every themed image step is skipped.
	 */
	static SparseArray<PillTheme> THEMES = new SparseArray<PillTheme>();
	/**
	 * An immutable set of drawable resource ids for the play, replay, bar, pause and share
	 * controls of one colour.
	 */
	private static class PillTheme {
		private final int playRes, replayRes, barRes, pauseRes, shareRes;

		public PillTheme(int playRes, int replayRes, int barRes, int pauseRes, int shareRes) {
			super();
			this.playRes = playRes;
			this.replayRes = replayRes;
			this.barRes = barRes;
			this.pauseRes = pauseRes;
			this.shareRes = shareRes;
		}

		public int getShareRes() {
			return shareRes;
		}

		public int getPauseRes() {
			return pauseRes;
		}

		public int getPlayRes() {
			return playRes;
		}

		public int getReplayRes() {
			return replayRes;
		}

		public int getBarRes() {
			return barRes;
		}

	}
	
	static {
		// Each entry pairs a pill colour with its drawables; note that the pink colour uses the
		// red drawable set.
		THEMES.put(R.color.color_blue, new PillTheme(R.drawable.selector_play_blue,
				R.drawable.selector_replay_blue, 
				R.drawable.ic_pill_bar_blue,
				R.drawable.ic_pill_pause_blue, R.drawable.selector_share_blue));
		THEMES.put(R.color.color_yellow, new PillTheme(R.drawable.selector_play_yellow,
				R.drawable.selector_replay_yellow, 
				R.drawable.ic_pill_bar_yellow,
				R.drawable.ic_pill_pause_yellow, R.drawable.selector_share_yellow));
		THEMES.put(R.color.color_green, new PillTheme(R.drawable.selector_play_green,
				R.drawable.selector_replay_green, 
				R.drawable.ic_pill_bar_green,
				R.drawable.ic_pill_pause_green, R.drawable.selector_share_green));
		THEMES.put(R.color.color_pink, new PillTheme(R.drawable.selector_play_red,
				R.drawable.selector_replay_red, 
				R.drawable.ic_pill_bar_red,
				R.drawable.ic_pill_pause_red, R.drawable.selector_share_red));
	}

	/**
	 * The audio path handed to playerBinder.play; when it is null or empty, a fresh play press
	 * starts nothing.
	 */
	private String filePath = null;

	// minutes, seconds
	private String timeFormat = "%02d:%02d";

	/**
	 * The foreground ring built in populateViews. Its level runs from 0 (empty) to 10000 (full)
	 * and tracks the played fraction.
	 */
	GradientDrawable progressDrawable;

	// theme defaults
	private PillTheme theme;

	/**
	 * Converts a touch into a fraction of the ring, clockwise from the top. For 900 px wide
	 * bounds, radius is 450 and ringsize is 100 (integer division), so only touches 350 to 450 px
	 * from the centre count. A touch 400 px straight right of the centre gives atan2(400, 0) =
	 * π/2, which is 0.25; the radius factor cancels out.
	 */
	@SuppressLint("FloatMath")
	private double computeAngle(MotionEvent ev) {
		// clockwise position on the ring from the top, from 0 to 1;
		// -1 when the touch is not on the ring.
		double position = -1;
		Rect bounds = progressDrawable.getBounds();
		// the width of the ring is 1/9th of total width
		float ringsize = (bounds.width() / 9);
		float radius = bounds.width() / 2;
		float distance = (float) Math.sqrt(Math.pow(ev.getX() - bounds.centerX(), 2) + Math.pow(ev.getY() - bounds.centerY(), 2));
		// make sure we are on the ring.
		boolean onRing = distance <= radius && distance >= (radius - ringsize);
		if (onRing) {
			// Screen y grows downward, so it is negated to point up. Passing (dx, dy) to atan2 in
			// that order measures the angle from the top rather than from the right.
			double dy = -(ev.getY() - bounds.centerY());
			double dx = ev.getX() - bounds.centerX();
			// now we have coordinates with y on top, x at right, so we can
			// compute as usual.
			position = Math.atan2(dx, dy) * radius / (2 * Math.PI * radius);
			// top = 0, right = 0.25, bottom = 0.5, left = 0.75
			if (position < 0) {
				// atan2 is negative on the left half; for example, a touch straight left gives
				// -0.25, which becomes 0.75.
				position = 1 + position;
			}
		}
		return position;
	}

	/**
	 * Builds the friend-request dialog on the active session; onCreateDialog uses it for id 5.
	 * When it completes, success and cancellation both show dialog 3, and any other error shows
	 * dialog 4.
	 */
	private WebDialog createInviteDialog(Context context) {
		Bundle params = new Bundle();
		params.putString("message", getString(R.string.fb_invite_message));

		WebDialog.RequestsDialogBuilder requestsDialogBuilder;
        requestsDialogBuilder = (new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // A finished invite dialog can't be shown again, so the next invite
                            // builds a new one.
                            removeDialogSafely(5);
                            if (error != null) {
                                if (error instanceof FacebookOperationCanceledException) {
                                	showDialog(3);
                                }
                                else {
                                	showDialog(4);
                                }
                            }
                            else {
                            	showDialog(3);
                            }
                        }
                    });
		
		return requestsDialogBuilder.build();
	}

	/**
	 * Null until onServiceConnected and again after a disconnect. onPlayClick, onReplayClick,
	 * updatePlayButton, onTouchWheel and ProgressTask dereference it directly, so they run only
	 * after the connection has arrived.
	 */
	MediaPlayerService.PlayerBinder playerBinder = null;

	protected ImageLoader imageLoader = ImageLoader.getInstance();


	/**
	 * Acts only when no session is active. It restores the pending publish flag and operation from
	 * the bundle, restores or creates a session, and makes it active. A session that loaded a
	 * cached token (CREATED_TOKEN_LOADED) is opened for reading at once, with the shared callback.
	 */
	private void initSession(Bundle savedState) {
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedState != null) {
				pendingPublish = savedState.getBoolean("pendingPublishReauthorization_pill_play", false);
				pendingOperation = FB_OPERATION.valueOf(savedState.getString("fb_callback_state_pill_play"));
				session = Session.restoreSession(this, null, sessionCallback, savedState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
			}
		}
	}

	/**
	 * True while a publish permission request is outstanding; onSessionStateChanged posts once the
	 * token is updated.
	 */
	private boolean pendingPublish = false;
	/**
	 * What to do when the session next reports itself open; Invalid means nothing.
	 */
	private FB_OPERATION pendingOperation = FB_OPERATION.Invalid;

	private enum FB_OPERATION {
		Invalid,
		PostFeed,
		InviteFriend
	}

	/**
	 * One callback instance is shared by restoreSession, openForRead and openActiveSession.
	 * onStart adds it to the active session and onStop removes it again.
	 */
	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};

	/**
	 * The running poll timer, or null when not polling; stopPolling cancels and clears it.
	 */
	private Timer pollTimer;

	/**
	 * Removes any fragment already shown under the same tag, so only one copy appears. The
	 * transaction is added to the back stack, so Back pops the dialog.
	 */
	@SuppressLint("Recycle")
	private void showFragment(DialogFragment fragment, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		fragment.show(ft, tag);
	}

	/**
	 * Runs the pending operation once the session is open. For PostFeed with a permission request
	 * outstanding, it waits for OPENED_TOKEN_UPDATED, the state reached after new permissions are
	 * granted, and posts only then. Without an outstanding request it posts at once.
	 */
	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {

		if (exception == null) {

			if (session.isOpened()) {
				switch (pendingOperation) {
					case PostFeed:
						if (pendingPublish) {
							if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
								pendingPublish = false;
								postPill(pill);
							}
						}
						else {
							postPill(pill);
						}
						// postPill can set pendingPublish again when permissions are still
						// missing; in that case PostFeed stays pending for the next token update.
						if (!pendingPublish) {
							pendingOperation = FB_OPERATION.Invalid;
						}
						break;
					case InviteFriend:
						// Dialog 5 is the invite dialog built by createInviteDialog.
						showDialog(5);
						pendingOperation = FB_OPERATION.Invalid;
						break;
					case Invalid:
						break;
				}
			}
		}
		else {
			// A closed session or failed login drops the pending operation, so a later session
			// opening does not run it unexpectedly.
			Log.d(TAG, "Not loged in to FB, state: "+ state.toString() + ", error: " + exception.getMessage());
			if (state.equals(SessionState.CLOSED) || state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
				pendingOperation = FB_OPERATION.Invalid;
			}
		}
	}

	/**
	 * A new instance is created on every timer tick, so the two views are looked up each time. Its
	 * run() executes on the UI thread through runOnUiThread.
	 */
	private class ProgressTask implements Runnable {

		final TextView lengthView = (TextView) findViewById(R.id.text_length);
		final TextView lapsedView = (TextView) findViewById(R.id.text_lapsed);

		@Override
		public void run() {
			// The player may report negative values before it is prepared; these clamp to 0.
			int pos_sec = playerBinder.getCurrentPosition() / 1000;
			if (pos_sec < 0)
				pos_sec = 0;

			int dur_sec = playerBinder.getDuration() / 1000;
			if (dur_sec < 0)
				dur_sec = 0;

			// Not playing and not paused means playback ran to its end or was stopped. The
			// isFinishing check keeps the rating dialog off an activity that is closing.
			if (playerBinder.isPlaying() == false) {
				// not playing any more
				stopPolling();
				if (playerBinder.isPaused() == false && !isFinishing()) {
					// completed
					resetPlayer();
					showRatingDialog();
				}
			}
			else if (dur_sec > 0 && dur_sec >= pos_sec) {
				// Example: with dur_sec 300 and pos_sec 75, rem_sec is 225, so the length view
				// shows "03:45", the lapsed view shows "01:15", and the level is 75/300×10000 =
				// 2500. The dur_sec > 0 test avoids division by zero.
				final int rem_sec = dur_sec - pos_sec;
				lengthView.setText(String.format(timeFormat, rem_sec / 60, rem_sec % 60));
				lapsedView.setText(String.format(timeFormat, pos_sec / 60, pos_sec % 60));
				progressDrawable.setLevel((int) ((float) pos_sec / dur_sec * 10000.0F));
			}

		}
	}

	/**
	 * Works only while audio is playing or paused. A down or move event on the ring sets the level
	 * and seeks to angle × duration in milliseconds; for example, angle 0.5 with 240000 ms seeks
	 * to 120000. Returning true on ACTION_DOWN keeps the following move events coming, while a
	 * touch off the ring returns false.
	 */
	boolean onTouchWheel(View v, MotionEvent ev) {
		boolean activated = false;
		if (playerBinder.isPlaying() || playerBinder.isPaused()) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					double angle = computeAngle(ev);
					if (angle >= 0) {
						progressDrawable.setLevel((int) (angle * 10000.0));
						int curpos = (int) (angle * playerBinder.getDuration());
						// no need to change text, will get picked up by the
						// timer thread.
						playerBinder.seek(curpos);
						activated = true;
					}
					break;
			}
		}
		return activated;
	}

	/**
	 * On connect, it stores the binder, brings the play button in line with the player state,
	 * clears the service's foreground flag (onStop sets it again), and restarts polling if audio
	 * is playing.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			playerBinder = (MediaPlayerService.PlayerBinder) service;
			updatePlayButton();
			playerBinder.setForeground(false);
			if (playerBinder.isPlaying()) {
				startPolling();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			playerBinder = null;
		}
	};

	/**
	 * Values from the saved bundle override the intent extras. The service is started here so it
	 * outlives the binding made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pill_play);
		// The toolbar action stops polling and any playing or paused audio before closing.
		setActionClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// kill any active polling
				stopPolling();

				if (playerBinder != null && (playerBinder.isPaused() || playerBinder.isPlaying())) {
					playerBinder.stop();
				}
				finish();
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			// Process intent data
			Serializable serializable = intent.getSerializableExtra("com.evvotec.digipill.DigiPill");
			// The pill is replaced only when the extra is a DigiPill.
			if (serializable != null && serializable instanceof DigiPill) {
				pill = (DigiPill) serializable;
			}
			filePath = (String) intent.getSerializableExtra("com.evvotec.digipill.DigiPill.FileName");
		}
		
		// On recreation, the saved pill and path take precedence over the intent values.
		if (savedInstanceState != null) {
			pill = (DigiPill) savedInstanceState.getSerializable("pill");
			filePath = savedInstanceState.getString("filepath");
		}
		
		populateViews(pill);
		// check for saved session
		initSession(savedInstanceState);
		
		startService(new Intent(getApplicationContext(), MediaPlayerService.class));
	}
    
    /**
     * Dialog ids: 1 shows the caution text, 2 thanks for a timeline post, 3 the nice-to-share
     * note, 4 a network error, and 5 the invite dialog. Each of dialogs 1 to 4 closes itself
     * through removeDialogSafely with its own id.
     */
    @Override
	protected Dialog onCreateDialog(int id) {

    	Dialog dialog = null;
        View.OnClickListener click = null;
        String title = null;
        switch (id) {
		case 1:
			click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialogSafely(1);
				}
			};
			title = getString(R.string.warning);
			
			// The caution dialog shows an HTML string resource, and its single OK button is the
			// negative button with a new label.
			DialogHelper.YesNoDialogView view = DialogHelper.createYesNoDialog(this, title, null, R.color.color_yellow, null, click);
        	view.getNegativeButton().setText(getString(R.string.ok));
			Spanned msg = Html.fromHtml(getString(R.string.app_caution));
			view.getMessage().setText(msg);
			
			dialog = new Dialog(this, R.style.alert_dialogue_custom);
			dialog.setContentView(view.getView());

			break;
		case 2:
			click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialogSafely(2);
				}
			};
			title = getString(R.string.thank_you);
			view = DialogHelper.createYesNoDialog(this, title, getString(R.string.fb_timeline_posted), R.color.color_green, null, click);
			view.getNegativeButton().setText(getString(R.string.ok));
			view.getMessage().setGravity(Gravity.CENTER_HORIZONTAL);
			
			dialog = new Dialog(this, R.style.alert_dialogue_custom);
			dialog.setContentView(view.getView());

			break;
		case 3:
			click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialogSafely(3);
				}
			};
			title = getString(R.string.nice_to_share);
			view = DialogHelper.createYesNoDialog(this, title, getString(R.string.nice_to_share_message), R.color.color_green, null, click);
			view.getNegativeButton().setText(getString(R.string.ok));
			view.getMessage().setGravity(Gravity.CENTER_HORIZONTAL);
			
			dialog = new Dialog(this, R.style.alert_dialogue_custom);
			dialog.setContentView(view.getView());

			break;
		case 4:
			click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialogSafely(4);
				}
			};
			title = getString(R.string.warning);
			view = DialogHelper.createYesNoDialog(this, title, getString(R.string.fb_network_error), R.color.color_yellow, null, click);
			view.getNegativeButton().setText(getString(R.string.ok));
			view.getMessage().setGravity(Gravity.CENTER_HORIZONTAL);
			
			dialog = new Dialog(this, R.style.alert_dialogue_custom);
			dialog.setContentView(view.getView());

			break;
		case 5:
			dialog = createInviteDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
        
		return dialog;
	}
	
	/**
	 * Back stops polling and any playing or paused audio. The event then still goes to super, so
	 * the default Back handling goes ahead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// kill any active polling
				stopPolling();
	
				if (playerBinder != null && (playerBinder.isPaused() || playerBinder.isPlaying())) {
					playerBinder.stop();
				}
	
				break;
			}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Facebook login and permission screens return their results here; passing them to the
		// active session lets the session finish opening.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
	}

	/**
	 * The keys match those read in onCreate, onRestoreInstanceState and initSession, so pending
	 * Facebook work survives recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("pill", pill);
		savedInstanceState.putString("filepath", filePath);
		savedInstanceState.putBoolean("pendingPublishReauthorization_pill_play", pendingPublish);
		savedInstanceState.putString("fb_callback_state_pill_play", pendingOperation.name());
		Session.saveSession(Session.getActiveSession(), savedInstanceState);
	}


	/**
	 * Restores the views only if onCreate left pill null. initSession does nothing further when a
	 * session is already active.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (pill == null) {
			pill = (DigiPill) savedInstanceState.getSerializable("pill");
			filePath = savedInstanceState.getString("filepath");
			populateViews(pill);
			resetPlayer();
			updatePlayButton();
			if (playerBinder.isPlaying()) {
				startPolling();
			}
		}
		initSession(savedInstanceState);
	}
	
	void bindPlayerService() {
		// bind to Service
	    Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
		// asynchronously in serviceConnection.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}
	void unbindPlayerService() {
		// unbind
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	/**
	 * Binds the service, reattaches the session callback and shows the idle play state.
	 * onServiceConnected then corrects the button and resumes polling if audio is playing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		bindPlayerService();
		Session.getActiveSession().addCallback(sessionCallback);
		resetPlayer();

	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// kill any active polling
		stopPolling();

		// Paused playback is stopped, but playing continues in the service. The binder is null
		// until the service connection arrives.
		if (playerBinder != null && playerBinder.isPaused()) {
			playerBinder.stop();
		}
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(sessionCallback);
		}
		if (playerBinder != null) {
			// The foreground flag is set while the activity is hidden; onServiceConnected clears
			// it again.
			playerBinder.setForeground(true);
		}

		// Unbinding comes last because the steps above still use the binder.
		unbindPlayerService();
	}

	/**
	 * Shows the play image when the player is paused or idle and the pause image while it plays;
	 * it does nothing without a theme.
	 */
	void updatePlayButton() {
		if (theme != null) {
			Button button = (Button) findViewById(R.id.button_pill_play);
			if (playerBinder.isPaused() || !playerBinder.isPlaying()) {
				button.setBackgroundResource(theme.getPlayRes());
			} else {
				button.setBackgroundResource(theme.getPauseRes());
			}
		}
	}

	// starts playing the file; true when playback started
	private boolean playFile(String filePath) {
		return playerBinder.play(pill, filePath) == MediaPlayerService.STATUS_OK;
	}

	/**
	 * A three-way toggle. Playing pauses the audio and stops polling. Paused resumes, and polls
	 * only if the resume succeeded. Idle starts the file if a path is set. The button image is
	 * updated in every case.
	 */
	private void onPlayClick() {
		if (playerBinder.isPlaying()) {
			playerBinder.pause();
			stopPolling();
		}
		else {
			if (playerBinder.isPaused()) {
				// resume operation
				if (playerBinder.resume()) {
					startPolling();
				}
			}
			else {
				// new play operation
				if (!TextUtils.isEmpty(filePath)) {
					if (playFile(filePath)) {
						startPolling();
					}
				}
			}
		}
		updatePlayButton();
	}

	/**
	 * Restarts the file only while audio is playing. Paused audio is first resumed through
	 * onPlayClick, which also starts polling, and an idle player is left alone. Polling keeps
	 * running across the restart.
	 */
	private void onReplayClick() {
		if (playerBinder.isPaused()) {
			// resume first so the file can be restarted
			onPlayClick();
		}
		if (playerBinder.isPlaying() && !TextUtils.isEmpty(filePath)) {
			// restart file again
			if (playFile(filePath)) {
				resetProgressViews();
			}
		}
	}

	private void startPolling() {
		// A non-daemon timer that first fires at once and then every 100 ms. Each tick hands a new
		// ProgressTask to the UI thread, because views may only be touched there.
		final Timer timer = new Timer("Media poller", false);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new ProgressTask());
			}
		}, 0, 100);
		pollTimer = timer;
	}
	/**
	 * The button order sets the indices 0 to 3 passed to onButtonClick. "Not now" is index 3,
	 * which matches no case there, so it triggers nothing in this activity.
	 */
	private void showRatingDialog() {
		String title = getString(R.string.feeling_refreshed);
		String message = getString(R.string.happy_to_share);
    	int[] buttons = new int[] {
    			R.string.post_on_facebook,
    			R.string.invite_friends,
    			R.string.rate_on_play_store,
    			R.string.not_now
    	};
    	
    	Resources resources = getResources();
    	int[] colors = new int[] {
    			resources.getColor(R.color.color_green),
    			resources.getColor(R.color.color_blue)
    	};
    	DialogFragment df = VerticalDialog.newInstance(title, 
    			message, 
    			buttons, colors);
    	
    	showFragment(df, "dialogue");
    }

	private void stopPolling() {
		Timer timer = pollTimer;
		// The field is cleared before cancelling. Calling this when no timer runs does nothing.
		pollTimer = null;
		if (timer != null)
			timer.cancel();
	}

	private void resetPlayer() {
		if (theme != null) {
			Button button = (Button) findViewById(R.id.button_pill_play);
			button.setBackgroundResource(theme.getPlayRes());
		}
		resetProgressViews();
	}

        
    /**
     * Sets the length view back to the pill's full length, the lapsed view to 00:00 and the ring
     * to empty.
     */
    private void resetProgressViews() {
    	TextView lengthView = (TextView) findViewById(R.id.text_length);
		TextView lapsedView = (TextView) findViewById(R.id.text_lapsed);
		if (pill != null) {
			lengthView.setText(formatDuration(pill.getLength()));
		}
		lapsedView.setText(String.format(timeFormat, 0, 0));
		progressDrawable.setLevel(0);
	}

	/**
	 * Fills and styles every view from the pill, picks the theme, wires all click and touch
	 * listeners, and builds the progress ring. It does nothing when pill is null.
	 */
	private void populateViews(final DigiPill pill) {
		if (pill != null) {
			
			// typefaces
			Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
			Typeface typefaceMedium = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
	        
			TextView title = (TextView) findViewById(R.id.text_title);
	        title.setTypeface(typefaceMedium);

	        TextView warning = (TextView) findViewById(R.id.text_warning);
	        warning.setTypeface(typefaceLight);
	        
	        TextView description = (TextView) findViewById(R.id.text_description);
	        description.setTypeface(typefaceMedium);
	        
	        TextView adpitch = (TextView) findViewById(R.id.text_adpitch);
	        adpitch.setTypeface(typefaceLight);
	        
	        TextView length = (TextView) findViewById(R.id.text_length);
	        length.setTypeface(typefaceMedium);
	        
	        TextView lapsed = (TextView) findViewById(R.id.text_lapsed);
	        lapsed.setTypeface(typefaceMedium);

	        ImageView pillBar = (ImageView) findViewById(R.id.image_pill_bar);
	        
	        ImageButton shareButton = (ImageButton)findViewById(R.id.button_share);
	        
	        Button playButton = (Button) findViewById(R.id.button_pill_play);
			Button replayButton = (Button) findViewById(R.id.button_pill_replay);
			
			ImageButton warningButton = (ImageButton) findViewById(R.id.image_warning);
			
			int colorResId = pill.getColorResId();
			// A colour id of -1 means no pill colour, and black is used instead.
			int colorDefault = (colorResId == -1) ? getResources().getColor(android.R.color.black) : getResources().getColor(colorResId);
			
			title.setText(pill.getCaption());
			title.setTextColor(colorDefault);

			description.setText(Html.fromHtml(String.format(getResources().getString(R.string.fmt_prescribed_for), pill.getPrescription())));
			adpitch.setText(pill.getAdPitch());
			warning.setText(Html.fromHtml(pill.getWarning()));
			// format
			length.setText(formatDuration(pill.getLength()));
			length.setTextColor(colorDefault);
			
			lapsed.setText(String.format(timeFormat, 0, 0));
			lapsed.setTextColor(colorDefault);


			theme = THEMES.get(pill.getColorResId());
			// set themed background images for pill player
			if (theme != null) {
				pillBar.setImageResource(theme.getBarRes());
				playButton.setBackgroundResource(theme.getPlayRes());
				replayButton.setBackgroundResource(theme.getReplayRes());
				shareButton.setImageDrawable(getResources().getDrawable(theme.getShareRes()));
			}
			
	        warningButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(1);
				}
			});
			

			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPlayClick();
				}
			});
			replayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onReplayClick();
				}
			});
			
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					String shareBody = String.format(getString(R.string.share_pill_fmt), pill.getCaption());
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
					startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
				}
			});
			
	        
	        // The ring uses two copies of media_progress: a full, translucent track as the
	        // background, and progressDrawable on top, whose level shows progress.
	        ImageView imagePlayer = (ImageView)findViewById(R.id.image_progress);

			RotateDrawable d = (RotateDrawable) getResources().getDrawable(R.drawable.media_progress);
			GradientDrawable gd = (GradientDrawable) d.getDrawable();
			// Level 10000 draws the whole ring.
			gd.setLevel(10000);
			// preserve RGB, reduce alpha
			int translucent = 0x44ffffff & colorDefault;
			gd.setColor(translucent);

			imagePlayer.setBackgroundDrawable(d);

			d = (RotateDrawable) getResources().getDrawable(R.drawable.media_progress);
			gd = (GradientDrawable) d.getDrawable();
			progressDrawable = gd;
			progressDrawable.setColor(colorDefault);

			imagePlayer.setImageDrawable(d);

			ImageView main_icon = (ImageView) findViewById(R.id.image_main);
			main_icon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return onTouchWheel(v, event);
				}
			});


			// Uses the bundled image when its resource id is not -1; otherwise it loads the URL
			// with Universal Image Loader. That load shows a transparent stub, falls back to the
			// no-connection icon on failure, caches on disc, decodes as RGB_565 and fades in over
			// 300 ms. An empty URL clears the image.
			if (pill.getMainImageResId(this) != -1) {
				main_icon.setImageResource(pill.getMainImageResId(this));
			}
			else {
				String url = pill.getMainImageUri(this);
				if (!TextUtils.isEmpty(url)) {

					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showStubImage(android.R.color.transparent)
							.showImageOnFail(R.drawable.ic_no_connection)
							.imageScaleType(ImageScaleType.EXACTLY)
							.cacheOnDisc()
		                    .bitmapConfig(Bitmap.Config.RGB_565)
		                    .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
		                    .build();
		            
					imageLoader.displayImage(url, main_icon, options);
				}
				else {
					main_icon.setImageDrawable(null);
				}
			}
		}
	}
    // formats a length like "8m 45s" as "08:45".
	private String formatDuration(String duration) {
		duration = duration.replace("m", ":");
		duration = duration.replace("s", "");
		duration = duration.replace(" ", "");
		// Trace: "8m 45s" becomes "8: 45s", then "8: 45", then "8:45", so sep is 1, min is "8" and
		// sec is "45", giving "08:45". The input must contain "m", or indexOf returns -1 and
		// substring throws. Locale.UK keeps the digits ASCII.
		int sep = duration.indexOf(':');
		String min = duration.substring(0, sep);
		String sec = duration.substring(sep + 1);
		return String.format(Locale.UK, "%02d:%02d", Integer.valueOf(min), Integer.valueOf(sec));
	}
	
	/**
	 * Form-encodes the text as UTF-8, so "Calm Mind" becomes "Calm+Mind". It returns null if the
	 * encoding is rejected.
	 */
	private String urlEncode(String pill) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(pill, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Encoding error for string:" + pill, e);
			e.printStackTrace();
		}
		return encoded;
	}
	/**
	 * Does nothing without an active session. If a publish permission is missing, it marks the
	 * publish as pending and requests the permission; the session callback posts again after the
	 * token update. Otherwise it POSTs the params to the "me/digipill:take" Graph path on a
	 * background task.
	 */
	private void publishToFeed(Bundle postParams) {
		Session session = Session.getActiveSession();
		if (session != null) {
			
			List<String> permissions = session.getPermissions();
			if (!containsAll(PERMISSIONS, permissions)) {
			    pendingPublish = true;
			    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
			}
			else {
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphObject go = response.getGraphObject();
						JSONObject jso = null;
						if (go != null) {
							jso = go.getInnerJSONObject();
						}
						if (jso != null) {
							try {
								// A response without "id" is only logged; the outcome is decided
								// by getError below.
								jso.getString("id");
							}
							catch (JSONException e) {
								Log.e(TAG, "JSON error ", e);
							}
						}
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, "WebDialog error: " + error.getErrorMessage());
							showDialog(4);
						}
						else {
							// Only the first successful post shows the thank-you dialog; the
							// stored flag keeps later successes silent.
							AppSettings settings = new AppSettings(getApplicationContext());
							if (!settings.isFbPostAutomatically()) {
								settings.setFbPostAutomatically(true);
								settings.commitEdits();
								showDialog(2);
							}
						}
					}
				};
				Request request = new Request(session, "me/digipill:take", postParams, HttpMethod.POST, callback);
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		}
	}
	
	/**
	 * Post a story to the logged-in user's Timeline
	 */
	private void postPill(DigiPill pill) {
		
		Bundle params = new Bundle();
		
		String appId = getString(R.string.applicationId);
		String title = urlEncode(pill.getCaption());
		String siteName = "app-site.example";
		String graph = "http://app-site.example/open_graph/og_post.php";
		String image = "http://app-site.example/assets/ico/apple-touch-icon-144-precomposed.png";
		String description = String.format(getResources().getString(R.string.fmt_prescribed_for), pill.getPrescription());
		String enc_description = urlEncode(description);
		
		
		String pars = String.format("%s?%s&%s&%s&%s&%s", graph,
				String.format("%s=%s", "fb:app_id", appId),
				String.format("%s=%s", "og:title", title),
				String.format("%s=%s", "og:site_name", siteName),
				String.format("%s=%s", "og:image", image),
				String.format("%s=%s", "og:description", enc_description));

		if (pars != null) {
			params.putString("pill", pars);
			params.putString("prescription", pill.getPrescription());
			
			publishToFeed(params);
			
		}
		else {
			showDialog(4);
		}


	}
	
	/**
	 * True when every element of toTest is in list, and so also when toTest is empty.
	 */
	private boolean containsAll(Collection<String> toTest, Collection<String> list) {

		
		for (String perm: toTest) {
			if (!list.contains(perm)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Indices follow the button order in showRatingDialog. Both Facebook choices only record the
	 * operation and open the session; the session callback performs the operation.
	 */
	@Override
	public void onButtonClick(VerticalDialog dialog, int which) {
		
		switch (which) {
		case 0: // post to facebook
			pendingOperation = FB_OPERATION.PostFeed;
        	openFacebookSession();
			break;
		case 1: // invite friend
			pendingOperation = FB_OPERATION.InviteFriend;
			openFacebookSession();
			break;
		case 2: // rate on store
			String pname = null;
			String market = null;
			try {
				// Constants.defaultStore picks the store URI scheme. If no app handles it, the
				// catch below retries with the matching web page.
				if (Constants.BuildStore.AMAZON.equals(Constants.defaultStore)) {
					pname = "YOUR_AMAZON_ASIN";
					market = "amzn://apps/android?asin=";
				}
				else {
					Context context = getApplicationContext();
					pname = context.getPackageName();
					market = "market://details?id=";
				}
				if (!TextUtils.isEmpty(pname)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market+pname)));
				}
			}
			catch (ActivityNotFoundException anfe) {
				// no store app, fall back to a web page
				if (Constants.BuildStore.AMAZON.equals(Constants.defaultStore)) {
					market = "http://www.amazon.com/gp/mas/dl/android?asin=";
				}
				else {
					market = "http://play.google.com/store/apps/details?id=";
				}
				if (!TextUtils.isEmpty(pname)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market+pname)));
				}
	        }
			break;
		}
	}
	
	/**
	 * A session that is neither open nor closed is opened for reading in place. Otherwise
	 * openActiveSession is called with UI allowed. In both cases sessionCallback then runs the
	 * pending operation.
	 */
	private void openFacebookSession() {
		Session session = Session.getActiveSession();
		boolean notHandled = true;
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
            notHandled = false;
        }
        
        if (notHandled) {
            Session.openActiveSession(this, true/* allow UI*/, sessionCallback);
        }
	}
}
