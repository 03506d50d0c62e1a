package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's API: trick-play speed (multiplier), direction (1 forward, -1
 * backwards), frame rate of the output and the file time it starts from.
 */
public class FastPlaySettings
{
	private double multiplier;
	private int direction;
	private double fps;
	private long startTC;

	public FastPlaySettings(double multiplier, int direction, double fps, long startTC)
	{
		this.multiplier = multiplier;
		this.direction = direction;
		this.fps = fps;
		this.startTC = startTC;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}
}
