// Stand-in for the host platform's list view: lists the stored bills of an entity that pass its filters; rows are selected and open their bill.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import host.FormView;
import host.Forms;
import host.Host;
import host.Operations;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<FilterColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter.getBillFormId(), parameter, parent);
    }

    @Override
    protected String pluginKey() {
        return "list." + getBillFormId();
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The common filter columns (the head fields), then the first query. */
    @Override
    protected void load() {
        Host.type(getBillFormId()).getFields().keySet().forEach(f -> columns.add(new FilterColumn(f)));
        fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(this, columns)));
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        refresh();
    }

    /** The list query: the parameter's filters, the column defaults, then setFilter and the data provider. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        BillList grid = getControl("billlistap");
        filters.addAll(grid.getFilterParameter().getQFilters());
        for (FilterColumn c : columns) {
            Object[] values = c.getDefaultValues();
            if (values != null && values.length == 2 && host.Values.toDate(values[0]) != null) {
                filters.add(new QFilter(c.getFieldName(), ">=", host.Values.toDate(values[0])));
                filters.add(new QFilter(c.getFieldName(), "<=", host.Values.toDate(values[1])));
            } else if (values != null) {
                filters.add(new QFilter(c.getFieldName(), "in", values));
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fireList(p -> p.setFilter(e));
        filters.addAll(e.getCustomQFilters());
        BeforeCreateListDataProviderArgs b = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(b));
        ListDataProvider provider = b.getListDataProvider();
        for (Object p : provider == null ? Forms.create("listprovider." + getBillFormId()) : new ArrayList<>()) {
            provider = (ListDataProvider) p;
        }
        provider = provider == null ? new ListDataProvider() : provider;
        provider.setQuery(getBillFormId(), filters, e.getOrderBy());
        // All matching rows are read at once as a single page (start row 0, no size limit),
        // whereas the platform's list loads its rows a page at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        List<Object> shown = new ArrayList<>();
        rows.forEach(r -> shown.add(r.getString("billno").isEmpty() ? r.get("id") : r.get("id") + " " + r.getString("billno") + " " + r.getString("billstatus")
                + r.getValues().entrySet().stream().skip(3).map(c -> " " + c.getKey() + "=" + Forms.text(c.getValue())).collect(java.util.stream.Collectors.joining())));
        Host.show("list " + getBillFormId(), shown);
        Map<String, Object> totals = new java.util.LinkedHashMap<>();
        provider.getSummaryResults().forEach(t -> totals.put(t.getFieldName(), t.getNumberPrecision().getResult()));
        if (!totals.isEmpty()) {
            Host.show("totals " + getBillFormId(), totals);
        }
    }

    /** Selects bills (by id), or entry rows (by entry id: the row of the bill that holds it). */
    public void select(List<Object> ids, boolean entries) {
        selection = new ListSelectedRowCollection();
        for (Object id : ids) {
            ListSelectedRow row = new ListSelectedRow(id);
            if (entries) {
                for (DynamicObject bill : Store.all(getBillFormId())) {
                    for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
                        if (e.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) e.getValue()).stream()
                                .anyMatch(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(id)))) {
                            row = new ListSelectedRow(bill.getPkValue());
                            row.setEntryPrimaryKeyValue(Store.id(id));
                            row.setEntryEntityKey(e.getKey());
                        }
                    }
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).get("id")).equals(String.valueOf(row.getPrimaryKeyValue()))) {
                    row.setRowKey(i);
                    row.setBillNo(rows.get(i).getString("billno"));
                    row.setBillStatus(rows.get(i).getString("billstatus"));
                }
            }
            selection.add(row);
        }
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    @Override
    protected ListSelectedRowCollection selected() {
        return selection;
    }

    /** refresh queries again, modify/view open the selected bill, close closes; others run the operation pipeline on the selected bills. */
    @Override
    protected OperationResult run(String operationKey, OperateOption option) {
        switch (operationKey) {
            case "refresh":
                refresh();
                return new OperationResult();
            case "close":
                close();
                return null;
            case "modify":
            case "view":
                OperationResult opened = new OperationResult();
                for (Object pk : selection.getPrimaryKeyValues()) {
                    showBill(pk);
                    opened.getSuccessPkIds().add(pk);
                }
                return opened;
            default:
                return Operations.execute(operationKey, getBillFormId(), selection.getPrimaryKeyValues(), option);
        }
    }

    /** beforeShowBill may change the parameter; the bill opens as it says. */
    public void showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fireList(l -> l.beforeShowBill(e));
        showForm(e.getParameter());
    }

    /** A hyperlink on a list column: billListHyperLinkClick (the row, with its ticked entry row, is current); unless cancelled, the row's bill opens. */
    @Override
    public void hyperlink(String field, int row, String grid) {
        DynamicObject r = row >= 0 && row < rows.size() ? rows.get(row) : null;
        currentRow = r == null ? null : new ListSelectedRow(r.get("id"));
        if (currentRow != null) {
            currentRow.setRowKey(row);
            currentRow.setBillNo(r.getString("billno"));
            selection.stream().filter(s -> Store.id(s.getPrimaryKeyValue()).equals(Store.id(r.get("id"))) && s.getEntryPrimaryKeyValue() != null)
                    .findFirst().ifPresent(s -> currentRow.setEntryPrimaryKeyValue(s.getEntryPrimaryKeyValue()));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), field, row));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && currentRow != null) {
            showBill(currentRow.getPrimaryKeyValue());
        }
    }

    @Override
    protected String controlClass(String key) {
        return "billlistap".equals(key) ? "BillList" : super.controlClass(key);
    }
}
