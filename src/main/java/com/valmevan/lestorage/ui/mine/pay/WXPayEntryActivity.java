/*
 * Receives the WeChat SDK's payment result, passes it to the shared pgPay as payment type 1, then
 * closes. setPay must store that pgPay before the activity starts, since onCreate reads its app ID
 * and onResp reports to it. Both the first intent and later ones arriving through onNewIntent go
 * through handleIntent, which calls back onReq or onResp.
 */
package com.valmevan.lestorage.ui.mine.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valmevan.lestorage.model.pay.pgPay;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/*
微信支付回调页面，只充当中间者的角色，将支付结果传递给s_pay对应的函数。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI iwx;
    /**
     * Static, so the value given to setPay is seen by whichever instance of this activity gets
     * launched.
     */
    private static pgPay s_pay;
    private static String TAG = "WXPayEntryActivity";

    // 设置pgPay
    public static void setPay (pgPay pay)
    {
        s_pay = pay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the app ID for type 1, the same type under which onResp reports results.
        iwx = WXAPIFactory.createWXAPI(this, s_pay.getAppID(1), false);

        try{
            Intent intent = getIntent();
            iwx.handleIntent(intent, this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the one that created the
        // activity.
        setIntent(intent);
        iwx.handleIntent(intent, this);
    }

    //** 请求回调函数，这里没有定义其他请求 **
    @Override
    public void onReq(BaseReq arg0) {
    }

    //** 响应回调函数，这里只处理支付响应 **
    @Override
    public void onResp(BaseResp sResp) {
        Log.d(TAG, "onResp, type="+sResp.getType()+", errCode="+sResp.errCode+", errMsg="+sResp.errStr);
        if (sResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Maps the SDK error code to the text the page receives. Denied auth, success,
            // unsupported and user cancel each get their own word, and any other code becomes
            // "unknown".
            String sResCode="unknown";

            Log.d(TAG, "onPayFinish, errCode=" + sResp.errCode+", errMsg="+sResp.errStr);
            if (sResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                sResCode = "authdenied";
            } else if (sResp.errCode == BaseResp.ErrCode.ERR_OK) {
                sResCode = "ok";
            } else if (sResp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
                sResCode = "unsupport";
            } else if (sResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                sResCode = "cancel";
            } else {
                sResCode = "unknown";
            }

            //**发送支付响应消息**
            s_pay.onPayResp(1, sResCode);
        }
        // Runs for every response type, so a non-payment response also closes the screen, without
        // reporting anything.
        finish();
    }
}
