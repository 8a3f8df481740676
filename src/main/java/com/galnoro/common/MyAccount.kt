/*
 * Groups an account's area, name and password as one immutable value.
 */
package com.galnoro.common

data class MyAccount(
    val area: String,
    val name: String,
    val password: String
)
{
    /**
     * Leaves the password out of the string form, giving only "area - name".
     */
    override fun toString() = "$area - $name"
}
