// Stand-in for the host platform's grouped DataSet.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet count(String alias);

    GroupbyDataSet count();

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);
}
