/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.UUID;

/** The server's object id: a UUID read with or without curly brackets. */
public class CPUUID implements Serializable, Comparable<CPUUID> {

    public static final CPUUID ZERO_UID = new CPUUID(new UUID(0L, 0L));
    public static final CPUUID DUMMY_UID = new CPUUID(new UUID(0L, 1L));

    private final UUID uuid;

    public CPUUID() {
        this(UUID.randomUUID());
    }

    private CPUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public static CPUUID randomCPUUID() {
        return new CPUUID(UUID.randomUUID());
    }

    @JsonCreator
    public static CPUUID fromString(String value) {
        String plain = value.trim();
        if (plain.startsWith("{") && plain.endsWith("}")) {
            plain = plain.substring(1, plain.length() - 1);
        }
        return new CPUUID(UUID.fromString(plain));
    }

    public static CPUUID fromCurlyBracketString(String value) {
        return fromString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CPUUID && uuid.equals(((CPUUID) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public int compareTo(CPUUID o) {
        return uuid.compareTo(o.uuid);
    }

    /** The plain form (no brackets); JSON writes an id as this string. */
    @JsonValue
    @Override
    public String toString() {
        return uuid.toString();
    }
}
