// Stand-in for the host platform's DataSet column list.
package kd.bos.algo;

public class RowMeta {
    private final String[] names;
    private final DataType[] types;

    public RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public int getFieldCount() {
        return names.length;
    }

    public Field[] getFields() {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = getField(i);
        }
        return fields;
    }

    public Field getField(int index) {
        return new Field(names[index], types == null || types.length <= index ? DataType.UnknownType : types[index]);
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : getField(i);
    }

    public DataType getDataType(int index) {
        return getField(index).getDataType();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failOnMissing) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new IllegalArgumentException("no field " + name + " in " + String.join(",", names));
        }
        return -1;
    }
}
