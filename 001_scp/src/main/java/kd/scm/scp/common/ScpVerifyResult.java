/*
 * Carries a verification outcome: a message plus the ids of the data that failed, held in a set
 * the caller fills.
 */
package kd.scm.scp.common;

import java.util.HashSet;
import java.util.Set;

/**
 * 校验结果：提示信息及未通过校验的数据ID
 */
public class ScpVerifyResult {
    private String message;
    /**
     * Starts as an empty set, so callers can add ids at once; it is only null after setData(null).
     */
    private Set<Long> data = new HashSet<>(16);

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Long> getData() {
        return data;
    }

    public void setData(Set<Long> data) {
        this.data = data;
    }
}
