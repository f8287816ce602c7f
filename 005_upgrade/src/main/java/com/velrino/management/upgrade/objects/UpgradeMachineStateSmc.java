package com.velrino.management.upgrade.objects;

/**
 * The state of an exported single-domain server.
 */
public class UpgradeMachineStateSmc extends UpgradeMachineState {
}
