/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/** A change to a stored object given as field instructions. */
public class UpdateObjectRequest {

    /** One change to one field (a bean property path) of the object. */
    public abstract static class Instruction {

        private final String fieldPath;
        private final Object value;

        protected Instruction(String fieldPath, Object value) {
            this.fieldPath = fieldPath;
            this.value = value;
        }

        public String getFieldPath() {
            return fieldPath;
        }

        public Object getValue() {
            return value;
        }

        /** Applies the change to the object. */
        public abstract void applyTo(Object object);
    }

    /** Sets the field to the value. */
    public static class ChangeFieldValueInstruction extends Instruction {

        public ChangeFieldValueInstruction(String fieldPath, Object value) {
            super(fieldPath, value);
        }

        @Override
        public void applyTo(Object object) {
            try {
                PropertyUtils.setProperty(object, getFieldPath(), getValue());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot set " + getFieldPath() + " of " + object, e);
            }
        }
    }

    /** Adds the value to the collection the field holds. */
    public static class InsertFieldValueInstruction extends Instruction {

        public InsertFieldValueInstruction(String fieldPath, Object value) {
            super(fieldPath, value);
        }

        @Override
        public void applyTo(Object object) {
            try {
                ((Collection<Object>) PropertyUtils.getProperty(object, getFieldPath())).add(getValue());
            } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
                throw new IllegalArgumentException("cannot add to " + getFieldPath() + " of " + object, e);
            }
        }
    }

    private CPUUID objectId;
    private List<Instruction> instructions = new ArrayList<>();

    public CPUUID getObjectId() {
        return objectId;
    }

    public void setObjectId(CPUUID objectId) {
        this.objectId = objectId;
    }

    public List<Instruction> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<? extends Instruction> instructions) {
        this.instructions = new ArrayList<>(instructions);
    }
}
