/*
 * Measures the loudness of an audio session and pushes it, in decibels, to a SoundLevelUpdateable.
 * Start attaches a Visualizer and an Equalizer to the session, and each waveform capture is turned
 * into an RMS decibel level by MeasureDecibels. When usingMeasurement_ is true, a Handler-driven
 * sampler also polls the Visualizer's peak measurement at a fixed interval. Stop releases the
 * effects, and Start calls it first, so only one set of effects is held at a time.
 */
package com.talrolio.engine.library;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.util.Log;

public class SamplingSoundMeter {

	private static final String TAG = "SamplingSoundMeter";

	private Visualizer visualizer;
	private Equalizer equalizer;
	/**
	 * Bound to the constructing thread's Looper; the sampler reposts itself through it.
	 */
	private Handler handler = new Handler();
	private Runnable sampler;
	private SoundLevelUpdateable updateable;
	/**
	 * Enables the polling sampler alongside waveform callbacks; the constructor sets it to false.
	 */
	private boolean usingMeasurement_;
	
	public SamplingSoundMeter(SoundLevelUpdateable updateable)
	{
		this.updateable = updateable;
		usingMeasurement_ = false;
	}
	
	/**
	 * The peak is divided by 32767 and made positive before conversion; for example, a peak of
	 * 16384 gives about 0.5, which is roughly -6 dB.
	 */
	private void updateMeasurement()
	{
		if(visualizer != null)
		{
			Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
			visualizer.getMeasurementPeakRms( measurement );
			double rmsScaled = measurement.mPeak / 32767.0;
			if(rmsScaled < 0)
			{
				rmsScaled = -rmsScaled;
			}
			double decibel = 20.0 * Math.log10(rmsScaled);
			Log.v(TAG, "Rms " + measurement.mRms + "rmsScaled " + rmsScaled + " decibel " + decibel);
			this.updateable.setSoundValue((float)decibel);
		}
	}

	
	private void updateVisualizer(byte[] bytes)
	{
		if(visualizer != null)
		{
			Log.v(TAG, "UpdateVisualizer");
			// Waveform captures are treated as 8-bit unsigned mono samples.
			this.updateable.setSoundValue((float)MeasureDecibels(bytes, bytes.length, 8, 1));
		}
	}
	
	/**
	 * Returns the RMS level in decibels relative to full scale, usually at or below 0. It also
	 * returns 0.0 for missing or malformed input and for pure silence.
	 */
	public double MeasureDecibels(byte[] sampleBuffer, int bufferLength, int bitDepth, int channelCount)
	{
		if ((null == sampleBuffer) || (0 == bufferLength))
		{
			Log.v(TAG, "Missing samples to measure.");
			return 0.0;
		}

		if ((8 != bitDepth) && (16 != bitDepth))
		{
			Log.v(TAG, "Only 8 and 16 bit samples allowed.");
			return 0.0;
		}

		int bytesPerSample = (bitDepth / 8);
		int bytesPerFrame = (bytesPerSample * channelCount);

		// Rejects buffers that end partway through a frame, for example 3 bytes of 16-bit mono.
		if (0 != (bufferLength % bytesPerFrame))
		{
			Log.v(TAG, "Non-integral number of bytes passed for given audio format.");
			return 0.0;
		}

		double mean = 0;

		for (int index = 0; index < bufferLength; index += bytesPerFrame)
		{
			double frameValue = 0.0;

			for (int channel = 0; channel < channelCount; ++channel)
	        {
				int i = index + (channel * bytesPerSample);

				if (bitDepth == 8)
				{
					// Unsigned 8-bit, where 128 is silence: 0xFF maps to about 0.99 and 0x00 maps
					// to -1.
					frameValue += (((sampleBuffer[i] & 0xFF) - 128) / 128.0);
				}
				else
				{
					// Little-endian 16-bit, with an unsigned low byte and a signed high byte; for
					// example, 0x00,0x40 gives 16384/32767, about 0.5.
					frameValue += (((sampleBuffer[i] & 0xFF) + (sampleBuffer[i + 1] * 256)) / 32767.0);
				}
			}

			// Channels are averaged before squaring, so channels in opposite phase cancel out.
			frameValue /= channelCount;

			mean += (frameValue * frameValue);
		}

		int frameCount = (bufferLength / bytesPerFrame);

		mean /= frameCount;

		double rootMeanSquare = Math.sqrt(mean);

		double decibels = 0.0;
		// Skips log10(0), which would be negative infinity.
		if (rootMeanSquare != 0.0)
		{
			decibels = (20.0 * Math.log10(rootMeanSquare));
		}

		return decibels;
	}
	
	/**
	 * Any earlier effects are released first. If the Visualizer cannot be created, the method logs
	 * and leaves the meter idle.
	 */
	public void Start(int sessionId, final int measurementIntervalMillis)
	{
		Stop();

		Log.v(TAG, "SamplingSoundMeter creating visualizer");
		try 
		{
			visualizer = new Visualizer(sessionId);
			equalizer = new Equalizer (0, sessionId);
		}
		catch (IllegalArgumentException e)
		{
			Log.v(TAG, "Visualizer not found");        	
		}
		catch (UnsupportedOperationException e)
		{
			Log.v(TAG, "Visualizer effect library not loaded");
		}
		if(visualizer != null)
		{
			visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
			// Uses the largest supported capture size at half the maximum capture rate, with
			// waveform capture only.
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			visualizer.setDataCaptureListener(
					new Visualizer.OnDataCaptureListener() {
						public void onWaveFormDataCapture(Visualizer visualizer,
								byte[] bytes, int samplingRate) {
							updateVisualizer(bytes);
						}
						public void onFftDataCapture(Visualizer visualizer,
								byte[] bytes, int samplingRate) {
						}
					}, Visualizer.getMaxCaptureRate() / 2, true, false);
			
			// create the sampler which updates the volume levels via the measurement api
			if(usingMeasurement_)
			{
				// Reposts itself after each reading, so it keeps running until Stop removes it.
				sampler = new Runnable() {
					public void run() {
						updateMeasurement();
						handler.postDelayed(sampler, measurementIntervalMillis);
					}
				};
			}

			visualizer.setEnabled(true);
			if(equalizer != null)
			{
				equalizer.setEnabled(true);
			}
			if(usingMeasurement_)
			{
				sampler.run();
			}
			
			Log.v(TAG, "Finished starting SamplingSoundMeter");
		}
	}
	
	/**
	 * Does nothing when no Visualizer is held, so repeated calls have no effect.
	 */
	public void Stop()
	{
		if(visualizer != null)
		{
			Log.v(TAG, "Stop SampleSoundMeter");
			if(usingMeasurement_)
			{
				handler.removeCallbacks(sampler);
			}
			visualizer.release();
			visualizer = null;
			if(equalizer != null)
			{
				equalizer.release();
				equalizer = null;
			}
		}
	}
}
