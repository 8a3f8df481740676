/*
 * Builds WeChat SDK requests and sends each one through an API object that is created and
 * registered for that call. Login asks for authorization with the user-info scope. The two share
 * methods wrap a web page or plain text in a media message and hand it to send, which targets a
 * chat scene. Each method returns whether the SDK accepted the request.
 */
package com.galnoro.mome.util

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat login and sharing through WeChat's SDK. WeChat answers a login in WXEntryActivity.
 */
object WxShareAndLoginUtils {
    /** The app id WXEntryActivity registers too. */
    private const val APP_ID = "WX_APP_ID_PLACEHOLDER"
    /**
     * Values that callers pass as scene: a single chat or the timeline.
     */
    const val WECHAT_FRIEND = SendMessageToWX.Req.WXSceneSession
    const val WECHAT_MOMENT = SendMessageToWX.Req.WXSceneTimeline

    /**
     * Creates and registers a new API on every call, so no SDK object is kept between requests.
     */
    private fun api(context: Context) = WXAPIFactory.createWXAPI(context, APP_ID, false).apply { registerApp(APP_ID) }

    /** Asks WeChat for a login code; false when WeChat refuses the request (not installed). */
    fun WxLogin(context: Context): Boolean {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "mome_login"
        return api(context).sendReq(req)
    }

    fun WxLinkShare(context: Context, url: String, title: String, description: String, scene: Int): Boolean {
        val msg = WXMediaMessage(WXWebpageObject().apply { webpageUrl = url })
        msg.title = title
        msg.description = description
        return send(context, msg, scene)
    }

    fun WxTextShare(context: Context, text: String, scene: Int): Boolean {
        val msg = WXMediaMessage(WXTextObject(text))
        msg.description = text
        return send(context, msg, scene)
    }

    private fun send(context: Context, msg: WXMediaMessage, scene: Int): Boolean {
        val req = SendMessageToWX.Req()
        // Labels the request with the send time in milliseconds.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = scene
        return api(context).sendReq(req)
    }
}
