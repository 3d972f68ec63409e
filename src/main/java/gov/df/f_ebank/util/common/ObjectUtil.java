/*
 * Copies an object graph by writing it to an in-memory object stream and reading it back. Every
 * reachable object must therefore be Serializable, or the wrapping RuntimeException is thrown.
 */
package gov.df.f_ebank.util.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象工具
 */
public class ObjectUtil {

	/**
	 * 深拷贝：经序列化复制对象及其引用的全部对象，对象须可序列化
	 * @param obj 原对象
	 * @return 副本
	 */
	public static Object deepCopy(Object obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return in.readObject();
		} catch (Exception e) {
			throw new RuntimeException("对象深拷贝失败：" + e.getMessage(), e);
		}
	}
}
