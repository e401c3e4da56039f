/*
 * Builds ReasonException values either from a numeric type and a server text or from a caught
 * throwable. It reads getReasonText against the Robolectric application context. The first test
 * walks the typed cases, including the auth and fatal flags and a description set on the
 * exception. The second passes three causes with no type at all.
 */
package ru.raltenor.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.stream.MalformedJsonException;

import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which message an error shows: the server's own text, a fixed text by error type, or one by the
 * kind of failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ReasonExceptionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String text(ReasonException e) {
        return e.getReasonText(context);
    }

    @Test
    public void serverErrorTypesPickTheirMessage() {
        // Type 6 has its own fixed text, so the server's text is dropped.
        assertEquals("Неверный логин или пароль", text(new ReasonException(6, "ignored")));
        // Type 1000 shows the server's text unchanged.
        assertEquals("Текст сервера", text(new ReasonException(1000, "Текст сервера")));
        // With type 5 the fixed text shows only while the server's text is empty; the next case
        // gives text, which then wins. The same type marks the error as needing login and as
        // fatal.
        ReasonException expired = new ReasonException(5, "");
        assertEquals("Сессия истекла, войдите снова", text(expired));
        assertTrue(expired.isAuthRequired() && expired.isFatal());
        assertEquals("Срок вышел", text(new ReasonException(5, "Срок вышел")));
        // This type maps "Not Found" to a fixed unavailability text and is not fatal.
        ReasonException http = new ReasonException(2404, "Not Found");
        assertEquals("Сервер временно недоступен. Попробуйте позже", text(http));
        assertFalse(http.isFatal());
        // A description assigned on the exception overrides the fixed text chosen by the type.
        http.description = "Своё описание";
        assertEquals("Своё описание", text(http));
    }

    @Test
    public void failuresPickTheirMessage() {
        // Without a type, the cause's class decides: a missing host, malformed JSON and any other
        // exception each map to a different text.
        assertEquals("Нет соединения с интернетом", text(new ReasonException(new UnknownHostException("x"))));
        assertEquals("Сервер недоступен", text(new ReasonException(new MalformedJsonException("x"))));
        assertEquals("Произошла ошибка", text(new ReasonException(new IllegalStateException())));
    }
}
