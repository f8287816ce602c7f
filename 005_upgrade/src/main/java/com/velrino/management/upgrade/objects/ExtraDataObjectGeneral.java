/*
 * Wraps one untyped value as an import result. Callers must cast getDataObject to the type they
 * expect.
 */
package com.velrino.management.upgrade.objects;

/**
 * An extra data item holding a single value.
 */
public class ExtraDataObjectGeneral implements ExtraDataObject {

    private Object dataObject;

    /**
     * Leaves dataObject null.
     */
    public ExtraDataObjectGeneral() {
    }

    public ExtraDataObjectGeneral(Object dataObject) {
        this.dataObject = dataObject;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public void setDataObject(Object dataObject) {
        this.dataObject = dataObject;
    }
}
