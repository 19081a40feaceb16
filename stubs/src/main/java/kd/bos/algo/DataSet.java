// Stand-in for the host platform's algo DataSet: rows read once, with relational operations.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    DataSet filter(String expression);

    DataSet filter(String expression, java.util.Map<String, Object> params);

    DataSet select(String... fields);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet top(int n);

    DataSet distinct();

    DataSet addField(String expression, String alias);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String[] fields);

    GroupbyDataSet groupBy();

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);

    int count(String field, boolean distinct);

    boolean isEmpty();

    @Override
    void close();
}
