package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One extra data item of the extra data configuration file: its name and the name of the file it
 * is written to. Each kind of item names its export and import handlers with the
 * {@link com.velrino.management.upgrade.anno.ExtraData} annotation.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ExtraData {

    private String name;
    private String fileName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", fileName=" + fileName + '}';
    }
}
