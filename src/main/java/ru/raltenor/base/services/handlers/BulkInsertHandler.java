/*
 * Collects content values for many entities of one class and inserts them with a single
 * ContentResolver.bulkInsert call. It keeps its own URI, mapper and value list, separate from the
 * parent's batch fields, and beginBulkInsert must precede addValues and bulkInsert.
 */
package ru.raltenor.base.services.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.raltenor.base.database.TableMapper;

/**
 * Сохранение списка сущностей в БД через bulkInsert.
 */
public abstract class BulkInsertHandler<Response> extends BatchHandler<Response> {

    private Uri bulkInsertUri;

    private TableMapper bulkInsertMapper;
    private List<ContentValues> values;


    public <R> void beginBulkInsert(Class<R> klass) {
        if(values == null){
            values = new ArrayList<>();
        }
        values.clear();
        bulkInsertUri = getContentUri(klass);
        bulkInsertMapper = getMapper(klass);

    }

    public void addValues(Object entity) {
        values.add(bulkInsertMapper.toContentValues(entity, false));
    }



    /**
     * Returns the row count reported by the resolver; the collected values stay in place until the
     * next beginBulkInsert.
     */
    public int bulkInsert() {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues[] array = values.toArray(new ContentValues[values.size()]);
        return resolver.bulkInsert(bulkInsertUri, array);
    }


}
