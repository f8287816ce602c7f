package com.velrino.management.upgrade.objects;

/**
 * The state of an exported multi-domain server.
 */
public class UpgradeMachineStateMds extends UpgradeMachineState {
}
