/*
 * Plays songs from a list handed in by a caller through one shared MediaPlayer, keeping SONG_POS
 * as the index of the current song. Commands arrive from bound screens through PlayerBinder, from
 * notification buttons that come back as onStartCommand actions, from the proximity and shake
 * sensors, and from phone call state changes. Every song change goes through setSelectedSong,
 * which builds the notification, resets and asynchronously prepares the player, and records the
 * song in a playlist. setSongList must be called first: with no list, next, previous and repeat
 * open the main activity instead. A Handler broadcasts the playback position every second, and
 * state broadcasts go out whenever the play and pause buttons are switched.
 */
package com.pelnotra.mp3player.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.helper.ShakeDetector;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.models.Song;

import java.util.ArrayList;
import java.util.Random;

/**
 * The service is its own prepared, completion and error listener; these are registered on mPlayer
 * in onCreate, and the prepared listener again in startSong.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnSeekCompleteListener{

	/**
	 * Action of the broadcast sent about once a second by sendMediaPosition, carrying an
	 * is_playing extra.
	 */
	public static final String BROADCAST_ACTION = "com.love.Musique.musicplayer.seekprogress";
	/**
	 * Action of the broadcast sent by sendState, carrying show_playing and song_pos extras.
	 */
	public static final String BROADCAST_ACTION_STATE = "com.love.Musique.musicplayer.state";

	/**
	 * Static and overwritten by setSelectedSong with the id its caller passes; every notify and
	 * cancel in this class uses its current value.
	 */
	public static int NOTIFICATION_ID = 11;

	/**
	 * Both intents are reused for every broadcast, and their extras are overwritten each time.
	 */
	private Intent seekIntent;
	private Intent stateIntent;


	private Notification mNotification;
	private boolean isRepeat;
	private boolean isShuffle;
	private boolean isSensorShakeOn;
	private boolean isSensorOn;
	private boolean isSensorProximityOn;
	private float shakeSensorLevel;

	/**
	 * Index into mListSongs; it starts at 0 and is changed by nextSong, previousSong and
	 * setSelectedSong.
	 */
	private int SONG_POS = 0;
	private Uri mSongUri;

	private SharedPreferences sp;

	private Random rand;
/*
* Notification
* */

	private static final int REQUEST_CODE_STOP = 104;
	/**
	 * One request code per notification button action, used when showNotification builds the
	 * PendingIntents.
	 */
	private static final int REQUEST_CODE_NEXT = 103;
	private static final int REQUEST_CODE_PREVIOUS = 102;
	private static final int REQUEST_CODE_PAUSE = 101;
	private static final int REQUEST_CODE_PLAY = 105;

	private android.app.Notification.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private RemoteViews notificationView;
	private String bodyColor;

	//Sensors//
	private Sensor mProximity;
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	private ShakeDetector mShakeDetector;
	//Sensor Proximity//
	private boolean prevSensorState;
	/**
	 * Timing of a proximity cover, used to tell a quick wave from a longer cover.
	 */
	private long startTime;
	private long endTime;
	private long estimatedTime;

	//phone call//
	private boolean wasPlaying;
	/**
	 * Set while ringing, so that the OFFHOOK state that follows does not overwrite wasPlaying.
	 */
	private boolean isCalling;
	private PhoneStateListener teleListener;

	private final IBinder musicBind = new PlayerBinder();
	private MediaPlayer mPlayer;
	private ArrayList<Song> mListSongs;
	private int mediaPosition;
	private int mediaMax;
	/**
	 * Counts data sources that failed in startSong.
	 */
	private int failedSongs;
	/**
	 * Target position in ms, kept when seekTo throws and applied by onPrepared; startSong clears
	 * it.
	 */
	private int seekOnPrepared;

	private final String ACTION_STOP = "com.love.Musique.musicplayer.STOP";
	private final String ACTION_NEXT = "com.love.Musique.musicplayer.NEXT";
	private final String ACTION_PREVIOUS = "com.love.Musique.musicplayer.PREVIOUS";
	private final String ACTION_PAUSE = "com.love.Musique.musicplayer.PAUSE";
	private final String ACTION_PLAY = "com.love.Musique.musicplayer.PLAY";

	private NotificationManager mManager;
	private static final int STATE_PAUSED = 1;
	private static final int STATE_PLAYING = 2;
	/**
	 * 0 means no song has been started yet. playSong and seekTo then start song 0, and the
	 * proximity listener treats it as not playing.
	 */
	private int mState = 0;
	// new Handler can help us to run the tasks repeatedly
	private final Handler handler = new Handler();

	/**
	 * Binding clients call getService and then use the public methods directly.
	 */
	public class PlayerBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return musicBind;
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	public int getSongPos() {
		return SONG_POS;
	}

	public int getMediaPosition() {
		return mPlayer.getCurrentPosition();
	}

	/**
	 * Cached by sendMediaPosition, so it stays 0 until the first tick during playback.
	 */
	public int getMediaMax() {
		return this.mediaMax;
	}

	/**
	 * An IllegalStateException from the player is reported as not playing.
	 */
	public boolean isPlaying() {
		boolean isPlaying = false;
		try {
			isPlaying = mPlayer.isPlaying();
		} catch (IllegalStateException e) {

		}
		return isPlaying;
	}

	/**
	 * Requires setSongList to have been called.
	 */
	public int getSongCount() {
		return mListSongs.size();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Preferences are read once here; checkSensor and setTheme re-read the sensor and colour
		// keys later.
		sp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		isShuffle = sp.getBoolean("com.love.Musique.musicplayer.is_shuffle", false);
		isRepeat = sp.getBoolean("com.love.Musique.musicplayer.is_repeat", false);
		isSensorOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_on", false);
		isSensorShakeOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_shake_on", true);
		isSensorProximityOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_proximity_on", true);
		// Defaults to 3 and is copied into ShakeDetector's static threshold below.
		shakeSensorLevel = sp.getFloat("com.love.Musique.musicplayer.sensor_shake_level", 3);

		rand = new Random();
		seekIntent = new Intent(BROADCAST_ACTION);
		stateIntent = new Intent(BROADCAST_ACTION_STATE);
		wasPlaying = false;
		isCalling = false;
		mPlayer = new MediaPlayer();
		// Sets wake mode and stream type before any data source is set.
		initPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);

		notificationBuilder = new android.app.Notification.Builder(getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationView = new RemoteViews(this.getPackageName(), R.layout.notification_mediacontroller);
		bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body", getResources().getString(R.string.default_body_color));
		if(notificationView != null && bodyColor != null) {
			// The saved body colour string is parsed and tints the notification background.
			notificationView.setInt(R.id.notification_layout, "setBackgroundColor", Color.parseColor(bodyColor));
		}

		prevSensorState = false;
		estimatedTime = 0;
		startTime = 0;
		endTime = 0;

		//Sensors//
		//Shake//
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mShakeDetector = new ShakeDetector();
		mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake(int count) {
				// Each shake skips to the next song; the shake count is ignored.
				nextSong();
			}
		});
		 // Allow user to adjust the shake threshold
		ShakeDetector.SHAKE_THRESHOLD_GRAVITY = shakeSensorLevel;

		//Motion on Proximity//
		mProximity = mSensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// A listener is registered only when the master sensor switch and its own switch are both
		// on; checkSensor applies later changes.
		if(isSensorOn && isSensorProximityOn){
			mSensorManager.registerListener(proximitySensorEventListener, mProximity,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		if(isSensorOn && isSensorShakeOn){
			mSensorManager.registerListener(mShakeDetector, mAccelerometer,
					SensorManager.SENSOR_DELAY_UI);
		}

		TelephonyManager TelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		teleListener = new TeleListener();
		// Call states drive TeleListener, which pauses for calls and resumes afterwards.
		TelephonyMgr.listen(teleListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Re-reads the colour and re-posts an existing notification, so the change shows without
	 * starting a new song.
	 */
	public void setTheme(){
		bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body", getResources().getString(R.string.default_body_color));
		if(notificationView != null) {
			notificationView.setInt(R.id.notification_layout, "setBackgroundColor", Color.parseColor(bodyColor));
		}
		if(mNotification != null) {
			notificationManager.notify(NOTIFICATION_ID, mNotification);
		}

	}

	/**
	 * Call after the sensor preferences change. Each listener is registered or unregistered to
	 * match the new flags.
	 */
	public void checkSensor() {
		isSensorOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_on", false);
		isSensorShakeOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_shake_on", true);
		isSensorProximityOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_proximity_on", true);
		shakeSensorLevel = sp.getFloat("com.love.Musique.musicplayer.sensor_shake_level", 3);
		ShakeDetector.SHAKE_THRESHOLD_GRAVITY = shakeSensorLevel;
		if(isSensorOn && isSensorProximityOn){
			mSensorManager.registerListener(proximitySensorEventListener, mProximity,
					SensorManager.SENSOR_DELAY_NORMAL);
		}else {
			mSensorManager.unregisterListener(proximitySensorEventListener);
		}
		if(isSensorOn && isSensorShakeOn){
			mSensorManager.registerListener(mShakeDetector, mAccelerometer,
					SensorManager.SENSOR_DELAY_UI);
		} else {
			mSensorManager.unregisterListener(mShakeDetector);
		}
	}

	/**
	 * Each call posts its own one-shot pause on a new Handler, so earlier timers still fire.
	 */
	public void setTimer(long milliSeconds){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				pauseSong();
			}
		}, milliSeconds);
	}

	SensorEventListener proximitySensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				// A reading of 0 means covered; each cover toggles between pause and play.
				if (event.values[0] == 0) {
					startTime = System.currentTimeMillis();
					if (mState == STATE_PLAYING) {
						pauseSong();
					} else {
						playSong();
					}
					prevSensorState = true;
				} else if ((event.values[0] == event.sensor.getMaximumRange()) && prevSensorState == true) {
					endTime  =  System.currentTimeMillis();
					estimatedTime = endTime - startTime;
					if(estimatedTime < 800){
						nextSong();
					}
					prevSensorState = false;
					startTime = 0;
					endTime = 0;
					estimatedTime = 0;
				}
			}
        }
    };

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The actions come from the notification buttons' PendingIntents built in
		// showNotification. A null or empty action does nothing.
		if (intent != null) {
			String intentAction = intent.getAction();
			if (TextUtils.isEmpty(intentAction)) {
			} else {
				if (intentAction.equals(ACTION_PAUSE)) {
					pauseSong();
				} else if (intentAction.equals(ACTION_NEXT)) {
					nextSong();
				} else if (intentAction.equals(ACTION_PREVIOUS)) {
					previousSong();
				} else if (intentAction.equals(ACTION_STOP)) {
					stopSong();
					stopSelf();
				} else if (intentAction.equals(ACTION_PLAY)) {
					playSong();
				}
			}
		}
		// The start mode returned is the one Service itself returns.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The started service keeps playing for the notification's buttons after the last screen
	 * unbinds; the player is released in onDestroy. Returning false means onRebind will not be
	 * called.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// starts playing next song when the completion has been reached
		if(isRepeat){
			repeatSong();
		} else{
			nextSong();
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion next, so playback moves on as if the
		// song had ended.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// start playback, at the position of a seek made while the player was preparing
		mPlayer.start();
		// Only a non-zero position is applied; startSong sets it to 0 before each source.
		if (seekOnPrepared > 0) {
			mPlayer.seekTo(seekOnPrepared);
		}
	}

	/***
	 * initialise a music player
	 */
	private void initPlayer() {
		// set player properties
		mPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	}

	/***
	 * start a music player
	 */
	public void startSong(Uri songuri, String songName) {
		// The state is set to playing before the source is ready. prepareAsync returns at once,
		// and sound only starts in onPrepared. If setting the source fails, it is logged and the
		// next song is tried, until every song of the list has failed in a row.
		mState = STATE_PLAYING;
		mSongUri = songuri;
		seekOnPrepared = 0;
		try {
			// reset returns the player to its idle state, so a new source can be set whatever the
			// previous state was.
			mPlayer.reset();
			mPlayer.setDataSource(getApplicationContext(), mSongUri);
			mPlayer.setOnPreparedListener(this);
			mPlayer.prepareAsync();
			// updateNotification needs mNotification, which setSelectedSong builds just before
			// calling this.
			updateNotification(songName);
			setupHandler();
		} catch (Exception e) {
			Log.e("MUSIC SERVICE", "Error setting data source", e);
			if (++failedSongs < mListSongs.size()) {
				nextSong();
			}
			failedSongs = 0;
		}
	}

	private void setupHandler() {
		// Removing the runnable first keeps a single one-second chain; otherwise each song start
		// would add another loop.
		handler.removeCallbacks(sendUpdatesToUI);
		// 1 second
		handler.postDelayed(sendUpdatesToUI, 1000);
	}

	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			sendMediaPosition();
			// The runnable reschedules itself until removeCallbacks runs in setupHandler or
			// onDestroy.
			handler.postDelayed(this, 1000); // 1 second
		}
	};

	/**
	 * The broadcast goes out only while the player is playing. Exceptions are swallowed because
	 * the player may be in a state where these calls throw, for example while it prepares.
	 */
	private void sendMediaPosition() {
		try {
			if (mPlayer.isPlaying()) {
				mediaPosition = mPlayer.getCurrentPosition();
				mediaMax = mPlayer.getDuration();
				seekIntent.putExtra("is_playing", mPlayer.isPlaying());
				sendBroadcast(seekIntent);

			}
		} catch (Exception e) {
		}
	}

	private void sendState(boolean showPlay) {
		stateIntent.putExtra("show_playing", showPlay);
		// Lets listeners match the broadcast to the current list entry.
		stateIntent.putExtra("song_pos", SONG_POS);

		sendBroadcast(stateIntent);
	}

	public MediaPlayer getMediaPlayer() {
		return mPlayer;
	}

	public boolean turnShuffleOnOff(){
		// The toggle is persisted with commit, so the next onCreate reads the new value.
		if(isShuffle) isShuffle = false; else isShuffle = true;

		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("com.love.Musique.musicplayer.is_shuffle", isShuffle);
		editor.commit();

		return isShuffle;
	}

	public boolean turnRepeatOnOff(){
		if(isRepeat) isRepeat = false; else isRepeat = true;

		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("com.love.Musique.musicplayer.is_repeat", isRepeat);
		editor.commit();

		return isRepeat;
	}

	/**
	 * playback methods
	 */
	public void stopSong() {
		mPlayer.stop();
		notificationManager.cancel(NOTIFICATION_ID);
		System.exit(0);
	}

	public void repeatSong(){
		if (mListSongs != null) {
			// setSelectedSong restarts the current index from the beginning.
			setSelectedSong(SONG_POS, NOTIFICATION_ID);
			updateRemoteView(false);
		}else{
			restartApp();
		}
	}

	public void nextSong() {
		if(mListSongs != null) {
			if(isShuffle){
				// Shuffle picks a random different index; previousSong does the same, so shuffle
				// keeps no history.
				SONG_POS = getRandomSongPosition(SONG_POS);
			}else {
				// Example with 5 songs: position 4 wraps to 0, and position 2 moves to 3.
				if (SONG_POS == mListSongs.size() - 1) {
					SONG_POS = 0;
				} else {
					SONG_POS = SONG_POS + 1;
					// Covers a list that shrank after SONG_POS was set. Example: position 7 with 3
					// songs gives 8, which resets to 0.
					if (SONG_POS >= mListSongs.size()) {
						SONG_POS = 0;
					}
				}
			}
			setSelectedSong(SONG_POS, NOTIFICATION_ID);
			updateRemoteView(false);
		}else{
			restartApp();
		}
	}
	private void addToRecentlyPlayList(int position) {
		long playListID = Playlist.getPlaylistIdByName(MusicService.this, "Recently Played");
		// A result of 0 means the playlist was not found, so it is created and looked up again.
		if(playListID == 0) {
			Playlist.createRecentlyPlayList(this);
			playListID = Playlist.getPlaylistIdByName(MusicService.this, "Recently Played");
		}
		Playlist.addToRecentlyPlayList(getContentResolver(), mListSongs.get(position).getSongId(), playListID);
	}
	public void previousSong() {
		if(mListSongs != null) {
			if(isShuffle){
				SONG_POS = getRandomSongPosition(SONG_POS);
			}else {
				// Example with 5 songs: position 0 wraps to 4.
				if (SONG_POS == 0) {
					SONG_POS = mListSongs.size() - 1;
				} else {
					SONG_POS = SONG_POS - 1;
					// If the list shrank below the position, the index is clamped to the last
					// song.
					if (SONG_POS >= mListSongs.size()) {
						SONG_POS = mListSongs.size() - 1;
					}
				}
			}
			setSelectedSong(SONG_POS, NOTIFICATION_ID);
			updateRemoteView(false);
		}else{
			restartApp();
		}
	}
	public void restartApp(){
		Intent dialogIntent = new Intent(this, Mp3PlayerActivity.class);
		// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(dialogIntent);
	}
	private int getRandomSongPosition(int currentSongPosition) {
		int newSong = currentSongPosition;
		// With 0 or 1 songs the current index is returned; with one song the loop could never
		// exit. Example: 3 songs and current 1 draws until it gets 0 or 2.
		if (mListSongs.size() > 1) {
			while (newSong == currentSongPosition) {
				newSong = rand.nextInt(mListSongs.size());
			}
		}
		return newSong;
	}

	public void seekTo(int progress) {
		// Seeking before any song has been started first starts song 0, so there is a source to
		// seek in; the player seeks once it is prepared.
		if (mState == 0) {
			setSelectedSong(0, NOTIFICATION_ID);
		}
		try {
			// A seek on a player that is not prepared throws; the target is then kept for
			// onPrepared.
			mPlayer.seekTo(progress);
		} catch (Exception e) {
			seekOnPrepared = progress;
		}
	}

	public void pauseSong() {
		if(mPlayer != null) {
			try {
				// A pause in an invalid player state throws and is ignored, so the buttons and
				// state still switch to paused.
				mPlayer.pause();
			} catch (IllegalStateException e) {

			}
			updateRemoteView(true);
			mState = STATE_PAUSED;
		}else{
			Log.d("restart_pauseSong","mPlayer = null");
			restartApp();
		}
	}

	public void playSong() {
		// The first play starts song 0; later plays resume from the current position.
		if (mState == 0) {
			setSelectedSong(0, NOTIFICATION_ID);
		} else {
			try {
				mPlayer.seekTo(mPlayer.getCurrentPosition());
				mPlayer.start();
				mState = STATE_PLAYING;
			} catch (IllegalStateException e) {
			}
		}
		updateRemoteView(false);
	}

	public void setSongURI(Uri uri) {
		mSongUri = uri;
	}

	/**
	 * A position beyond the list or an empty list opens the main activity; a null list does
	 * nothing.
	 */
	public void setSelectedSong(int pos, int notification_id) {
		SONG_POS = pos;
		NOTIFICATION_ID = notification_id;
		if(mListSongs != null) {
			if (SONG_POS <= mListSongs.size() - 1) {
				if (mListSongs.size() > 0) {
					setSongURI(mListSongs.get(SONG_POS).getSongUri());
					// The notification is built before startSong, whose updateNotification would
					// otherwise find mNotification null.
					showNotification();
					startSong(mListSongs.get(SONG_POS).getSongUri(), mListSongs.get(SONG_POS).getSongName());
					updateRemoteView(false);
					// Every selection, including repeats, is added to the playlist.
					addToRecentlyPlayList(SONG_POS);
				}else{
					restartApp();
				}
			}else{
				restartApp();
			}
		}
	}

	public void setSongList(ArrayList<Song> listSong) {
		mListSongs = listSong;
	}

	public void showNotification() {
		// The song name is read at SONG_POS, so the list and index must already be valid.
		notificationView.setTextViewText(R.id.notify_song_name, mListSongs.get(SONG_POS).getSongName());
		Intent stopIntent = new Intent(ACTION_STOP);
		PendingIntent stopPendingIntent = PendingIntent.getService(
				getApplicationContext(), REQUEST_CODE_STOP, stopIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationView.setOnClickPendingIntent(R.id.notify_btn_stop, stopPendingIntent);

		Intent prevIntent = new Intent(ACTION_PREVIOUS);
		PendingIntent prevPendingIntent = PendingIntent.getService(
				getApplicationContext(), REQUEST_CODE_PREVIOUS, prevIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationView.setOnClickPendingIntent(R.id.notify_btn_previous, prevPendingIntent);

		Intent nextIntent = new Intent(ACTION_NEXT);
		PendingIntent nextPendingIntent = PendingIntent.getService(
				getApplicationContext(), REQUEST_CODE_NEXT, nextIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationView.setOnClickPendingIntent(R.id.notify_btn_next, nextPendingIntent);

		Intent pauseIntent = new Intent(ACTION_PAUSE);
		PendingIntent pausePendingIntent = PendingIntent.getService(
				getApplicationContext(), REQUEST_CODE_PAUSE, pauseIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationView.setOnClickPendingIntent(R.id.notify_btn_pause, pausePendingIntent);

		Intent playIntent = new Intent(ACTION_PLAY);
		PendingIntent playPendingIntent = PendingIntent.getService(
				getApplicationContext(), REQUEST_CODE_PLAY, playIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationView.setOnClickPendingIntent(R.id.notify_btn_play, playPendingIntent);

		Intent invokeMainActivityIntent = new Intent(this, Mp3PlayerActivity.class);
		invokeMainActivityIntent.setAction(Intent.ACTION_MAIN);
		invokeMainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification body opens the main activity as the launcher would.
		PendingIntent invokeMainActivityPendingIntent = PendingIntent.getActivity(this, 0, invokeMainActivityIntent, 0);

		// setOngoing keeps the notification from being swiped away.
		mNotification = notificationBuilder
				.setSmallIcon(R.drawable.app_ic)
				.setOngoing(true)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(invokeMainActivityPendingIntent)
				.setContent(notificationView)
				.setDefaults(Notification.FLAG_NO_CLEAR).build();
		notificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	private void updateNotification(String songName) {
		// update the notification
		if(mNotification != null) {
			mNotification.contentView.setTextViewText(R.id.notify_song_name, songName);
			notificationManager.notify(NOTIFICATION_ID, mNotification);
		}
		else{
			Log.d("restart_updatenotif","mNotification = null");
			restartApp();
		}
	}
	/**
	 * true shows the play button and hides pause (the paused look); false does the reverse.
	 */
	private void updateRemoteView(boolean showPlay) {
		if (showPlay) {
			notificationView.setViewVisibility(R.id.notify_btn_play, View.VISIBLE);
			notificationView.setViewVisibility(R.id.notify_btn_pause, View.GONE);
		} else {
			notificationView.setViewVisibility(R.id.notify_btn_play, View.GONE);
			notificationView.setViewVisibility(R.id.notify_btn_pause, View.VISIBLE);
		}
		if(mNotification != null) {
			notificationManager.notify(NOTIFICATION_ID, mNotification);
			// The state broadcast goes out only when a notification exists.
			sendState(showPlay);
		} else{
			Log.d("restart_updateRemote","mNotification = null");
			restartApp();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onDestroy() {
		// Ticks are stopped before the player is released, since sendMediaPosition calls into it.
		handler.removeCallbacks(sendUpdatesToUI);
		mPlayer.release();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(teleListener, PhoneStateListener.LISTEN_NONE);
		// Listeners are unregistered according to the current flags.
		if(isSensorOn && isSensorProximityOn){
			mSensorManager.unregisterListener(proximitySensorEventListener);
		}
		if(isSensorOn && isSensorShakeOn){
			mSensorManager.unregisterListener(mShakeDetector);
		}
	}
	// TeleListener
	private class TeleListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(final int state,
									   final String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				// When the call ends, playback resumes only if a call paused it.
				case TelephonyManager.CALL_STATE_IDLE:
					if(wasPlaying){
						playSong();
					}
					wasPlaying = false;
					isCalling = false;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// On an incoming ring, playback is paused and remembered so IDLE can resume
					// it.
					if(isPlaying()) {
						pauseSong();
						wasPlaying = true;
					}else{
						wasPlaying = false;
					}
					isCalling = true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// OFFHOOK without ringing first is an outgoing call, so playback pauses here;
					// after a ring, RINGING already handled it.
					if(!isCalling) {
						if(isPlaying()) {
							pauseSong();
							wasPlaying = true;
						}else{
							wasPlaying = false;
						}
					}
					break;
			}
		}
	}

}
