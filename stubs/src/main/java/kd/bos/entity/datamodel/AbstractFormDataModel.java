// Stand-in for the host platform's form data model: one bill or form object, its entries (rows with a current row) and value-change events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import host.Forms;
import host.Host;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    /** Where the model's events go: the host hands them to the view's plug-ins. */
    private Consumer<EventObject> events = e -> {
    };

    protected AbstractFormDataModel(String entityId, DynamicObject data) {
        this.entityId = entityId;
        this.data = data;
    }

    public void setEvents(Consumer<EventObject> events) {
        this.events = events;
    }

    protected void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return Host.type(entityId);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntries is ignored in this stub, and the same fully built object comes back either
     * way; in the platform, true makes the model load the entry rows first, which the no-argument
     * form may leave unloaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        DynamicProperty p = (entry == null ? data.getDynamicObjectType() : getEntryEntity(entry).getDynamicObjectType()).getProperty(key);
        return p != null ? p : new DynamicProperty(key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject holder = holder(key, rowIndex);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    /** Sets a field (a form with declared fields has no others); the plug-ins hear propertyChanged when the value changes. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject holder = holder(key, rowIndex);
        if (holder == null) {
            return;
        }
        int row = holder == data ? -1 : rowIndex;
        if (Host.declares(entityId) && holder.getDynamicObjectType().getProperty(key) == null) {
            throw new IllegalArgumentException(entityId + " has no field " + key);
        }
        Object v = Forms.reference(holder, key, value);
        Object old = holder.get(key);
        if (old == null ? v == null : v != null && Values.compare(old, v) == 0) {
            return;
        }
        holder.set(key, v);
        dataChanged = true;
        Host.show("value", key + (row < 0 ? "" : "[" + row + "]") + " = " + Forms.text(v));
        if (initDepth == 0) {
            events.accept(new PropertyChangedArgs(this, holder.getDynamicObjectType().getProperty(key),
                    new ChangeData[] {new ChangeData(row, old, v)}));
        }
    }

    /** The object that holds a field: the head, or the row of the entry that has the field (or of the first entry long enough). */
    private DynamicObject holder(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null && rowIndex >= 0) {
            for (String e : data.getDynamicObjectType().getEntryTypes().keySet()) {
                if (getEntryRowCount(e) > rowIndex) {
                    entry = e;
                    break;
                }
            }
        }
        return entry == null ? data : getEntryRowEntity(entry, rowIndex);
    }

    /** The entry (or sub-entry) whose rows have the field; null for a head field. */
    private String entryOf(String key) {
        if (isField(data.getDynamicObjectType(), key)) {
            return null;
        }
        return entryOf(data.getDynamicObjectType(), key);
    }

    private static String entryOf(DynamicObjectType type, String key) {
        for (Map.Entry<String, DynamicObjectType> e : type.getEntryTypes().entrySet()) {
            if (isField(e.getValue(), key)) {
                return e.getKey();
            }
            String sub = entryOf(e.getValue(), key);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    private static boolean isField(DynamicObjectType type, String key) {
        DynamicProperty p = type.getProperty(key);
        return p != null && !p.isEntry();
    }

    /** The entry's rows; a sub-entry's are those of its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        for (Map.Entry<String, DynamicObjectType> e : data.getDynamicObjectType().getEntryTypes().entrySet()) {
            if (!e.getKey().equals(entryKey) && e.getValue().getEntryTypes().containsKey(entryKey)) {
                DynamicObject parent = getEntryRowEntity(e.getKey(), getEntryCurrentRowIndex(e.getKey()));
                return parent == null ? new DynamicObjectCollection(e.getValue().entryType(entryKey), null)
                        : parent.getDynamicObjectCollection(entryKey);
            }
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        return getEntryRowEntity(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The focused row: the one last set, else the first; -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryRowEntity(entryKey, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1, null)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        return batchCreateNewEntryRow(entryKey, values.getCount(), values);
    }

    /** Appends rows (seq 1..n) with their values; "x_id" keys and ids of base-data fields become references. */
    private int[] batchCreateNewEntryRow(String entryKey, int count, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            rows.add(row);
            row.set("seq", rows.size());
            if (values != null) {
                values.getRow(i).forEach((k, v) -> {
                    String key = k.endsWith("_id") ? k.substring(0, k.length() - 3) : k;
                    row.set(key, Forms.reference(row, key, v));
                });
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        dataChanged = true;
        Host.show("rows added", entryKey + " " + count);
        events.accept(new AfterAddRowEventArgs(this, entryProp(entryKey), added));
        return indexes;
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryProp(entryKey), rowIndexes);
        events.accept(before);
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int i : rowIndexes) {
            if (i >= 0 && i < rows.size()) {
                gone.add(rows.get(i));
            }
        }
        rows.removeAll(gone);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        Host.show("rows deleted", entryKey + " " + gone.size());
        events.accept(new AfterDeleteRowEventArgs(this, entryProp(entryKey), rowIndexes));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        // the entry's grid is bound anew, without the rows that were ticked
        events.accept(new EventObject(entryKey));
    }

    private EntryProp entryProp(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return new EntryProp(entryKey, rows.getDynamicObjectType());
    }

    @Override
    public void createNewData() {
        setData(new DynamicObject(getDataEntityType()));
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
