/*
 * Stand-in for android.arch.paging (see DataSource): the data source factory that Room's
 * generated CardTransactionDaoImpl returns, making each source with createDataSource().
 */
package android.arch.paging;

public abstract class LivePagedListProvider<Key, Value> extends DataSource.Factory<Key, Value> {

    protected abstract DataSource<Key, Value> createDataSource();

    @Override
    public DataSource<Key, Value> create() {
        return createDataSource();
    }
}
