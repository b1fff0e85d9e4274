package ellefen.forms.parsers;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathParser {
    private NamespaceContextHelper ns = new NamespaceContextHelper();

    /**
     * Loads an XML document from a file.
     */
    public static Document loadXmlDoc(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // make the parser namespace aware:
        dbf.setNamespaceAware(true);
        disableExternalEntities(dbf);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(xmlFile);
        return doc;
    }

    /**
     * Loads an XML document from a string.
     */
    public static Document loadXmlDoc(String xmlText) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // make the parser namespace aware:
        dbf.setNamespaceAware(true);
        disableExternalEntities(dbf);
        DocumentBuilder db = dbf.newDocumentBuilder();
        StringReader reader = new StringReader(xmlText);
        Document doc = db.parse(new InputSource(reader));
        return doc;
    }

    /**
     * Turns off loading of external entities and external DTDs where the parser supports it.
     */
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                dbf.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
        }
    }

    /**
     * Saves the document to the specified file.
     */
    public static void saveXmlDoc(String fileName, Document doc) throws TransformerException, UnsupportedEncodingException {
        TransformerFactory tfactory = TransformerFactory.newInstance();
        Transformer tx = tfactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(fileName));
        result.setSystemId(URLDecoder.decode(result.getSystemId(), "UTF-8"));
        tx.transform(source, result);
    }

    /**
     * Runs an xpath expression against a node.
     *
     * @return The matching nodes.
     */
    public NodeList selectNodes(Node contextNode, String xpData) throws XPathExpressionException {
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(ns);
        XPathExpression expr = xp.compile(xpData);
        NodeList nl = (NodeList) expr.evaluate(contextNode, XPathConstants.NODESET);

        return nl;
    }

    /**
     * Registers a namespace.
     */
    public void addNamespace(String prefix, String namespace) {
        ns.addNamespace(prefix, namespace);
    }

    /**
     * Looks at the attributes of the document element and registers them
     * as available namespaces.
     */
    public void addNamespacesForDocument(Document doc) {
        NamedNodeMap map = doc.getDocumentElement().getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            ns.addNamespace(map.item(i).getNodeName().replaceAll("xmlns:", ""), map.item(i).getNodeValue());
        }
    }

    class NamespaceContextHelper implements NamespaceContext {
        private Hashtable<String, String> nsList = new Hashtable<String, String>();

        /**
         * Registers a namespace.
         */
        public void addNamespace(String prefix, String namespace) {
            nsList.put(prefix, namespace);
        }

        /**
         * Looks up the namespace associated with a prefix.
         */
        @Override
        public String getNamespaceURI(String prefix) {
            return nsList.get(prefix);
        }

        /**
         * Reverse lookup is not supported.
         */
        @Override
        public String getPrefix(String namespaceURI) {
            return null;
        }

        /**
         * Reverse lookup is not supported.
         */
        @Override
        public Iterator<Object> getPrefixes(String namespaceURI) {
            return null;
        }
    }
}
