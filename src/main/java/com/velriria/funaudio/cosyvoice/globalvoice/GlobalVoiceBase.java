/*
 * Empty abstract base type with no fields or methods.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

public abstract class GlobalVoiceBase {}
