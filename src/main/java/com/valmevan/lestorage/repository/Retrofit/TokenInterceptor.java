/*
 * Checks every response body for an error code and, when the server reports an invalid access
 * token or session, refreshes the credential and replays the request. Requests for the cloud URL
 * are refreshed through TokenManager and replayed with a Bearer header. Other URLs go through
 * SessionManager and are replayed with a fresh timestamp and signature. The calling thread blocks
 * on a future until the replay answers or the refresh fails. Other responses are passed on with
 * their body rebuilt, because reading it here consumes it.
 */
package com.valmevan.lestorage.repository.Retrofit;

import android.util.Log;

import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.constant.ServerURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.SessionManager;
import com.valmevan.lestorage.model.TokenManager;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileLogger;
import com.valmevan.lestorage.utils.HashingUtils;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInterceptor implements Interceptor {

    private final TokenManager tokenManager;
    private final SessionManager sessionManager;
    private final String newUrl;

    public TokenInterceptor(String newUrl, TokenManager tokenManager, SessionManager sessionManager) {
        this.tokenManager = tokenManager;
        this.sessionManager = sessionManager;
        this.newUrl = newUrl;
    }
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // The body can be read only once, so the string kept here is reused at the end to rebuild
        // the response.
        Response response = chain.proceed(originalRequest);
        // 直接读取响应体
        String responseJson = response.body().string();
        Log.d("Retrofit manager", responseJson);
        BaseResponse baseResponse = new BaseResponse();
        // A body that is not JSON, or that lacks code or msg, counts as code 0 and is passed
        // through unchanged.
        try {
            JSONObject jsonObj = new JSONObject(responseJson);
            baseResponse.setCode(jsonObj.getInt("code"));
            baseResponse.setMsg(jsonObj.getString("msg"));
        }catch (JSONException e) {
            baseResponse.setCode(0);
            baseResponse.setMsg("");
        }

        // Completed either from OkHttp's callback thread or from the refresh failure callback, and
        // awaited further down on this thread.
        CompletableFuture<Response> futureResponse = new CompletableFuture<>();

        // Any non-zero code writes the request and response to the file log. Authorization is
        // removed from the logged headers, and the request body goes only to Logcat.
        if (baseResponse.getCode() != 0) {
            String headersString = originalRequest.headers().newBuilder()
                    .removeAll("Authorization")
                    .build()
                    .toString();
            String body = bodyToString(originalRequest);
            FileLogger.d("TokenInterceptor", "Request URL: " + originalRequest.url());
            FileLogger.d("TokenInterceptor", "Request Headers: " + headersString);
            Log.d("TokenInterceptor", "Request Body: " + body);
            FileLogger.d("TokenInterceptor", "Response Body: " + responseJson);
        }
        // Both conditions must hold: the code must equal ERROR_INVALID_TOKEN and msg must contain
        // one of the two phrases. Any other error response is returned to the caller as is.
        if (baseResponse.getCode() == HttpErrorNo.ERROR_INVALID_TOKEN
                && (baseResponse.getMsg().contains("Invalid access token")
                || baseResponse.getMsg().contains("Invalid session") )) {
            // The branch follows the base URL this interceptor was built with, not the host of the
            // request itself.
            if (newUrl.equalsIgnoreCase(ServerURLs.cloudUrl())) {
                tokenManager.startTokenRefresh(new TokenManager.TokenRefreshCallback() {
                    @Override
                    public void onTokenRefreshed() {
                        // Token刷新成功后，重试之前失败的请求
                        LoginManage instance = LoginManage.getInstance();
                        String accessToken = "";
                        if (instance.getUserInfo() != null) {
                            accessToken = instance.getUserInfo().getAccessToken();
                        }
                        // header replaces the Authorization value that HeaderInterceptor added,
                        // instead of adding a second one.
                        Request newRequest = originalRequest.newBuilder()
                                .header("Authorization", "Bearer " + accessToken)
                                .build();

                        // 使用新的请求重新发起一个异步请求
                        OkHttpClient client = new OkHttpClient.Builder().build();
                        // The replay runs on a new client with no interceptors and OkHttp's
                        // default timeouts, so a second rejection is returned as is and not
                        // refreshed again.
                        client.newCall(newRequest).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                futureResponse.completeExceptionally(e);
                            }

                            @Override
                            public void onResponse(Call call, Response refreshedResponse) throws IOException {
                                futureResponse.complete(refreshedResponse);
                            }
                        });
                    }

                    @Override
                    public void onTokenRefreshFailed() {
                        // Token刷新失败，回调失败方法
                        futureResponse.completeExceptionally(new IOException("Token refresh failed"));
                    }
                });
            } else {
                sessionManager.startSessionRefresh(new SessionManager.TokenRefreshCallback() {
                    @Override
                    public void onTokenRefreshed() {
                        // Token刷新成功后，重试之前失败的请求
                        LoginManage instance = LoginManage.getInstance();
                        String session = "";
                        if (instance.getUserInfo() != null) {
                            session = instance.getUserInfo().getSession();
                            if (EmptyUtils.isEmpty(session))
                                session = instance.getUserInfo().getAccessToken();
                        }

                        // Timestamp and AppSign are recomputed because the signature is keyed on
                        // the hash of the current credential; all other headers are kept from the
                        // original signed request.
                        String shaSession = HashingUtils.sha256(session);
                        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                        String AppID = "YOUR_APP_ID";
                        String sign = "FusionOne#" + AppID + "@" + timestamp;
                        String sing_sub = HashingUtils.hmacSha256(sign, shaSession);
                        Request newRequest = originalRequest.newBuilder()
                                .header("Timestamp", timestamp)
                                .header("AppSign", sing_sub)
                                .header("Authorization", session)
                                .build();

                        // 使用新的请求重新发起一个异步请求
                        OkHttpClient client = new OkHttpClient.Builder().build();
                        client.newCall(newRequest).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                futureResponse.completeExceptionally(e);
                            }

                            @Override
                            public void onResponse(Call call, Response refreshedResponse) throws IOException {
                                futureResponse.complete(refreshedResponse);
                            }
                        });
                    }

                    @Override
                    public void onTokenRefreshFailed() {
                        // Token刷新失败，回调失败方法
                        futureResponse.completeExceptionally(new IOException("Token refresh failed"));
                    }
                });
            }

            // get blocks this thread until the replay answers or the refresh fails. A failure or
            // an interrupt becomes an IOException, so the call fails like a network error.
            try {
                // 等待刷新完成（阻塞等待）
                return futureResponse.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IOException("Error while waiting for token refresh", e);
            }
        } else {
            // 原响应体已被读取，需重新构建响应体
            ResponseBody newBody = ResponseBody.create(response.body().contentType(), responseJson);
            // Rebuilt from the saved string with the original content type, since the first body
            // is already consumed.
            return response.newBuilder().body(newBody).build();
        }
    }

    /**
     * Writes the body of a rebuilt copy into a buffer and decodes it as UTF-8. Returns an empty
     * string for a request without a body, and the text "did not work" if writing fails.
     */
    public static String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            RequestBody requestBody = copy.body();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                return buffer.readUtf8();
            }
            return "";
        } catch (IOException e) {
            return "did not work";
        }
    }
}
