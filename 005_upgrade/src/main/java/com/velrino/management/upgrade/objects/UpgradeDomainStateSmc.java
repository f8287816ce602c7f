package com.velrino.management.upgrade.objects;

/**
 * State of the domain of a single-domain server.
 */
public class UpgradeDomainStateSmc extends UpgradeDomainStateData {
}
