/*
 * Queues delete and update operations against one content URI and sends them to the content
 * resolver in a single applyBatch call. beginBatch resets the shared operation list and picks the
 * URI and table mapper for one entity class. addDelete and addUpdate then build one operation per
 * entity from the mapper's where clause. applyBatch submits the whole list under the authority the
 * subclass supplies.
 */
package ru.raltenor.base.services.handlers;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;

import ru.raltenor.base.database.WhereClause;
import ru.raltenor.base.database.TableMapper;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.util.Logger;

/**
 * базовый класс для операций update и delete с большим количеством записей
 */
public abstract class BatchHandler<Response> extends CachedResponseHandler<Response> {

    private Uri contentUri;

    private TableMapper mapper;

    private ArrayList<ContentProviderOperation> operations;

    private ContentProviderOperation.Builder operationBuilder;

    /**
     * Must run before any add call, because it supplies the URI and mapper those calls use;
     * clearing the list drops operations left over from an earlier batch.
     */
    public <R> void beginBatch(Class<R> klass) {
        if(operations == null){
            operations = new ArrayList<>();
        }
        operations.clear();
        contentUri = getContentUri(klass);
        mapper = getMapper(klass);
    }



    /**
     * Each add call overwrites the shared operationBuilder field before addOperation builds it
     * into the list.
     */
    public void addDelete(Object entity) {
        operationBuilder = ContentProviderOperation.newDelete(contentUri);

        //установить условие
        final WhereClause whereClause = mapper.whereClauseFor(entity);

        operationBuilder.withSelection(whereClause.selection, whereClause.selectionArgs);

        addOperation();
    }

    public void addUpdate(Object entity) {
        operationBuilder = ContentProviderOperation.newUpdate(contentUri);

        //установить условие
        WhereClause whereClause = mapper.whereClauseFor(entity);

        operationBuilder.withSelection(whereClause.selection, whereClause.selectionArgs);
        operationBuilder.withValues(mapper.toContentValues(entity));

        addOperation();
    }

    private void addOperation() {
        //список операций создаётся в beginBatch
        if (operations != null) {
            operations.add(operationBuilder.build());
        }
    }

    /**
     * The list is not emptied here; only the next beginBatch clears it. Any exception is logged
     * and rethrown wrapped in ReasonException.
     */
    public boolean applyBatch() {
        try {
            //применить накопленные операции одним пакетом
            return getContext().getContentResolver().applyBatch(getAuthority(), operations) != null;

        } catch (Exception e) {
            Logger.reportException(e);
            throw new ReasonException(e);
        }
    }





}
