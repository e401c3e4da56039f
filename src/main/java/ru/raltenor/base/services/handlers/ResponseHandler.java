package ru.raltenor.base.services.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.raltenor.base.database.TableMapper;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.base.services.request.BaseRequest;
import ru.raltenor.util.GsonUtils;
import ru.raltenor.util.Logger;

/**
 * Базовый класс обработчика ответа.
 * Для кеширование ответов использовать {@link BatchHandler} или {@link BulkInsertHandler}
 */
public abstract class ResponseHandler<Response> {
    private Context context;

    /**
     * Stored untyped. getResult casts it unchecked, so a wrong type fails only where the caller
     * uses the value.
     */
    private Object result;

    private BaseRequest request;

    private Map<String,TableMapper> mappers = new HashMap<>();

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public BaseRequest getRequest() {
        return request;
    }

    public void setRequest(BaseRequest request) {
        this.request = request;
    }

    /**
     * проверить есть ли данные для текущего запроса
     */
    public boolean hasData() {
        // The base handler never reports cached data.
        return false;
    }


    /**
     * обработать результат
     *
     * @param stream - поток, в который пришел ответ
     * @return - результат разбора данного ответа
     */
    public Response parseStream(InputStream stream) {
        try {
            return parseString(GsonUtils.readStream(stream));
        } catch (IOException e) {
            // Read failures are rethrown unchecked as ReasonException.
            throw new ReasonException(e);
        }
    }


    /**
     * ответ, создаваемый вручную; по-умолчанию null
     */
    public Response emptyResponse() {
        return null;
    }

    /**
     * Распарсить строку ответа и обработать результат.
     */
    protected Response parseString(String answer) {
        Logger.logJson("response", answer);
        return handleResult(parseJson(answer));
    }

    /**
     * Обработать результат запроса в формате json
     */
    public Response handleResult(Object result) {
        // Order matters: onPrepare sees the parsed object before it is stored, and onComplete runs
        // after setResult.
        onPrepare(result);

        setResult(result);

        onComplete(result);

        // Returned through getResult, so an override decides the result. In CachedResponseHandler
        // this is the cached or loaded value, not the argument.
        return getResult();
    }

    /**
     * вызывается после разбора ответа, до передачи в метод onComplete
     */
    protected abstract void onPrepare(Object result);

    /**
     * вызывается после сохранения результата
     */
    protected abstract void onComplete(Object result);

    public void setResult(Object result) {
        this.result = result;
    }

    public Response getResult() {
        return (Response) result;
    }


    protected Object parseJson(String answer) {
        //класс модели берётся из аннотации ResponseClass
        final Class klass = (getClass().getAnnotation(ResponseClass.class)).value();
        return getGson().fromJson(answer, klass);
    }


    /**
     * получить uri провайдера для сущности
     */
    public abstract Uri getContentUri(Class klass);

    /**
     * выполнить запрос по данному uri
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final ContentResolver cr = getContext().getContentResolver();
        return cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * проверить является ли курсор пустым
     */
    public boolean isEmpty(Cursor cursor) {
        // A null cursor counts as empty. A non-empty cursor is left positioned on its first row.
        return cursor == null || !cursor.moveToFirst();
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }


    public TableMapper getMapper(Class klass) {
        TableMapper mapper;

        // Mappers are keyed by simple name, so classes with the same simple name in different
        // packages share the first mapper created. The cache lives per handler instance.
        if (mappers.containsKey(klass.getSimpleName())) {
            mapper = mappers.get(klass.getSimpleName());
        } else {
            mapper = new TableMapper(klass) {
            };

            mappers.put(klass.getSimpleName(), mapper);
        }
        return mapper;
    }

    /**
     * Вернуть сериализатор
     */
    public Gson getGson() {
        return GsonUtils.getGson();
    }

}
