/*
 * Lists the two ways a deletion can be carried out: inside the app or through an external link.
 */
package com.velriria.funaudio.cosyvoice;

public enum DeletionMode {
    IN_APP,
    EXTERNAL_LINK
}
