/*
 * Concrete subclass with no annotation, adding nothing to its parent.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.info;

public class IpChangesUpgradeAdvancedVerification extends IpChangesUpgradeVerification {
}
