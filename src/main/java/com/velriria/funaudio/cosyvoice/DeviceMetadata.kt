/*
 * Value class for device and app metadata. Its equality, hash and text also include the OS
 * release, which is read from Build.VERSION.RELEASE on each access rather than stored.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Build

class DeviceMetadata(
    environment: String,
    region: String,
    arch: String,
    appVersion: String
) {

    val environment = environment
    val region = region
    val arch = arch
    private val osVersion: String
        get() = Build.VERSION.RELEASE
    val appVersion = appVersion
    /**
     * A standard 31-multiplier hash over the five fields, with a fixed constant added at the end.
     */
    override fun hashCode() =
        ((((environment.hashCode() * 31 + region.hashCode()) * 31 + arch.hashCode()) * 31 + osVersion.hashCode()) * 31 + appVersion.hashCode()) * 31 + 700376356
    override fun equals(other: Any?) =
        this === other || other is DeviceMetadata && environment == other.environment &&
          region == other.region &&
          arch == other.arch &&
          osVersion == other.osVersion &&
          appVersion == other.appVersion
    override fun toString() = "Metadata(environment=$environment, region=$region, arch=$arch, " +
        "osVersion=$osVersion, appVersion=$appVersion, " +
        "buildVersion=60080112)"
}
