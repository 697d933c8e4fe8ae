package com.ts.phone.util;

import android.os.Environment;

/**
 * 服务器地址与路径。学校的地址由MyApplication.changeServerUrl从登录时选择的学校(server_url,web_name,service_name)得到;
 * 平台服务地址是一个设置(系统属性platform.url),默认指向本机。
 */
public class ConstantData {
	public static String SERVER_URL = "http://localhost:8090/";
	public static String WEB_NAME = "school";
	public static String SERVICE_NAME = "SchoolService";
	public static String PlatService_URL = System.getProperty("platform.url",
			"http://localhost:8090/platform/services/PlatService");

	public static String WebService_URL;
	public static String WEBPLAT_URL;
	public static String UPLOAD_IMAGE_URL;
	public static String GET_STU_DOCUMENT;
	public static String GET_INVIGILATE_SUMMARY;
	public static String ADD_WORK;
	public static String ADD_WORK_ANSWER;
	public static String ADD_QUESTION;
	public static String ADD_ANSWER;
	public static String ADD_SIGNATURE;
	public static String UP_MYDISK_FILE;
	public static String UP_SHAREDISK_FILE;

	public static String PHOTO_ROOT_DIR = Environment.getExternalStorageDirectory() + "/tsphone/photo/";

	static {
		changeServerUrl(SERVER_URL, WEB_NAME, SERVICE_NAME);
	}

	public static void changeServerUrl(String serverUrl, String webName, String serviceName) {
		SERVER_URL = serverUrl;
		WEB_NAME = webName;
		SERVICE_NAME = serviceName;
		WebService_URL = serverUrl + webName + "/services/" + serviceName;
		WEBPLAT_URL = serverUrl + "plat/";
		UPLOAD_IMAGE_URL = WEBPLAT_URL;
		String servlet = serverUrl + webName + "/servlet/";
		GET_STU_DOCUMENT = servlet + "getStuDocument";
		GET_INVIGILATE_SUMMARY = servlet + "getInvigilateSummary";
		ADD_WORK = servlet + "AddWork";
		ADD_WORK_ANSWER = servlet + "AddWorkAnswer";
		ADD_QUESTION = servlet + "AddQuestion";
		ADD_ANSWER = servlet + "AddAnswer";
		ADD_SIGNATURE = servlet + "AddSignature";
		UP_MYDISK_FILE = servlet + "UpMydiskFile";
		UP_SHAREDISK_FILE = servlet + "UpSharediskFile";
	}
}
