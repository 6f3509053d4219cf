package com.talrolio.engine.library;

/**
 * Receives the sound level that SamplingSoundMeter measures.
 */
public interface SoundLevelUpdateable {

	void setSoundValue(float value);
}
