/*
 * Sends a new password for a phone through MakePasswdTask and turns its upload callbacks into
 * setPwdValues calls on the view. Success gives an empty message, an error gives the server's
 * message, and a failure gives a fixed text.
 */
package com.galnoro.mome.newpresenter

import com.google.gson.JsonElement
import com.galnoro.mome.newimpl.ISetPwd
import com.galnoro.mome.newimpl.ISetPwdPresenter
import com.galnoro.mome.server.MakePasswdTask
import com.galnoro.mome.server.OnPost

class SetPwdPresenter(var iSetPwd: ISetPwd) : ISetPwdPresenter, OnPost {
    override fun doSetPwd(phone: String, pwd: String) {
        MakePasswdTask.setPasswd(this, phone, pwd)
    }

    override fun onUploadSuccess(result: JsonElement) {
        iSetPwd.setPwdValues(true, "");
    }

    override fun onUploadFinished() {

    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        iSetPwd.setPwdValues(false, msg);
    }

    override fun onUploadFailed(result: JsonElement) {
        iSetPwd.setPwdValues(false, "fail");

    }
}
