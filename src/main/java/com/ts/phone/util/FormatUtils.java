/*
 * Static helpers that turn loosely typed SOAP or JSON values into strings, numbers and formatted
 * text, and sort lists of row maps. The numeric getters share one rule: null or an object equal to
 * "" gives 0, anything else goes through toString() and the matching parse method, which throws on
 * malformed text. getStartEndTime builds on getStaticLengthStr, and sortListMapDesc takes its sort
 * keys from getSoapInt.
 */
package com.ts.phone.util;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 格式化字符转的工具类
 */
public class FormatUtils {
	/**
	 * 什么类型数据都转为string类型
	 * @param soapObject
	 * @return
	 */
	public static String getSoapString(Object soapObject) {		
		if (soapObject == null) {
			return "";
		}
		return soapObject.toString();
	}
	
	public static int getSoapInt(Object soapObject) {
		int i = 0;
		// Only a real empty String equals "". Blank text like " ", or text like "1.5", reaches
		// parseInt and throws NumberFormatException.
		if (soapObject == null || soapObject.equals("")) {
			return i;
		}else {
			i = Integer.parseInt(soapObject.toString());
			return i;
		}
	}
	
	public static long getSoapLong(Object soapObject) {
		long i = 0;
		if (soapObject == null || soapObject.equals("")) {
			return i;
		}else {
			i = Long.parseLong(soapObject.toString());
			return i;
		}
	}
	
	public static double getSoapDouble(Object soapObject){
		double i = 0;
		if(null == soapObject || soapObject.equals("")){
			return i;
		}else{
			i = Double.parseDouble(soapObject.toString());
			return i;
		}
	}
	
	public static boolean getSoapBoolean(Object soapObject){
		boolean b = false;
		if (null == soapObject || soapObject.equals("")) {
			return b;
		}else{
			b = Boolean.parseBoolean(soapObject.toString());
			return b;
		}
	}
	
	public static String getSoapDate(Object soapObj) {
		String date = "";
		if (soapObj != null) {
			if (soapObj.equals("")) {
				return date;
			}
			// Every 'T' becomes a space and the last six characters are dropped. Input shorter
			// than six characters makes substring throw StringIndexOutOfBoundsException.
			date = soapObj.toString().replace("T", " ");
			date = date.substring(0, date.length() - 6);
		}
		return date;
	}
	
	/**
	 * 将一个Object对象序列化，返回一个byte[] 
	 *  
	 * @param obj 能序列化的对象  
	 * @return
	 *  
	 */ 
	public static byte[] toByteArray(Object obj){ 
	    byte[] bytes=null; 
	    ByteArrayOutputStream bos=new ByteArrayOutputStream(); 
	    try { 
	        ObjectOutputStream oos=new ObjectOutputStream(bos); 
	        oos.writeObject(obj); 
	        oos.flush(); 
	        // The bytes are read after flush so buffered object data is included. If writeObject
	        // fails, for example with NotSerializableException (an IOException), null is returned.
	        bytes=bos.toByteArray (); 
	        oos.close(); 
	        bos.close(); 
	        } catch (IOException ex) { 
	                ex.printStackTrace(); 
	        } 
	        return bytes; 
	    }
	
	
	/**
	 * 将ID自动补前导0到规定的长度
	 * @param val 原long型ID
	 * @param size 设置的长度
	 * @return 返回自动补好前导0的字符串
	 */
	public static String getStaticLengthStr(long val, int size){
		// Pads with leading zeros only when the decimal form is shorter than size: val 7 with size
		// 4 gives "0007", while 12345 with size 4 stays "12345".
		return String.valueOf(val).length()<size?String.format("%0"+size+"d",val):String.valueOf(val);
	}
	
	/**
	 * 用于验证输入的字符串是数字
	 * @param str 
	 * @return
	 * 		boolean true 为数字 false不是数字
	 */
	public static final boolean isNumeric(String str){
		// Blank input is rejected after trimming, but the regex runs on the untrimmed string, so
		// "12 " gives false.
		return (str == null || "".equals(str.trim()))?false:str.matches("^[0-9]*$");
	}
	
	/**
	 * 格式化日期
	 * @param date
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date date){
		if (date == null) {
			date = new Date();
		}
		//创建格式化日期的格式
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//格式化传入的日期
		return formatter.format(date);
	}
	
	/**
	 * json格式数据转Map
	 * @param jsonData
	 * @return map
	 */
	public static Map<String, Object> JsonToHashMap(JSONObject jsonData) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Iterator<String> keyStr = jsonData.keys();
			while (keyStr.hasNext()) {
				String key = keyStr.next().trim();
				// isNull is true for JSON null and for a name with no mapping, so both are stored
				// as "". A JSONException ends the loop and returns what was copied so far.
				if (jsonData.isNull(key)) {
					map.put(key, "");
				} else {
					map.put(key, jsonData.get(key));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;

	}
	
	/**
	 *	获取日期的年月日 
	 * @param date 
	 * @return
	 */
	public static String getOnlyDate(String date){
		return date.substring(0, 10);
	}
	
	
	public static String getStartEndTime(String startTime,String endTime){
		// Times arrive as HHmm digits without leading zeros: "830" and "1745" pad to "0830" and
		// "1745" and become "08:30-17:45". Longer input is not padded, and only its first four
		// digits are used.
		String start=getStaticLengthStr(Integer.parseInt(startTime),4);
		start=start.substring(0, 2)+":"+start.substring(2, 4);
		
		String end=getStaticLengthStr(Integer.parseInt(endTime),4);
		end=end.substring(0, 2)+":"+end.substring(2, 4);
		return start+"-"+end;
	}
	
	
	/**
	 * 获取double 保留两位小数
	 * @param object
	 * @return
	 */
	public static String getDoubleNumber(Object object){
		String str="0";
		if (null!=object&&!object.equals("")) {
			// #.## keeps at most two decimals and drops trailing zeros, so 3.456 gives "3.46" and
			// 2.0 gives "2".
			DecimalFormat decimalFormat=new DecimalFormat("#.##");
			str=decimalFormat.format(Double.parseDouble(object.toString()));
		}
		return str;
	}
	

	/** 
	 * 降序 
	 */  
	public static void sortListMapDesc(List<Map<String, Object>> staticDatas,final String key) {


		// Sorts in place with the largest value of key first. A missing or empty value counts as
		// 0, and Collections.sort is stable, so rows with equal values keep their order.
		Collections.sort(staticDatas, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {

				int hj1 = getSoapInt(o1.get(key));
				int hj2 = getSoapInt(o2.get(key));
				
				return hj1 < hj2 ? 1 : hj1 == hj2 ? 0 : -1; 
			}
		});
	}
}
