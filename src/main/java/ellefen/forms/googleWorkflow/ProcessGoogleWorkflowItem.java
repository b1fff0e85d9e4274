/*
 * Turns a loaded form template into its processed form and writes it back as template.xml in the
 * form directory. loadTemplateContent must run first, or execute throws. execute then runs fixed
 * steps on the shared templateDoc, reading templateOriginal.xml, info.xml and
 * clickInfoOriginal.xml from the same directory. Missing fields are restored before any attributes
 * are added, so the restored elements are also seen by the ftId and leaf-attribute steps. fromSDS
 * elements are appended only at the end and receive neither of those attributes. Base64 content is
 * moved out into separate files, whose names are exposed through getBase64Fields.
 */
package ellefen.forms.googleWorkflow;

import ellefen.forms.Utils;
import ellefen.forms.parsers.XPathParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProcessGoogleWorkflowItem {
    private Document templateDoc;
    private XPathParser xPathParserTemplate;
    private String formPath;
    /**
     * Starts as an empty array so the getter never returns null before execute.
     */
    private String[] base64Fields;


    public ProcessGoogleWorkflowItem(String formPath) {

        this.formPath = formPath;
        base64Fields = new String[0];
    }

    public String[] getBase64Fields() {
        return base64Fields;
    }

    /**
     * The XPath parser is built from this document and reused by every later step that queries the
     * template, including queries on templateOriginal.xml.
     */
    public void loadTemplateContent(String template) throws ParserConfigurationException, SAXException, IOException {

        templateDoc = XPathParser.loadXmlDoc(template);
        xPathParserTemplate = new XPathParser();
        xPathParserTemplate.addNamespacesForDocument(templateDoc);
    }

    public boolean execute() throws Exception {
        if (templateDoc == null)
            throw new Exception("template.xml not loaded.");

        removeProcessingInstructions();
        addMissingFields();
        addFtIdAttribute();
        addOtherAttributes();
        processBase64Fields();
        addSDSToTemplate();
        saveContent();
        return true;
    }

    private void addMissingFields() throws XPathExpressionException, IOException, SAXException, ParserConfigurationException {

        Document templateOriginal = XPathParser.loadXmlDoc(new File(formPath + "/" + "templateOriginal.xml"));

        // fromSDS subtrees are dropped from this copy so their leaves are not restored as missing
        // fields; addSDSToTemplate adds them back later from a fresh load.
        NodeList nodeList = xPathParserTemplate.selectNodes(templateOriginal, ".//*[@fromSDS='yes']");

        for (int inc = 0; inc < nodeList.getLength(); inc++) {
            Node node = nodeList.item(inc);
            node.getParentNode().removeChild(node);
        }

        NodeList allOriginalFields = xPathParserTemplate.selectNodes(templateOriginal, "//*");

        for (int inc = 0; inc < allOriginalFields.getLength(); inc++) {
            // Only leaf elements, those with no element descendants, are checked. A field counts
            // as present if an element of the same name exists anywhere in the template. Example:
            // with A/B/C and A/B/D in the original and only A in the template, C is missing, so B
            // is copied under A together with both children; D is then found and skipped.
            if (xPathParserTemplate.selectNodes(allOriginalFields.item(inc), ".//*").getLength() == 0) {
                String fieldName = allOriginalFields.item(inc).getNodeName();
                NodeList nodes = xPathParserTemplate.selectNodes(templateDoc, "//" + fieldName);
                if (nodes.getLength() == 0)
                    createMissingStructure(allOriginalFields.item(inc));
            }
        }
    }

    // Walks up from the missing leaf until an ancestor with the same name exists in the template,
    // then copies the subtree just below that ancestor into it.
    private void createMissingStructure(Node item) throws XPathExpressionException, SAXException, ParserConfigurationException {

        Node child = item;
        Node parent = item;

        while (parent != null) {
            NodeList nodes = xPathParserTemplate.selectNodes(templateDoc, "//" + parent.getNodeName());
            if (nodes.getLength() > 0) {
                // importNode makes a deep copy owned by templateDoc; DOM rejects appending a node
                // that belongs to another document. The copy goes under the first same-named match
                // in document order.
                Node newNode = templateDoc.importNode(child, true);
                nodes.item(0).appendChild(newNode);
                break;
            }

            child = parent;
            parent = parent.getParentNode();
        }
    }

    private void removeProcessingInstructions() {

        NodeList nodes = templateDoc.getChildNodes();

        // Only top-level children of the document are examined. The child list is live, so after a
        // removal the next node slides into the current index, and decrementing inc makes the loop
        // examine it.
        for (int inc = 0; inc < templateDoc.getChildNodes().getLength(); inc++) {
            if (nodes.item(inc).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                nodes.item(inc).getParentNode().removeChild(nodes.item(inc));
                inc--;
            }
        }

    }

    private void addOtherAttributes() throws XPathExpressionException {

        NodeList nodeList = xPathParserTemplate.selectNodes(templateDoc, "//*");

        for (int inc = 0; inc < nodeList.getLength(); inc++) {
            // Every leaf element gets cf and disable set to empty and error set to NoErr.
            // setNamedItem replaces same-named attributes, so any existing values are overwritten.
            if (xPathParserTemplate.selectNodes(nodeList.item(inc), ".//*").getLength() == 0) {

                Node node = templateDoc.createAttribute("cf");
                Node nodeError = templateDoc.createAttribute("error");
                Node ndisable = templateDoc.createAttribute("disable");

                node.setNodeValue("");
                ndisable.setNodeValue("");
                nodeError.setNodeValue("NoErr");

                NamedNodeMap attributes = nodeList.item(inc).getAttributes();
                attributes.setNamedItem(node);
                attributes.setNamedItem(nodeError);
                attributes.setNamedItem(ndisable);
            }
        }
    }

    private void saveContent() throws TransformerException {

        // A transformer with no stylesheet copies the document unchanged, and its output
        // overwrites template.xml in formPath.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        DOMSource source = new DOMSource();
        source.setNode(templateDoc);
        transformer.transform(source, new StreamResult(new File(formPath + "/" + "template.xml").toURI().getPath()));
    }

    private void addFtIdAttribute() throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {

        Document infoDoc = XPathParser.loadXmlDoc(new File(formPath + "/" + "info.xml"));

        XPathParser xPathParserInfo = new XPathParser();
        NodeList sectionNodes = xPathParserInfo.selectNodes(infoDoc, "//ViewSections/Section");

        for (int inc = 0; inc < sectionNodes.getLength(); inc++) {

            String tag = sectionNodes.item(inc).getAttributes().getNamedItem("item").getNodeValue();
            NodeList nodes = xPathParserTemplate.selectNodes(templateDoc, tag);

            for (int incNodes = 0; incNodes < nodes.getLength(); incNodes++) {
                Node node = templateDoc.createAttribute("ftId");
                // Each Section's item attribute is an XPath run against the template, and ftId is
                // the caption plus the zero-based match index: caption Order with three matches
                // gives Order0, Order1 and Order2. A Section missing item or caption throws out of
                // execute.
                node.setNodeValue(sectionNodes.item(inc).getAttributes().getNamedItem("caption").getNodeValue() + incNodes);
                nodes.item(incNodes).getAttributes().setNamedItem(node);
            }
        }

    }

    /**
     * Each base64 field's content is written to its own file in formPath. The node then gets a src
     * attribute naming that file, and its text is emptied. The file names become getBase64Fields().
     */
    private void processBase64Fields() throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {

        // The base64 field list comes from clickInfoOriginal.xml; field entries without an xpath
        // attribute are skipped.
        Document templateDocOriginal = XPathParser.loadXmlDoc(new File(formPath + "/" + "clickInfoOriginal.xml"));

        XPathParser xPathParserOriginal = new XPathParser();
        NodeList base64FieldsNodes = xPathParserOriginal.selectNodes(templateDocOriginal, "//base64Fields/field");

        Calendar cal = Calendar.getInstance();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        ArrayList<String> fileNames = new ArrayList<>();

        for (int inc = 0; inc < base64FieldsNodes.getLength(); inc++) {
            if (base64FieldsNodes.item(inc).getAttributes().getNamedItem("xpath") != null) {
                String tag = base64FieldsNodes.item(inc).getAttributes().getNamedItem("xpath").getNodeValue();
                NodeList base64Nodes = xPathParserTemplate.selectNodes(templateDoc, tag);
                for (int incBase64 = 0; incBase64 < base64Nodes.getLength(); incBase64++) {

                    // Line breaks and any literal "&#13;" text are stripped before decoding.
                    String base64Data = base64Nodes.item(incBase64).getTextContent().replaceAll("&#13;", "").replaceAll("\r", "").replaceAll("\n", "");
                    byte[] byteArray = Utils.base64ToBytes(base64Data);

                    // One calendar is shared: its seconds are set to the match index plus one, so
                    // a field's first match gets second 01 and its second match gets 02. Matches
                    // at the same index in different fields share a timestamp and differ only by
                    // their src part.
                    cal.set(Calendar.SECOND, incBase64 + 1);

                    // The name is the timestamp, a semicolon and the field's src attribute, which
                    // must be present.
                    String sourceFileName = simpleDateFormat.format(cal.getTime()) + ";" + base64FieldsNodes.item(inc).getAttributes().getNamedItem("src").getNodeValue();

                    Utils.copyFile(new ByteArrayInputStream(byteArray), formPath + "/" + sourceFileName);
                    fileNames.add(sourceFileName);

                    Node node = templateDoc.createAttribute("src");
                    node.setNodeValue(sourceFileName);

                    base64Nodes.item(incBase64).getAttributes().setNamedItem(node);
                    base64Nodes.item(incBase64).setTextContent("");
                }
            }
        }
        // Assigned only after every field is processed, so an exception leaves the previous array
        // in place.
        base64Fields = fileNames.toArray(new String[0]);

    }

    private void addSDSToTemplate() throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {

        // Loaded afresh because addMissingFields removed the fromSDS elements from its own copy.
        Document originalTemplateDoc = XPathParser.loadXmlDoc(new File(formPath + "/" + "templateOriginal.xml"));

        XPathParser xPathParserOriginal = new XPathParser();
        NodeList nodeList = xPathParserOriginal.selectNodes(originalTemplateDoc, "//*[@fromSDS='yes']");

        for (int inc = 0; inc < nodeList.getLength(); inc++) {
            // Each fromSDS element is deep-copied and appended as a last child of the root
            // element.
            Node importNode = templateDoc.importNode(nodeList.item(inc), true);
            templateDoc.getDocumentElement().appendChild(importNode);
        }
    }

}
