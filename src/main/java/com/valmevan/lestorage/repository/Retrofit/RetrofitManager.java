/*
 * Hands out Retrofit service proxies, building and caching one Retrofit instance per base URL.
 * Each cached instance owns an OkHttpClient with the current timeouts, a HeaderInterceptor that
 * signs requests and a TokenInterceptor that replays requests rejected for a bad token or session.
 * The timeout setters drop the whole cache, so the next call for any URL builds a fresh client.
 */
package com.valmevan.lestorage.repository.Retrofit;

import com.valmevan.lestorage.constant.ServerURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.SessionManager;
import com.valmevan.lestorage.model.TokenManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {

    // 使用 ConcurrentHashMap 保证线程安全
    private static final ConcurrentHashMap<String, Retrofit> retrofitMap = new ConcurrentHashMap<>();
    /**
     * Timeouts in seconds. They are volatile so a value set on one thread is seen by whichever
     * thread next builds a client.
     */
    private static volatile long connectTimeout = 30;
    private static volatile long readTimeout = 60;
    private static volatile long writeTimeout = 60;

    /**
     * An empty URL falls back to the cloud URL; URL must not be null, since isEmpty is called on
     * it.
     */
    public static <T> T getRetrofit(Class<T> service, String URL) {
        if (URL.isEmpty()) {
            return createService(service, ServerURLs.cloudUrl());
        } else {
            return createService(service, URL);
        }
    }

    public static <T> T getDeviceRetrofit(Class<T> service) {
        LoginManage instance = LoginManage.getInstance();
        // Without a device URL, the service points at the loopback address on port 80.
        if (instance.getDeviceInfo().getDeviceUrl() != null) {
            return createService(service, instance.getDeviceInfo().getDeviceUrl());
        } else {
            return createService(service,  "http://127.0.0.1:80/");
        }
    }

    public static <T> T getServerRetrofit(Class<T> service) {
        return createService(service, ServerURLs.cloudUrl());
    }


    public static <T> T createService(Class<T> service, String URL) {
        // 从缓存中获取 Retrofit 实例，如果没有找到，则使用双重检查锁定创建新实例
        Retrofit retrofit = retrofitMap.get(URL);
        // The read outside the lock serves the cached case cheaply. The second read inside the
        // lock stops two threads that both missed from each building and storing an instance for
        // the same URL.
        if (retrofit == null) {
            synchronized (RetrofitManager.class) {
                retrofit = retrofitMap.get(URL);
                if (retrofit == null) {
                    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                    Map<String, String> headers = new HashMap<>();
                    // The header map is new and empty, so HeaderInterceptor adds only its own
                    // signing headers.
                    HeaderInterceptor headerInterceptor = new HeaderInterceptor(URL, headers);

                    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(writeTimeout, TimeUnit.SECONDS);
                    // Added before TokenInterceptor, so the token interceptor receives the already
                    // signed request and keeps its headers when it replays it.
                    httpClientBuilder.addInterceptor(headerInterceptor);
                    // 添加自定义拦截器来处理 token 刷新
                    httpClientBuilder.addInterceptor(
                            new TokenInterceptor(URL, TokenManager.getInstance(), SessionManager.getInstance()));


                    // 创建 Retrofit 实例
                    retrofit = new Retrofit.Builder()
                            .baseUrl(URL)
                            .client(httpClientBuilder.build())
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                            .build();

                    // 将新创建的 Retrofit 实例放入缓存中
                    retrofitMap.put(URL, retrofit);
                }
            }
        }

        // 创建 API 服务实例
        return retrofit.create(service);
    }

    // 动态更新超时时间
    public static void setConnectTimeout(long connectTimeout) {
        // Only instances built after this call use the new value; service proxies created earlier
        // keep their old client and timeouts.
        RetrofitManager.connectTimeout = connectTimeout;
        clearRetrofitCache();
    }

    public static void setReadTimeout(long readTimeout) {
        RetrofitManager.readTimeout = readTimeout;
        clearRetrofitCache();
    }

    public static void setWriteTimeout(long writeTimeout) {
        RetrofitManager.writeTimeout = writeTimeout;
        clearRetrofitCache();
    }

    private static void clearRetrofitCache() {
        // 清理 Retrofit 实例缓存，以确保使用新的超时时间
        retrofitMap.clear();
    }

}
