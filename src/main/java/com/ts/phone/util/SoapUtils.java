/*
 * Calls SOAP 1.0 web-service operations with ksoap2 and flattens the replies into String-keyed
 * maps. Each public call builds a request named after the operation and adds the arguments as in0,
 * in1 and so on, in order. It picks one of two endpoint URLs with getServiceUrl and stores the
 * outcome in the instance field error (1 failure, 2 empty, 3 success), which getError reports.
 * Every call overwrites that field, so read it right after the call it describes. get and getMap
 * parse through handOneList and setMap, and sortExamPager regroups already fetched exam rows.
 */
package com.ts.phone.util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SoapUtils {
	private static final String TAG = "SoapUtils";

	/**
	 * Starts as failure, so a new instance reports failure until a call records another outcome. A
	 * call whose response is null leaves the previous value in place.
	 */
	private int error = EC_LOAD_FAILURE;

	/**
	 * 
	 * @return＝1表示加载失败, ＝2表示加载数据为空, ＝3表示加载成功
	 */
	public int getError() {
		return error;
	}

	/**  
	 * 按照json风格解析，我需要什么就取自己需要的
	 * @param operation  要调用接口的方法
	 * @param params  客户端与webService交互需要的参数
	 * @return 解析后得到的之前你需要的list
	 */
	public List<Map<String, Object>> get(String operation, Object... params) {
		// 创建SoapObject对象
		SoapObject soapObject = new SoapObject("http://webservice.xfire.jxxq.com", operation);

		// 是否传递参数,那就传
		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				// Parameter names are positional, so the arguments must be passed in the order the
				// operation expects.
				soapObject.addProperty("in" + i, params[i]);
			}
		}

		// 创建序列化信封
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.encodingStyle = "utf-8";
		envelope.setOutputSoapObject(soapObject);

		// 使用HttpTransportSE传输期
		String url = getServiceUrl(operation);
		HttpTransportSE ht = new HttpTransportSE(url);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SoapObject response = null;
		try {
			ht.call(null, envelope);
			if (envelope.getResponse() != null) {
				response = (SoapObject) envelope.getResponse();
				list = handOneList(response);
				if (list != null && list.size() != 0) {
					error = EC_LOAD_SUCCESS;
				} else {
					error = EC_LOAD_EMPTY;
				}
			}
		} catch (IOException e) {
			error = EC_LOAD_FAILURE;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			error = EC_LOAD_FAILURE;
			e.printStackTrace();
		}
		// After a failure or a null response, this is the empty list created above, never null.
		return list;
	}

	/**
	 * @param operation
	 *            要调用的webservice方法
	 * @param params
	 *            客户端与webService交互需要的参数
	 * @return 解析后得到的之前你需要的Map
	 */
	public Map<String, Object> getMap(String operation, Object... params) {
		// 创建SoapObject对象
		SoapObject soapObject = new SoapObject("http://webservice.xfire.jxxq.com", operation);

		// 是否传递参数,那就传
		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				soapObject.addProperty("in" + i, params[i]);
			}
		}

		// 创建序列化信封
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.encodingStyle = "utf-8";
		envelope.setOutputSoapObject(soapObject);

		// 使用HttpTransportSE传输期
		String url = getServiceUrl(operation);
		HttpTransportSE ht = new HttpTransportSE(url);
		Map<String, Object> map = null;
		try {
			ht.call(null, envelope);
			if (envelope.getResponse() != null) {
				SoapObject response = (SoapObject) envelope.getResponse();
				map = setMap(response);
				if (map != null && map.size() != 0) {
					error = EC_LOAD_SUCCESS;
				} else {
					error = EC_LOAD_EMPTY;
				}
			}
		} catch (IOException e) {
			error = EC_LOAD_FAILURE;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			error = EC_LOAD_FAILURE;
			e.printStackTrace();
		}

		// Null after a failure or a null response, whereas get returns an empty list and
		// getMapByMap an empty map.
		return map;
	}

	/**
	 * 将响应中的每个子对象转为Map放入list
	 * 
	 * @param response
	 * @return
	 */
	private List<Map<String, Object>> handOneList(SoapObject response) {
		if ("anyType{}".equals(response) || response == null) {
			try {
				throw new Exception(
						"SoapObject instance must be contain value or not be null");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Each child of the response is assumed to be a SoapObject and becomes one map, in
		// response order.
		for (int i = 0; i < response.getPropertyCount(); i++) {
			SoapObject obj = (SoapObject) response.getProperty(i);
			Map<String, Object> map = setMap(obj);
			list.add(map);
		}

		return list;
	}

	/**
	 * 将soap对象转为Map键值对的形式
	 * 
	 * @param
	 * @return
	 */
	private Map<String, Object> setMap(SoapObject soapObject) {
		Map<String, Object> map = null;
		// A null object yields a null map.
		if (!"anyType{}".equals(soapObject) && soapObject != null) {
			PropertyInfo info = new PropertyInfo();
			map = new HashMap<String, Object>();
			for (int i = 0; i < soapObject.getPropertyCount(); i++) {
				soapObject.getPropertyInfo(i, info);
				String value = soapObject.getPropertyAsString(i);
				// ksoap2 renders an empty element as "anyType{}", which is stored as the empty
				// string.
				if ("anyType{}".equals(value)) {
					map.put(info.getName(), "");
				} else {
					// 判断日期
					Pattern pattern = Pattern
							.compile("([0-9]{3}[1-9]|[0-9]{2}[1-9][0-9]{1}|[0-9]{1}[1-9][0-9]{2}|[1-9][0-9]{3})-(((0[13578]|1[02])-(0[1-9]|[12][0-9]|3[01]))|((0[469]|11)-(0[1-9]|[12][0-9]|30))|(02-(0[1-9]|[1][0-9]|2[0-9])))");
					Matcher matcher = pattern.matcher(value);
					if (matcher.find()) {
						if (!value.contains("T")) {
							map.put(info.getName(), value);
							continue;
						} else {
							// 处理下日期格式
							String newTime = value.replace("T", " ");
							// SimpleDateFormat parses the leading yyyy-MM-dd HH:mm:ss part and
							// ignores any text after it, so fractional seconds or a zone suffix
							// are dropped.
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
							try {
								Date date = format.parse(newTime);
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(date);
								// Rebuilds the value field by field, zero-padding month, day,
								// hour, minute and second to two digits, so minute 5 becomes "05".
								StringBuilder sb = new StringBuilder();
								sb.append(calendar.get(Calendar.YEAR)).append(
										"-");
								int month = calendar.get(Calendar.MONTH) + 1;
								if (month < 10) {
									sb.append("0" + month);
								} else {
									sb.append(month);
								}
								sb.append("-");

								int day = calendar.get(Calendar.DAY_OF_MONTH);
								if (day < 10) {
									sb.append("0" + day);
								} else {
									sb.append(day);
								}
								sb.append(" ");
								int hourOfDay = calendar
										.get(Calendar.HOUR_OF_DAY);
								if (hourOfDay < 10) {
									sb.append("0" + hourOfDay);
								} else {
									sb.append(hourOfDay);
								}
								sb.append(":");

								int minute = calendar.get(Calendar.MINUTE);
								if (minute < 10) {
									sb.append("0" + minute);
								} else {
									sb.append(minute);
								}
								sb.append(":");

								int second = calendar.get(Calendar.SECOND);
								if (second < 10) {
									sb.append("0" + second);
								} else {
									sb.append(second);
								}

								map.put(info.getName(), new String(sb));
							} catch (ParseException e) {
								// Keeps the original text. In get and getMap, this failure code is
								// replaced right after parsing by the success or empty result.
								error = EC_LOAD_FAILURE;
								e.printStackTrace();
								map.put(info.getName(), value); // 不是日期，保留原值
							}
						}
					} else {
						map.put(info.getName(), value);
					}
				}
				// Resets the shared PropertyInfo before the next index fills it.
				info.clear();
			}
		}

		return map;
	}


	/**
	 * 将获取到的数据按照考试名称不一样筛选出来分到不同组
	 * 
	 * @param list
	 *            需要拆分组的list集合
	 * @return　list　拆分组得的list集合
	 */
	public List<List<Map<String, Object>>> sortExamPager(
			List<Map<String, Object>> list) {
		if (list == null || list.size() < 1) {
			throw new NullPointerException();
		}

		List<List<Map<String, Object>>> list2 = new ArrayList<List<Map<String, Object>>>();
		String str = "";
		int name_start = -1;
		int name_end = -1;
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			// The first pass rewrites ksmc in the caller's maps. An empty name becomes "考试", and a
			// name containing both "学期" and "_" is cut to the text between the end of "学期" and the
			// first underscore, so "X学期Y_Z" becomes "Y". Other names stay as they are.
			str = (String) map.get("ksmc");
			if (str.length() < 1) {
				str = "考试";
			} else {
				name_start = -1;
				name_end = -1;
				if (str.contains("学期")) {
					name_start = str.indexOf("学期");
					if (str.contains("_")) {
						name_end = str.indexOf("_");
						str = str.substring(name_start + 2, name_end);
					}
				}

			}
			map.put("ksmc", str);
		}

		Map<String, Object> map1 = list.get(0);
		boolean isSameType = true;
		List<Integer> ends = new ArrayList<Integer>();

		// The second pass compares each row with the previous one on sSName and gradeName and
		// records i - 1 as the end of a run whenever they differ. Only adjacent rows are grouped,
		// so rows that belong together must be consecutive in the input.
		for (int i = 1; i < list.size(); i++) {
			Map<String, Object> map2 = list.get(i);
			if (map1.get("sSName").equals(map2.get("sSName"))
					&& map1.get("gradeName").equals(map2.get("gradeName"))) {
				isSameType = true & isSameType;
			} else {
				isSameType = false & isSameType;
			}

			if (!isSameType) {
				ends.add(i - 1);
				isSameType = true;
			}

			map1 = map2;
		}
		int start = 0;
		int end = 0;
		for (int i = 0; i < ends.size(); i++) {
			List<Map<String, Object>> list3 = new ArrayList<Map<String, Object>>();
			end = ends.get(i);
			for (int j = start; j <= end; j++) {
				list3.add(list.get(j));
			}
			start = end + 1;

			// Runs of one row are discarded. For pairs A, A, B, C, C the ends are 1 and 2, giving
			// groups [0..1] and [3..4], and row 2 is dropped.
			if (list3.size() > 1) {
				list2.add(list3);
			}
		}
		// 最后一组：从上一组结束之后到列表末尾
		List<Map<String, Object>> list3 = new ArrayList<Map<String, Object>>();
		for (int i = start; i < list.size(); i++) {
			list3.add(list.get(i));
		}

		if (list3.size() > 1) {
			list2.add(list3);
		}

		// Prints every grouped row to standard output before returning.
		for (List<Map<String, Object>> l : list2) {
			for (Map<String, Object> m : l) {
				for (Map.Entry<String, Object> o : m.entrySet()) {
					System.out.print(o.getKey() + "=" + o.getValue() + ";");
				}
				System.out.println();
			}
		}

		return list2;
	}

	/**
	 * 按照json风格解析，我需要什么就取自己需要的
	 * 
	 * @param operation
	 *            要调用webservice方法
	 * @param params
	 *            参数
	 * @return 解析后得到的之前你需要的Map
	 */

	public Map<String, Object> getMapByMap(String operation, Object... params) {
		// 创建SoapObject对象
		SoapObject soapObject = new SoapObject("http://webservice.xfire.jxxq.com", operation);

		// 是否传递参数,那就传
		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				soapObject.addProperty("in" + i, params[i]);
			}
		}

		// 创建序列化信封
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.encodingStyle = "utf-8";
		envelope.setOutputSoapObject(soapObject);

		// 使用HttpTransportSE传输期
		String url = getServiceUrl(operation);
		HttpTransportSE ht = new HttpTransportSE(url);

		Map<String, Object> map = new HashMap<String, Object>();
		try {
			ht.call(null, envelope);
			if (envelope.getResponse() != null) {
				SoapObject response = (SoapObject) envelope.getResponse();

				for (int i = 0; i < response.getPropertyCount(); i++) {
					SoapObject obj = (SoapObject) response.getProperty(i);
					// The reply is a list of entries, each with key and value properties. An
					// absent or "anyType{}" value becomes "", and a repeated key keeps its last
					// value.
					Object value = obj.getProperty("value");
					if (value != null && !"anyType{}".equals(value.toString())) {
						map.put(obj.getProperty("key").toString(), value);
					} else {
						map.put(obj.getProperty("key").toString(), "");
					}
				}
				// map is never null here, so only its size decides between success and empty.
				if (map != null && map.size() != 0) {
					error = EC_LOAD_SUCCESS;
				} else {
					error = EC_LOAD_EMPTY;
				}
			}
		} catch (IOException e) {
			error = EC_LOAD_FAILURE;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			error = EC_LOAD_FAILURE;
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * webservice访问数据库,不返回集合
	 * 
	 * @param operation
	 *            要调用接口的方法
	 * @param params
	 *            客户端与webService交互需要的参数
	 */

	public void handlerInfo(String operation, Object... params) {
		// 创建SoapObject对象
		SoapObject soapObject = new SoapObject("http://webservice.xfire.jxxq.com", operation);

		// 是否传递参数,那就传
		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				soapObject.addProperty("in" + i, params[i]);
			}
		}
		// 创建序列化信封
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.encodingStyle = "utf-8";
		envelope.setOutputSoapObject(soapObject);
		String url = getServiceUrl(operation);
		HttpTransportSE ht = new HttpTransportSE(url);

		try {
			ht.call(null, envelope);
			// Success only means the transport call returned without an exception; the response is
			// never read.
			error = EC_LOAD_SUCCESS;
		} catch (IOException e) {
			error = EC_LOAD_FAILURE;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			error = EC_LOAD_FAILURE;
			e.printStackTrace();
		}
	}

	/**
	 * 对于城市、学校查询的url地址的区分
	 * 
	 * @param operation
	 * @return
	 */

	private String getServiceUrl(String operation) {
		// The four region and school lookup operations go to PlatService_URL, and every other
		// operation name goes to WebService_URL.
		if ("getProvincens".equals(operation) || "getCitys".equals(operation)
				|| "getCountys".equals(operation)
				|| "getSchools".equals(operation)) {
			return ConstantData.PlatService_URL; 
		} else {
			return ConstantData.WebService_URL;
		}

	}

	/**
	 * Refresh direction flags and user-facing texts for the load outcomes; each MSG_ text matches
	 * the EC_ code with the same suffix.
	 */
	public static final int UP_REFRESH = 1;
	public static final int DOWN_REFRESH = 0;
	public static final String MSG_LOAD_FAILURE = "数据加载失败";
	public static final String MSG_LOAD_EMPTY = "暂无数据";
	public static final String MSG_LOAD_SUCCESS = "数据加载已加载完";
	// 定义加载的一些状态
	public static final int EC_LOAD_FAILURE = 1; // 加载失败
	public static final int EC_LOAD_EMPTY = 2; // 为空
	public static final int EC_LOAD_SUCCESS = 3; // 加载成功
}
