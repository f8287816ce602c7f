/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** A file kept in the object store: its content is the large object largeObjOid of the database. */
public class InternalFile extends DleObject {

    private static final long serialVersionUID = 1L;

    private Long largeObjOid;

    public Long getLargeObjOid() {
        return largeObjOid;
    }

    public void setLargeObjOid(Long largeObjOid) {
        this.largeObjOid = largeObjOid;
    }
}
