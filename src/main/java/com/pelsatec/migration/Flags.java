/*
 * Three independent boolean flags, all false on construction, which ClassInfo and MethodInfo gain
 * by inheritance; Serializable lets this flag state travel with Java serialization.
 */
package com.pelsatec.migration;

import java.io.Serializable;

/**
 * Package-private, so outside code reaches these methods only through the public subclasses.
 */
class Flags implements Serializable {
    private static final long serialVersionUID = 42L;

    private boolean isDeprecated = false;
    private boolean isDeleted = false;
    private boolean isDeletedSignature = false;
            
    /**
     * Returns every flag to the false state a new instance starts with.
     */
    public void clearFlags() {
        this.isDeprecated = false;
        this.isDeleted = false;
        this.isDeletedSignature = false;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public void setDeprecated(boolean deprecated) {
        isDeprecated = deprecated;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isDeletedSignature() {
        return isDeletedSignature;
    }

    public void setDeletedSignature(boolean deletedSignature) {
        isDeletedSignature = deletedSignature;
    }
}
