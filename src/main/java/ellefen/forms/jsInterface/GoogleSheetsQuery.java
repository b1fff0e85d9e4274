/*
 * Queries one sheet of a Google spreadsheet in the background and turns selected columns into an
 * XML string of "elem" elements under "root". doJob reads the range and takes the first row as
 * headers. When a filter file exists it is applied twice: once for row filters and once for an
 * optional sort. Success leaves the XML in response for onPostExecute to hand to the Form context.
 * Failure stores the error and cancels the task, so onCancelled runs instead and either starts
 * Google's auth recovery intent or reports the error.
 */
package ellefen.forms.jsInterface;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import ellefen.forms.Form;
import ellefen.forms.Utils;
import ellefen.forms.parsers.XPathParser;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GoogleSheetsQuery extends AsyncTask<Void, Void, List<String>> {
    private Sheets serviceSheets;

    /**
     * One row condition: ColumnIndex is the header position of the named column (-1 when absent),
     * compared against Value with Operation.
     */
    public class Filter
    {
        public int ColumnIndex;
        public FilterOperations Operation;
        public String Value;
    }

    /**
     * Every comparison works on the cell's string form and ignores case. IsNull and IsNotNull test
     * for the empty string.
     */
    public enum FilterOperations { Eq, Lt, Gt, Leq, Geq, Contains, Neq, IsNull, IsNotNull, BeginsWith }

    /**
     * sheetQueryStrings needs at least seven entries in this order: spreadsheet id, sheet name,
     * "~"-separated column names, data connection name, writeInTemplateJS, useCache and filter
     * file path.
     */
    public GoogleSheetsQuery(Context mContext, GoogleAccountCredential AuthCredetials, String[] sheetQueryStrings) {
        context = mContext;
        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        serviceSheets = new Sheets.Builder(httpTransport, jsonFactory, AuthCredetials).setApplicationName("EllefenService").build();
        spreadSheetId = sheetQueryStrings[0];
        sheetName = sheetQueryStrings[1];
        columns = sheetQueryStrings[2];
        dataConnectionName = sheetQueryStrings[3];
        writeInTemplateJS = sheetQueryStrings[4];
        useCache = sheetQueryStrings[5];
        filterFilePath = sheetQueryStrings[6];
    }

    private String spreadSheetId;
    private String sheetName;
    private String columns;
    private String dataConnectionName;
    private String writeInTemplateJS;
    private String useCache;
    private String filterFilePath;
    private  String errorMessage;
    private Exception exception;

    private  String response = "";
    private Context  context;

    public void doJob() {
        try {
            //Check if sheetname exists
            int sheetID = getSpreadsheetId(spreadSheetId, sheetName);
            if (sheetID == -1)
                throw new GoogleSheetsException("Sheet not found");

            // Columns A to ZZ of every row. The API drops trailing empty rows and cells, so a row
            // can be shorter than the header row.
            ValueRange valueRangeResponse = serviceSheets.spreadsheets().values().get(spreadSheetId, sheetName + "!A1:ZZ").execute();

            List<List<Object>> myList = valueRangeResponse.getValues();
            // With no values response stays "" and onPostExecute still reports success.
            if (myList != null) {
                ArrayList<Object> headerList = new ArrayList(myList.get(0));
                ArrayList<Filter> arrFilters = null;
                File objFilterFile = new File(filterFilePath);
                int firstRow = 1;
                if (objFilterFile.exists())
                {
                    arrFilters = getFilters(objFilterFile, headerList);
                    // The size is taken first because sortList removes the header row from this
                    // same list when it sorts.
                    int rowCount = myList.size();
                    myList =  sortList(objFilterFile, myList);
                    // A shorter list means the header was removed, so data starts at 0. Example:
                    // 11 rows sorted leave 10, firstRow 0; unsorted, index 0 is still the header
                    // and firstRow is 1.
                    firstRow = myList.size() < rowCount ? 0 : 1;
                }

                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

                // root elements
                Document doc = docBuilder.newDocument();
                Element rootElement = doc.createElement("root");
                doc.appendChild(rootElement);

                String[] colmns = columns.split("~");

                ArrayList<String> columnsToLook = new ArrayList<String>(Arrays.asList(colmns));

                List<String> colToPut = new ArrayList<String>();

                // Requested names are compared with escaped header names, so entries in columns
                // must be given in the escaped form. colToPut keeps header order.
                for (int i = 0; i < headerList.size(); i++)
                {
                    String cColm = Utils.escapeXml(headerList.get(i).toString());
                    if (columnsToLook.contains(cColm))
                        colToPut.add(cColm);
                }
                for (int i = firstRow; i < myList.size(); i++)
                {
                    if (!filterValues(myList.get(i), arrFilters))
                        continue;

                    Element staff = doc.createElement("elem");
                    Attr attr = doc.createAttribute("ftId");
                    // ftId is the row's position among data rows before filtering, so filtered-out
                    // rows leave gaps. Example: firstRow 1 and i = 3 give ftId 2.
                    attr.setValue(String.valueOf(i-firstRow));
                    staff.setAttributeNode(attr);
                    // Cells past the header width are ignored, and null cells get no attribute.
                    // createAttribute throws for a header that is not a valid XML name, which
                    // fails the whole query.
                    for (int j = 0; j < myList.get(i).size(); j++) {
                        if (headerList.size() > j) {
                            String curCol = Utils.escapeXml(headerList.get(j).toString());
                            if (colToPut.contains(curCol)) {
                                Attr attrColor = doc.createAttribute(curCol);
                                if (myList.get(i).get(j) != null) {
                                    attrColor.setValue(myList.get(i).get(j).toString());
                                    staff.setAttributeNode(attrColor);
                                }

                            }
                        }
                    }

                    rootElement.appendChild(staff);
                }

                TransformerFactory transformerFactory = TransformerFactory.newInstance();

                Transformer transformer = transformerFactory.newTransformer();
                // The XML text is produced without an XML declaration.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(writer));

                response = writer.getBuffer().toString();

            }
        }
        catch (final Exception e) {
            String errText = null;
            if (e instanceof GoogleJsonResponseException)
            {
                try{
                    JSONObject errorMsg =  new JSONObject(((GoogleJsonResponseException) e).getContent());
                    errText = errorMsg.get("message").toString();
                }
                catch (Exception e1)
                {
                    //ignore if we failed to parse json
                }
            }
            else
                errText = e.getMessage() != null ? e.getMessage() : "";
            errorMessage = errText ;
            exception = e;
            //Notice: exceptions inside AsyncTask are not passed to main UI thread
            cancel(true);
            e.printStackTrace();
        }
    }

    /**
     * Fetches the spreadsheet's metadata and returns the numeric id of the sheet whose title
     * equals title. The last match wins, and -1 means none.
     */
    private int getSpreadsheetId(String spreadsheetId, String title) throws Exception {
        Sheets.Spreadsheets sp = serviceSheets.spreadsheets();
        Sheets.Spreadsheets.Get  spRequest = sp.get(spreadsheetId);
        int spId = -1;
        Spreadsheet execute = spRequest.execute();
        for (Sheet sheet : execute.getSheets()) {
            String sheetName = (String) sheet.getProperties().get("title");
            if (sheetName.equals(title))
                spId = sheet.getProperties().getSheetId();
        }
        return spId;
    }

    /**
     * Reads the column, operation and value attributes of each /filters/filter element. The
     * operation must spell an enum constant exactly, since valueOf is case-sensitive. A missing
     * attribute or an unknown operation stops the loop, and only the filters built so far are
     * kept. An empty list lets every row through.
     */
    private ArrayList<Filter> getFilters(File objFilterFile, ArrayList<Object> headers)
    {
        ArrayList<Filter> filterList = new ArrayList<Filter>();
        try
        {
            Document xmlDoc = XPathParser.loadXmlDoc(objFilterFile);
            NodeList nodes = new XPathParser().selectNodes(xmlDoc, "/filters/filter");

            for (int i = 0; i < nodes.getLength(); i++)
            {
                Filter f = new Filter();
                f.ColumnIndex = headers.indexOf(nodes.item(i).getAttributes().getNamedItem("column").getNodeValue());
                f.Operation = Enum.valueOf(FilterOperations.class, nodes.item(i).getAttributes().getNamedItem("operation").getNodeValue());
                f.Value = nodes.item(i).getAttributes().getNamedItem("value").getNodeValue();

                filterList.add(f);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return filterList;
    }

    /**
     * All filters must hold. A column missing from the header (-1) or beyond this row's length
     * rejects the row.
     */
    private boolean filterValues(List<Object> row, ArrayList<Filter> filters)
    {
        if (filters == null)
            return true;

        boolean ret = true;

        for (int j = 0; j < filters.size(); j ++)
        {
            Filter f = filters.get(j);
            if (f.ColumnIndex < 0 || f.ColumnIndex >= row.size())
                return false;

            switch (filters.get(j).Operation)
            {
                case Eq:
                    // Ordering comparisons below are lexicographic, so with Gt and Value "9" a
                    // cell "10" fails because "10" sorts before "9".
                    ret &= String.valueOf(row.get(f.ColumnIndex)).equalsIgnoreCase(f.Value);
                    break;

                case Gt:
                    ret &= String.valueOf(row.get(f.ColumnIndex)).compareToIgnoreCase(f.Value) > 0;
                    break;

                case Geq:
                    ret &= String.valueOf(row.get(f.ColumnIndex)).compareToIgnoreCase(f.Value) >= 0;
                    break;

                case Lt:
                    ret &= String.valueOf(row.get(f.ColumnIndex)).compareToIgnoreCase(f.Value) < 0;
                    break;

                case Leq:
                    ret &= String.valueOf(row.get(f.ColumnIndex)).compareToIgnoreCase(f.Value) <= 0;
                    break;

                case Contains:
                    ret &= String.valueOf(row.get(f.ColumnIndex)).toLowerCase().contains(f.Value.toLowerCase());
                    break;

                case Neq:
                    ret &= !String.valueOf(row.get(f.ColumnIndex)).equalsIgnoreCase(f.Value);
                    break;

                case IsNull:
                    // String.valueOf(null) gives "null", so a null cell does not count as empty
                    // here.
                    ret &= String.valueOf(row.get(f.ColumnIndex)).equals("");
                    break;

                case IsNotNull:
                    ret &= !String.valueOf(row.get(f.ColumnIndex)).equals("");
                    break;

                case BeginsWith:
                    // indexOf == 0 means the cell text starts with Value.
                    ret &= String.valueOf(row.get(f.ColumnIndex)).toLowerCase().indexOf(f.Value.toLowerCase()) == 0;
                    break;

                default:
                    return false;
            }
        }

        return ret;
    }

    /**
     * Uses the orderBy attribute of the first filters element. When that attribute is non-empty,
     * the header row is removed and the rest is sorted case-insensitively by that column, with
     * missing cells compared as "". A missing attribute throws inside the try and returns the rows
     * unchanged, header included.
     */
    private List<List<Object>> sortList(File objFilterFile, List<List<Object>> rows)
    {
        try
        {
            Document xmlDoc = XPathParser.loadXmlDoc(objFilterFile);
            NodeList nodes = new XPathParser().selectNodes(xmlDoc, "//filters");

            String colName = nodes.item(0).getAttributes().getNamedItem("orderBy").getNodeValue();

            if (!colName.equals(""))
            {
                // An unknown column gives -1. Every pair then compares equal, so the sort keeps
                // the order, but the header is still removed.
                final int index = rows.get(0).indexOf(colName);

                // This mutates the caller's list, which is how doJob detects that sorting
                // happened.
                rows.remove(rows.get(0));

                Collections.sort(rows, new Comparator<List<Object>>() {
                    @Override
                    public int compare(List<Object> o, List<Object> t1) {
                        String a = index >= 0 && index < o.size() ? String.valueOf(o.get(index)) : "";
                        String b = index >= 0 && index < t1.size() ? String.valueOf(t1.get(index)) : "";
                        return a.compareToIgnoreCase(b);
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rows;
    }

    @Override
    protected List<String> doInBackground(Void... voids) {
        // The return value is not used. Results travel through the response, errorMessage and
        // exception fields.
        doJob();
        return null;
    }

    @Override
    protected void onPostExecute(List<String> output) {
        ((ellefen.forms.Form) context).doPostQueryFromGoogleSheets(errorMessage, dataConnectionName, response, writeInTemplateJS, useCache);

    }

    @Override
    protected void onCancelled() {
        // exception is null when the task was cancelled from outside, and then nothing is
        // reported.
        if (exception != null) {
            if (exception instanceof UserRecoverableAuthIOException) {
                ((Form)context).dismissProgressDialog(false);
                ((Activity) context).startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), 12);
                } else
                ((Form)context).doPostQueryFromGoogleSheets(errorMessage, "", "","","");
        }
    }


    /**
     * Holds its own message field, which getMessage returns instead of Exception's message.
     */
    public static class GoogleSheetsException extends Exception{
        String message;
        public  String getMessage(){  return message; }
        public  void setMessage(String message) { this.message = message; }
        public GoogleSheetsException(String message) {
            this.message = message;
        }
    }
}
