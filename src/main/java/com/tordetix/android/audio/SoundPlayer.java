package com.tordetix.android.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tordetix.android.GameActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.a.host.ActivityHost;

/**
 * Wraps one MediaPlayer for a named sound. It enters the shared players list only when play() is
 * called, and dispose() removes it.
 */
public class SoundPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener {

	public MediaPlayer mp;
	public int originX, originY;

	/**
	 * Shared registry of playing sounds. pauseAll, stopAll, resumeAll, play and dispose all
	 * synchronize on this Vector, so the list cannot change while one of them runs.
	 */
	public static Vector players = new Vector();
	public static boolean muted = false;
	public static boolean paused = false;
	public static boolean enabled = false;

	/**
	 * Loads a new SoundPlayer that will play the given sound.
	 * @param name The name of the sound resource to play.
	 */
	public SoundPlayer(String name) {
		// If the sound cannot be provided, f is null, the stream constructor throws, and the catch
		// leaves mp null. pause, stop and start check for that.
		File f = getLocalFile(name);
		FileDescriptor fd;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			fd = fis.getFD();
			mp = new MediaPlayer();
			mp.setDataSource(fd);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mp.setOnBufferingUpdateListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			// Playback is prepared asynchronously by play(), so the sound actually starts in
			// onPrepared.
			mp.setOnPreparedListener(this);
			

		} catch (Exception ex) {
			ex.printStackTrace();
			if (mp != null) {
				mp.release();
				mp = null;
			}
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Pauses all registered SoundPlayers.
	 */
	public static void pauseAll() {
		synchronized (players) {
			// The size is read once; holding the lock keeps play() and dispose() from changing the
			// list during the loop.
			for (int i = 0, count = players.size(); i < count; ++i) {
				SoundPlayer player = (SoundPlayer) players.elementAt(i);
				player.pause();
			}
		}
	}

	/**
	 * Stops all the SoundPlayers from playing.
	 */
	public static void stopAll() {
		synchronized (players) {
			for (int i = 0, count = players.size(); i < count; ++i) {
				SoundPlayer player = (SoundPlayer) players.elementAt(i);
				player.stop();
			}
		}
	}

	/**
	 * Starts all registered SoundPlayers.
	 */
	public static void resumeAll() {
		synchronized (players) {
			for (int i = 0, count = players.size(); i < count; ++i) {
				SoundPlayer player = (SoundPlayer) players.elementAt(i);
					player.start();
			}
		}
	}

	/**
	 * Returns a local copy of the named sound resource, extracting it first if
	 * needed, or null if it cannot be provided.
	 */
	public File getLocalFile(String name) {
		File localFile = new File(GameActivity.filesDir, name);
		// The sound is extracted only when no file exists yet; an existing file is returned as it
		// is.
		if (!localFile.exists()) {
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;

			try {
				localFile.createNewFile();
				fos = ActivityHost.activity.openFileOutput(name,
						ActivityHost.activity.MODE_PRIVATE);
				bos = new BufferedOutputStream(fos);
				byte[] fileData = GameActivity.instance.loadResourceBytes(name);
				// A missing resource makes the method return null.
				if (fileData == null) {
					localFile.delete();
					localFile = null;
				} else {
					bos.write(fileData, 0, fileData.length);
					bos.flush();
				}
			} catch (Exception ex) {
				localFile.delete();
				localFile = null;
			} finally {
				try {
					if (bos != null)
						bos.close();
					if (fos != null)
						fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return localFile;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer player) {
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Runs once prepareAsync completes, so every prepared sound starts playing whatever its
		// looping setting.
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		return false;
	}

	/**
	 * Stores the origin and sets the music stream volume, lowered by half the
	 * distance of the origin from the reference point.
	 * @param gameVolume The volume in percent.
	 * @param originX The x-coordinate of the origin in pixels.
	 * @param originY The y-coordinate of the origin in pixels.
	 */
	public void updateVolume(int gameVolume, int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
		// Example: a 480x320 game with origin (450, 280) gives dx 30 and dy 40. The radius is 50,
		// halved to 25, so gameVolume 80 becomes 55 percent.
		int dx = GameActivity.instance.getGameWidth() - originX;
		int dy = GameActivity.instance.getGameHeight() - originY;
		int radius = (int) Math.sqrt((dx * dx) + (dy * dy));
		radius >>= 1;
		int newVolume = gameVolume - radius;
		// Multiplies before dividing so that integer division does not truncate the percent. With
		// maxVolume 15, 55 percent sets level 8. The music stream is global, so this changes the
		// volume for all players.
		GameActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume
				* GameActivity.maxVolume / 100, 0);
	}

	/**
	 * Plays the sound.
	 * @param repeat A boolean indicating whether or not to repeat the sound
	 *            endlessly.
	 */
	public void play(boolean repeat) {
		synchronized (players) {
			mp.setLooping(repeat);
			// A repeated call stops the player and prepares it again; it is listed only once.
			boolean listed = players.contains(this);
			if (listed) {
				mp.stop();
			}
			mp.prepareAsync();
			if (!listed) {
				players.add(this);
			}
		}
	}

	/**
	 * Pauses the sound.
	 */
	public void pause() {
		if (mp != null) {
			mp.pause();
		}
	}

	/**
	 * Stops the sound.
	 */
	public void stop() {
		if (mp != null) {
			mp.stop();
		}
	}

	/**
	 * Starts or resumes playback.
	 */
	public void start() {
		if (mp != null) {
			
			mp.start();
		}
	}

	/**
	 * Determines whether the SoundPlayer will loop.
	 */
	public boolean isLooping() {
		return mp.isLooping();
	}

	/**
	 * Determines whether the SoundPlayer is playing.
	 */
	public boolean isPlaying() {
		return mp.isPlaying();
	}

	/**
	 * Resets the underlying media player.
	 */
	public void reset() {
		mp.reset();
	}

	/**
	 * Returns the current position in the sound in milliseconds.
	 */
	public int getPosition() {
		return mp.getCurrentPosition();
	}

	/**
	 * Returns the duration of the sound in milliseconds.
	 */
	public int getDuration() {
		return mp.getDuration();
	}

	/**
	 * Returns the volume of the sound.
	 */
	public int getVolume() {
		// Converts the stream level back to percent. Level 8 of 15 gives 53.
		return GameActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
				/ GameActivity.maxVolume;
	}

	/**
	 * Releases any resources associated with the SoundPlayer. The SoundPlayer
	 * can not be used after a dispose operation has been performed.
	 */
	public void dispose() {
		synchronized (players) {
			mp.stop();
			// After release the native player is gone, and mp must not be used again.
			mp.release();
			players.remove(this);
		}
	}

	public void seekTo(int milliseconds) {
		mp.seekTo(milliseconds);
	}

}
