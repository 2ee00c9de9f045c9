/*
 * Stateless value type for one fixed capability set; all instances compare equal and share one
 * hash and one text form.
 */
package com.velriria.funaudio.cosyvoice;

public final class AccountCapabilities {

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccountCapabilities)) {
            return false;
        }
        ((AccountCapabilities) other).getClass();
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean hashes are 1237 for false and 1231 for true, so this is (IN_APP.hashCode() +
        // 38161) * 31 + 1237; the enum's identity-based hash can differ between runs.
        return Boolean.hashCode(false) +
                ((DeletionMode.IN_APP.hashCode() + (Boolean.hashCode(true) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AccountCapabilities(supportsOnboardingSurvey=true, deletion=" +
                DeletionMode.IN_APP +
                ", waitsForStartupRestore=false)";
    }
}
