/*
 * Loads sign.properties from the classpath once and copies each key starting with the sign prefix
 * onto a SignConfig by reflection. The segment after the prefix names a field. Primitives and
 * strings are parsed by type, while a field of any other type is created if null and then filled
 * from the next segment, recursively. A missing file, or any parse or reflection failure, becomes
 * a RuntimeException.
 */
package cn.bribedex.sign.soft.bean;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Configuration {
	
	private static final String CFG_NAME = "sign.properties"; //加密签名参数配置文件名
	private static final String CFG_PREFIX = "sign"; //加密签名配置参数前缀
	
	/**
	 * Volatile so the unlocked null check in load sees the config only once it is fully assigned.
	 */
	private static volatile SignConfig cfg = null;

	public static SignConfig load() {
		if (cfg == null) {
			synchronized (Configuration.class) {
				if (cfg == null) {
					doLoad();
				}
			}
		}
		return cfg;
	}
	
	private static void doLoad() {
		InputStream is = Configuration.class.getClassLoader().getResourceAsStream(CFG_NAME);
		if (is == null) {
			throw new RuntimeException("配置文件["+CFG_NAME+"]在classpath中找不到");
		}
		
		Properties pro = new Properties();
		try {
			pro.load(is);
		
			//把信息显示配置到SignConfig对象中
			SignConfig sc = new SignConfig();
			Set<Map.Entry<Object,Object>> entrySet = pro.entrySet();
			String key = null;
			String fn = null;
			Field f = null;
			for (Map.Entry<Object,Object> entry : entrySet) { 
				key = entry.getKey().toString();
				if (key.startsWith(CFG_PREFIX)) {
					// For key sign.x.y the offset skips the prefix and its dot, giving field name
					// x; sign.x alone also gives x.
					fn = getFieldName(key, CFG_PREFIX.length() + 1);
					// getDeclaredField throws rather than returning null, so a key naming no
					// SignConfig field aborts the whole load.
					f = SignConfig.class.getDeclaredField(fn);
					if (f != null) {
						setFieldValue(sc, f, key, entry.getValue());
					}
				}
			}
		
			// Assigned only after every key is applied; if parsing fails it stays null, and the
			// next load tries again.
			cfg = sc;
		} catch (Exception e) {
			throw new RuntimeException("解析配置文件["+CFG_NAME+"]失败", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				//do nothing
			}
		}
	}
	
	private static String getFieldName(String key, int offset) {
		if (key == null || key.isEmpty())
			return key;
		
		int ind = key.indexOf(".", offset);
		if (ind == -1) {
			return key.substring(offset);
		} else {
			return key.substring(offset, ind);
		}
	}
	
	private static void setFieldValue(Object o, Field f, String key, Object value) throws Exception {
		f.setAccessible(true);
		Class<?> type = f.getType();
		if (type == int.class) { //int类型
			f.setInt(o, Integer.parseInt(value.toString()));
		} else if (type == long.class) { //long类型
			f.setLong(o, Long.parseLong(value.toString()));
		} else if (type == boolean.class) { //boolean类型
			// Any value other than true, ignoring case, sets false.
			f.setBoolean(o, Boolean.parseBoolean(value.toString()));
		} else if (type == String.class) {
			f.set(o, value);
		}
		else { //支持多级递归查找属性
			Object fv = f.get(o);
			if (fv == null) {
				fv = f.getType().newInstance();
				f.set(o, fv);
			}
			// Takes the key segment after this field's name, so for sign.x.y with field x the
			// nested field looked up is y.
			String fn = getFieldName(key, key.indexOf(f.getName()) + f.getName().length() + 1);
			Field sf = getField(fv.getClass(), fn);
			if (sf == null)
				throw new RuntimeException("无法设置属性["+key+"]的值, "+fv.getClass().getName()+"找不到属性"+fn);
			setFieldValue(fv, sf, key, value);
		}
		f.setAccessible(false);
	}
	
	/**
	 * Searches the class and then each superclass in turn, returning null once past the top of the
	 * hierarchy.
	 */
	private static Field getField(Class<?> clz, String name) {
		if (clz == null) {
			return null;
		}
		
		try {
			return clz.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			return getField(clz.getSuperclass(), name);
		}
	}
}
