// Stand-in for the host platform's data entity state flags.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean changed;
    private boolean fromDatabase;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
