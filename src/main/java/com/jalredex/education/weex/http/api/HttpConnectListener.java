package com.jalredex.education.weex.http.api;

/**
 * 功能描述：http请求监听 <br>
 */
public abstract class HttpConnectListener<T>{

    /**
     * 请求完成后先调用该方法，根据返回值决定是否由请求者自行处理数据
     *
     * @param response 解析后的数据实体
     * @return false,用框架内的回调继续处理，true，请求者自主处理
     */
    public boolean onRequestIntercept(HttpResponse<T> response) {
        // Returning true makes the framework skip both onRequestSucceed and onRequestFailure.
        return false;
    }

    /**
     * 请求成功，并且数据解析成功，服务器端返回正常
     *
     * @param response 解析后的数据实体
     */
    public void onRequestSucceed(HttpResponse<T> response) {
    }

    /**
     * 请求失败，请求、数据解析错误，服务器端返回错误
     *
     * @param response 解析后的数据实体
     */
    public void onRequestFailure(HttpResponse<T> response) {
    }

}
