package com.velriria.funaudio.cosyvoice

/** What [TextSymbols.parseSymbol] makes of one entered symbol. */
sealed class SymbolParseResult {
    /** A single symbol, trimmed. */
    data class Ok(val symbol: String?) : SymbolParseResult()

    /** Nothing but blanks. */
    object BadCharacter : SymbolParseResult()

    /** More than one symbol. */
    object LoadError : SymbolParseResult()
}
