/*
 * Drives the static audio calls on libActivity under Robolectric and checks the shadow media
 * objects they leave behind. setUp gives every media source a one-second length and records each
 * MediaPlayer as it is created, so state(i) reads the i-th player made during the test: music
 * first, then voice or a replacement. Sound effects are checked through the SoundPool inside
 * audioSystem_, reached by reflection. The visualizer tests read the meter's Visualizer and
 * Equalizer the same way, feed a fake waveform, and compare the level line recorded in
 * EngineCalls.LINES.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.talrolio.engine.stub.EngineCalls;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.ShadowVisualizer.VisualizerSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	private libActivity activity;
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp()
	{
		activity = ActivityFixture.create();
		// the shadow media host plays every source for one second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		// Index 0 is the first player created after setUp, so the indexes each test uses depend on
		// the order of its play calls.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private static Visualizer visualizer()
	{
		// The lookup goes by private field names, so renaming soundMeter_ or visualizer breaks it
		// at run time, not at compile time. It yields null when no visualizer is held, as the last
		// test expects after musicStop.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(libActivity.audioSystem_, "soundMeter_"), "visualizer");
	}

	private State state(int player)
	{
		return shadowOf(players.get(player)).getState();
	}

	@Test
	public void musicPlaysLoopingAndIsPausedResumedVolumedStopped()
	{
		assertTrue(libActivity.musicPlay("tone.wav", true));
		MediaPlayer music = players.get(0);
		assertTrue(music.isLooping());
		assertEquals(State.STARTED, state(0));
		libActivity.musicPause();
		assertEquals(State.PAUSED, state(0));
		libActivity.musicResume();
		assertEquals(State.STARTED, state(0));
		libActivity.musicVolume(0.5f);
		// The single volume value lands on both channels.
		assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);
		assertEquals(0.5f, shadowOf(music).getRightVolume(), 0);
		libActivity.musicStop();
		assertEquals(State.END, state(0));
	}

	@Test
	public void secondMusicReplacesTheFirstAndMissingMusicAnswersFalse()
	{
		libActivity.musicPlay("tone.wav", true);
		assertTrue(libActivity.musicPlay("tone.wav", false));
		// Starting new music ends the first player instead of pausing it, and the replacement is a
		// new player at index 1.
		assertEquals(State.END, state(0));
		assertEquals(State.STARTED, state(1));
		assertFalse(players.get(1).isLooping());
		// A missing asset still ends the current music before answering false, so nothing is left
		// playing.
		assertFalse(libActivity.musicPlay("missing.wav", false));
		assertEquals(State.END, state(1));
	}

	@Test
	public void voicePlaysBesideMusic()
	{
		libActivity.musicPlay("tone.wav", true);
		// The voice is the second player created, so it sits at index 1 beside the music at index
		// 0.
		assertTrue(libActivity.voicePlay("tone.wav", false));
		libActivity.voiceVolume(0.25f);
		assertEquals(0.25f, shadowOf(players.get(1)).getLeftVolume(), 0);
		libActivity.voicePause();
		assertEquals(State.PAUSED, state(1));
		libActivity.voiceResume();
		assertEquals(State.STARTED, state(1));
		libActivity.voiceStop();
		assertEquals(State.END, state(1));
		// Stopping the voice leaves the music player running.
		assertEquals(State.STARTED, state(0));
	}

	@Test
	public void soundEffectIsLoadedFromAssetsAndPlayedAtItsVolumes()
	{
		int soundId = libActivity.soundLoad("tone.wav", AudioManager.STREAM_MUSIC);
		assertNotEquals(0, soundId);
		assertNotEquals(0, libActivity.soundPlay(soundId, 0.5f, 0.25f));
		// The asset is copied into the cache directory under its own name, and the pool plays from
		// that file path.
		File loaded = new File(activity.getCacheDir(), "tone.wav");
		assertEquals(364, loaded.length());
		SoundPool pool = ReflectionHelpers.getField(libActivity.audioSystem_, "soundPool_");
		// The Playback fields are sound id, left volume, right volume, priority 1, loop 0 and rate
		// 1.0, so soundPlay's two volumes land as left 0.5 and right 0.25.
		assertEquals(Arrays.asList(new Playback(soundId, 0.5f, 0.25f, 1, 0, 1.0f)),
				shadowOf(pool).getPathPlaybacks(loaded.getPath()));
		// A missing asset yields 0, the same value soundPlay gives when nothing is played.
		assertEquals(0, libActivity.soundLoad("missing.wav", AudioManager.STREAM_MUSIC));
	}

	@Test
	public void soundCallsBeforeTheFirstLoadDoNothing()
	{
		// No pool exists yet, so volume, stop and unload must return quietly, and play must answer
		// 0.
		libActivity.soundVolume(1, 0.5f);
		libActivity.soundStop(1);
		libActivity.soundUnload(1);
		assertEquals(0, libActivity.soundPlay(1, 1, 1));
	}

	@Test
	public void videoShowsOnTheOverlayUntilItCompletes()
	{
		RelativeLayout overlay = new RelativeLayout(activity);
		// The static overlay layout is replaced by a plain one so the test can count its children.
		libActivity.matchParentLayout_ = overlay;
		assertTrue(libActivity.videoPlay("intro.mp4"));
		assertEquals(1, overlay.getChildCount());
		assertTrue(overlay.getChildAt(0) instanceof SurfaceView);
		assertEquals(State.STARTED, state(0));
		// Advancing the main looper by the one-second length set in setUp lets the player
		// complete, and completion removes the surface again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, overlay.getChildCount());
		assertFalse(libActivity.videoPlay("missing.mp4"));
	}

	@Test
	public void visualizerHandsTheMusicLevelToNative()
	{
		// No music is playing, so the visualizer has nothing to attach to and enabling answers
		// false.
		assertFalse(libActivity.enableVisualizer(true));
		libActivity.musicPlay("tone.wav", true);
		assertTrue(libActivity.enableVisualizer(true));
		Visualizer visualizer = visualizer();
		shadowOf(visualizer).setSource(new VisualizerSource() {
			@Override
			public int getWaveForm(byte[] waveform) {
				Arrays.fill(waveform, (byte) 64);
				return Visualizer.SUCCESS;
			}
		});
		// Worked: every sample is 64 against a middle of 128, so the level is 20 * log10(64 / 128)
		// = -6.0206 dB, and that is the only line recorded.
		shadowOf(visualizer).triggerDataCapture();
		// the waveform is 8-bit unsigned mono: 64 is half the full scale below the middle, 128
		assertEquals(Arrays.asList("nativeSoundLevel -6.0206"), EngineCalls.LINES);
		// Disabling answers false. The direct MeasureDecibels check below expects 20 * log10(4224
		// / 32767), about -17.79 dB, for the single sample 0x1080 = 4224 against the 16-bit full
		// scale 32767.
		assertFalse(libActivity.enableVisualizer(false));
		// a 16-bit sample is little-endian: 0x80 then 0x10 is 0x1080
		assertEquals(20 * Math.log10(0x1080 / 32767.0),
				new SamplingSoundMeter(null).MeasureDecibels(new byte[] {(byte) 0x80, 0x10}, 2, 16, 1), 1e-9);
	}

	@Test
	public void visualizerFollowsTheNextMusicAndStopsWithIt()
	{
		libActivity.musicPlay("tone.wav", true);
		assertTrue(libActivity.enableVisualizer(true));
		Visualizer first = visualizer();
		// The equalizer is read now because the next musicPlay replaces the meter's fields.
		Equalizer firstEqualizer = ReflectionHelpers.getField(ReflectionHelpers.getField(libActivity.audioSystem_, "soundMeter_"), "equalizer");
		libActivity.musicPlay("tone.wav", true);
		assertNotNull(visualizer());
		// The meter is rebuilt for the new player rather than kept.
		assertNotSame(first, visualizer());
		assertThrows(IllegalStateException.class, firstEqualizer::getEnabled);	// the first equalizer is released
		libActivity.musicStop();
		// Stopping the music sets the visualizer field to null.
		assertNull(visualizer());
	}
}
