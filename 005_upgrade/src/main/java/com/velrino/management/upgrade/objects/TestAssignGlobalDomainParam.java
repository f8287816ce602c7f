package com.velrino.management.upgrade.objects;

/**
 * Global domain assignment parameter of the test assignment provider.
 */
public class TestAssignGlobalDomainParam extends UpgradeAssignGlobalDomainParameter {

    private String comment;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
