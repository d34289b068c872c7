/*
 * Throwable that carries only the given name as its message.
 */
package com.garmerel.boutir.activity.product.category.exception

class ValidateThrowable(name: String) : Throwable(name)
