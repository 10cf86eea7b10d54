/*
 * Front end for payments. PayRequest and getAppID pick the Wx or Ali handler by PAY_TYPE constant.
 * Both handlers report through onPayResp, which forwards to the callback given to Attach, so
 * Attach must run first.
 */
package com.valmevan.lestorage.model.pay;

import android.app.Activity;

import java.lang.reflect.Method;

public class pgPay
{
    public interface PayRespCallback
    {
        public abstract void onResp(int iPayType, String sPayResp);
    }

    public static final int PAY_TYPE_Null = 0;
    public static final int PAY_TYPE_Wx = 1;
    public static final int PAY_TYPE_Ali = 2;

    private PayRespCallback m_payRespCB = null;

    /**
     * Returns iDef for empty, null or non-numeric input; for example, ParseInt("12", 0) gives 12
     * and ParseInt("x", 5) gives 5.
     */
    public static int ParseInt(String s, int iDef)
    {
        try {
            if (s.equals("") == true)
                return iDef;

            return Integer.parseInt(s);
        }
        catch (Exception e) {
            return iDef;
        }
    }

    private pgPayWx m_payWx = new pgPayWx();
    private pgPayAli m_payAli = new pgPayAli();

    public void Attach(Activity ati, PayRespCallback obj)
    {
        try {
            // 将吸附对象传递给WXPayEntry
            Class selfClass = Class.forName(ati.getPackageName() + ".ui.mine.pay.WXPayEntryActivity");
            Method methodWXAttach = selfClass.getDeclaredMethod("setPay", pgPay.class);
            methodWXAttach.setAccessible(true);
            methodWXAttach.invoke(null, this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        m_payWx.Attach(ati, this);
        m_payAli.Attach(ati, this);

        m_payRespCB = obj;
    }

    public boolean PayRequest(int iPayType, String sOrderInfo)
    {
        if (iPayType == PAY_TYPE_Wx)
            return m_payWx.PayRequest(sOrderInfo);

        if (iPayType == PAY_TYPE_Ali)
            return m_payAli.PayRequest(sOrderInfo);

        // Any other type, including PAY_TYPE_Null, returns false.
        return false;
    }

    public String getAppID(int iPayType)
    {
        if (iPayType == PAY_TYPE_Wx)
            return m_payWx.getAppID();

        if (iPayType == PAY_TYPE_Ali)
            return m_payAli.getAppID();

        return "";
    }

    public void onPayResp(int iPayType, String sPayResp)
    {
        try {
            // If Attach has not set the callback, the resulting NullPointerException is caught and
            // printed, and the response is dropped.
            m_payRespCB.onResp(iPayType, sPayResp);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
