// Stand-in for the host platform's reduce-group result collector.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] row);
}
