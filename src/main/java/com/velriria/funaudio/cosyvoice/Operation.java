/*
 * Immutable pair of an id and a creation time, with equality and hash based on both fields.
 */
package com.velriria.funaudio.cosyvoice;

public final class Operation {
    public final long id;
    public final long bornAt;

    public Operation(long id, long bornAt) {
        this.id = id;
        this.bornAt = bornAt;
    }

    @Override
    public final String toString() {
        return "Operation(id=" + id + ", bornAt=" + bornAt + ")";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Operation)) {
            return false;
        }
        Operation operation = (Operation) other;
        long otherId = operation.id;
        if (this.id != otherId) {
            return false;
        }
        return bornAt == operation.bornAt;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the id's hash plus the bornAt hash. For example, id 1 and bornAt 2
        // give 31*1+2 = 33.
        int i = Long.hashCode(id) * 31;
        return Long.hashCode(bornAt) + i;
    }
}
