/*
 * Reads a data-source XML file into a DOM without loading its external DTD, then strips
 * whitespace-only text so that element children sit directly next to each other.
 * xmlUpdateForDatasource loads the source, builds a new entry element holding a ref to the given
 * bean, and appends it after the last existing entry. It writes the result with the source's
 * declared encoding, or UTF-8 when none is declared, and re-emits the DOCTYPE so the output parses
 * like the input. Both operations wrap any failure in a RuntimeException that names the file path.
 */
package gov.df.f_ebank.util.common;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 数据源配置文件（yy-datasource.xml）读写：其中每个entry为“区划#年度”对应的数据源
 */
public class DataSourceXMLHandler {

	/**
	 * 读取XML文件，去掉元素间的空白文本，使entry的子节点即其子元素；不加载外部DTD
	 * @param filePath 文件路径
	 * @return DOM文档
	 */
	public static Document load(String filePath) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without this feature the parser would try to fetch the DTD named in the DOCTYPE. The
			// feature name is Apache-parser specific: an unsupported feature throws here and is
			// reported through the catch below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document document = factory.newDocumentBuilder().parse(new File(filePath));
			removeBlankText(document.getDocumentElement());
			return document;
		} catch (Exception e) {
			throw new RuntimeException("读取文件" + filePath + "失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 在已有entry之后增加一个entry，其key为给定值、引用给定的数据源，按原文件的编码写入目标文件
	 * @param srcPath 原文件
	 * @param destPath 目标文件（可与原文件相同）
	 * @param key 区划#年度
	 * @param datasource 数据源bean名
	 */
	public static void xmlUpdateForDatasource(String srcPath, String destPath, String key, String datasource) {
		Document document = load(srcPath);
		NodeList entrys = document.getElementsByTagName("entry");
		if (entrys.getLength() == 0) {
			throw new RuntimeException("文件" + srcPath + "中没有数据源entry节点");
		}
		Element entry = document.createElement("entry");
		entry.setAttribute("key", key);
		Element ref = document.createElement("ref");
		ref.setAttribute("bean", datasource);
		entry.appendChild(ref);
		// Appending to the last entry's parent puts the new entry in the same element as the
		// others. If entries sit under several parents, the new one goes under the last entry's
		// parent.
		entrys.item(entrys.getLength() - 1).getParentNode().appendChild(entry);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// getXmlEncoding is null when the source has no encoding declaration, which is the
			// case that falls back to UTF-8.
			transformer.setOutputProperty(OutputKeys.ENCODING, document.getXmlEncoding() == null ? "UTF-8" : document.getXmlEncoding());
			DocumentType doctype = document.getDoctype();
			// The transformer writes no DOCTYPE unless it is set explicitly. A system id is
			// required for output, so a public id without a system id is not written.
			if (doctype != null && doctype.getSystemId() != null) {
				if (doctype.getPublicId() != null) {
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				}
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}
			transformer.transform(new DOMSource(document), new StreamResult(new File(destPath)));
		} catch (Exception e) {
			throw new RuntimeException("写入文件" + destPath + "失败：" + e.getMessage(), e);
		}
	}

	private static void removeBlankText(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			// next is read before any removal, because a removed child no longer links to its
			// sibling.
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				node.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				removeBlankText(child);
			}
			child = next;
		}
	}
}
