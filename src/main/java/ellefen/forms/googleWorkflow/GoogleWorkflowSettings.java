/*
 * Reads one workflow configuration element into sort, filter and field settings for a spreadsheet
 * sheet. The constructor supplies the XPath parser and the sheet identity. load then fills, in
 * order, the filter list, the sort settings and the info array from child elements. Filters nest:
 * the child Filter elements of each Filter become its union filters, to any depth. Any exception
 * in load is printed and stops the remaining steps, so settings not yet reached keep their earlier
 * values.
 */
package ellefen.forms.googleWorkflow;

import ellefen.forms.parsers.XPathParser;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GoogleWorkflowSettings {

    /**
     * Starts empty; generateSortBy overwrites it only when exactly one SortBy text node is found.
     */
    private String sortBy = "";
    private boolean descending;
    /**
     * load sets this true only when the SortBy text it reads is non-empty; an absent SortBy
     * element leaves it unchanged.
     */
    private boolean sortByDefined;
    /**
     * Stays null until load reaches its last step, so an exception earlier in load leaves it null.
     */
    private GoogleWorkflowInfo[] googleWorkflowInfos;
    /**
     * Created up front because load adds parsed filters to this existing object rather than
     * replacing it.
     */
    private GoogleWorkflowFilters googleWorkflowFilters = new GoogleWorkflowFilters();
    /**
     * load never touches this flag; only the setter changes it.
     */
    private boolean isAvailable;
    private String spreadsheetId;
    private String sheetName;
    private XPathParser xPathParser;

    public GoogleWorkflowSettings(XPathParser xPathParser, String spreadsheetId, String sheetName) {

        this.sheetName = sheetName;
        this.spreadsheetId = spreadsheetId;
        this.xPathParser = xPathParser;
    }


    public boolean getDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public boolean getSortByDefined() {
        return sortByDefined;
    }

    public void setSortByDefined(boolean sortByDefined) {
        this.sortByDefined = sortByDefined;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public GoogleWorkflowInfo[] getGoogleWorkfloInfos() {
        return googleWorkflowInfos;
    }

    public void setGoogleWorkflowInfos(GoogleWorkflowInfo[] googleWorkflowInfos) {
        this.googleWorkflowInfos = googleWorkflowInfos;
    }

    public boolean getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public String getSpreadsheetId() {
        return spreadsheetId;
    }

    public void setSpreadsheetId(String spreadsheetId) {
        this.spreadsheetId = spreadsheetId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public GoogleWorkflowFilters getGoogleWorkflowFilters() {
        return googleWorkflowFilters;
    }

    public void setGoogleWorkflowFilters(GoogleWorkflowFilters googleWorkflowFilters) {
        this.googleWorkflowFilters = googleWorkflowFilters;
    }

    /**
     * Filters are parsed before the sort and info settings, so a failure in a later step leaves
     * the filters already in place. The catch prints the trace and returns normally, so a caller
     * cannot tell a partial load from a full one.
     */
    public void load(Node rootNode) {

        try {
            NodeList nodeList = xPathParser.selectNodes(rootNode, "./Filters/Filter");
            generateWorkflowFilters(nodeList);
            generateSortBy(rootNode);
            nodeList = xPathParser.selectNodes(rootNode, "./Infos/Info");
            googleWorkflowInfos = generateDispatchInfos(nodeList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one info for each Info element, in document order. The element's whole text content,
     * including the text of its descendants, becomes the field name.
     */
    private GoogleWorkflowInfo[] generateDispatchInfos(NodeList nodeList) {

        GoogleWorkflowInfo[] items = new GoogleWorkflowInfo[nodeList.getLength()];

        for (int inc = 0; inc < nodeList.getLength(); inc++) {

            items[inc] = new GoogleWorkflowInfo();
            items[inc].setFieldName(nodeList.item(inc).getTextContent());
            Node defaultValueNode = nodeList.item(inc).getAttributes().getNamedItem("defaultValue");

            // A missing defaultValue attribute yields an empty string, never null.
            if (defaultValueNode != null)
                items[inc].setDefaultValue(defaultValueNode.getNodeValue());
            else
                items[inc].setDefaultValue("");
        }


        return items;
    }

    private void generateSortBy(Node node) throws XPathExpressionException {

        NodeList nodeList = xPathParser.selectNodes(node, "./SortBy/text()");

        // With no SortBy element, an empty one, or several SortBy text nodes, the count is not 1,
        // and sortBy, sortByDefined and descending all keep their prior values.
        if (nodeList.getLength() == 1) {
            sortBy = nodeList.item(0).getNodeValue();
            sortByDefined = !sortBy.equals("");

            nodeList = xPathParser.selectNodes(node, "./SortBy/@kind");
            if (nodeList.getLength() == 1) {
                // The kind is lower-cased before comparing, so kind="DESC" gives descending true,
                // while any other value, such as "descending" or "asc", gives false.
                String value = nodeList.item(0).getNodeValue().toLowerCase();
                descending = value.equals("desc");
            } else {
                descending = false;
            }
        }
    }

    /**
     * Each top-level Filter becomes one filter, added in document order. The operator defaults to
     * Eq and the value to an empty string when those attributes are absent.
     */
    private void generateWorkflowFilters(NodeList nodeList) throws XPathExpressionException {

        for (int inc = 0; inc < nodeList.getLength(); inc++) {

            Node filterNode = nodeList.item(inc);
            GoogleWorkflowFilter.WorkflowOperators googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Eq;
            Node operatorNode = filterNode.getAttributes().getNamedItem("operator");

            if (operatorNode != null)
                googleWorkflowOperator = getDispatchOperator(operatorNode.getNodeValue());

            String value = (filterNode.getAttributes().getNamedItem("value") != null) ? filterNode.getAttributes().getNamedItem("value").getNodeValue() : "";

            GoogleWorkflowFilter googleDW = new GoogleWorkflowFilter();
            // The column attribute is required: without it getNamedItem returns null, and the
            // resulting NullPointerException ends load through its catch.
            googleDW.setColumn(filterNode.getAttributes().getNamedItem("column").getNodeValue());
            googleDW.setValue(value);
            googleDW.setDispatchOperator(googleWorkflowOperator);

            // Nested Filter children are parsed recursively into this filter's union filters.
            googleDW.setUnionDispatchFilters(retrieveUnionFilters(filterNode));
            googleWorkflowFilters.add(googleDW);
        }
    }

    /**
     * Symbols are matched exactly and word operators case-insensitively; anything unrecognised
     * falls back to Eq. For example, "BeginsWith" gives BeginsWith, "<>" gives Neq and "==" gives
     * Eq.
     */
    private GoogleWorkflowFilter.WorkflowOperators getDispatchOperator(String operator) {

        GoogleWorkflowFilter.WorkflowOperators googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Eq;

        if (operator.equals("=")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Eq;
        } else if (operator.equals("<")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Lt;
        } else if (operator.equals(">")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Gt;
        } else if (operator.equals("<=")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Leq;
        } else if (operator.equals(">=")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Geq;
        } else if (operator.toLowerCase().equals("contains")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Contains;
        } else if (operator.equals("!=") || operator.equals("<>")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.Neq;
        } else if (operator.toLowerCase().equals("isnotnull")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.IsNotNull;
        } else if (operator.toLowerCase().equals("isnull")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.IsNull;
        } else if (operator.toLowerCase().equals("beginswith")) {
            googleWorkflowOperator = GoogleWorkflowFilter.WorkflowOperators.BeginsWith;
        }


        return googleWorkflowOperator;
    }

    /**
     * Parses only the direct Filter children of filterNode and recurses into each one. A Filter
     * inside a Filter inside a Filter therefore ends up two union levels deep. A filter with no
     * children gets an empty array, not null.
     */
    private GoogleWorkflowFilter[] retrieveUnionFilters(Node filterNode) throws XPathExpressionException {

        NodeList nodeList = xPathParser.selectNodes(filterNode, "./Filter");
        GoogleWorkflowFilter[] googleDispatchWorkflows = new GoogleWorkflowFilter[nodeList.getLength()];

        for (int inc = 0; inc < nodeList.getLength(); inc++) {

            // Reassigning the parameter does not disturb the loop, because the child list was
            // already selected from the original node.
            filterNode = nodeList.item(inc);
            GoogleWorkflowFilter.WorkflowOperators dispatchOperatorEnum = GoogleWorkflowFilter.WorkflowOperators.Eq;
            Node dispatchOperator = filterNode.getAttributes().getNamedItem("operator");

            if (dispatchOperator != null)
                dispatchOperatorEnum = getDispatchOperator(dispatchOperator.getNodeValue());

            String value = (filterNode.getAttributes().getNamedItem("value") != null) ? filterNode.getAttributes().getNamedItem("value").getNodeValue() : "";

            GoogleWorkflowFilter dispatchWorkflow = new GoogleWorkflowFilter();
            dispatchWorkflow.setColumn(filterNode.getAttributes().getNamedItem("column").getNodeValue());
            dispatchWorkflow.setValue(value);
            dispatchWorkflow.setDispatchOperator(dispatchOperatorEnum);
            dispatchWorkflow.setUnionDispatchFilters(retrieveUnionFilters(filterNode));

            googleDispatchWorkflows[inc] = dispatchWorkflow;
        }

        return googleDispatchWorkflows;
    }
}
