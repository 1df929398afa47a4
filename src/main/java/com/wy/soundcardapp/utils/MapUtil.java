/*
 * Reshapes a device map of device id to server IP. One method lists the distinct IPs in the order
 * they are met. The other groups device ids under each IP as "ip:id1,id2,". Both follow the input
 * map's iteration order.
 */
package com.wy.soundcardapp.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：设备集合（设备ID -> 服务器IP）处理
 */
public class MapUtil {

    /**
     * 取集合中所有不重复的值（服务器IP），按首次出现的顺序
     * @return ArrayList（调用方需要 ArrayList）
     */
    public static ArrayList<String> getMapValue(Map<String, String> map) {
        ArrayList<String> list = new ArrayList<String>();
        for (String value : map.values()) {
            // Repeated IPs are skipped by a linear contains scan over what is already in the list.
            if (!list.contains(value)) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * 按值（服务器IP）分组，每组一项 "值:键1,键2,"
     * 例如 {a=ip1, b=ip1, c=ip2} 得到 ["ip1:a,b,", "ip2:c,"]
     */
    public static List<String> getKeyAndValue(Map<String, String> map) {
        // LinkedHashMap keeps the groups in the order each IP first appears, and each joined key
        // string ends with a trailing comma.
        Map<String, String> group = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String keys = group.get(entry.getValue());
            group.put(entry.getValue(), (keys == null ? "" : keys) + entry.getKey() + ",");
        }
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, String> entry : group.entrySet()) {
            list.add(entry.getKey() + ":" + entry.getValue());
        }
        return list;
    }
}
