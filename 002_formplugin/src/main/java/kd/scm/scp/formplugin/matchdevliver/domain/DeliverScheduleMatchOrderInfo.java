/*
 * Bundles five ids (owner org, supplier, material, basic unit and line receiving org) into a value
 * whose equals and hashCode cover exactly those ids. Two instances built from the same ids
 * therefore act as one key in hash-based collections, and every field has a setter.
 */
package kd.scm.scp.formplugin.matchdevliver.domain;

import java.util.Objects;

/**
 * 发货明细信息
 */
public class DeliverScheduleMatchOrderInfo {


    /**
     * 货主
     */
    private Long orgId;

    /**
     * 供应商
     */
    private Long supplierId;

    /**
     * 产品
     */
    private Long materialId;

    /**
     * 基本单位
     */
    private Long basicUnitId;

    /**
     * 行收货组织
     */
    private Long receiveOrgId;

    /**
     * All five ids should be non-null, because equals calls equals on this object's own fields and
     * throws NullPointerException when one is null; hashCode accepts nulls.
     */
    public DeliverScheduleMatchOrderInfo(Long orgId, Long supplierId, Long materialId, Long basicUnitId, Long receiveOrgId) {
        this.orgId = orgId;
        this.supplierId = supplierId;
        this.materialId = materialId;
        this.basicUnitId = basicUnitId;
        this.receiveOrgId = receiveOrgId;
    }

    public final Long getOrgId() {
        return orgId;
    }

    /**
     * Changing any id changes hashCode, so an instance already stored in a HashMap or HashSet is
     * no longer found after a setter runs.
     */
    public final void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public final Long getSupplierId() {
        return supplierId;
    }

    public final void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public final Long getMaterialId() {
        return materialId;
    }

    public final void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getBasicUnitId() {
        return basicUnitId;
    }

    public void setBasicUnitId(Long basicUnitId) {
        this.basicUnitId = basicUnitId;
    }

    public final Long getReceiveOrgId() {
        return receiveOrgId;
    }

    public final void setReceiveOrgId(Long receiveOrgId) {
        this.receiveOrgId = receiveOrgId;
    }

    /**
     * Requires the same class, then compares ids by value with Long.equals. For example, ids 1 to
     * 5 held in separate Long objects still match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeliverScheduleMatchOrderInfo that = (DeliverScheduleMatchOrderInfo) o;

        if (!orgId.equals(that.orgId)) return false;
        if (!supplierId.equals(that.supplierId)) return false;
        if (!materialId.equals(that.materialId)) return false;
        if (!basicUnitId.equals(that.basicUnitId)) return false;
        return receiveOrgId.equals(that.receiveOrgId);

    }

    /**
     * Hashes the same five fields that equals checks, so equal instances give equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(orgId, supplierId, materialId, basicUnitId, receiveOrgId);
    }
}
