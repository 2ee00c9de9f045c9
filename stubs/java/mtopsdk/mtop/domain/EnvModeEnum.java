// Stand-in for the Mtop SDK's EnvModeEnum: only the constants this app uses.
package mtopsdk.mtop.domain;

public enum EnvModeEnum {
    ONLINE,
    PREPARE
}
