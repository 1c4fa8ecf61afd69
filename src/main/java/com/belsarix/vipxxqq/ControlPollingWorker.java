/*
 * Runs as a background WorkManager job that reads a control base URL and a device token from its
 * input data. When both are non-blank, it sends two authenticated GET requests in turn:
 * eligibility first, then nodes. doWork hands each request to fetchWithBearer, which opens the
 * connection, reads and discards the response body, then disconnects. Failures of either request
 * are swallowed, and the job reports success on every path.
 */
package com.belsarix.vipxxqq;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import text.StringExtKt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import runtime.Closeables;

public final class ControlPollingWorker extends Worker {
    public ControlPollingWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public final Result doWork() {
        WorkerParameters workerParameters = this.workerParams;
        String controlBaseUrl = workerParameters.inputData.getString("controlBaseUrl");
        if (controlBaseUrl == null) {
            controlBaseUrl = "";
        }
        String deviceToken = workerParameters.inputData.getString("deviceToken");
        if (deviceToken == null) {
            deviceToken = "";
        }
        // Missing input is treated like blank input, and the job still ends as successful, so
        // WorkManager does not schedule a retry.
        if (StringExtKt.isBlank(controlBaseUrl) || StringExtKt.isBlank(deviceToken)) {
            return Result.success();
        }
        // Each request has its own catch, so a failure of the eligibility call still lets the
        // nodes call run.
        try {
            fetchWithBearer(controlBaseUrl, "/api/v1/vpn/eligibility", deviceToken);
        } catch (Throwable ignored) {
        }
        try {
            fetchWithBearer(controlBaseUrl, "/api/v1/vpn/nodes", deviceToken);
        } catch (Throwable ignored) {
        }
        return Result.success();
    }

    public static void fetchWithBearer(String rawBaseUrl,String path,String token) throws IOException {
        // Requests aimed at the backup base URL are sent to the primary one instead
        String normalizedBase = rawBaseUrl.endsWith("/")?rawBaseUrl.substring(0, rawBaseUrl.length() - 1):rawBaseUrl;
        // The comparison uses the base with one trailing slash removed, so the same base ending in
        // "/" also matches; any other base is used as given, trailing slash included.
        String baseUrl = normalizedBase.equals("https://api-backup.vpn-control.example:8443") ? "https://vpn-control.example" : rawBaseUrl;
        URL fullUrl=new URL(new URL(baseUrl),path);
        HttpURLConnection connection=(HttpURLConnection) fullUrl.openConnection();
        try{
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Redirect responses are not followed; their status code simply ends up in code below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));

            int code=connection.getResponseCode();
            // Non-2xx responses are read from the error stream, which can be null when there is no
            // body, hence the null check.
            InputStream stream=((200<=code && code<300)? connection.getInputStream():connection.getErrorStream());
            if(stream!=null){
                // Drain up to about 256 KiB of the body; its content is not used
                try {
                    byte[] buffer=new byte[8192];
                    int total=0;
                    while(true){
                        int read = stream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        total+=read;
                        // The check runs after adding, so up to 262144 bytes plus one 8192-byte
                        // buffer may be read before stopping.
                        if(total>262144){
                            break;
                        }
                    }
                } catch (Throwable readError) {
                    // closeFinally is given the read error so the stream is still closed, and then
                    // the original error is rethrown.
                    Closeables.closeFinally(stream, readError);
                    throw readError;
                }
                stream.close();
            }
        }catch (Throwable error){
            // Disconnect happens both here on failure and after the try on the normal path.
            connection.disconnect();
            throw error;
        }
        connection.disconnect();
    }

}
