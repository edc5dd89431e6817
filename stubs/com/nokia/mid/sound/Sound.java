/*
 * Stand-in for the Nokia sound API, which no registry serves: a silent sound device. It keeps
 * the play and stop state the game asks for; no audio is made.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = SOUND_STOPPED;
	}

	public int getState()
	{
		return state;
	}

	public void setGain(int gain)
	{
	}
}
