/*
 * Reconciles one utdid across its owner's stores, chosen by mode: preference files (SP and MySP),
 * new settings, a directory copy, and the copy held by MtopHelper. Modes 0, 2, 3, 4 and any
 * unlisted value all start with saveUtdidToNewSettings, while mode 1 only updates the SP copy when
 * it differs. In modes 2, 3 and 4 MtopHelper's own value wins: if it is valid, messages 0 and 2
 * are sent and nothing is written there; otherwise this utdid is written. Mode 0 writes settings,
 * directory and MtopHelper, copies SP to MySP and sends no messages. Unlisted modes do the same
 * copies but send both messages instead of writing to MtopHelper.
 */
package com.ta.utdid2.device;

import app.sdk.MtopHelper;

public final class UtdidSyncTask implements UtdidTask {
    public final int mode;
    public final UTUtdid owner;
    public final String utdid;

    public UtdidSyncTask(UTUtdid owner, String utdid, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.utdid = utdid;
    }

    @Override // com.ta.utdid2.device.UtdidTask
    public final void run() {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                UTUtdid owner = this.owner;
                String utdidFromSp = owner.mPersistentConfiguration.getUtdidFromSp();
                // The equality check avoids rewriting SP when it already holds this utdid; a null
                // stored value counts as different.
                if (!this.utdid.equals(utdidFromSp)) {
                    owner.mPersistentConfiguration.updateUtdidToSp(this.utdid);
                }
            } else if (mode != 2) {
                if (mode == 3) {
                    UTUtdid owner = this.owner;
                    owner.saveUtdidToNewSettings(this.utdid);
                    String dirUtdid = owner.readUtdidDir();
                    // The directory is written only for a valid utdid that differs from what it
                    // already holds.
                    if (UTUtdid.isValidUtdid(this.utdid) && !this.utdid.equals(dirUtdid)) {
                        owner.writeUtdidDir(this.utdid);
                    }
                    // A valid MtopHelper utdid is kept, and the return skips writeUtdid.
                    if (UTUtdid.isValidUtdid(MtopHelper.getUtdid())) {
                        MtopHelper.sendMessage(0);
                        MtopHelper.sendMessage(2);
                        return;
                    }
                    MtopHelper.writeUtdid(this.utdid);
                } else if (mode != 4) {
                    UTUtdid owner = this.owner;
                    owner.saveUtdidToNewSettings(this.utdid);
                    owner.mPersistentConfiguration.copySPToMySP();
                    owner.writeUtdidDir(this.utdid);
                    MtopHelper.sendMessage(0);
                    MtopHelper.sendMessage(2);
                } else {
                    UTUtdid owner = this.owner;
                    owner.saveUtdidToNewSettings(this.utdid);
                    owner.mPersistentConfiguration.copySPToMySP();
                    if (UTUtdid.isValidUtdid(MtopHelper.getUtdid())) {
                        MtopHelper.sendMessage(0);
                        MtopHelper.sendMessage(2);
                        return;
                    }
                    MtopHelper.writeUtdid(this.utdid);
                }
            } else {
                UTUtdid owner = this.owner;
                owner.saveUtdidToNewSettings(this.utdid);
                String utdidFromMySp = owner.mPersistentConfiguration.getUtdidFromMySp();
                // When MySP lacks a valid utdid and the copy from SP succeeds, this task's utdid
                // stands in as MySP's value for the directory check.
                if (!UTUtdid.isValidUtdid(utdidFromMySp) && owner.mPersistentConfiguration.copySPToMySP()) {
                    utdidFromMySp = this.utdid;
                }
                String dirUtdid = owner.readUtdidDir();
                if (UTUtdid.isValidUtdid(utdidFromMySp) && !utdidFromMySp.equals(dirUtdid)) {
                    owner.writeUtdidDir(utdidFromMySp);
                }
                if (UTUtdid.isValidUtdid(MtopHelper.getUtdid())) {
                    MtopHelper.sendMessage(0);
                    MtopHelper.sendMessage(2);
                    return;
                }
                MtopHelper.writeUtdid(this.utdid);
            }
        } else {
            // Mode 0 writes the directory and MtopHelper unconditionally and sends no messages.
            UTUtdid owner = this.owner;
            owner.saveUtdidToNewSettings(this.utdid);
            owner.mPersistentConfiguration.copySPToMySP();
            owner.writeUtdidDir(this.utdid);
            MtopHelper.writeUtdid(this.utdid);
        }
    }
}
