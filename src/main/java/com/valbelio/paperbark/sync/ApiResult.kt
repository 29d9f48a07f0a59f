package com.valbelio.paperbark.sync

/** Outcome of an API call: either a value or a failure reason with an optional status. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /**
     * Typed as Nothing so one Failed fits any ApiResult<T>.
     */
    data class Failed(val reason: String, val status: Int? = null) : ApiResult<Nothing>()
}
