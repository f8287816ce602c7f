/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.data_structures;

/** Reads legacy objects from their stored text. */
public final class FwsetIo {

    private FwsetIo() {
    }

    public static Fwset readBuffer(String buffer) {
        return Fwset.fromString(buffer);
    }
}
