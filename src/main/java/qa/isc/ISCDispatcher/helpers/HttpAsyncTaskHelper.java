/*
 * Runs one blocking HTTP GET or POST off the main thread and turns the JSON reply into a
 * ResponseModel. The caller picks the verb and a Gson TypeToken at construction, then passes the
 * URL to execute. doInBackground adds the Global auth headers once a cookie exists, reads the
 * body, and fills the typed Object or List field. Exceptions are caught and returned as an
 * unsuccessful model with a localized message. An HTTP 402 also sends the user back to login.
 */
package qa.isc.ISCDispatcher.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.activities.LoginActivity;
import qa.isc.ISCDispatcher.enums.HttpRequestType;
import qa.isc.ISCDispatcher.models.ResponseModel;

public class HttpAsyncTaskHelper extends AsyncTask<String, Void, ResponseModel> {
    Context context;
    HttpRequestType httpRequestType;
    /**
     * Target type for the payload's Object or List field. It is a raw type, so any TypeToken fits.
     */
    TypeToken typeToken;
    /**
     * JSON body for POST; it stays null when the GET constructor is used.
     */
    String requestJson;

    //Get
    public HttpAsyncTaskHelper(Context context, HttpRequestType httpRequestType, TypeToken typeToken) {
        this.context = context;
        this.typeToken = typeToken;
        this.httpRequestType = httpRequestType;
    }

    //Post
    public HttpAsyncTaskHelper(Context context, HttpRequestType httpRequestType, TypeToken typeToken, String requestJson) {
        this.context = context;
        this.typeToken = typeToken;
        this.httpRequestType = httpRequestType;
        this.requestJson = requestJson;
    }

    /**
     * Only urls[0] is read; any further URLs are ignored.
     */
    @Override
    protected ResponseModel doInBackground(String... urls) {
        // 20 seconds for connecting and 20 for waiting on data. Exceeding either lands in the
        // timeout catch below.
        int timeoutSocket = 20000;
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse httpResponse = null;
        ResponseModel responseModel = new ResponseModel();

        try {
            switch (httpRequestType) {
                case HttpGet:
                    HttpGet httpGet = new HttpGet(urls[0]);
                    // Auth headers go out only after Helper.getToken has filled
                    // Global.userCookieModel, and Global.deviceModel must then be non-null for the
                    // token.
                    if (Global.userCookieModel != null) {
                        httpGet.addHeader("Authorization", "Basic " + Global.deviceModel.getToken());
                        httpGet.addHeader("APICookie", Global.userCookieModel);
                    }
                    httpResponse = httpClient.execute(httpGet);
                    break;
                case HttpPost:
                    HttpPost httpPost = new HttpPost(urls[0]);
                    // requestJson must be non-null, so HttpPost needs the four-argument
                    // constructor. A null ends in the generic catch, and an empty string sends no
                    // body and no Content-type.
                    if (!requestJson.isEmpty()) {
                        httpPost.setEntity(new StringEntity(requestJson, "UTF8"));
                        httpPost.setHeader("Content-type", "application/json");
                    }
                    if (Global.userCookieModel != null) {
                        httpPost.addHeader("Authorization", "Basic " + Global.deviceModel.getToken());
                        httpPost.addHeader("APICookie", Global.userCookieModel);
                    }
                    httpResponse = httpClient.execute(httpPost);
                    break;
            }
            if (httpResponse == null) {
                responseModel.setSuccess(false);
                responseModel.setMessage(context.getString(R.string.server_error_message));
                return responseModel;
            }
            StatusLine statusLine = httpResponse.getStatusLine();
            ByteArrayOutputStream out;
            // A 200 reply is parsed into ResponseModel here and read again below for the typed
            // payload. Any other status keeps the server's own fields but forces success to false.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                out = new ByteArrayOutputStream();
                httpResponse.getEntity().writeTo(out);
                out.close();
                responseModel = new Gson().fromJson(out.toString(), ResponseModel.class);
            } else {
                out = new ByteArrayOutputStream();
                httpResponse.getEntity().writeTo(out);
                out.close();
                responseModel = new Gson().fromJson(out.toString(), ResponseModel.class);
                responseModel.setSuccess(false);
                //back to login
                if (statusLine.getStatusCode() == 402) {
                    // On 402 the app returns to LoginActivity and clears the login flag before the
                    // failed model is returned.
                    backToLogin();
                }
                return responseModel;
            }
            // Second parse of the same body as a JSON tree, because the payload type is known only
            // through typeToken. Object wins when both keys are present; a body holding only
            // "List" fills just the list.
            JsonObject jsonObject = new JsonParser().parse(out.toString()).getAsJsonObject();

            if (jsonObject.get("Object") != null) {
                responseModel.setObject(new Gson().fromJson(jsonObject.get("Object"), typeToken.getType()));
            } else if (jsonObject.get("List") != null) {
                responseModel.setList(new Gson().fromJson(jsonObject.get("List"), typeToken.getType()));
            }
            responseModel.setSuccess(true);

        } catch (SocketTimeoutException | ConnectTimeoutException | SocketException e) {
            // Timeouts and socket errors get the timeout message. Anything else, including parse
            // errors, falls through to the server-error message below.
            Helper.logExceptionToFile(e);
            responseModel.setSuccess(false);
            responseModel.setMessage(context.getString(R.string.timeout_connection));
        } catch (Exception e) {
            e.printStackTrace();
            Helper.logExceptionToFile(e);
            responseModel.setSuccess(false);
            responseModel.setMessage(context.getString(R.string.server_error_message));
        }
        return responseModel;
    }

    /**
     * Called from the background thread. NEW_TASK allows starting an activity from a non-Activity
     * context, and CLEAR_TASK empties the current task so Back cannot return to earlier screens.
     * The "isLoggedIn" preference is then removed.
     */
    private void backToLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        SharedPreferences userPreferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        userPreferences.edit().remove("isLoggedIn").apply();
    }
}
