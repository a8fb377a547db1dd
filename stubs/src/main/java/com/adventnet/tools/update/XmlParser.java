// Stand-in of the Update Manager's XmlParser, not the real product:
// it reads only the file list of a pack, Patch/<patchversion>/inf.xml, of the form
// <inf><context name="Shop"><file-group><file name="conf/Shop/items.xml"/></file-group></context></inf>
package com.adventnet.tools.update;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {

    private final XmlData xmlData = new XmlData();

    /**
     * Parses the given inf.xml.
     * @throws IllegalArgumentException when the file cannot be read or parsed
     */
    public XmlParser(String infXmlPath) {
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            root = builder.parse(new File(infXmlPath)).getDocumentElement();
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + infXmlPath + " : " + e, e);
        }
        for (Element context : children(root, "context")) {
            UpdateData updateData = new UpdateData();
            for (Element group : children(context, "file-group")) {
                FileGroup fileGroup = new FileGroup();
                for (Element file : children(group, "file")) {
                    fileGroup.addFileName(file.getAttribute("name"));
                }
                updateData.addFileGroup(fileGroup);
            }
            xmlData.addContext(context.getAttribute("name"), updateData);
        }
    }

    public XmlData getXmlData() {
        return xmlData;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
