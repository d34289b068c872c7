/*
 * Models a request's state as loading, loaded, success with a value, error with its cause, or
 * empty. The companion builders return the base type, so callers get ApiResult<T> without naming a
 * subclass.
 */
package com.garmerel.boutir.manager

sealed class ApiResult<out T> {
    class Loading<T> : ApiResult<T>()
    class Loaded<T> : ApiResult<T>()
    data class Success<out T>(val result : T) : ApiResult<T>()
    data class Error<out T>(val throwable : Throwable) : ApiResult<T>()
    class Empty<T> : ApiResult<T>()

    companion object {
        fun <T> loading() : ApiResult<T> {
            return Loading()
        }

        fun <T> loaded() : ApiResult<T> {
            return Loaded()
        }

        fun <T> error(throwable : Throwable) : ApiResult<T> {
            return Error(throwable)
        }

        /**
         * A null result becomes Empty, so this builder never wraps null in Success.
         */
        fun <T> success(result : T?) : ApiResult<T> {
            return if(result == null) Empty() else Success(result)
        }
    }
}
