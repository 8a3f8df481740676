/*
 * Handles the SDK's callback for a login or share request. onCreate sets fullscreen and passes the
 * launching intent to IWXAPI.handleIntent with this activity as the handler, which leads to onReq
 * or onResp. For a login response, a denial or a cancel shows a toast, and success sends the
 * returned code to NewLoginActivity in a fresh task. Any other response type is only logged, and
 * onResp finishes the activity whatever the outcome.
 */
package com.galnoro.mome.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.galnoro.mome.ui.newlogin.NewLoginActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity  implements IWXAPIEventHandler{
    public static final String PARAM_WX_LOGIN_CODE = "WX_LOGIN_CODE";
    /**
     * Compared with baseResp.getType(): a match takes the login branch, and any other value takes
     * the logging branch.
     */
    public int WX_LOGIN = 1;
    private IWXAPI iwxapi;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        iwxapi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
        iwxapi.handleIntent(getIntent(),this);

    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    private SendAuth.Resp resp;

    @Override
    public void onResp(BaseResp baseResp) {
        System.out.println("------------------------" + baseResp.getType());
        // The cast relies on responses of this type being SendAuth.Resp instances; any other class
        // here throws ClassCastException.
        if (baseResp.getType() == WX_LOGIN) {
            resp = (SendAuth.Resp) baseResp;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:  // 用户拒绝授权
                    Toast.makeText(this,"用户拒绝授权",Toast.LENGTH_LONG).show();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:  // 用户取消登录
                    Toast.makeText(this,"用户取消登录",Toast.LENGTH_LONG).show();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    // String.valueOf turns a null code into the text "null" instead of throwing.
                    sendAccessToken(String.valueOf(resp.code));
                    break;
            }
        } else {
            System.out.println("------------分享回调------------");


        }
        // Reached on every path, including error codes the switch does not handle.
        finish();
    }


    private void sendAccessToken(String accessCode) {
        Intent intent = new Intent(getBaseContext(), NewLoginActivity.class);
        intent.putExtra(PARAM_WX_LOGIN_CODE, accessCode);
        // CLEAR_TASK with NEW_TASK empties the existing task, so going back from the login screen
        // does not return here or to earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
