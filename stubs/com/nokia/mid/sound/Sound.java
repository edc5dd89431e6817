/*
 * Stand-in for the Nokia sound API, which no registry serves: a silent sound device. It keeps
 * the play and stop state the game asks for; no audio is made.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;
	// 0 playing, 1 stopped: the codes the game reads
	private int state = 1;

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
		state = 0;
	}

	public void stop()
	{
		state = 1;
	}

	public int getState()
	{
		return state;
	}

	public void setGain(int gain)
	{
	}
}
