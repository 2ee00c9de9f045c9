/*
 * Holds seven nullable, untyped slots that start as null; each is a plain JVM field that other
 * code reads and writes directly.
 */
package androidx.appcompat.widget

/** The community page's views (layout activity_community), kept in the fields CommunityActivity assigns. */
class r1_2 {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
    @JvmField var f: Any? = null
    @JvmField var g: Any? = null
}
