/*
 * Immutable key pairing a revOrgId with a warehouseId. equals and hashCode both use the two ids,
 * so equal pairs collapse to one entry in hash maps and sets.
 */
package kd.scm.scp.business.domain;

import java.util.Objects;

/**
 * 方案供货组织对分组条件实体定义
 */
public class MatchDeliverGroupInfo {

    private final Long revOrgId;

    private final Long warehouseId;


    public MatchDeliverGroupInfo(Long revOrgId, Long warehouseId) {
        this.revOrgId = revOrgId;
        this.warehouseId = warehouseId;
    }

    public final Long getRevOrgId() {
        return revOrgId;
    }

    public final Long getWarehouseId() {
        return warehouseId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }

        if (o == null || getClass() != o.getClass()){
            return false;
        }

        MatchDeliverGroupInfo that = (MatchDeliverGroupInfo) o;
        // Compares both ids by value, not by reference, which keeps it consistent with the same
        // two fields hashed below.
        return revOrgId.equals(that.revOrgId) && warehouseId.equals(that.warehouseId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(revOrgId, warehouseId);
    }
}
