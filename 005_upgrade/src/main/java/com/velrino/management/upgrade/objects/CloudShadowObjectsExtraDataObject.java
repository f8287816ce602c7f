/*
 * Carries a list of CloudShadowObject entries as an extra data import result. Each entry ties an
 * object uid to the id and host name of a cloud management server. Both classes are plain getters
 * and setters with no checks, and the setters keep the references they are given.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud shadow objects of an exported server.
 */
public class CloudShadowObjectsExtraDataObject implements ExtraDataObject {

    /**
     * Starts empty, so an instance with nothing set yields an empty list rather than null; the
     * setter replaces the reference, null included.
     */
    private List<CloudShadowObject> cloudShadowObjects = new ArrayList<CloudShadowObject>();

    public List<CloudShadowObject> getCloudShadowObjects() {
        return cloudShadowObjects;
    }

    public void setCloudShadowObjects(List<CloudShadowObject> cloudShadowObjects) {
        this.cloudShadowObjects = cloudShadowObjects;
    }

    /**
     * An object kept for a cloud management server.
     */
    public static class CloudShadowObject {

        private CPUUID cloudMdsId;
        private String cloudHost;
        private CPUUID objId;

        /**
         * Leaves all three fields null until the setters fill them.
         */
        public CloudShadowObject() {
        }

        /**
         * Stores the three values as given, without null checks; the two CPUUID parameters share a
         * type, so swapping cloudMdsId and objId still compiles.
         */
        public CloudShadowObject(CPUUID cloudMdsId, String cloudHost, CPUUID objId) {
            this.cloudMdsId = cloudMdsId;
            this.cloudHost = cloudHost;
            this.objId = objId;
        }

        public CPUUID getCloudMdsId() {
            return cloudMdsId;
        }

        public void setCloudMdsId(CPUUID cloudMdsId) {
            this.cloudMdsId = cloudMdsId;
        }

        public String getCloudHost() {
            return cloudHost;
        }

        public void setCloudHost(String cloudHost) {
            this.cloudHost = cloudHost;
        }

        public CPUUID getObjId() {
            return objId;
        }

        public void setObjId(CPUUID objId) {
            this.objId = objId;
        }
    }
}
