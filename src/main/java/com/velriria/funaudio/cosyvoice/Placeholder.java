/*
 * An empty final class with no members or behavior of its own.
 */
package com.velriria.funaudio.cosyvoice;

public final class Placeholder {
}
