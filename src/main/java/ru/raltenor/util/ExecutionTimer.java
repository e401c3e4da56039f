/*
 * Measures wall-clock milliseconds from the last restart to logElapsed and writes the result
 * through Logger.error, so nothing appears unless Logger's level is CONSOLE.
 */
package ru.raltenor.util;

public class ExecutionTimer
{
	public static final String TAG = ExecutionTimer.class.getSimpleName();
	private String name;
	private long startTime;

	public ExecutionTimer(String name, boolean startNow)
	{
		this.name = name;
		if (startNow)
		{
			restart();
		}
	}

	public void restart()
	{
		startTime = System.currentTimeMillis();
	}

	public void logElapsed()
	{
		long endTime = System.currentTimeMillis();
		long duration = endTime-startTime;
		Logger.error(TAG, "The execution time of " + name + " was " + duration + " milliseconds. ");
	}
}
