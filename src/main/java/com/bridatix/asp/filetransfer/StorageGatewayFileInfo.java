/*
 * Immutable value holding a storage file's id, name and byte length. Equality and hashing cover
 * all three fields, so instances can serve as map keys or set members. A null id or name equals
 * only another null.
 */
package com.bridatix.asp.filetransfer;

/**
 * Represents a webstorage file
 */
public final class StorageGatewayFileInfo {
    private final String id;
    private final String name;
    private final long length;

    public StorageGatewayFileInfo(String id, String name, long size) {
        this.id = id;
        this.name = name;
        this.length = size;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final long getLength() {
        return length;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (id == null ? 0 : id.hashCode());
        // Folds the 64-bit length into an int by XORing its high and low halves, the same mixing
        // Long.hashCode uses.
        result = prime * result + (int) (length ^ (length >>> 32));
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes rather than using instanceof; the class is final, so no subclass
        // instance can reach this check.
        if (getClass() != obj.getClass()) {
            return false;
        }
        StorageGatewayFileInfo other = (StorageGatewayFileInfo) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (length != other.length) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "StorageGatewayFileInfo [id=" + id + ", name=" + name + ", length=" + length + "]";
    }
}
