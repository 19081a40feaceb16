/*
 * Rejects a quality rectification feedback when the entries its current stage requires are missing
 * or lack their description text. For each bill, validate picks one stage by testing the ICP
 * status, then the PCA status, then the verification status, for the pending-feedback or
 * pending-refeedback value. The first match wins, so a bill pending in ICP is never checked for
 * PCA or verification entries. Within the chosen stage, each required entry collection must be
 * non-empty, and each row not sourced from PUR must have its text field filled in. Each failure
 * adds one error message to that bill.
 */
package kd.scm.scp.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.QualityRectificEnum;
import kd.scm.scp.common.enums.SourceEnum;

import org.apache.commons.lang.StringUtils;

public final class ScpQualityRectificFeebackValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Returns the inherited property set unchanged; no field is added here.
        Set<String> filds = super.preparePropertys();
        return filds;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] rowDataEntity = this.getDataEntities();
        // Each bill is judged on its own, and its messages attach to its own ExtendedDataEntity,
        // so one failing bill does not add errors to the others.
        for (ExtendedDataEntity extendedDataEntity : rowDataEntity) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String icastatus = dataEntity.getString("icastatus");
            String pcastatus = dataEntity.getString("pcastatus");
            String verifystatus = dataEntity.getString("verifystatus");
            // A bill counts as being in ICP when icastatus equals either the pending-feedback or
            // the pending-refeedback value. The PCA and verification branches are tested only when
            // this is false.
            if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(icastatus) || QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(icastatus)) {
                // ICP阶段，临时措施(D3)
                DynamicObjectCollection rectmentry = dataEntity.getDynamicObjectCollection("rectmentry");
                // An empty collection adds one stage-level error. The loop below then runs zero
                // times, so no row errors are added.
                if (CollectionUtils.isEmpty(rectmentry)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("ICP阶段，临时措施(D3)不能为空。", "ScpQualityRectificFeebackValidator_5", "scm-scp-opplugin", new Object[0]));
                }
                for (DynamicObject dy : rectmentry) {
                    String seq = dy.getString("seq");
                    String teamsource = dy.getString("tmsource");
                    // Rows whose source equals the PUR value are skipped, so only rows from other
                    // sources need a description. For example, with row 1 (PUR, blank) and row 2
                    // (other source, blank), only row 2 is reported.
                    if (SourceEnum.PUR.getValue().equals(teamsource)) {
                        continue;
                    }
                    String describe = dy.getString("describe");
                    if(StringUtils.isBlank(describe)){
                        // The row's seq fills {0}, so each message names the offending row, and a
                        // stage with three blank rows yields three messages.
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("ICP阶段第{0}行，临时措施(D3)措施描述不能为空。", "ScpQualityRectificFeebackValidator_0", "scm-scp-opplugin", new Object[]{seq}));
                    }
                }
                continue;
            } else if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus) || QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(pcastatus)) {
                // PCA阶段，原因分析(D4)
                DynamicObjectCollection reccauseentry = dataEntity.getDynamicObjectCollection("reccauseentry");
                if (CollectionUtils.isEmpty(reccauseentry)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("PCA阶段，原因分析(D4)不能为空。", "ScpQualityRectificFeebackValidator_6", "scm-scp-opplugin", new Object[0]));
                }
                // The D3 rule applies here too: PUR-sourced rows are skipped, and every other row
                // needs suspiciousreason.
                for (DynamicObject dy : reccauseentry) {
                    String seq = dy.getString("seq");
                    String teamsource = dy.getString("casource");
                    if (SourceEnum.PUR.getValue().equals(teamsource)) {
                        continue;
                    }
                    String describe = dy.getString("suspiciousreason");
                    if(StringUtils.isBlank(describe)){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("PCA阶段第{0}行，原因分析(D4)可疑原因不能为空。", "ScpQualityRectificFeebackValidator_1", "scm-scp-opplugin", new Object[]{seq}));
                    }
                }
                //PCA阶段，永久措施(D5)
                DynamicObjectCollection recfmentry = dataEntity.getDynamicObjectCollection("recfmentry");
                // D5 is checked whatever the D4 checks found, so one pass over a PCA bill can
                // report errors from both collections.
                if (CollectionUtils.isEmpty(recfmentry)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("PCA阶段，永久措施(D5)不能为空。", "ScpQualityRectificFeebackValidator_7", "scm-scp-opplugin", new Object[0]));
                }
                for (DynamicObject dy : recfmentry) {
                    String seq = dy.getString("seq");
                    String teamsource = dy.getString("fmsource");
                    if (SourceEnum.PUR.getValue().equals(teamsource)) {
                        continue;
                    }
                    // For D5 rows the required text is fmdescribe, and fmsource decides whether a
                    // row is skipped.
                    String describe = dy.getString("fmdescribe");
                    if(StringUtils.isBlank(describe)){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("PCA阶段第{0}行，永久措施(D5)措施描述不能为空。", "ScpQualityRectificFeebackValidator_2", "scm-scp-opplugin", new Object[]{seq}));
                    }
                }
                continue;
            } else if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus) || QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(verifystatus)) {
                //验证阶段，执行验证(D6)
                DynamicObjectCollection receventry = dataEntity.getDynamicObjectCollection("receventry");
                // This stage is reached only when neither icastatus nor pcastatus holds a pending
                // value.
                if (CollectionUtils.isEmpty(receventry)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("验证阶段，执行验证(D6)不能为空。", "ScpQualityRectificFeebackValidator_8", "scm-scp-opplugin", new Object[0]));
                }
                for (DynamicObject dy : receventry) {
                    String seq = dy.getString("seq");
                    String teamsource = dy.getString("evsource");
                    if (SourceEnum.PUR.getValue().equals(teamsource)) {
                        continue;
                    }
                    String describe = dy.getString("verifydescription");
                    if(StringUtils.isBlank(describe)){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("验证阶段第{0}行，执行验证(D6)验证描述不能为空。", "ScpQualityRectificFeebackValidator_3", "scm-scp-opplugin", new Object[]{seq}));
                    }
                }
                // 验证阶段，预防措施(D7)
                DynamicObjectCollection recpmentry = dataEntity.getDynamicObjectCollection("recpmentry");
                // As in PCA, D7 is checked after D6 and independently of it, so both can add
                // errors to the same bill.
                if (CollectionUtils.isEmpty(recpmentry)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("验证阶段，预防措施(D7)不能为空。", "ScpQualityRectificFeebackValidator_9", "scm-scp-opplugin", new Object[0]));
                }
                for (DynamicObject dy : recpmentry) {
                    String seq = dy.getString("seq");
                    String teamsource = dy.getString("pmsource");
                    if (SourceEnum.PUR.getValue().equals(teamsource)) {
                        continue;
                    }
                    // For D7 rows the required text is measuredescribe, and pmsource decides
                    // whether a row is skipped.
                    String describe = dy.getString("measuredescribe");
                    if(StringUtils.isBlank(describe)){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("验证阶段第{0}行，预防措施(D7)措施描述不能为空。", "ScpQualityRectificFeebackValidator_4", "scm-scp-opplugin", new Object[]{seq}));
                    }
                }
                // Moves on to the next bill, as the other stages do.
                continue;
            }
        }
    }
}
