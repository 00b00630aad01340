/*
 * Models an outcome as either a value or a CloudXError, with helpers that branch on the case,
 * transform successes while passing failures through unchanged, or extract one side.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

/**
 * Represents a result of an operation that can either succeed with value of type [R] or fail with [CloudXError].
 * */
sealed class CXResult<out R> {

    data class Success<out R>(val value: R) : CXResult<R>()

    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    /**
     * Pattern-matching helper.
     */
    inline fun handle(
        onSuccess: (R) -> Unit,
        onFailure: (CloudXError) -> Unit
    ) {
        when (this) {
            is Success -> onSuccess(value)
            is Failure -> onFailure(error)
        }
    }

    /**
     * Unlike handle, both branches return the same type T, so the match yields a value.
     */
    inline fun <T> fold(
        onSuccess: (R) -> T,
        onFailure: (CloudXError) -> T
    ): T = when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(error)
    }

    /**
     * Runs action only for a Success and returns the same instance, so onSuccess and onFailure
     * calls can be chained.
     */
    inline fun onSuccess(action: (R) -> Unit): CXResult<R> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (CloudXError) -> Unit): CXResult<R> {
        if (this is Failure) action(error)
        return this
    }

    /**
     * A Failure is returned as is; this typechecks because Failure is a CXResult<Nothing>, a
     * subtype of any CXResult<T>.
     */
    inline fun <T> map(transform: (R) -> T): CXResult<T> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }

    inline fun <T> flatMap(transform: (R) -> CXResult<T>): CXResult<T> = when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

    fun requireSuccess(): R = when (this) {
        is Success -> value
        is Failure -> error("Expected Success but was Failure: $error")
    }

    fun requireFailure(): CloudXError = when (this) {
        is Success -> error("Expected Failure but was Success: $value")
        is Failure -> error
    }

    fun successOrNull(): R? = (this as? Success)?.value
    fun failureOrNull(): CloudXError? = (this as? Failure)?.error
}
