package com.velrino.management.upgrade.objects;

/**
 * The change a revision made to the assignment of a global domain.
 */
public enum GlobalDomainAssignmentType {
    ASSIGN,
    REASSIGN,
    REMOVE,
    NONE
}
