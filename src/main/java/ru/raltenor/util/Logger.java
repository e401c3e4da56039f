/*
 * Routes log calls to android.util.Log according to one static level shared by all methods: only
 * CONSOLE writes anything, while FLURRY and NONE drop every message. setLevel changes the level
 * for all later calls. logJson pretty-prints through formatJson before splitting its output into
 * chunks.
 */
package ru.raltenor.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Logger {
	
	public enum LogLevel { CONSOLE, FLURRY, NONE };
	
	/**
	 * Logging is off until setLevel picks another level. FLURRY and NONE produce no output.
	 */
	private static LogLevel level = LogLevel.NONE;
	
	public static void logJson(String tag, String message)
	{
		switch(level)
		{
			case CONSOLE:
				// formatJson runs only at CONSOLE level, so the parsing cost is skipped when
				// logging is off.
				String output = formatJson(message);
				// try print in pieces, otherwise the message may be cut
				while (output.length() > 0)
				{
					// A 2500-character output is written as three entries of 1000, 1000 and 500
					// characters.
					final int CHUNK_SIZE = 1000;
					int splitPoint = Math.min(output.length(), CHUNK_SIZE);
					Log.d(tag, output.substring(0, splitPoint));
					output = output.substring(splitPoint, output.length());
				}
				break;
			case FLURRY:
				break;
		}
	}
	
	private static String formatJson(String input)
	{
		try
		{
			// Input starting with { is parsed as an object and anything else as an array, each
			// indented by two spaces; text that fails to parse is reported and returned unchanged.
			if ( input.startsWith("{"))
			{
				JSONObject obj = new JSONObject(input);
				return obj.toString(2);
			}
			else
			{
				JSONArray array = new JSONArray(input);
				return array.toString(2);
			}
		}
		catch (JSONException e)
		{
			reportException(e);
		}
		return input;
	}
	
	public static void setLevel(LogLevel newLevel)
	{
		level = newLevel;
	}

	public static void info(String tag, String message)
	{
		switch(level)
		{
			case CONSOLE:
				Log.i(tag, message);
				break;
			case FLURRY:
				break;				
		}
	}
	
	
	public static void debug(String tag, String message)
	{
		switch(level)
		{
			case CONSOLE:
				Log.d(tag, message);
				break;
			case FLURRY:
				break;
		}
	}
	
	/**
	 * Blocks the calling thread for about 50 ms before and after the entry, about 100 ms in all,
	 * and only at CONSOLE level.
	 */
	public static void debugPaced(String tag, String message)
	{
		switch (level) {
			case CONSOLE:
				sleepBriefly();
				Log.d(tag, message);
				sleepBriefly();
				break;
		}
	}

	private static void sleepBriefly() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// no op
		}
	}

	public static void warn(String tag, String message)
	{
		switch(level)
		{
			case CONSOLE:
				Log.w(tag, message);
				break;
			case FLURRY:
				break;				
		}
	}
	
	public static void warnWithThrowable(String tag, String message, Throwable t)
	{
		switch(level)
		{
			case CONSOLE:
				Log.w(tag, message, t);
				break;
			case FLURRY:
				break;				
		}
	}	
	
	
	public static void error(String tag, String message)
	{
		switch(level)
		{
			case CONSOLE:
				Log.e(tag, message);
				break;
			case FLURRY:
				break;				
		}
	}
	
	public static void errorWithThrowable(String tag, String message, Throwable t)
	{
		switch(level)
		{
			case CONSOLE:
				Log.e(tag, message, t);
				break;
			case FLURRY:
				break;				
		}
	}
	
	public static void reportException(Throwable t) {
        switch (level) {
            case CONSOLE:
                t.printStackTrace();
                break;
        }
    }

	public static void verbose(String tag, String message)
	{
		switch (level) {
			case CONSOLE:
				Log.v(tag, message);
				break;
		}
	}

	/**
	 * Works at every level, since it only formats the trace and writes nothing.
	 */
	public static String getStackTraceText(Throwable t)
	{
		return Log.getStackTraceString(t);
	}
}
