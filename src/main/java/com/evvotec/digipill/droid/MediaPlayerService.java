/*
 * Plays one audio file for a pill through a single MediaPlayer. It is driven either by bound
 * clients through PlayerBinder or by action intents to onStartCommand, which ControlResponder
 * raises from headset and media buttons and from noisy-audio broadcasts. startPlaying resets the
 * player, prepares it asynchronously, takes audio focus and publishes metadata to a
 * RemoteControlClient; onPrepared then records the duration and starts playback unless a pause
 * arrived first. The active and paused flags are the shared state every control path reads. Stop,
 * completion and errors all funnel through releaseState, and onCreate must run first because it
 * builds the player and audio manager.
 */
package com.evvotec.digipill.droid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import java.io.IOException;

@SuppressLint("InlinedApi")
public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private static String TAG = MediaPlayerService.class.getName();
	
	/**
	 * Return codes of seek and startPlaying, passed through unchanged by the binder to clients.
	 */
	public static int STATUS_OK = 0;
	public static int STATUS_ERROR = -1;
	
	/**
	 * Built on the first startPlaying that gets this far and kept until onDestroy; null before
	 * that, so pause, resume and release check it.
	 */
	RemoteControlClient mediaControl;

	// Binder given to clients
	private final PlayerBinder binder = new PlayerBinder();
		
	private AudioFocusListener audioFocusListener = new AudioFocusListener();
	
	private AudioManager audioManager;
	
	/**
	 * Points at ControlResponder; registered for media buttons on each startPlaying and
	 * unregistered on completion and in onDestroy.
	 */
	private ComponentName mediaButtonReceiver;
	
	/**
	 * Created in onCreate and released and nulled in onDestroy; startPlaying returns STATUS_ERROR
	 * while it is null.
	 */
	MediaPlayer player = null;
	
	/**
	 * Pill and file of the last successful start, kept so the PLAY action can restart them and the
	 * notification can reopen them.
	 */
	private DigiPill pill;
	private String fileName;
	/**
	 * Foreground notification, built once by setForegroundMode(true) and nulled by
	 * setForegroundMode(false); updateNotification redraws its button.
	 */
	private Notification notification;
	/**
	 * Length in milliseconds from the last onPrepared, 0 until a file has been prepared.
	 */
	private int duration = 0;
	
	private boolean active = false; //true, as player being initialized after requested.
	/**
	 * True while playback is held; pausePlayback sets it and clears active, resumePlayback does
	 * the reverse.
	 */
	private boolean paused = false; 

	/**
	 * A fixed string resource id serves as the notification id, so notify replaces the
	 * notification that startForeground posted.
	 */
	private int notificationId = R.string.playing_digipill;
	
	/**
	 * Seeks only while a file is requested, playing or paused; after stop, completion or error it
	 * returns STATUS_ERROR without touching the player.
	 */
	private int seek (int position) {
		int status = STATUS_ERROR;
		if (paused || active) {
			player.seekTo(position);
			status = STATUS_OK;
		}
		return status;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private int startPlaying(DigiPill pill, String fileName) {
	
		int status = STATUS_ERROR;
		
		//exit early for null arguments	
		if (pill == null || TextUtils.isEmpty(fileName)) 
			return status;
		
		Uri uri = Uri.parse(fileName);
		
		// Both flags are cleared before any check, so an early return or a setDataSource failure
		// leaves the service reporting nothing playing.
		active = false;
		paused = false;
		
		//player and uri ok?
		if (uri == null || player == null) 
			return status;
		
		try {
			// reset returns the player to idle from whatever state the last file left it in, which
			// setDataSource needs.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(this, uri);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			// Preparation runs in the background and onPrepared starts playback, so active is set
			// now to cover the gap.
			player.prepareAsync();
			active = true;
			this.fileName = fileName;
			this.pill = pill;
			audioFocusListener.requestFocus();
			audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
			
			// The client is made once and reused for later files; its pending intent broadcasts
			// ACTION_MEDIA_BUTTON to ControlResponder.
			if(mediaControl == null) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				intent.setComponent(mediaButtonReceiver);
				mediaControl = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, intent, 0));
				audioManager.registerRemoteControlClient(mediaControl);
				mediaControl.setTransportControlFlags(
						RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
						RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
						RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
						RemoteControlClient.FLAG_KEY_MEDIA_STOP);
			}
			
			int icon = pill.getMainImageResId(this);
			// -1 from getMainImageResId means the pill has no image, so the notification icon
			// becomes the artwork.
			if (icon == -1) icon = R.drawable.ic_notification;
			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), icon);
			// Passing true clears earlier metadata, so a pill with an empty caption shows no title
			// left from the previous file.
			RemoteControlClient.MetadataEditor playerEditor = mediaControl.editMetadata(true);
			String caption = pill.getCaption();
			if (! TextUtils.isEmpty(caption)) {
				playerEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, caption);
			}
			
			// The new file is not prepared yet, so duration still holds the value from the last
			// onPrepared call, or 0 before any; onPrepared puts the new file's length.
			playerEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
			if (largeIcon != null) {
				playerEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, largeIcon);
			}
			playerEditor.apply();
			// Reported as playing even though the file is still preparing, matching active.
			mediaControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			
			setStreamMute(false);
	
			status = STATUS_OK;
		}
		catch (IllegalArgumentException e) {
			Log.e(TAG, "startPlaying: " + e.getMessage());
		}
		catch (SecurityException e) {
			Log.e(TAG, "startPlaying: " + e.getMessage());
		}
		catch (IllegalStateException e) {
			Log.e(TAG, "startPlaying: " + e.getMessage());
		}
		catch (IOException e) {
			Log.e(TAG, "startPlaying: " + e.getMessage());
		}
		return status;
	}

	/**
	 * Shows the pause icon while playing and the play icon while paused, then reposts under the
	 * same id. A null notification, or one without a custom content view as built before
	 * Honeycomb, is skipped.
	 */
	private void updateNotification(Notification notification) {
		if (notification != null ) {
			RemoteViews contentView = notification.contentView;
	        if (contentView != null) {
			    if (isPlaying()) {
			    	contentView.setImageViewResource(R.id.player_button, android.R.drawable.ic_media_pause);
			    }
			    else if (isPaused()) {
			    	contentView.setImageViewResource(R.id.player_button, android.R.drawable.ic_media_play);
			    }
			    NotificationManager nManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			    nManager.notify(notificationId, notification);
	        }
		}
	}
	
	/**
	 * With true it enters the foreground only when something is playing or paused and no
	 * notification exists yet, so repeated calls do nothing. With false it drops and removes the
	 * notification.
	 */
	private void setForegroundMode(boolean mode) {
		if (mode) {
			if ((isPaused() || isPlaying()) && notification == null) {
				notification = buildNotification(pill, fileName);
				if (notification != null)
					startForeground(notificationId, notification);
			}
		} else {
			notification = null;
			stopForeground(true);
		}
	}
	
	private boolean isPaused() {
		return paused;
	}

	/**
	 * Returns null when there is no pill or file name, and setForegroundMode then stays in the
	 * background.
	 */
	private Notification buildNotification(DigiPill pill, String fileName) {

		Notification notification = null;
		
		if (pill == null || TextUtils.isEmpty(fileName)) 
			return notification;
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
		//Setup a back stack for PillPlayActivity, opened via the notification.
		Intent nIntent = new Intent(this, PillPlayActivity.class);
		// Same extra keys MyPillsActivity uses to start PillPlayActivity, so tapping the
		// notification reopens the player on this pill and file.
		nIntent.putExtra("com.evvotec.digipill.DigiPill", pill);
		nIntent.putExtra("com.evvotec.digipill.DigiPill.FileName", fileName);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself) 
		stackBuilder.addParentStack(PillPlayActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(nIntent);
		
		// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing pending
		// intent, so the latest pill wins.
		PendingIntent pIntent = stackBuilder.getPendingIntent(
		        0,
		        PendingIntent.FLAG_UPDATE_CURRENT
		    );
		
		Spanned prescription = Html.fromHtml(String.format(getResources().getString(R.string.fmt_prescribed_for), 
				pill.getPrescription()));
		String caption = pill.getCaption();
		
		builder.setContentIntent(pIntent)
		.setSmallIcon(R.drawable.ic_notification)
		.setTicker(caption);

		
		// From Honeycomb on the notification gets a custom layout with a toggle button; older
		// versions get the standard title and text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification_media_service);
			if (!TextUtils.isEmpty(caption))
				view.setTextViewText(R.id.title, caption);
			if (!TextUtils.isEmpty(prescription))
				view.setTextViewText(R.id.info, prescription);
			view.setImageViewResource(R.id.icon, R.drawable.ic_notification);
			// Tapping the button sends TOGGLE_PLAYBACK straight to this service's onStartCommand.
			Intent intent = new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.TOGGLE_PLAYBACK");
			PendingIntent intentPause = PendingIntent.getService(MediaPlayerService.this, 0, intent, 0);
			view.setOnClickPendingIntent(R.id.player_button, intentPause);
			builder.setContent(view);
		}
		else {
			if (!TextUtils.isEmpty(caption))
				builder.setContentTitle(caption);
			if (!TextUtils.isEmpty(prescription))
				builder.setContentText(prescription);
		}
		
		notification = builder.build();
		return notification;
	}

	//Controls the system wide volume
	private void setStreamMute(boolean mode) {
		// The flag is inverted: false solos STREAM_MUSIC so other streams go silent while playing,
		// and true ends the solo on pause and release.
		audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, !mode); 
	}
	
	/**
	 * Every method runs against the service's own fields, so bound clients and intent actions
	 * share one player and one set of flags.
	 */
	public class PlayerBinder extends Binder {

		public int seek (int position) {
			return MediaPlayerService.this.seek(position);
		}

		public int play(DigiPill pill, String fileName) {
			return MediaPlayerService.this.startPlaying(pill, fileName);
		}
		
		public void stop() {
			stopPlayback();
		}

		public void setForeground(boolean mode) {
			MediaPlayerService.this.setForegroundMode(mode);
		}

		boolean isPaused() {
			return MediaPlayerService.this.isPaused();
		}
		
		public boolean isPlaying() {
			return MediaPlayerService.this.isPlaying();
		}

		public boolean pause() {
			return pausePlayback(false);
		}

		public boolean resume() {
			return resumePlayback();
		}

		/**
		 * Returns the last prepared length, so right after play it can still be the previous
		 * file's length or 0.
		 */
		public int getDuration() {
			return duration;
		}

		public int getCurrentPosition() {
			return player.getCurrentPosition();
		}

	}
	
	/**
	 * While active is true the answer is true without asking the player, so a file still preparing
	 * counts as playing; once active is false the player's own state decides.
	 */
	private boolean isPlaying() {
		return active ? active: player.isPlaying();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	private boolean pausePlayback(boolean keepFocus) {
		boolean status = false;
		// Acts only when playback was requested or the player is running; otherwise it returns
		// false and only clears active.
		if (active || player.isPlaying()) {
			//pause
			if (!keepFocus) {
				audioFocusListener.abandonFocus();
			}
			// While the file is still preparing there is nothing to pause; onPrepared holds it.
			if (player.isPlaying()) {
				player.pause();
			}
			paused = true;
			status = true;
			setStreamMute(true);
			if (mediaControl != null) {
				mediaControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
		// Cleared on every path, so after a pause isPlaying falls back to the player's state.
		active = false;
		
		return status;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean resumePlayback() {

		boolean status = false;
		
		// Only a paused file resumes; after stop, completion or error paused is false and this
		// returns false without calling start.
		if (paused) {
			//resume play
			audioFocusListener.requestFocus();
			player.start();
			paused = false;
			active = true;
			status = true;
			if (mediaControl != null) {
				mediaControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			}
			setStreamMute(false);
		}
		
		return status;
	}
	
	private void stopPlayback() {
		if (player != null) {
			player.stop();
		}
		
		releaseState();
		stopSelf();
	}
	
	/**
	 * Shared by stop, completion and error: leaves the foreground, ends the solo, clears both
	 * flags, gives up focus and reports stopped. It does not release the player.
	 */
	private void releaseState() {
		setForegroundMode(false);
		setStreamMute(true);
		active = false;
		paused = false;
		audioFocusListener.abandonFocus();
		if (mediaControl != null) {
			mediaControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		}
	}

	
	
	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

		/**
		 * NaN marks that no volume is saved.
		 */
		private float savedVolume = Float.NaN;
		
		public boolean requestFocus() {
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int focusRequestStatus = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	
			return (focusRequestStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		}
	
		public boolean abandonFocus()
		{
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			
			int focusAbandonStatus = am.abandonAudioFocus(this);
			return (focusAbandonStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		}
			
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					// Only held playback resumes on gain; a stopped file stays stopped.
					if (isPaused()) {
						resumePlayback();						
					}
					
				// Float.compare treats NaN as equal to itself, unlike ==, so the volume is
				// restored only when savedVolume holds a real number, which is then cleared.
				if(Float.compare(savedVolume, Float.NaN) != 0) { // Compare floating point precision #'s
					player.setVolume(savedVolume, savedVolume);
					savedVolume = Float.NaN;
				}
				break;
	
				// Transient and permanent loss both pause. A transient loss keeps the focus request,
				// so the gain that ends it resumes the paused state.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS:
					if (!isPaused()) {
						pausePlayback(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
					}
				break;
				
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Return the interface
		return binder;
	}

	/**
	 * The media button receiver is unregistered here too, while the remote control client stays
	 * registered until onDestroy.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (player != null) {
			player.stop();
		}
		releaseState();
		audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
	}
		
	@Override
	public void onCreate() {
		mediaButtonReceiver =  
            new ComponentName(getPackageName(), 
                ControlResponder.class.getName());
		
		// One player serves the whole service lifetime; startPlaying resets and reuses it for each
		// file.
		player = new MediaPlayer();
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	}
	
	@Override
	public void onDestroy() {
        // The player is nulled at the end, so a second call does nothing.
        if(player != null) {
        	releaseState();
        	audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        	if (mediaControl != null) {
        		audioManager.unregisterRemoteControlClient(mediaControl);
        	}
    		player.release();
    		player = null;
        }
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Mediplayer error: " + what + " extra:" + extra);
		
        if (player != null) {
        	player.reset();
        }
        
		//Note: It's important to don't forget to call reset() to bring the MediaPlayer object back to the uninitialized state after an error. 
		//You can then continue using the same MediaPlayer instance.	    
	    releaseState();
	    // Returning true marks the error as handled, so MediaPlayer does not also call
	    // onCompletion.
	    return true;
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Valid only once prepared; a three-minute file gives 180000.
        duration = player.getDuration();
        if (mediaControl != null) {
        	// Passing false keeps the title and artwork set in startPlaying and replaces only the
        	// duration.
        	mediaControl.editMetadata(false).putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration).apply();
        }
        // A pause that came while preparing holds the player until resume.
        if (!paused) {
        	player.start();
        }
        // Switches the notification button now that playback has started or stays held.
        updateNotification(notification);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;
	
		// A null intent or one without an action does nothing.
		if (intent != null) {
			action = intent.getAction();
		}
		
		if (action != null) {
			if (action.equals("com.evvotec.digipill.droid.musicplayerservice.intent.action.TOGGLE_PLAYBACK")) {
				// A file still preparing counts as playing here and is paused; otherwise resume,
				// which only acts when paused.
				if (isPlaying()) {
					pausePlayback(false);
				}
				else {
					resumePlayback();
				}
				updateNotification(notification);
			}			
			else if (action.equals("com.evvotec.digipill.droid.musicplayerservice.intent.action.PLAY")) {
				if (isPaused()) {
					resumePlayback();
				}
				else if (! isPlaying()) {
					// Restarts the remembered pill and file; startPlaying returns early if none
					// was ever played.
					startPlaying(pill, fileName);
				}
				updateNotification(notification);
			}
			else if (action.equals("com.evvotec.digipill.droid.musicplayerservice.intent.action.PAUSE")) {
				pausePlayback(false);
				updateNotification(notification);
            }
			else if (action.equals("com.evvotec.digipill.droid.musicplayerservice.intent.action.STOP")) {
				stopPlayback();
			}
			else if (action.equals("com.evvotec.digipill.droid.musicplayerservice.intent.action.REWIND")) {
				// The seek fails quietly when nothing is loaded; a paused file is resumed from the
				// start.
				seek(0);
				if (isPaused()) {
					resumePlayback();
				}
			}
		}
			
		// START_NOT_STICKY stops the system from restarting a killed service with a null intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Static so the system can create it from its ComponentName; it only turns broadcasts into
	 * action intents for the service.
	 */
	public static class ControlResponder extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
		    	
		        KeyEvent keyEvent = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
		        // Only key-down events act, so a press and release sends a single command.
		        if(keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
		            switch(keyEvent.getKeyCode()) {
		            case KeyEvent.KEYCODE_HEADSETHOOK:
		            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    	context.startService(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.TOGGLE_PLAYBACK"));
                        break;
		            case KeyEvent.KEYCODE_MEDIA_PLAY:
                    	context.startService(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.PLAY"));
                        break;
		            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    	context.startService(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.PAUSE"));
                        break;
		            case KeyEvent.KEYCODE_MEDIA_STOP:
                    	context.startService(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.STOP"));
                        break;
		            case KeyEvent.KEYCODE_MEDIA_REWIND:
		            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    	context.startService(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.REWIND"));
                        break;
		            }
		        }
		    } else if(intent.getAction().equals(
		            AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            	// ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, pauses
            	// instead of letting audio go to the speaker.
            	context.startService(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.PAUSE"));
           }
		}
	}
}
