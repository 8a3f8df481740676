/*
 * Connects the code login view to CodeLoginModel, passing itself as the listener. Both code
 * requests and code checks report back to the view unchanged.
 */
package com.galnoro.mome.newpresenter

import com.galnoro.mome.newimpl.ICodeLogin
import com.galnoro.mome.newimpl.ICodeLoginModel
import com.galnoro.mome.newimpl.ICodeLoginPresenter
import com.galnoro.mome.newmodel.CodeLoginModel

class CodeLoginPresenter(private val iCodeLogin: ICodeLogin) : ICodeLoginPresenter, ICodeLoginModel.CodeLoginListener {


    private val iCodeLoginModel: ICodeLoginModel = CodeLoginModel()

    override fun doInspectCode(phone: String, code: String) {
        iCodeLoginModel.doInspectCode(phone, code, this)
    }

    override fun doRequestCode(phone: String) {
        iCodeLoginModel.doRequestCode(phone, this)
    }

    override fun codeValues(str: String) {
        iCodeLogin.codeValues(str);
    }

    /**
     * isOld is true only when the server reported an existing user and sent a token.
     */
    override fun inspectValues(isRight: Boolean, isOld: Boolean) {
        iCodeLogin.inspectValues(isRight, isOld)
    }

}
