/*
 * Three handling choices: refuse, open in a new container, or load in place.
 */
package com.velriria.funaudio.cosyvoice.webcontainer;

/**
 * 白名单外 URL 的处理策略.
 */
public enum OffDomainPolicy {
    REJECT,
    OPEN_IN_NEW_CONTAINER,
    ALLOW_IN_PLACE
}
