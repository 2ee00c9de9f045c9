/*
 * Holds one transcript segment: speaker, millisecond offset, text and translation, its word list,
 * and its paragraph, segment and sentence positions.
 */
package selretra.data

data class Transcript(
    val resultText: String,
    val speakerName: String,
    val offsetTimeMs: Long,
    val words: List<ResultWord>,
    val translatedText: String,
    val speakerId: String,
    val paragraphId: String,
    val segmentIndex: Int,
    val sentenceId: Int
)
