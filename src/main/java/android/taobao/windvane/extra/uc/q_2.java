/*
 * Empty interface with no members, so it adds no behaviour to any implementing class.
 */
package android.taobao.windvane.extra.uc;

public interface q_2 {
}
