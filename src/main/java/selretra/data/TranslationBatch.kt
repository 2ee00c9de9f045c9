package selretra.data

/** One batch of live translations, as the engine delivers them. */
data class TranslationBatch(val items: List<TranslationItem>)
