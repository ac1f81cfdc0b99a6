/*
 * Holds one request's outcome. Gson fills status, message and data from the server's JSON, while
 * HttpRequest sets requestCode, requestMsg, the mark, the URL and the raw body. Because Gson first
 * reads the JSON into the raw class, data starts as Gson's generic structure until parsingData
 * converts it to the listener's type.
 */
package com.jalredex.education.weex.http.api;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * 功能描述：http 服务器端返回封装 <br>
 */
public class HttpResponse<T> implements HttpBaseConfig {


    protected int requestCode;                                //自定义错误码
    protected String requestMsg;                                //自定义错误描述
    protected int requestMark;                                //自定义错误标识符，用于在listener中区分请求，避免对应关系错乱
    protected String requestType;                                //自定义请求接口地址
    /**
     * Filled by Gson from the body's status field and exposed through getCode; HttpRequest treats
     * 0 as success once the transport code is 200.
     */
    protected int status;
    protected String   message;

    protected T data;
    protected String   responseJson;                            //服务器端返回字符串

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getRequestMsg() {
        return requestMsg;
    }

    public void setRequestMsg(String requestMsg) {
        this.requestMsg = requestMsg;
    }

    public int getRequestMark() {
        return requestMark;
    }

    public void setRequestMark(int requestMark) {
        this.requestMark = requestMark;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public int getCode() {
        return this.status;
    }

    public String getInfo() {
        return this.message;
    }

    public void setResponseJson(String responseJson) {
        this.responseJson = responseJson;
    }

    public String getResponseJson() {
        return responseJson;
    }

    public void parsingData(Type t) {
        if (data == null)
            return;
        // Round-trips data through JSON so the generic map Gson built becomes an instance of t.
        // Null data is left unchanged.
        data = new Gson().fromJson(new Gson().toJson(data), t);
    }

    // 获取具体内容
    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "requestCode=" + requestCode +
                ", requestMsg='" + requestMsg + '\'' +
                ", requestMark=" + requestMark +
                ", requestType='" + requestType + '\'' +
                ", status=" + status +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
