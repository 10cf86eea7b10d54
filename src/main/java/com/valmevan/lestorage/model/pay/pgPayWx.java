package com.valmevan.lestorage.model.pay;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Sends a WeChat payment. The order info is the JSON the pay server signs for the app: appid,
 * partnerid, prepayid, package, noncestr, timestamp, sign. The result comes back through
 * WXPayEntryActivity, which passes it to pgPay.
 */
public class pgPayWx
{
    private Activity m_ati = null;
    private String m_sAppID = "";

    public void Attach(Activity ati, pgPay pay)
    {
        m_ati = ati;
    }

    /**
     * Returns false when the order info cannot be read or WeChat does not take the request.
     */
    public boolean PayRequest(String sOrderInfo)
    {
        try {
            JSONObject order = new JSONObject(sOrderInfo);
            PayReq req = new PayReq();
            req.appId = order.getString("appid");
            req.partnerId = order.getString("partnerid");
            req.prepayId = order.getString("prepayid");
            req.packageValue = order.optString("package", "Sign=WXPay");
            req.nonceStr = order.getString("noncestr");
            req.timeStamp = order.getString("timestamp");
            req.sign = order.getString("sign");
            m_sAppID = req.appId;

            IWXAPI api = WXAPIFactory.createWXAPI(m_ati, req.appId, false);
            api.registerApp(req.appId);
            return api.sendReq(req);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The app id of the last order sent, "" before any.
     */
    public String getAppID()
    {
        return m_sAppID;
    }
}
