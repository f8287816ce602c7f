/*
 * Holds a string-to-string map that is created empty with each instance, and hands out that same
 * map through its accessor, so callers fill and read it directly.
 */
package com.velrino.management.threat.upgrade_import.fromR80_30_ToR80_40.Services;

import java.util.HashMap;

/**
 * Maps threat profile objid to its domain.
 */
public class ThreatProfileObjidToDomainMapperService {

    public HashMap<String, String> ThreatProfileObjidToDomainMapper() {
        return this.objIdToDomainMap;
    }

    private HashMap<String, String> objIdToDomainMap= new HashMap<>();



}
