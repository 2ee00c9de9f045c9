/*
 * Immutable value for one transcript segment: its index, paragraph and speaker ids, and its words
 * held as one string. Equality and hashing cover all four fields, so the words are compared as raw
 * characters, not as parsed content.
 */
package selretra.data

class TranscriptEditItem(
    @JvmField
    val segmentIndex: Int,
    @JvmField
    val paragraphId: String,
    @JvmField
    val speakerId: String,
    @JvmField
    val wordsJson: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true;
        if (other !is TranscriptEditItem)
            return false;
        if (this.segmentIndex != other.segmentIndex) return false;
        if (this.paragraphId != other.paragraphId) return false;
        if (this.speakerId != other.speakerId) return false;
        if (this.wordsJson != other.wordsJson) return false;
        return true
    }

    /**
     * Hashes the fields with the usual 31 multiplier, over the same fields that equals checks, so
     * equal items always land in the same hash bucket.
     */
    override fun hashCode(): Int {
        var result = segmentIndex.hashCode()
        result = 31 * result + paragraphId.hashCode()
        result = 31 * result + speakerId.hashCode()
        result = 31 * result + wordsJson.hashCode()
        return result
    }

    override fun toString(): String {
        return "TranscriptEditItem(segmentIndex=$segmentIndex, paragraphId=$paragraphId, speakerId=$speakerId, wordsJson=$wordsJson)"
    }
}
