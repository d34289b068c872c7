/*
 * Validation error kinds, each carrying a fixed string identifier.
 */
package com.garmerel.boutir.activity.product.category.exception

enum class ValidateErrorType (val identifier: String) {
    NotValidated("NotValidated"),
    Empty("Empty"),
    Duplicated("duplicated")
}
