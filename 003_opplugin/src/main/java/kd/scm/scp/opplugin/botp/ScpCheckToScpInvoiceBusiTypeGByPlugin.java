/*
 * During conversion from a source bill, replaces the business type on each source row before the
 * target is built. It looks up the bd_biztype records numbered 140 and 110, then sets each row's
 * entryentity1.businesstype_in1 value to the 140 record when MalNewOrderUtils classes the current
 * type as a goods type, and to the 110 record otherwise. afterBuildQueryParemeter adds that field
 * to the source query, so it is there to read and overwrite.
 */
package kd.scm.scp.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 下推时根据源单业务类型转换业务类型
 */
public class ScpCheckToScpInvoiceBusiTypeGByPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs args) {
        //业务类型编码与主键的对应关系
        Map<String, Object> baseBusinessTypes = new HashMap<>(8);
        Set<String> baseNumberSet = new HashSet<String>();
        baseNumberSet.add("140");
        baseNumberSet.add("110");

        QFilter baseFilter = new QFilter("number", "in", baseNumberSet);
        String baseSelectFields = "number,name";
        DynamicObject[] baseDatas = BusinessDataServiceHelper.load("bd_biztype", baseSelectFields, new QFilter[]{baseFilter});
        for (DynamicObject data : baseDatas) {
            String number = data.getString("number");
            // Maps number to primary key; if a number has no record, the lookup below returns null
            // and the row's type is set to null.
            baseBusinessTypes.put(number, data.getPkValue());
        }

        List<DynamicObject> sourceRows = args.getSourceRows();
        //获取下推源字段名
        Map<String, DynamicProperty> fldProperties = args.getFldProperties();
        DynamicProperty businesstype_in = fldProperties.get("entryentity1.businesstype_in1");
        for (DynamicObject source : sourceRows) {
            // When the field is not among the conversion's field properties, every source row is
            // left unchanged.
            if (businesstype_in != null) {
                changeBusinessType(source,businesstype_in, baseBusinessTypes);
            }
        }
        super.afterGetSourceData(args);
    }

    public void changeBusinessType(DynamicObject source, DynamicProperty dynamicProperty, Map<String, Object> baseBusinessTypes) {
        Long businesstypeInId = source.getLong(dynamicProperty.getName());
        if(MalNewOrderUtils.checkIsGoodsBizTypeId(businesstypeInId)) {
            source.set(dynamicProperty.getName(), baseBusinessTypes.get("140"));
        } else {
            source.set(dynamicProperty.getName(), baseBusinessTypes.get("110"));
        }
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs args) {
        // Without this the field would not be queried from the source bill, and afterGetSourceData
        // would find no property to change.
        args.addSrcField("entryentity1.businesstype_in1");
    }
}
