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

    public DataType getDataType(int index) {
        return getField(index).getDataType();
    }
}
