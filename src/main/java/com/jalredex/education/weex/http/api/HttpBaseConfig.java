/*
 * Shared constants for the request framework: codes 10001 to 10004 mark client-side failures, 200
 * marks a body that parsed, and each code has a message string. HttpRequest and HttpResponse
 * implement the interface so they can use these unqualified.
 */
package com.jalredex.education.weex.http.api;

/**
 * 功能描述：http接口请求框架常量定义接口 <br>
 */
public interface HttpBaseConfig {

	/** 错误码：内部错误 */
	public static final int ERROR_CODE_CONSUME = 10004;
	public static final String ERROR_MES_CONSUME = "内部错误";
	/** 错误码：请求参数错误 */
	public static final int ERROR_CODE_PARAMETERS = 10001;
	public static final String ERROR_MES_PARAMETERS = "构建请求参数错误";
	/** 错误码：请求服务器失败 */
	public static final int ERROR_CODE_REQUEST = 10002;
	public static final String ERROR_MES_REQUEST = "请求服务器失败";
	/** 错误码：数据解析错误 */
	public static final int ERROR_CODE_PARSE = 10003;
	public static final String ERROR_MES_PARSE = "数据解析错误";
	/** 操作返回码，服务器错误 */
	public static final String ERROR_MES_SERVICE = "服务器错误，状态码：";
	/** 操作返回码，成功码 */
	public static final int ERROR_NONE = 200;
	public static final String ERROR_MES_NONE = "成功";

}
