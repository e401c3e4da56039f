/*
 * Builds Gson instances that share one date pattern, and reads a whole InputStream into a String.
 */
package ru.raltenor.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class GsonUtils {

    /**
     * Allows at most one whitespace character in each gap, so "{}" and " { } " match but "{  }"
     * with two spaces does not; the array pattern follows the same rule with brackets.
     */
    private final static Pattern EMPTY_OBJECT_PATTERN = Pattern.compile("^\\s?\\{\\s?\\}\\s?$");
    private final static Pattern EMPTY_ARRAY_PATTERN = Pattern.compile("^\\s?\\[\\s?\\]\\s?$");

    public static Gson getGson() {
        return createGsonBuilder().create();
    }

    public static GsonBuilder createGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return builder;
    }

    public static String readStream(InputStream is) throws IOException
    {
        // Decodes with the platform default charset and leaves the stream open, so closing it
        // stays with the caller.
        InputStreamReader reader = new InputStreamReader(is);
        StringBuilder stringBuilder = new StringBuilder();
        char[] buffer = new char[1024];
        int count;
        while ((count = reader.read(buffer)) > 0)
        {
            stringBuilder.append(buffer, 0, count);
        }
        return stringBuilder.toString();
    }
}
