package gov.df.fap.host;

import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.web.CurrentUser;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Clob;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The host's JSON: page arguments in, as the parameter types of the called method, and results
 * out, as the platform's pages receive them.
 */
public class Json {

	/** The JSON text as a value of the given parameter type; for a String, bare text is taken as it is. */
	public static Object toJava(String text, Type type) {
		String trimmed = text.trim();
		if (type == String.class && !trimmed.startsWith("\"") && !trimmed.startsWith("{") && !trimmed.startsWith("[")
				&& !"null".equals(trimmed)) {
			return text;
		}
		return convert(new JSONTokener(text).nextValue(), type);
	}

	static Object convert(Object json, Type type) {
		Class raw = rawClass(type);
		if (json == null || json == JSONObject.NULL) {
			return raw.isPrimitive() ? new SimpleTypeConverter().convertIfNecessary("0", raw) : null;
		}
		if (CurrentUser.class.isAssignableFrom(raw)) {
			CurrentUser user = (CurrentUser) SessionUtil.getCurrentUser().clone();
			setProperties(user, (JSONObject) json);
			return user;
		}
		if (HttpServletRequest.class.isAssignableFrom(raw)) {
			MockHttpServletRequest request = new MockHttpServletRequest();
			JSONObject params = (JSONObject) json;
			for (Iterator it = params.keys(); it.hasNext();) {
				String name = (String) it.next();
				Object value = params.get(name);
				if (value instanceof JSONArray) {
					JSONArray values = (JSONArray) value;
					for (int i = 0; i < values.length(); i++) {
						request.addParameter(name, String.valueOf(values.get(i)));
					}
				} else {
					request.addParameter(name, String.valueOf(value));
				}
			}
			return request;
		}
		if (raw == Object.class) {
			return plain(json);
		}
		if (raw == String.class) {
			return json.toString();
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			if (raw.isArray()) {
				Object result = Array.newInstance(raw.getComponentType(), array.length());
				for (int i = 0; i < array.length(); i++) {
					Array.set(result, i, convert(array.get(i), raw.getComponentType()));
				}
				return result;
			}
			if (!Collection.class.isAssignableFrom(raw)) {
				throw new IllegalArgumentException("a JSON array is no " + raw.getName());
			}
			Type element = typeArgument(type, 0);
			Collection result = raw.isInterface() ? new ArrayList() : (Collection) BeanUtils.instantiateClass(raw);
			for (int i = 0; i < array.length(); i++) {
				result.add(convert(array.get(i), element));
			}
			return result;
		}
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			if (Map.class.isAssignableFrom(raw)) {
				Map result = raw.isInterface() ? new LinkedHashMap() : (Map) BeanUtils.instantiateClass(raw);
				Type valueType = typeArgument(type, 1);
				for (Iterator it = object.keys(); it.hasNext();) {
					String key = (String) it.next();
					result.put(key, convert(object.get(key), valueType));
				}
				return result;
			}
			Object bean = BeanUtils.instantiateClass(raw);
			setProperties(bean, object);
			return bean;
		}
		return new SimpleTypeConverter().convertIfNecessary(json.toString(), raw);
	}

	private static void setProperties(Object bean, JSONObject object) {
		BeanWrapper wrapper = new BeanWrapperImpl(bean);
		for (Iterator it = object.keys(); it.hasNext();) {
			String name = (String) it.next();
			if (!wrapper.isWritableProperty(name)) {
				throw new IllegalArgumentException(bean.getClass().getName() + " has no property " + name);
			}
			PropertyDescriptor property = wrapper.getPropertyDescriptor(name);
			wrapper.setPropertyValue(name, convert(object.get(name), property.getWriteMethod().getGenericParameterTypes()[0]));
		}
	}

	/** JSON as plain Maps, Lists, Strings, numbers and booleans. */
	private static Object plain(Object json) {
		return convert(json, json instanceof JSONArray ? List.class : json instanceof JSONObject ? Map.class : json.getClass());
	}

	private static Class rawClass(Type type) {
		if (type instanceof ParameterizedType) {
			return (Class) ((ParameterizedType) type).getRawType();
		}
		return type instanceof Class ? (Class) type : Object.class;
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (index < args.length) {
				return args[index];
			}
		}
		return Object.class;
	}

	/** The value as JSON text: maps (keys sorted), lists, arrays, texts, numbers and beans. */
	public static String toJson(Object value) {
		StringBuffer out = new StringBuffer();
		write(value, out, 0);
		return out.toString();
	}

	private static void write(Object value, StringBuffer out, int depth) {
		if (depth > 32) {
			throw new IllegalStateException("result nested too deep");
		}
		if (value == null) {
			out.append("null");
		} else if (value instanceof String || value instanceof Character) {
			out.append(JSONObject.quote(value.toString()));
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Date) {
			out.append(JSONObject.quote(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value)));
		} else if (value instanceof Clob) {
			try {
				Clob clob = (Clob) value;
				out.append(JSONObject.quote(clob.getSubString(1, (int) clob.length())));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else if (value instanceof Map) {
			Map sorted = new TreeMap();
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				sorted.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			writeObject(sorted, out, depth);
		} else if (value instanceof Collection) {
			out.append("[");
			int i = 0;
			for (Iterator it = ((Collection) value).iterator(); it.hasNext(); i++) {
				out.append(i == 0 ? "" : ",");
				write(it.next(), out, depth + 1);
			}
			out.append("]");
		} else if (value.getClass().isArray() && !(value instanceof byte[])) {
			List list = new ArrayList();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			write(list, out, depth);
		} else if (value.getClass().getName().startsWith("java") || value instanceof byte[] || value instanceof Enum) {
			out.append(JSONObject.quote(value instanceof byte[] ? new String((byte[]) value) : value.toString()));
		} else {
			Map properties = new TreeMap();
			BeanWrapper wrapper = new BeanWrapperImpl(value);
			PropertyDescriptor[] descriptors = wrapper.getPropertyDescriptors();
			for (int i = 0; i < descriptors.length; i++) {
				String name = descriptors[i].getName();
				if (!"class".equals(name) && wrapper.isReadableProperty(name)) {
					properties.put(name, wrapper.getPropertyValue(name));
				}
			}
			writeObject(properties, out, depth);
		}
	}

	private static void writeObject(Map sorted, StringBuffer out, int depth) {
		out.append("{");
		int i = 0;
		for (Iterator it = sorted.entrySet().iterator(); it.hasNext(); i++) {
			Map.Entry entry = (Map.Entry) it.next();
			out.append(i == 0 ? "" : ",").append(JSONObject.quote((String) entry.getKey())).append(":");
			write(entry.getValue(), out, depth + 1);
		}
		out.append("}");
	}
}
