package app.dalnerel.color

/** What a solve gives back: a mix, or a message saying why there is none. */
sealed class MixOutcome {
    data class Error(val message: String) : MixOutcome()
    data class Success(val result: MixResult) : MixOutcome()
}
