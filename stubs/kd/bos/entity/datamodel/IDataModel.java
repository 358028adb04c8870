// Stand-in for the host platform's form data model, which the host hands in.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
