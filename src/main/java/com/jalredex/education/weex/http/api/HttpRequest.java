/*
 * Builds a POST in one of three body forms (URL-encoded pairs, a JSON string, or multipart text
 * and files) and turns its outcome into an HttpResponse for a listener. The constructor fixes the
 * form and URL. executeHttpRequest reads the listener's type argument and passes this request to
 * ThreadPool along with the name of executeHttpRequestAsynchronous. That method builds the body,
 * sends it, reads the reply and parses it with Gson. The callback then stamps the mark and URL and
 * hands the response to interceptRequestResults, which routes it to the listener. requestCode,
 * requestMsg and responseJson hold per-call state on the instance.
 */
package com.jalredex.education.weex.http.api;

import com.google.gson.Gson;
import com.jalredex.education.weex.util.Logger;
import com.jalredex.education.weex.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Extends HttpPost so the instance itself is the request passed to HttpClient.execute, and headers
 * and URI set here go out with it.
 */
public class HttpRequest extends HttpPost implements HttpBaseConfig {

    /**
     * Timeouts are in milliseconds. For file requests the read timeout is multiplied by 120,
     * giving 5000 × 120 = 600000 ms (ten minutes) against five seconds otherwise.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SO_TIMEOUT = 5000;

    private int requestCode;                    //自定义错误码
    private String requestMsg;                    //自定义错误描述


    /**
     * Only a constructor sets requestType, and setEntityData uses it to pick one body builder.
     */
    private static final int REQUEST_TYPE_PARAMETER = 0;
    private static final int REQUEST_TYPE_JSON = 1;
    private static final int REQUEST_TYPE_FILE = 2;

    private int requestType = REQUEST_TYPE_PARAMETER;                //默认是普通参数请求，支持 0 = 普通请求，1 = json字符串请求、2 = 包含文件请求
    private String url;                            //当前请求的url地址
    private String requestJson;                    //json参数字符串，只有在json请求时才有效
    private List<BasicNameValuePair> parameters;    //普通文本参数
    private Map<String, String> parametersMap;    //带文件请求时的文本参数
    private List<File> files;                    //带文件请求时的文件参数
    protected String responseJson;                    //服务器端返回的json字符串

    /**
     * JSON body form; a null, empty or all-blank url or JSON string throws before any state is
     * set.
     */
    public HttpRequest(String url, String requestJson) {
        if (url == null || url.trim().length() == 0)
            throw new RuntimeException("url can not null !");
        if (requestJson == null || requestJson.trim().length() == 0)
            throw new RuntimeException("json can not null !");
        this.requestType = REQUEST_TYPE_JSON;
        this.requestJson = requestJson;
        this.setUrl(url);
        setHeaderData();
    }

    /**
     * Form-encoded pairs; an empty list passes the check and yields an empty body.
     */
    public HttpRequest(String url, List<BasicNameValuePair> parameters) {
        if (url == null || url.trim().length() == 0)
            throw new RuntimeException("url can not null !");
        if (parameters == null)
            throw new RuntimeException("parameters object can not null !");
        this.requestType = REQUEST_TYPE_PARAMETER;
        this.parameters = parameters;
        this.setUrl(url);
        setHeaderData();
    }

    /**
     * Multipart form; either the map or the file list may be null, but not both.
     */
    public HttpRequest(String url, Map<String, String> parametersMap, List<File> files) {
        if (url == null || url.trim().length() == 0)
            throw new RuntimeException("url can not null !");
        if (parametersMap == null && files == null)
            throw new RuntimeException("parameters and files can not all be null !");
        this.requestType = REQUEST_TYPE_FILE;
        this.parametersMap = parametersMap;
        this.files = files;
        this.setUrl(url);
        setHeaderData();
    }

    /**
     * Keeps the string for logging and for the callback's setRequestType, and sets the URI that
     * HttpClient sends to; URI.create throws IllegalArgumentException on a malformed address.
     */
    private void setUrl(String url) {
        this.url = url;
        super.setURI(URI.create(url));
    }

    /**
     * Called at the end of each constructor; a subclass can override it to add headers to every
     * request it builds.
     */
    protected void setHeaderData() {
        this.addHeader("device-type", "Android");
    }

    /**
     * Returns this so headers can be chained before executeHttpRequest.
     */
    public HttpRequest addHeaderThis(String name, String value) {
        super.addHeader(name, value);
        return this;
    }

    public <T> void executeHttpRequest(final HttpConnectListener<T> listener) {
        // Uses mark 0, so callers that send several requests through one listener need the
        // overload to tell the responses apart.
        executeHttpRequest(0, listener);
    }

    public <T> void executeHttpRequest(final int requestMark, final HttpConnectListener<T> listener) {
        Type t = null;
        if (listener != null) {
            // The listener must be a subclass whose direct superclass is parameterized, as in new
            // HttpConnectListener<Foo>() {}, or the cast throws ClassCastException. A null
            // listener leaves t null, which skips typed parsing of data.
            Type genType = listener.getClass().getGenericSuperclass();
            Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
            if (params != null && params.length > 0) {
                t = params[0];
            }
        }
        ThreadPool.executorMethod(new ThreadPool.ThreadPoolMethodCallBack() {
            @Override
            public void callBack(String methodName, Object object) {
                // Objects that are not an HttpResponse are dropped, so the listener hears nothing
                // for them.
                if (object instanceof HttpResponse<?>) {
                    HttpResponse<T> response = (HttpResponse<T>) object;
                    response.setRequestMark(requestMark);
                    // The response's requestType field carries this request's URL, not the body
                    // form.
                    response.setRequestType(HttpRequest.this.url);
                    interceptRequestResults(response, listener);
                }
            }
        }, this, "executeHttpRequestAsynchronous", t);
    }

    //请求实体参数验证和准备
    private void setEntityData() throws UnsupportedEncodingException {
        // Only one branch can match because requestType holds a single value. A null entity is
        // thrown as UnsupportedEncodingException so executeHttpRequestAsynchronous reports it as
        // parameter error 10001.
        HttpEntity entity = null;
        log(url);
        if (requestType == REQUEST_TYPE_PARAMETER && parameters != null)
            entity = setEntityDataNormalParameter(parameters);
        if (requestType == REQUEST_TYPE_JSON && requestJson != null)
            entity = setEntityDataJsonParameter(requestJson);
        if (requestType == REQUEST_TYPE_FILE && (parametersMap != null || files != null))
            entity = setEntityDataFileParameter(parametersMap, files);
        if (entity == null)
            throw new UnsupportedEncodingException("entity is null");
        setEntity(entity);
    }

    //实体数据拼装 --普通参数请求
    protected HttpEntity setEntityDataNormalParameter(List<BasicNameValuePair> parameters) throws UnsupportedEncodingException {
        // Encodes names and values as UTF-8 form data, and each pair is also logged.
        HttpEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
        for (BasicNameValuePair bnv : parameters)
            log(bnv.getName() + ":" + bnv.getValue());
        return entity;
    }

    //实体数据拼装 --JSON字符串参数请求
    protected HttpEntity setEntityDataJsonParameter(String requestJson) throws UnsupportedEncodingException {
        StringEntity entityS = new StringEntity(requestJson, HTTP.UTF_8);
        // Sets the content type so the server reads the body as JSON.
        entityS.setContentType("application/json");
        log("json:" + requestJson);
        return entityS;
    }

    //实体数据拼装 --带文件参数请求
    protected HttpEntity setEntityDataFileParameter(Map<String, String> parametersMap, List<File> files) throws UnsupportedEncodingException {
        // Browser-compatible multipart; text values are encoded as UTF-8.
        MultipartEntity entityM = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (parametersMap != null)
            for (String key : parametersMap.keySet()) {
                StringBody sb = new StringBody(parametersMap.get(key), Charset.forName(HTTP.UTF_8));
                entityM.addPart(key, sb);
                log(key + ":" + parametersMap.get(key));
            }
        if (files != null)
            for (File f : files) {
                FileBody fb = new FileBody(f);
                // Every file goes under the same part name "files", so the server receives them as
                // repeated fields in list order.
                entityM.addPart("files", fb);
                log("files:" + f.getAbsolutePath());
            }
        return entityM;
    }

    //已定义参数为准，连接服务器返回执行
    protected HttpResponse<?> executeHttpRequestAsynchronous(Type t) {
        // A new client is made per call, so the timeouts set here affect only this request.
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        if (requestType == REQUEST_TYPE_FILE) {
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT * 120);
        } else {
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
        }
        HttpResponse<?> response = null;
        org.apache.http.HttpResponse httpResponse = null;
        HttpEntity entity = null;
        try {
            // The body is built here rather than in the constructor, so a failure building it
            // lands in the catch below.
            setEntityData();
            httpResponse = httpclient.execute(this);
            // The HTTP status is kept in requestCode so an empty reply can report it. For example,
            // an empty 502 reply yields requestCode 502 and the service-error message followed by
            // 502.
            this.requestCode = httpResponse.getStatusLine().getStatusCode();
            this.responseJson = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            if (responseJson == null || responseJson.length() == 0) {
                this.requestMsg = ERROR_MES_SERVICE + requestCode;
                log(url);
                log("StatusCode:" + this.requestCode + "; ResponseResult:" + responseJson);
            } else {
                log(url);
                log(responseJson);
                // Any non-empty body that Gson parses is marked ERROR_NONE here, whatever the HTTP
                // status; the server's own status field decides success later.
                response = getHttpBaseResponsefromJson(t);
                if (response != null) {
                    response.setRequestCode(ERROR_NONE);
                    response.setRequestMsg(ERROR_MES_NONE);
                } else {
                    // An unparsable body still reaches the listener, as a 10003 response carrying
                    // the raw text.
                    this.requestCode = ERROR_CODE_PARSE;
                    this.requestMsg = ERROR_MES_PARSE;
                    response = new HttpResponse<Object>();
                    response.setRequestCode(requestCode);
                    response.setRequestMsg(requestMsg);
                    response.setResponseJson(responseJson);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.requestCode = ERROR_CODE_PARAMETERS;
            this.requestMsg = ERROR_MES_PARAMETERS;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            this.requestCode = ERROR_CODE_REQUEST;
            this.requestMsg = ERROR_MES_REQUEST;
        } finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                    this.requestCode = ERROR_CODE_CONSUME;
                    this.requestMsg = ERROR_MES_CONSUME;
                }
            }
            // Runs whether the call succeeded or threw, ending the request's connection.
            abort();
        }
        // Reached on an empty body or an exception. The listener then gets a response with
        // whatever code and message were last set on this instance.
        if (response == null) {
            response = new HttpResponse<Object>();
            response.setRequestCode(requestCode);
            response.setRequestMsg(requestMsg);
        }
        return response;
    }

    //解析服务器端返回的json字符串
    protected HttpResponse<?> getHttpBaseResponsefromJson(Type t) {
        HttpResponse<?> response = null;
        if (responseJson == null)
            return null;
        try {
            Gson gson = new Gson();
            // Gson fills only the fields of the raw class, so data holds Gson's generic map or
            // list. When t is known, parsingData converts it and the raw text is kept; when t is
            // null, neither step runs.
            response = gson.fromJson(responseJson, HttpResponse.class);
            if (response != null && t != null) {
                response.parsingData(t);
                response.setResponseJson(responseJson);
            }
        } catch (Exception e) {
            // Any parse error yields null, which the caller turns into a 10003 response.
            e.printStackTrace();
            return null;
        }
        return response;
    }

    //解析后返回给调用者，如果调用者有需要，在这里可以进一步的数据验证加工
    protected <T> void interceptRequestResults(HttpResponse<T> response, HttpConnectListener<T> listener) {
        if (listener == null)
            return;
        // A listener that returns true takes over and gets neither the success nor the failure
        // callback.
        boolean onRequestIntercept = listener.onRequestIntercept(response);
        if (onRequestIntercept)
            return;
        // On transport success, requestCode and requestMsg are replaced by the server's status and
        // message, and status 0 means success. For example, {"status":0} calls onRequestSucceed,
        // while {"status":1} calls onRequestFailure with requestCode 1.
        if (response.getRequestCode() == ERROR_NONE) {
            response.setRequestCode(response.getCode());
            response.setRequestMsg(response.getInfo());
            if (response.getRequestCode() == 0) {
                listener.onRequestSucceed(response);
            }else{
                listener.onRequestFailure(response);
            }
        } else {
            listener.onRequestFailure(response);
        }
    }

    private boolean isServiceError() {
        return ERROR_NONE != requestCode;
    }

    private void log(String log) {
        if (log == null)
            return;
        int strLength = log.length();
        // Splits long text into 3000-character chunks for the logger. For example, 7000 characters
        // are logged as 0–3000, 3000–6000, then 6000–7000.
        if (strLength > 3000) {
            int start = 0;
            while (start < strLength) {
                if (start + 3000 > strLength) {
                    Logger.i(this, log.substring(start, strLength));
                    break;
                } else {
                    Logger.i(this, log.substring(start, start + 3000));
                    start += 3000;
                }
            }
        } else {
            Logger.i(this, log);
        }
    }

}
