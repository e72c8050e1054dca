package com.syviren.rfn.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.utils.CodeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NetworkUtil {

	/**
	 * Both delimiter and ":" are regular expressions for String.split. Keys repeated later
	 * overwrite earlier ones. Only the text between the first and second colon is kept as the
	 * value, and a missing value becomes "". Example: "a:1;b" with ";" gives {a=1, b=""}.
	 */
	public static Map<String, String> strToMap(String nw_params, String delimiter) {
		Map<String, String> map = new HashMap<String, String>();
		String params[] = nw_params.split(delimiter);
		for (int i = 0; i < params.length; i++) {
			String[] temp = params[i].split(":");
			if (temp.length > 0) {
				map.put(temp[0], (temp.length < 2 ? "" : temp[1]));
			}
		}
		return map;
	}

	/**
	 * Groups meters into hex packets of at most addPointCount addresses. Integer.equals compares
	 * values; == on Integer objects would compare references. A null addPointCount never matches,
	 * so everything goes into one packet.
	 */
	public static String packetMeter(Integer addPointCount, JSONArray meterList) {
		String tmp = "";
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		for (int i = 0; i < meterList.size(); i++) {
			// Each address needs at least 12 characters. The pairs are written in reverse order,
			// so "123456789012" becomes "129078563412".
			char addr[] = meterList.getJSONObject(i).getString("address").toCharArray();
			tmp += addr[10] + "" + addr[11] + "" + addr[8] + "" + addr[9] + "" + addr[6] + "" + addr[7] + "" + addr[4] + "" + addr[5]
					+ "" + addr[2] + "" + addr[3] + "" + addr[0] + "" + addr[1];
			count++;
			if (count.equals(addPointCount) || i == meterList.size() - 1) {
				// The count is prefixed as "00" plus four hex digits. Three meters give "000003".
				char len[] = String.format("%04x", count).toCharArray();
				tmp = "00" + len[0] + "" + len[1] + "" + len[2] + "" + len[3] + "" + tmp;
				packets.add(tmp);
				tmp = "";
				count = 0;
			}
		}
		return StringUtils.join(packets.toArray(), ",");
	}

	/**
	 * The first entry is always the fixed single-line file conAddr-0.txt. Meter files are numbered
	 * from 1 and entries are joined with ";".
	 */
	public static String packetPoint(Integer set3761PointCount, String conAddr, Integer point_ptl, JSONArray meterList) {
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		String br = "\r\n";
		StringBuffer tmp = new StringBuffer("AFN=04|Fn=10|Pn=0" + br);
		tmp.append("1" + br);
		tmp.append("1|1|0|1|2|1|000000000000|04|0|0|000000000000|0|0");
		String fileName = conAddr + "-" + packets.size() + ".txt";
		packets.add(fileName + "," + tmp.toString());
		tmp = new StringBuffer("");

		for (int i = 0; i < meterList.size(); i++) {
			JSONObject meter = meterList.getJSONObject(i);
			Integer pointNum = meter.getInteger("level_w");
			String addr = meter.getString("address");
			String ptl = meter.getString("ptl");
			// Empty or missing fields fall back to point_ptl, and big and small fall back to "1".
			if (ptl == null || "".equals(ptl)) {
				ptl = point_ptl + "";
			}
			String big = meter.getString("big");
			if (big == null || "".equals(big)) {
				big = "1";
			}
			String small = meter.getString("small");
			if (small == null || "".equals(small)) {
				small = "1";
			}
			count++;
			if (count.equals(set3761PointCount) || i == meterList.size() - 1) {
				tmp.append(pointNum + "|" + pointNum + "|6|31|" + ptl + "|" + addr + "|000000000000|04|5|3|000000000000|" + big + "|"
						+ small + "");
				// Inserting at 0 in this order leaves the AFN header line first and the count line
				// second.
				tmp.insert(0, count + br);
				tmp.insert(0, "AFN=04|Fn=10|Pn=0" + br);
				fileName = conAddr + "-" + packets.size() + ".txt";
				packets.add(fileName + "," + tmp.toString());
				tmp = new StringBuffer("");
				count = 0;
			} else {
				tmp.append(pointNum + "|" + pointNum + "|6|31|" + ptl + "|" + addr + "|000000000000|04|5|3|000000000000|" + big + "|"
						+ small + "" + br);
			}
		}
		return StringUtils.join(packets.toArray(), ";");
	}

	public static String packetDelPointKaifa(Integer addPointCount, String conAddr, List<Integer> delList) {
		if (delList == null || delList.size() == 0) {
			return null;
		}
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		String br = "\r\n";
		StringBuffer tmp = new StringBuffer("");
		// This sorts the caller's list in place.
		Collections.sort(delList);
		for (int i = 0; i < delList.size(); i++) {
			count++;
			if (count.equals(addPointCount) || i == delList.size() - 1) {
				tmp.append(delList.get(i) + "|||||||||||");
				String fileName = conAddr + "-DEL-" + packets.size() + ".txt";
				packets.add(fileName + "," + tmp.toString());
				tmp = new StringBuffer("");
				count = 0;
			} else {
				tmp.append(delList.get(i) + "|||||||||||" + br);
			}
		}
		return StringUtils.join(packets.toArray(), ";");
	}

	/**
	 * Point numbers come from missList first, in ascending order. After that they continue from
	 * maxPoint+1. Example: missList [5,3], maxPoint 10 and four keys give 3, 5, 11, 12. missList
	 * is sorted and emptied in place, and the caller's maxPoint is not updated.
	 */
	public static String packetAddPointKaifa(Integer addPointCount, String conAddr, List<Integer> missList,
			Map<String, String> addMap, Integer maxPoint) {
		if (addMap == null || addMap.size() == 0) {
			return null;
		}
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		String br = "\r\n";
		StringBuffer tmp = new StringBuffer("");
		Collections.sort(missList);
		// Points are assigned in the map's key iteration order.
		List<String> keyList = new ArrayList<String>(addMap.keySet());
		for (int i = 0; i < keyList.size(); i++) {
			count++;
			String addr = keyList.get(i);
			String type = addMap.get(addr);
			Integer point = 0;
			if (missList.size() > 0) {
				point = missList.get(0);
				missList.remove(0);
			} else {
				point = ++maxPoint;
			}
			if (count.equals(addPointCount) || i == keyList.size() - 1) {
				tmp.append(point + "|" + addr + "|6|0041FF000000|1|1|3|5|" + type + "|129|[PWD:" + addr + "#1]|[EK:" + addr + "#1][AK:" + addr
						+ "#1]");
				String fileName = conAddr + "-ADD-" + packets.size() + ".txt";
				packets.add(fileName + "," + tmp.toString());
				tmp = new StringBuffer("");
				count = 0;
			} else {
				tmp.append(point + "|" + addr + "|6|0041FF000000|1|1|3|5|" + type + "|129|[PWD:" + addr + "#1]|[EK:" + addr + "#1][AK:" + addr
						+ "#1]" + br);
			}
		}
		return StringUtils.join(packets.toArray(), ";");
	}

	public static String packetDelPointWeisheng(Integer addPointCount, String conAddr, List<String> delList) {
		if (delList == null || delList.size() == 0) {
			return null;
		}
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		String br = "\r\n";
		StringBuffer tmp = new StringBuffer("");
		for (int i = 0; i < delList.size(); i++) {
			count++;
			if (count.equals(addPointCount) || i == delList.size() - 1) {
				tmp.append(delList.get(i) + "|0");
				String fileName = conAddr + "-DEL-" + packets.size() + ".txt";
				packets.add(fileName + "," + tmp.toString());
				tmp = new StringBuffer("");
				count = 0;
			} else {
				tmp.append(delList.get(i) + "|0" + br);
			}
		}
		return StringUtils.join(packets.toArray(), ";");
	}

	public static String packetAddPointWeisheng(Integer addPointCount, String conAddr, List<String> addList, String wsPsk) {
		if (addList == null || addList.size() == 0) {
			return null;
		}
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		String br = "\r\n";
		StringBuffer tmp = new StringBuffer("");
		for (int i = 0; i < addList.size(); i++) {
			count++;
			String addr = addList.get(i);
			String cli = "1";
			String acli = addr + "#" + cli;
			if (count.equals(addPointCount) || i == addList.size() - 1) {
				// Each line starts with "|", which leaves the first field empty.
				tmp.append("|" + addr + "|0|1|1|" + cli + "|48|3|[EK:" + acli + "][AK:" + acli + "]|5|[EK:" + acli + "][AK:" + acli + "]|0|"
						+ wsPsk);
				String fileName = conAddr + "-ADD-" + packets.size() + ".txt";
				packets.add(fileName + "," + tmp.toString());
				tmp = new StringBuffer("");
				count = 0;
			} else {
				tmp.append("|" + addr + "|0|1|1|" + cli + "|48|3|[EK:" + acli + "][AK:" + acli + "]|5|[EK:" + acli + "][AK:" + acli + "]|0|"
						+ wsPsk + br);
			}
		}
		return StringUtils.join(packets.toArray(), ";");
	}

	/**
	 * pointList entries have the form "value;key". wsMeterTask is gzipped text with lines of the
	 * form "key=v1,v2". Every row must contain "=".
	 */
	public static String packetMeterTaskWeisheng(List<String> pointList, String conAddr, String wsMeterTask) {
		if (pointList.size() == 0 || StringUtils.isBlank(wsMeterTask)) {
			return null;
		}
		wsMeterTask = ZipUtil.gunzip(wsMeterTask);
		Map<String, String[]> taskMap = new HashMap<String, String[]>();
		String[] rows = wsMeterTask.split("\n");
		for (int i = 0; i < rows.length; i++) {
			String[] cols = rows[i].split("=");
			taskMap.put(cols[0], cols[1].split(","));
		}
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		StringBuffer tmp = new StringBuffer("");
		for (int i = 0; i < pointList.size(); i++) {
			String[] p = pointList.get(i).split(";");
			String[] taskList = taskMap.get(p[1]);
			// Points without tasks are skipped and do not count toward the batch of 20.
			if (taskList == null || taskList.length == 0) {
				continue;
			}
			count++;
			tmp.append("<item Qty=\"2\">");
			tmp.append("<item value=\"" + p[0] + "\"/>");
			tmp.append("<item Qty=\"" + taskList.length + "\">");
			for (int j = 0; j < taskList.length; j++) {
				tmp.append("<item value=\"" + taskList[j] + "\"/>");
			}
			tmp.append("</item>");
			tmp.append("</item>");
			// The batch size here is fixed at 20, unlike the other methods, which take it as a
			// parameter. Each file's XML is gzipped before it is joined.
			if (count == 20) {
				tmp.insert(0, "<data><item Qty=\"" + count + "\">");
				tmp.append("</item></data>");
				String fileName = conAddr + "-" + packets.size() + "-WS_METER_TASK.txt";
				packets.add(fileName + "," + ZipUtil.gzip(tmp.toString()));
				tmp = new StringBuffer("");
				count = 0;
			}
		}
		if (count > 0) {
			tmp.insert(0, "<data><item Qty=\"" + count + "\">");
			tmp.append("</item></data>");
			packets.add(conAddr + "-" + packets.size() + "-WS_METER_TASK.txt," + ZipUtil.gzip(tmp.toString()));
		}
		// Returns null when no point had tasks.
		return packets.size() == 0 ? null : StringUtils.join(packets.toArray(), ";");
	}

	public static String packetPointDLMS(Integer setDLMSPointCount, String conAddr, Integer point_ptl, JSONArray meterList) {
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		// The code is fetched once, so all files from one call share it.
		String fCode = CodeUtil.getFileCode();
		String br = "\r\n";
		String fileName = null;
		StringBuffer tmp = new StringBuffer("");
		for (int i = 0; i < meterList.size(); i++) {
			JSONObject meter = meterList.getJSONObject(i);
			Integer pNum = meter.getInteger("level_w");
			String addr = meter.getString("address");
			String ptl = meter.getString("ptl");
			String imt = meter.getString("imt");

			// The line layout depends on ptl. A blank address writes a placeholder line that keeps
			// only the point number.
			if ("20".equals(ptl) || "21".equals(ptl)) {
				if (StringUtils.isBlank(addr)) {
					tmp.append(pNum + "|0||||||||//////");
				} else {
					tmp.append(pNum+"|"+pNum+"|000000000000|"+addr+"|31|"+imt+"|0|0|"+ptl+"|1/5/[PWD:"+addr+"#1]/3/0/[AK:"+addr+"#1]/[EK:"+addr+"#1]");
				}
			} else if ("10".equals(ptl) || "30".equals(ptl)) {
				if (StringUtils.isBlank(addr)) {
					tmp.append(pNum + "|0||||||||");
				} else {
					tmp.append(pNum+"|"+pNum+"|000000000000|"+addr+"|31|"+imt+"|0|0|10|123456;");
				}
			} else {
				if (StringUtils.isBlank(addr)) {
					tmp.append(pNum + "|0||||||||//");
				} else {
					tmp.append(pNum+"|"+pNum+"|000000000000|"+addr+"|31|"+imt+"|0|0|"+ptl+"|1/5/123456;");
				}
			}
			count++;
			if (count.equals(setDLMSPointCount) || i == meterList.size() - 1) {
				tmp.insert(0, count + "\r\n");
				fileName = "CR" + "000" + conAddr + "-" + fCode + "-" + packets.size() + ".txt";
				packets.add(fileName + "," + tmp.toString());
				tmp = new StringBuffer("");
				count = 0;
			} else {
				tmp.append(br);
			}
		}
		// Entries are joined with "$", not ";".
		return StringUtils.join(packets.toArray(), "$");
	}

	public static String packetBroad(Integer broadPointCount, String channel, JSONArray meterList) {
		String tmp = "";
		Integer count = 0;
		List<String> packets = new ArrayList<String>();
		for (int i = 0; i < meterList.size(); i++) {
			JSONObject meter = meterList.getJSONObject(i);
			if (meter.getInteger("node_level") == 0) {
				char addr[] = meter.getString("address").toCharArray();
				tmp += addr[10] + "" + addr[11] + "" + addr[8] + "" + addr[9] + "" + addr[6] + "" + addr[7] + "" + addr[4] + ""
						+ addr[5] + "" + addr[2] + "" + addr[3] + "" + addr[0] + "" + addr[1];
				count++;
			}
			if (count.equals(broadPointCount) || i == meterList.size() - 1) {
				if (!"".equals(channel)) {
					tmp = String.format("%04x", count + 1) + channel + tmp;
				} else {
					tmp = String.format("%04x", count) + tmp;
				}
				packets.add(tmp);
				tmp = "";
				count = 0;
			}
		}
		return StringUtils.join(packets.toArray(), ",");
	}

	/**
	 * The first meter's level_w is the start, and the meters are assumed to be numbered
	 * consecutively. meterList must be non-empty. Every range has full size, including the last
	 * one. Example: start 1, size 10 and 25 meters give "10|1/10|0,10|11/20|0,10|21/30|0".
	 */
	public static String packetParamList(Integer size, JSONArray meterList) {
		Integer start = meterList.getJSONObject(0).getInteger("level_w");
		// Adding 0.0 makes this floating-point division, so the remainder counts as an extra
		// packet.
		Integer times = (int) Math.ceil(meterList.size() / (size + 0.0));
		List<String> packets = new ArrayList<String>();
		for (int i = 0; i < times; i++) {
			String tmp = size + "|" + (start + i * size) + "/" + (start + i * size + size - 1) + "|0";
			packets.add(tmp);
		}
		return StringUtils.join(packets.toArray(), ",");
	}

	/**
	 * Only the last chunk carries the remainder. Example: level_w 1, size 10 and 25 meters give
	 * "10|0,10|10,5|20".
	 */
	public static String packetLevel(Integer size, JSONArray meterList) {
		Integer start = meterList.getJSONObject(0).getInteger("level_w") - 1;
		Integer times = (int) Math.ceil(meterList.size() / (size + 0.0));
		List<String> packets = new ArrayList<String>();
		for (int i = 0; i < times; i++) {
			String tmp = "";
			if (i < times - 1) {
				tmp = size + "|" + (start + i * size);
			} else {
				tmp = (meterList.size() - i * size) + "|" + (start + i * size);
			}
			packets.add(tmp);
		}
		return StringUtils.join(packets.toArray(), ",");
	}

	/**
	 * Builds a 29-bit mask in which bit n is set for channel n. Values outside 0..28 are ignored.
	 * Null or empty input selects channels 11 to 26.
	 */
	public static String getChannelHex(String channel) {
		if (channel == null || "".equals(channel)) {
			channel = "11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26";
		}
		String[] channelList = channel.split(",");
		char[] tmp = new char[29];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = '0';
		}
		for (int i = 0; i < channelList.length; i++) {
			if (Pattern.compile("^[-\\+]?[\\d]*$").matcher(channelList[i]).matches()) {
				int index = Integer.parseInt(channelList[i]);
				if (index < 0 || index >= tmp.length) {
					continue;
				}
				tmp[index] = '1';
			}
		}
		String result = String.valueOf(tmp);
		// After the reversal, slot 28 is the most significant bit, and 29 bits always fit in an
		// int.
		result = StringUtils.reverse(result);
		result = result.toUpperCase();

		Integer num = 0;
		tmp = result.toCharArray();
		for (int i = 0; i < tmp.length; i++) {
			num = num * 2 + tmp[i] - '0';
		}
		// %08x produces lowercase hex digits.
		result = String.format("%08x", num);

		tmp = result.toCharArray();
		// The four bytes are written low byte first. Channel "11" gives 0x800, "00000800", and
		// then "FAFA00080000".
		result = "FAFA" + tmp[6] + tmp[7] + tmp[4] + tmp[5] + tmp[2] + tmp[3] + tmp[0] + tmp[1];

		return result;
	}

}
