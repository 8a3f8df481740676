/*
 * Code model contract; doRequestCode and doInspectCode report back through CodeLoginListener, with
 * codeValues for messages and inspectValues for check results.
 */
package com.galnoro.mome.newimpl

interface ICodeLoginModel {

    fun doInspectCode(phone: String, code: String, listener: CodeLoginListener)
    fun doRequestCode(phone: String, listener: CodeLoginListener)

    interface CodeLoginListener {
        fun codeValues(value: String)
        fun inspectValues(isRight: Boolean, isOld: Boolean)
    }
}
