/*
 * Runs an Alipay payment and turns its result into a short status word for pgPay. PayRequest
 * starts a worker thread that calls PayTask.payV2 and posts the result map to mHandler.
 * handleMessage wraps the map in PayResult, maps resultStatus to a word and calls pgPay.onPayResp
 * with PAY_TYPE_Ali. Attach must first set the activity and pgPay, because the worker and the
 * handler use both.
 */
package com.valmevan.lestorage.model.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class pgPayAli {
    private Activity m_ati = null;
    private pgPay m_pay = null;

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Created with no Looper argument, this Handler binds to the Looper of the thread that builds
     * pgPay, and so this pgPayAli. That thread needs a Looper, and payment results are handled on
     * it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                 // Only SDK_PAY_FLAG messages are acted on; any other what value falls to default
                 // and does nothing.
                 switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        // The cast relies on PayRequest posting the Map returned by payV2 as
                        // msg.obj.
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        String sPayResp;
                        Log.d("pgPayDemo","PayResult: info="+resultInfo+", Status="+resultStatus);
                        // Each listed code maps to one word. For example, "6001" yields "cancel".
                        // Unlisted codes, and a null status when the key was absent, also become
                        // "unknown".
                        if (TextUtils.equals(resultStatus, RES_OK)) {
                            sPayResp = "ok";
                        } else if (TextUtils.equals(resultStatus, RES_Processing)) {
                            sPayResp = "processing";
                        } else if (TextUtils.equals(resultStatus, RES_Failed)) {
                            sPayResp = "failed";
                        } else if (TextUtils.equals(resultStatus, RES_Repeated)) {
                            sPayResp = "repeated";
                        } else if (TextUtils.equals(resultStatus, RES_Cancel)) {
                            sPayResp = "cancel";
                        } else if (TextUtils.equals(resultStatus, RES_NetError)) {
                            sPayResp = "neterror";
                        } else if (TextUtils.equals(resultStatus, RES_Unknown)) {
                            sPayResp = "unknown";
                        } else
                            sPayResp = "unknown";

                        // Exceptions from here are caught below, so one bad result does not escape
                        // handleMessage.
                        m_pay.onPayResp(pgPay.PAY_TYPE_Ali,sPayResp);
                        break;
                    }
                    default:
                        break;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final static String RES_OK = "9000";
    private final static String RES_Processing = "8000";
    private final static String RES_Failed = "4000";
    private final static String RES_Repeated = "5000";
    private final static String RES_Cancel = "6001";
    private final static String RES_NetError = "6002";
    private final static String RES_Unknown = "6004";


    public void Attach(Activity ati, pgPay pay)
    {
        m_ati = ati;
        m_pay = pay;
    }

    public boolean PayRequest(String sOrderInfo)
    {
        try {
            // 在子线程中调起支付，结果通过mHandler回到主线程
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(m_ati);
                    // The map goes to the Handler unchanged; parsing and status mapping happen on
                    // the Handler's thread.
                    Map<String, String> result = alipay.payV2(sOrderInfo, true);
                    Log.i("msp", result.toString());

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();

            // true only means the worker thread started; the payment result arrives later through
            // onPayResp.
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getAppID()
    {
        // No app id is kept here, so pgPay.getAppID(PAY_TYPE_Ali) returns an empty string.
        return "";
    }



    /**
     * Keeps the resultStatus, result and memo entries of the SDK's map and ignores other keys; a
     * null map or missing key leaves the field null.
     */
    class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo
                    + "};result={" + result + "}";
        }

        /**
         * @return the resultStatus
         */
        public String getResultStatus() {
            return resultStatus;
        }

        /**
         * @return the memo
         */
        public String getMemo() {
            return memo;
        }

        /**
         * @return the result
         */
        public String getResult() {
            return result;
        }
    }
}
