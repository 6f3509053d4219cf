package com.talrolio.engine.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sound effects (SoundPool), music and voice (one MediaPlayer each) and videos, all from assets,
 * and the visualizer that hands the music's sound level to native.
 */
public class AudioSystem implements SoundLevelUpdateable {

	private static final String TAG = "audioSystem";
	private static final int MAX_SOUND_STREAMS = 8;
	private static final int MEASUREMENT_INTERVAL_MILLIS = 100;

	private Context context_;
	private libActivity activity_;
	private SoundPool soundPool_ = null;
	private MediaPlayer musicPlayer_ = null;
	private MediaPlayer voicePlayer_ = null;
	// made here: SamplingSoundMeter needs a looper, and native calls in on the render thread
	private SamplingSoundMeter soundMeter_;
	private boolean visualizerEnabled_ = false;

	static native void nativeSoundLevel(float value);

	public AudioSystem(Context context, libActivity activity)
	{
		context_ = context;
		activity_ = activity;
		soundMeter_ = new SamplingSoundMeter(this);
	}

	/**
	 * The SoundPool is made by the first load, for that stream type. The asset is copied to the
	 * cache directory and loaded by path, since openFd can't open an asset that is stored
	 * compressed. Returns 0 when the asset can't be read.
	 */
	public int soundLoad(String filepath, int streamType)
	{
		if(soundPool_ == null)
		{
			soundPool_ = new SoundPool(MAX_SOUND_STREAMS, streamType, 0);
		}
		File file = new File(context_.getCacheDir(), filepath);
		try
		{
			file.getParentFile().mkdirs();
			InputStream in = context_.getAssets().open(filepath);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "soundLoad cannot read " + filepath);
			return 0;
		}
		return soundPool_.load(file.getPath(), 1);
	}

	public int soundPlay(int soundId, float volumeLeft, float volumeRight)
	{
		if(soundPool_ == null)
		{
			return 0;
		}
		return soundPool_.play(soundId, volumeLeft, volumeRight, 1, 0, 1.0f);
	}

	public void soundStop(int streamId)
	{
		if(soundPool_ != null)
		{
			soundPool_.stop(streamId);
		}
	}

	public void soundUnload(int soundId)
	{
		if(soundPool_ != null)
		{
			soundPool_.unload(soundId);
		}
	}

	public void soundVolume(int streamId, float volume)
	{
		if(soundPool_ != null)
		{
			soundPool_.setVolume(streamId, volume, volume);
		}
	}

	/**
	 * A prepared player for the asset, or null when it can't be opened or prepared.
	 */
	private MediaPlayer openPlayer(String filename, boolean loop)
	{
		MediaPlayer player = new MediaPlayer();
		try
		{
			AssetFileDescriptor afd = context_.getAssets().openFd(filename);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setLooping(loop);
			player.prepare();
		}
		catch (IOException e)
		{
			Log.e(TAG, "cannot play " + filename);
			player.release();
			return null;
		}
		return player;
	}

	public boolean musicPlay(String filename, boolean loop)
	{
		musicStop();
		musicPlayer_ = openPlayer(filename, loop);
		if(musicPlayer_ == null)
		{
			return false;
		}
		musicPlayer_.start();
		if(visualizerEnabled_)
		{
			soundMeter_.Start(musicPlayer_.getAudioSessionId(), MEASUREMENT_INTERVAL_MILLIS);
		}
		return true;
	}

	public void musicPause()
	{
		if(musicPlayer_ != null)
		{
			musicPlayer_.pause();
		}
	}

	public void musicResume()
	{
		if(musicPlayer_ != null)
		{
			musicPlayer_.start();
		}
	}

	public void musicStop()
	{
		if(musicPlayer_ != null)
		{
			soundMeter_.Stop();
			musicPlayer_.stop();
			musicPlayer_.release();
			musicPlayer_ = null;
		}
	}

	public void musicVolume(float volume)
	{
		if(musicPlayer_ != null)
		{
			musicPlayer_.setVolume(volume, volume);
		}
	}

	public boolean voicePlay(String filename, boolean loop)
	{
		voiceStop();
		voicePlayer_ = openPlayer(filename, loop);
		if(voicePlayer_ == null)
		{
			return false;
		}
		voicePlayer_.start();
		return true;
	}

	public void voicePause()
	{
		if(voicePlayer_ != null)
		{
			voicePlayer_.pause();
		}
	}

	public void voiceResume()
	{
		if(voicePlayer_ != null)
		{
			voicePlayer_.start();
		}
	}

	public void voiceStop()
	{
		if(voicePlayer_ != null)
		{
			voicePlayer_.stop();
			voicePlayer_.release();
			voicePlayer_ = null;
		}
	}

	public void voiceVolume(float volume)
	{
		if(voicePlayer_ != null)
		{
			voicePlayer_.setVolume(volume, volume);
		}
	}

	/**
	 * Plays the asset on a SurfaceView laid over the game on the overlay layout; the view is
	 * removed when the video completes. False when there is no overlay or the asset can't be played.
	 */
	public boolean videoPlay(String filename)
	{
		final RelativeLayout layout = activity_.getRelativeParentLayout();
		if(layout == null)
		{
			return false;
		}
		final MediaPlayer player = openPlayer(filename, false);
		if(player == null)
		{
			return false;
		}
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final SurfaceView view = new SurfaceView(activity_);
				view.setZOrderMediaOverlay(true);
				view.getHolder().addCallback(new SurfaceHolder.Callback() {
					public void surfaceCreated(SurfaceHolder holder) {
						player.setDisplay(holder);
					}
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					}
					public void surfaceDestroyed(SurfaceHolder holder) {
					}
				});
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						layout.removeView(view);
						mp.release();
					}
				});
				layout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				player.start();
			}
		});
		return true;
	}

	/**
	 * Runs the sound meter on the music's audio session, and while enabled on that of each music
	 * played next; answers whether it runs now.
	 */
	public boolean enableVisualizer(boolean enable)
	{
		visualizerEnabled_ = enable;
		soundMeter_.Stop();
		boolean on = enable && musicPlayer_ != null;
		if(on)
		{
			soundMeter_.Start(musicPlayer_.getAudioSessionId(), MEASUREMENT_INTERVAL_MILLIS);
		}
		return on;
	}

	@Override
	public void setSoundValue(float value)
	{
		nativeSoundLevel(value);
	}
}
