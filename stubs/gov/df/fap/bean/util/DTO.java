package gov.df.fap.bean.util;

import gov.df.fap.util.xml.XMLData;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Stand-in for the platform's data transfer object: a bean whose properties are a record's
 * fields, and that can be read as a map of them.
 */
public abstract class DTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The readable properties, by name. */
	public Map mapping() {
		return fill(new HashMap());
	}

	/** The readable properties, by name, as the platform's XMLData. */
	public XMLData toXMLData() {
		return (XMLData) fill(new XMLData());
	}

	private Map fill(Map map) {
		BeanWrapper bean = new BeanWrapperImpl(this);
		PropertyDescriptor[] properties = bean.getPropertyDescriptors();
		for (int i = 0; i < properties.length; i++) {
			String name = properties[i].getName();
			if (!"class".equals(name) && bean.isReadableProperty(name)) {
				map.put(name, bean.getPropertyValue(name));
			}
		}
		return map;
	}
}
