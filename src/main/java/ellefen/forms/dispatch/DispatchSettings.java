/*
 * Reads one dispatch configuration XML node into the settings used to query a SharePoint list:
 * location (URL, folder, list id, view), CAML filters, sort order, a task-completed check and the
 * info fields to show. The constructor installs empty defaults, and load fills them through the
 * shared XPathParser, taking each single-valued setting only when exactly one node matches.
 * Filters parsed by load are appended to the DispatchFilters object, which later renders them as a
 * Where clause, while generateOrderBy renders the matching OrderBy clause from the sort fields.
 */
package ellefen.forms.dispatch;

import ellefen.forms.parsers.XPathParser;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DispatchSettings {
    /**
     * Empty strings are the defaults kept when load finds no single matching node.
     */
    private String url = "";
    private String folder = "";
    private String listId = "";
    private String viewName = "";


    /**
     * Not read from XML by load; it is set only through its setter.
     */
    private boolean isAvailable;
    /**
     * True only when a SortBy text node exists and is non-empty. It alone decides whether
     * generateOrderBy names a field.
     */
    private boolean sortByDefined;
    private String sortBy = "";
    private boolean descending;

    private DispatchInfo[] dispatchInfos;
    private DispatchFilters dispatchFilters;
    private TaskCompleted taskCompleted;
    private XPathParser xPathParser;

    /**
     * All collections start empty rather than null, so the getters are usable before load.
     * taskCompleted is built from two empty strings.
     */
    public DispatchSettings(XPathParser xPathParser) {
        dispatchFilters = new DispatchFilters();
        dispatchInfos = new DispatchInfo[0];
        taskCompleted = new TaskCompleted("", "");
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

    public DispatchInfo[] getDispatchInfos() {
        return dispatchInfos;
    }

    public void setDispatchInfos(DispatchInfo[] dispatchInfos) {
        this.dispatchInfos = dispatchInfos;
    }

    public boolean getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public DispatchFilters getDispatchFilters() {
        return dispatchFilters;
    }

    public void setDispatchFilters(DispatchFilters dispatchFilters) {
        this.dispatchFilters = dispatchFilters;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listName) {
        this.listId = listName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }



    public TaskCompleted getTaskCompleted() {
        return taskCompleted;
    }

    public void setTaskCompleted(TaskCompleted taskCompleted) {
        this.taskCompleted = taskCompleted;
    }


    /**
     * Each call appends its filters to the current DispatchFilters, so loading twice into one
     * instance duplicates them. An XPath error stops the remaining steps, and fields already read
     * keep their new values.
     */
    public void load(Node dispatchNode) {
        try {
            //configure the settings for communicating with FormDispatch list
            NodeList urlNodes = xPathParser.selectNodes(dispatchNode, "./URL/text()");
            // Zero matches, or several text nodes such as text split by a comment, leave the empty
            // default.
            if (urlNodes.getLength() == 1) {
                url = urlNodes.item(0).getNodeValue();
            }

            NodeList folderNodes = xPathParser.selectNodes(dispatchNode, "./Folder/text()");
            if (folderNodes.getLength() == 1) {
                folder = folderNodes.item(0).getNodeValue();
            }

            // Folder is read first so that a missing ListId can fall back to it.
            NodeList nameNodes = xPathParser.selectNodes(dispatchNode, "./ListId/text()");
            if (nameNodes.getLength() == 1) {
                listId = nameNodes.item(0).getNodeValue();
            } else {
                //assume same as folder
                listId = folder;
            }

            NodeList viewNameNodes = xPathParser.selectNodes(dispatchNode, "./ViewName/text()");
            if (viewNameNodes.getLength() == 1) {
                viewName = viewNameNodes.item(0).getNodeValue();
            }

            // Only top-level Filter children of Filters are taken here; Filter elements nested
            // inside them become their union alternatives.
            NodeList filtersNodes = xPathParser.selectNodes(dispatchNode, "./Filters/Filter");

            generateDispatchFilters(filtersNodes);
            generateSortBy(dispatchNode);

            generateTaskCompleted(dispatchNode);

            // dispatchInfos is replaced wholesale, unlike the filters, which accumulate.
            NodeList infoNodes = xPathParser.selectNodes(dispatchNode, "./Infos/Info");

            dispatchInfos = generateDispatchInfos(infoNodes);


        } catch(XPathExpressionException e) {
            e.printStackTrace();
        }

    }


    /**
     * Creates one DispatchInfo per Info element, in document order. The field name is the
     * element's full text content, and a missing defaultValue attribute gives an empty string
     * rather than null.
     */
    private DispatchInfo[] generateDispatchInfos(NodeList infoNodes) {
        DispatchInfo[] dispatchInfos = new DispatchInfo[infoNodes.getLength()];
        for (int i = 0; i < infoNodes.getLength(); i++) {
            dispatchInfos[i] = new DispatchInfo();
            dispatchInfos[i].setFieldName(infoNodes.item(i).getTextContent());
            Node defaultValueNode = infoNodes.item(i).getAttributes().getNamedItem("defaultValue");
            if (defaultValueNode != null) {
                dispatchInfos[i].setDefaultValue(defaultValueNode.getNodeValue());
            } else {
                dispatchInfos[i].setDefaultValue("");
            }

        }

        return dispatchInfos;
    }

    /**
     * Reads the fieldName and value attributes of CheckForTaskCompleted into the existing
     * TaskCompleted object. Each is updated only when exactly one attribute matches; otherwise its
     * previous value stays.
     */
    private void generateTaskCompleted(Node dispatchNode) throws XPathExpressionException {
        NodeList wfNodes = xPathParser.selectNodes(dispatchNode, "./CheckForTaskCompleted/@fieldName");
        if (wfNodes.getLength() == 1) {
            taskCompleted.setFieldName(wfNodes.item(0).getNodeValue());
        }

        NodeList wfValueNodes = xPathParser.selectNodes(dispatchNode, "./CheckForTaskCompleted/@value");
        if (wfValueNodes.getLength() == 1) {
            taskCompleted.setValue(wfValueNodes.item(0).getNodeValue());
        }
    }

    /**
     * Without exactly one SortBy text node, all three sort fields keep their previous values. With
     * one, the kind attribute decides the order: 'desc' in any case means descending, and any
     * other or missing value means ascending.
     */
    private void generateSortBy(Node dispatchNode) throws XPathExpressionException {
        NodeList sortByNodes = xPathParser.selectNodes(dispatchNode, "./SortBy/text()");
        if (sortByNodes.getLength() == 1) {
            sortBy = sortByNodes.item(0).getNodeValue();
            sortByDefined =  !sortBy.equals("");
            NodeList orderNodes = xPathParser.selectNodes(dispatchNode, "./SortBy/@kind");
            if (orderNodes.getLength() == 1) {
                descending = orderNodes.item(0).getNodeValue().toLowerCase().equals("desc");
            } else {
                descending = false;
            }
        }
    }


    /**
     * Each Filter defaults to Text type, Eq operator and an empty value when the matching
     * attribute is absent; the column attribute is required.
     */
    private void generateDispatchFilters(NodeList filtersNodes) throws XPathExpressionException  {
        for (int i = 0; i < filtersNodes.getLength(); i++) {
            Node filtersNode = filtersNodes.item(i);
            String value = "";
            //default to be text
            DispatchFilter.DispatchValueTypes dispatchValueType = DispatchFilter.DispatchValueTypes.Text;
            // getNamedItem returns null when an attribute is absent, so each optional attribute is
            // null-checked before use.
            Node valueTypeNode = filtersNode.getAttributes().getNamedItem("valueType");
            if (valueTypeNode != null) {
                dispatchValueType = getDispatchValueType(valueTypeNode.getNodeValue());
            }

            DispatchFilter.DispatchOperators dispatchOperator = DispatchFilter.DispatchOperators.Eq;
            Node operatorNode = filtersNode.getAttributes().getNamedItem("operator");
            if (operatorNode != null) {
                dispatchOperator = getDispatchOperator(operatorNode.getNodeValue());
            }

            if (filtersNode.getAttributes().getNamedItem("value") != null) {
                value = filtersNode.getAttributes().getNamedItem("value").getNodeValue();
            }


            DispatchFilter dispatchFilter = new DispatchFilter();
            // A Filter without a column attribute throws here, because getNamedItem returns null
            // for it.
            dispatchFilter.setColumn(filtersNode.getAttributes().getNamedItem("column").getNodeValue());
            dispatchFilter.setValue(value);
            dispatchFilter.setDispatchValueType(dispatchValueType);
            dispatchFilter.setDispatchOperator(dispatchOperator);
            dispatchFilter.setUnionDispatchFilters(retrieveUnionFilters(filtersNode));
            dispatchFilters.add(dispatchFilter);

        }

    }

    /**
     * Matching is case-insensitive: 'text', 'expression' and 'int' are recognised. Anything else,
     * including 'integer', falls back to Text.
     */
    private DispatchFilter.DispatchValueTypes getDispatchValueType(String textValueType) {
        DispatchFilter.DispatchValueTypes dispatchValueType = DispatchFilter.DispatchValueTypes.Text;
        if (textValueType.toLowerCase().equals("text")) {
            dispatchValueType = DispatchFilter.DispatchValueTypes.Text;
        } else if (textValueType.toLowerCase().equals("expression")) {
            dispatchValueType = DispatchFilter.DispatchValueTypes.Expression;
        } else if (textValueType.toLowerCase().equals("int")) {
            dispatchValueType = DispatchFilter.DispatchValueTypes.Integer;
        }
        return dispatchValueType;
    }

    /**
     * Symbol operators must match exactly, named ones case-insensitively. '!=' and '<>' both map
     * to Neq, and unrecognised text such as '==' falls back to Eq.
     */
    private DispatchFilter.DispatchOperators getDispatchOperator(String textOperatorType) {
        DispatchFilter.DispatchOperators dispatchOperator = DispatchFilter.DispatchOperators.Eq;
        if (textOperatorType.equals("=")) {
            dispatchOperator = DispatchFilter.DispatchOperators.Eq;
        } else if (textOperatorType.equals("<")) {
            dispatchOperator = DispatchFilter.DispatchOperators.Lt;
        } else if (textOperatorType.equals(">")) {
            dispatchOperator = DispatchFilter.DispatchOperators.Gt;
        } else if (textOperatorType.equals("<=")) {
            dispatchOperator = DispatchFilter.DispatchOperators.Leq;
        } else if (textOperatorType.equals(">=")) {
            dispatchOperator = DispatchFilter.DispatchOperators.Geq;
        } else if (textOperatorType.toLowerCase().equals("contains")) {
            dispatchOperator = DispatchFilter.DispatchOperators.Contains;
        } else if (textOperatorType.equals("!=")
                || textOperatorType.equals("<>")) {

            dispatchOperator = DispatchFilter.DispatchOperators.Neq;
        } else if (textOperatorType.toLowerCase().equals("isnotnull")) {
            dispatchOperator = DispatchFilter.DispatchOperators.IsNotNull;

        } else if (textOperatorType.toLowerCase().equals("isnull")) {
            dispatchOperator = DispatchFilter.DispatchOperators.IsNull;


        } else if (textOperatorType.toLowerCase().equals("beginswith")) {
            dispatchOperator = DispatchFilter.DispatchOperators.BeginsWith;
        }

        return dispatchOperator;
    }

    /**
     * Parses direct Filter children with the same defaults as generateDispatchFilters. These
     * filters get no union array of their own. The public generator renders them through the
     * private overload, which never reads that array.
     */
    private DispatchFilter[] retrieveUnionFilters(Node filtersNode) throws XPathExpressionException {
        NodeList unionFilters = xPathParser.selectNodes(filtersNode, "./Filter");
        // The array is empty, never null, when there are no child filters, so the union length
        // check in DispatchFilter always has an array to read.
        DispatchFilter[] unionDispatchFilters = new DispatchFilter[unionFilters.getLength()];
        for (int i = 0; i < unionFilters.getLength(); i++) {
            Node unionNode = unionFilters.item(i);
            String value = "";

            //default to be text
            DispatchFilter.DispatchValueTypes dispatchValueType = DispatchFilter.DispatchValueTypes.Text;
            Node valueTypeNode = unionNode.getAttributes().getNamedItem("valueType");
            if (valueTypeNode != null) {
                dispatchValueType = getDispatchValueType(valueTypeNode.getNodeValue());
            }

            DispatchFilter.DispatchOperators dispatchOperator = DispatchFilter.DispatchOperators.Eq;
            Node operatorNode = unionNode.getAttributes().getNamedItem("operator");
            if (operatorNode != null) {
                dispatchOperator = getDispatchOperator(operatorNode.getNodeValue());
            }

            if (unionNode.getAttributes().getNamedItem("value") != null) {
                value = unionNode.getAttributes().getNamedItem("value").getNodeValue();
            }

            DispatchFilter dispatchFilter = new DispatchFilter();
            dispatchFilter.setColumn(unionNode.getAttributes().getNamedItem("column").getNodeValue());
            dispatchFilter.setValue(value);
            dispatchFilter.setDispatchValueType(dispatchValueType);
            dispatchFilter.setDispatchOperator(dispatchOperator);

            unionDispatchFilters[i] = dispatchFilter;
        }

        return unionDispatchFilters;

    }

    /**
     *
     * @return String containing an ORDER BY to use when querying the SharePoint web service
     */
    public String generateOrderBy() {
        // Example: sortBy 'Created On' with descending true gives <OrderBy><FieldRef
        // Name='Created_x0020_On' Ascending='false' /></OrderBy>, with spaces turned into _x0020_
        // as in filter columns.
        String caml = "";
        if (sortByDefined) {
            caml = String.format("<OrderBy><FieldRef Name='%s' Ascending='%s' /></OrderBy>", sortBy.replace(" ", "_x0020_"), descending ? "false" : "true");
        } else {
            // With no sort field, an empty OrderBy element is still returned rather than an empty
            // string.
            caml = "<OrderBy></OrderBy>";
        }

        return caml;

    }
}
