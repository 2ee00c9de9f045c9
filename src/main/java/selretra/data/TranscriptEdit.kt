package selretra.data

/** One edited sentence of a record's transcript, as the engine saves it. */
data class TranscriptEdit(
    val sentenceId: Int,
    val resultText: String,
    val translatedText: String,
    val speakerName: String
)
