/*
 * Is the JAXB root of the extra data configuration file. Unmarshalling turns each child element
 * into the ExtraData subclass named by its element name and keeps the items in document order.
 */
package com.velrino.management.upgrade.objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the extra data configuration file: the extra data items, each element named after its
 * kind.
 */
@XmlRootElement(name = "extraDataObjects")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtraDataObjects {

    /**
     * Only these three element names are mapped, so a new ExtraData subclass needs its own entry
     * here to be read into the list. The element name alone chooses the class:
     * extraDataExtractFileFromTarCustom builds the subclass and extraDataCustom builds its parent.
     */
    @XmlElements({
            @XmlElement(name = "extraDataCustom", type = ExtraDataCustom.class),
            @XmlElement(name = "extraDataExtractFileFromTarCustom", type = ExtraDataExtractFileFromTarCustom.class),
            @XmlElement(name = "extraDataQuery", type = ExtraDataQuery.class)})
    private List<ExtraData> extraDataObjects = new ArrayList<ExtraData>();

    /**
     * Returns the live list, so additions through it change this object.
     */
    public List<ExtraData> getExtraDataObjects() {
        return extraDataObjects;
    }

    public void setExtraDataObjects(List<ExtraData> extraDataObjects) {
        this.extraDataObjects = extraDataObjects;
    }
}
