// Stand-in of the service framework's BeanUtil, not the real product:
// a map of bean names to the beans registered under them.
package com.adventnet.mfw.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<String, Object>();

    private BeanUtil() {
    }

    public static void register(String name, Object bean) {
        if (bean == null) {
            BEANS.remove(name);
        }
        else {
            BEANS.put(name, bean);
        }
    }

    /** The bean registered under the name, or null. */
    public static Object lookup(String name) {
        return BEANS.get(name);
    }
}
