/*
 * Adds signing and auth headers to each outgoing request, choosing the credentials by the base URL
 * the interceptor was built for. For the cloud URL it signs with a fixed key and sends the access
 * token as a Bearer token. For any other URL it needs a stored user record and signs with a hash
 * of the session or access token. Caller-supplied headers are appended last, and the request then
 * continues down the chain.
 */
package com.valmevan.lestorage.repository.Retrofit;

import android.util.Log;

import com.valmevan.lestorage.constant.ServerURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.HashingUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    private final Map<String, String> headers;
    private final String newUrl;

    public HeaderInterceptor(String newUrl,  Map<String, String> headers) {
        this.headers = headers;
        this.newUrl = newUrl;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Log.d("HeaderInterceptor", "Request url: " + request.url());
        Log.d("HeaderInterceptor", "Request Headers: " + request.headers());

        Request.Builder builder = request.newBuilder();
        // Cloud requests are signed the same way whether or not a user is stored; without one,
        // accessToken stays null and no Authorization is sent.
        if (newUrl.equalsIgnoreCase(ServerURLs.cloudUrl())) {
            LoginManage instance = LoginManage.getInstance();
            String accessToken = null;
            if (instance.getUserInfo() != null) {
                accessToken = instance.getUserInfo().getAccessToken();
            }
            // Seconds since the epoch, so 12345678 ms gives "12345". The same value goes into the
            // signed string and the Timestamp header.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String AppID = "YOUR_APP_ID";
            String sign = "FusionONE#" + AppID + "@" + timestamp;
            String sing_sub = HashingUtils.hmacSha256(sign, "YOUR_APP_SECRET");
            builder
                    .addHeader("accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Timestamp", timestamp)
                    .addHeader("AppID", AppID)
                    .addHeader("AppSign", sing_sub);
            if (accessToken != null && !accessToken.isEmpty())
                builder.addHeader("Authorization", "Bearer " + accessToken); // 添加Token
            Log.d("RetrofitManager", "server accessToken is "
                    + (accessToken != null && !accessToken.isEmpty() ? "set" : "empty"));
        } else if (LoginManage.getInstance().getUserInfo() != null) {
            LoginManage instance = LoginManage.getInstance();
            String session;
            // The access token is used when the user is not logged in or when this client targets
            // a URL other than the device URL. Only the device URL while logged in uses the
            // session, falling back to the access token when the session is empty.
            if (!instance.isLogin() || !newUrl.equalsIgnoreCase(instance.getDeviceInfo().getDeviceUrl())){
                session = instance.getUserInfo().getAccessToken();
                Log.d("RetrofitManager", "accessToken is "
                        + (session != null && !session.isEmpty() ? "set" : "empty"));
            }else {
                session = instance.getUserInfo().getSession();
                Log.d("RetrofitManager", "session is "
                        + (session != null && !session.isEmpty() ? "set" : "empty"));
                if (EmptyUtils.isEmpty(session))
                    session = instance.getUserInfo().getAccessToken();
            }
            // Here the HMAC key is the SHA-256 of the chosen credential instead of a fixed key, so
            // the signature changes whenever that credential changes.
            String shaSession = HashingUtils.sha256(session);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String AppID = "YOUR_APP_ID";
            String sign = "FusionOne#" + AppID + "@" + timestamp;
            String sing_sub = HashingUtils.hmacSha256(sign, shaSession);

            builder
                    .addHeader("accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Timestamp", timestamp)
                    .addHeader("AppID", AppID)
                    .addHeader("AppSign", sing_sub);
            // Unlike the cloud branch, the credential is sent as is, without a Bearer prefix.
            if (session != null)
                builder.addHeader("Authorization", session);
        }

        // addHeader appends, so a key already set above is sent twice instead of being replaced.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return chain.proceed(builder.build());
    }
}
