package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An extra data item made of the objects of a class returned by a named query; domainId, when
 * set, is the domain the query runs in instead of the exported one.
 */
@com.velrino.management.upgrade.anno.ExtraData(
        exportHandler = "com.velrino.management.upgrade.export.internal.ExportExtraDataQueryHandler",
        importHandler = "com.velrino.management.upgrade.ngmImport.ImportExtraDataQueryHandler")
@XmlType(name = "extraDataQuery")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtraDataQuery extends ExtraData {

    private String className;
    private String query;
    private String domainId = "";

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }
}
