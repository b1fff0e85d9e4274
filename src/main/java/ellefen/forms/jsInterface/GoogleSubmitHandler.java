/*
 * Sends a filled-in form to Google Drive and Google Sheets on a background thread. For a new
 * submission, the form's XML is uploaded to a Drive folder, and so is a PDF when a path is given.
 * A row is then appended to a named worksheet: ten metadata columns come first, then the form's
 * own fields, and any missing header cells are created. If a later step fails, the files already
 * uploaded are deleted again. In workflow mode the same Drive files are overwritten in place, and
 * the existing row, found by file id in column C, is rewritten from column H on. Failures become
 * short error codes in errorMessage and cancel the task, so the outcome reaches the instance
 * through onPostExecute or onCancelled, where a recoverable sign-in problem instead opens the
 * consent screen.
 */
package ellefen.forms.jsInterface;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Data;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AppendCellsRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesResponse;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.CellFormat;
import com.google.api.services.sheets.v4.model.ExtendedValue;
import com.google.api.services.sheets.v4.model.NumberFormat;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;

import ellefen.forms.GlobalVariables;
import ellefen.forms.Utils;
import ellefen.forms.instances.Instance;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.user.CurrentUser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Runs once per submission: the constructor builds both API clients, doInBackground picks which
 * job to run, and the outcome is reported back on the UI thread.
 */
public class GoogleSubmitHandler extends AsyncTask<Void, Void, List<String>> {

    /**
     * Carries one of the ERROR_ codes as its message. The message is kept in its own field instead
     * of being passed to super, and getMessage returns that field, so doJob's catch copies the
     * code straight into errorMessage.
     */
    public static class GoogleSubmitException extends Exception{

        String message;

        @Override
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public GoogleSubmitException(String s) {
            super();
            this.message = s;
        }
    }

    private com.google.api.services.sheets.v4.Sheets serviceSheets;
    private com.google.api.services.drive.Drive serviceDrive;
    private Instance instance;
    private Context context;
    private String pathToForm;
    private String templateXmlPath;
    private String pdfPath;
    /**
     * Stays null after a successful job. It is set only in the catch blocks of doJob and
     * doWorkflowJob and is handed as is to doPostSubmitToGoogle.
     */
    private String errorMessage;

    /**
     * Codes reported through errorMessage. doJob maps any failure whose message contains 403 to
     * ERROR_FORBIDDEN and, failing that, 404 to ERROR_FOLDER_NOT_FOUND. ERROR_SHEET_NOT_FOUND is
     * thrown when the named worksheet is absent.
     */
    public static String ERROR_FORBIDDEN = "1002";
    public static String ERROR_FOLDER_NOT_FOUND = "1003";
    public static String ERROR_SHEET_NOT_FOUND = "1000";
    public static String ERROR_WORKSHEET_NOT_FOUND = "1001";

    /**
     * Builds the Sheets and Drive clients over one shared HTTP transport and JSON factory, both
     * signed with the given credential, and makes no network call here. pdfPath may be null, in
     * which case no PDF is uploaded or updated.
     */
    public GoogleSubmitHandler(Instance instance, Context context, GoogleAccountCredential credential, String pathToForm, String templateXmlPath, String pdfPath) {

        this.instance = instance;
        this.context = context;
        this.pathToForm = pathToForm;
        this.templateXmlPath = templateXmlPath;
        this.pdfPath = pdfPath;
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jacksonFactory = JacksonFactory.getDefaultInstance();

        this.serviceSheets =
                new com.google.api.services.sheets.v4.Sheets.Builder(
                        transport, jacksonFactory, credential)
                        .setApplicationName("EllefenService")
                        .build();

        this.serviceDrive =
                new com.google.api.services.drive.Drive.Builder(transport,
                        jacksonFactory, credential)
                        .setApplicationName("EllefenService")
                        .build();
    }

    /**
     * Creates a new submission. The XML goes up first because its Drive id becomes the row's Id
     * and the googleId in the Edit link. The PDF goes second, and the sheet row last so that it
     * can point at both files.
     */
    public void doJob()
    {
       String pdfId = null;
       String xmlId = null;

        boolean hasError = false;
        try {
            xmlId = uploadTemplateXml(instance.getSubmitToGoogleFolderId());
            if( pdfPath != null){
                pdfId = uploadPdf(instance.getSubmitToGoogleFolderId());
            }
            submitToGoogleSheets(xmlId, pdfId);
        }catch(Exception ex){
           hasError = true;
           // A null message becomes an empty string so the contains checks cannot throw. A message
           // such as a GoogleSubmitException code passes through unchanged unless it contains 403
           // or 404.
           errorMessage = ex.getMessage() == null? "" :  ex.getMessage();
           if(errorMessage.contains("403")){
                errorMessage = ERROR_FORBIDDEN;
           }
           else if(errorMessage.contains("404")){
               errorMessage = ERROR_FOLDER_NOT_FOUND;
           }
           exception = ex;
           // Cancelling makes AsyncTask call onCancelled instead of onPostExecute once
           // doInBackground returns, and onCancelled is where exception is examined.
           cancel(true);
           ex.printStackTrace();
       }

       // Files uploaded before the failure are removed so Drive keeps no files without a sheet
       // row. Failures inside the try block of submitToGoogleSheets are logged there and passed on
       // to this point too.
       if(xmlId != null && hasError){
           deleteFileFromGoogleDrive(xmlId);
       }

       if(pdfId != null && hasError){
           deleteFileFromGoogleDrive(pdfId);
       }
    }

    /**
     * Updates an earlier submission whose Drive XML id is instance.getFileRef(). The XML is
     * overwritten in place and keeps its id, as does the PDF of the matching row, so nothing is
     * deleted on failure. Only 403 is mapped to a code here; any other message is passed on as it
     * is.
     */
    public void doWorkflowJob(){
        String pdfId = null;

        try {
            updateItemTemplateXml();
            if( pdfPath != null){
                // pdfId stays null when no row matched the file reference or that row had no Pdf
                // Id.
                pdfId = updateItemPdf();
            }

            updateItemGoogleSheets(pdfId);
        }catch(Exception ex){

            errorMessage = ex.getMessage() == null? "" :  ex.getMessage();
            if(errorMessage.contains("403")){
                errorMessage = ERROR_FORBIDDEN;
            }
            exception = ex;
            cancel(true);
            ex.printStackTrace();
        }
    }

    /**
     * Failures are only printed, so a clean-up call never replaces the error that led to it.
     */
    private void deleteFileFromGoogleDrive(String fileId){
        try{
            serviceDrive.files().delete(fileId).execute();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Builds parallel lists of header names and cell values, settles which column each pair goes
     * to, writes any new header cells and appends one row. Throws GoogleSubmitException with
     * ERROR_SHEET_NOT_FOUND when no worksheet has the configured title.
     */
    public void submitToGoogleSheets(String xmlFileId, String pdfId) throws Exception{

        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();

        java.util.Date date= new java.util.Date();
        Timestamp timestamp = new Timestamp(date.getTime());

        String spreadsheetId = instance.getSubmitToGoogleSpreadsheetId();
        String range = instance.getSubmitToGoogleSheetName();

        // Checked before the lists are built so that Form Version is inserted into both lists at
        // the same position, or into neither.
        boolean insertVersion = insertFormVersion(spreadsheetId, range);

        List<String> fields = Arrays.asList(instance.getSubmitToGoogleNodes().split("~~"));
        // The limit keeps trailing empty values. For example, nodes A~~B with values x~~ give
        // fields [A, B] and values [x, ""], whereas a plain split would drop the empty value and
        // leave B with no value.
        List<String> fieldValues = Arrays.asList(instance.getSubmitToGoogleValues().split("~~", fields.size() + 1));
        List<String> copyFields = new ArrayList<>(fields);
        List<String> copyFieldsValues = new ArrayList<>(fieldValues);

        // The ten metadata columns go in front of the form fields in both lists at matching
        // positions, and on an empty sheet they become columns A to J in this order. appendRow
        // treats column indexes 0, 1 and 5 specially, so Edit, View and Created are expected to
        // sit at A, B and F.
        copyFields.add(0, "Edit");
        copyFields.add(1, "View");
        copyFields.add(2, "Id");
        copyFields.add(3, "Pdf Id");
        copyFields.add(4, "Title");
        copyFields.add(5, "Created");
        copyFields.add(6, "Created By");
        copyFields.add(7, "Modified");
        copyFields.add(8, "Checked Out By");
        copyFields.add(9, "Platform");

        if(insertVersion){
            copyFields.add(10, "Form Version");
        }

        // Edit holds a formula linking back to the app with the XML file id. View holds a Drive
        // link with an icon when a PDF exists, and is empty otherwise.
        copyFieldsValues.add(0, generateRedirectURL(xmlFileId));
        copyFieldsValues.add(1, pdfId != null ?
                String.format("=hyperlink(\"https://drive.google.com/open?id=%s\"; image(\"https://static.example/Resources/Images/Adobe_PDF_file_icon_32x32.png\"))", pdfId) : "");
        copyFieldsValues.add(2, xmlFileId);
        copyFieldsValues.add(3, pdfId == null ? "" : pdfId);
        copyFieldsValues.add(4, instance.getName());
        // Created is stored as epoch milliseconds in text, but appendRow ignores this value and
        // writes the current time as a date value into column F.
        copyFieldsValues.add(5, String.valueOf(timestamp.getTime()));
        copyFieldsValues.add(6, currentUser.getUserName());
        // Modified and Checked Out By start empty; updateRow fills them on a later workflow
        // update.
        copyFieldsValues.add(7, "");
        copyFieldsValues.add(8, "");
        copyFieldsValues.add(9, "Android");

        if(insertVersion){
            copyFieldsValues.add(10, instance.getEllefenApp().getVersion());
        }

        // On a recoverable auth error this call also deletes the uploaded files and starts the
        // sign-in screen, then returns -1, which the check below turns into ERROR_SHEET_NOT_FOUND.
        int sheetId = getSpreadsheetId(spreadsheetId, xmlFileId, pdfId, range);

        if(sheetId < 0)
            throw new GoogleSubmitException(ERROR_SHEET_NOT_FOUND);

        try {
            XPathParser xpathParser = new XPathParser();
            // The template XML is loaded here so that Base64ImageField values can be resolved
            // against it in appendRow.
            Document file = XPathParser.loadXmlDoc(new File(templateXmlPath));
            xpathParser.addNamespacesForDocument(file);

            // The order matters. setHeaders reads the current header row to assign columns,
            // appendHeaders writes names only for the columns marked new, and appendRow places
            // each value at its assigned column.
            List<IndexedColumns> indexedColumns = setHeaders(spreadsheetId, range, copyFields, copyFieldsValues);
            appendHeaders(spreadsheetId, range, indexedColumns);
            appendRow(spreadsheetId, sheetId, indexedColumns, file, xpathParser);

        }catch(Exception ex){
            // Logged and rethrown so that doJob still deletes the uploaded files and reports the
            // error.
            Log.e("Exc in template.xml ",Arrays.toString(ex.getStackTrace()));
            throw ex;
        }
    }

    /**
     * Uses the same column mapping as submitToGoogleSheets but without the Form Version check, and
     * takes the existing XML file id as the Id. The values for columns before H are built only to
     * keep both lists aligned with the header names, since updateRow writes from column H on.
     */
    private void updateItemGoogleSheets(String pdfId) throws Exception{

        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();

        java.util.Date date= new java.util.Date();
        Timestamp timestamp = new Timestamp(date.getTime());//now

        final String spreadsheetId = instance.getSubmitToGoogleSpreadsheetId();
        String range = instance.getSubmitToGoogleSheetName();

        List<String> fields = Arrays.asList(instance.getSubmitToGoogleNodes().split("~~"));
        List<String> fieldValues = Arrays.asList(instance.getSubmitToGoogleValues().split("~~", fields.size() + 1));
        List<String> copyFields = new ArrayList<>(fields);
        List<String> copyFieldsValues = new ArrayList<>(fieldValues);

        copyFields.add(0, "Edit");
        copyFields.add(1, "View");
        copyFields.add(2, "Id");
        copyFields.add(3, "Pdf Id");
        copyFields.add(4, "Title");
        copyFields.add(5, "Created");
        copyFields.add(6, "Created By");
        copyFields.add(7, "Modified");
        copyFields.add(8, "Checked Out By");
        copyFields.add(9, "Platform");

        copyFieldsValues.add(0, generateRedirectURL(instance.getFileRef()));
        copyFieldsValues.add(1, pdfId != null ?
                String.format("=hyperlink(\"https://drive.google.com/open?id=%s\"; image(\"https://static.example/Resources/Images/Adobe_PDF_file_icon_32x32.png\"))", pdfId) : "");
        copyFieldsValues.add(2, instance.getFileRef());
        copyFieldsValues.add(3, pdfId);
        copyFieldsValues.add(4, instance.getName());
        copyFieldsValues.add(5, String.valueOf(timestamp.getTime()));
        copyFieldsValues.add(6, currentUser.getUserName());
        copyFieldsValues.add(7, "");
        copyFieldsValues.add(8, "");
        copyFieldsValues.add(9, "Android");

        int sheetId = getSpreadsheetId(spreadsheetId, instance.getFileRef(), pdfId, range);

        if(sheetId < 0)
            throw new GoogleSubmitException(ERROR_SHEET_NOT_FOUND);



        try {
            XPathParser xpathParser = new XPathParser();
            Document file = XPathParser.loadXmlDoc(new File(templateXmlPath));
            xpathParser.addNamespacesForDocument(file);

            List<IndexedColumns> indexedColumns = setHeaders(spreadsheetId, range, copyFields, copyFieldsValues);
            // updateRow locates the row by Id on its own, so the sheet id is not passed on.
            updateRow(indexedColumns, file, xpathParser);

        }catch(Exception ex){
            Log.e("Exc in template.xml ",Arrays.toString(ex.getStackTrace()));
            throw ex;
        }
    }

    /**
     * The method creates redirect url for spreadsheet link.
     * @param xmlFileId
     */
    private String generateRedirectURL(String xmlFileId) throws Exception{
        File infoXmlFile = new File( this.pathToForm + "/info.xml");

        XPathParser xpathParser = new XPathParser();
        Document infoXml = XPathParser.loadXmlDoc(infoXmlFile);
        NodeList nodes = xpathParser.selectNodes(infoXml, "//TemplateProcessingInstructions/TemplateProcessingInstruction");

        String formGuid = "";
        // The instruction text is a space-separated list of key=value pairs. For example,
        // formGUID="abc" version="2" yields abc once the quotes are removed. If no pair has the
        // key formGUID, the id stays empty.
        for(String pr : nodes.item(0).getTextContent().split(" ")){

            String[] split = pr.split("=");

            if(split[0].equals("formGUID")){
                formGuid = split[1].replace("\"", "");

                break;
            }
        }

        String url = Utils.getRedirectURL(this.context);

        // The app name is URL-encoded so it fits in the query string. The leading = makes Sheets
        // store the text as a HYPERLINK formula that shows an image and opens the app link.
        return String.format("=hyperlink(\"%s?Run=Now&action=open&id=%s&app=%s&googleId=%s\"; image(\"https://static.example/Resources/Images/App-Now-30x30.png\"))",
                url, formGuid,
                Uri.encode(instance.getEllefenApp().getName(),"UTF-8"), xmlFileId,
                instance.getName());

    }

    /**
     * The method uploads generated pdf to google drive
     * @param folderId
     * @return record id
     */
    private String uploadPdf(String folderId) throws IOException {

        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setTitle(instance.getName() + ".pdf");
        // Puts the file in the configured submission folder. A folder id Drive cannot find fails
        // with a 404, which doJob reports as ERROR_FOLDER_NOT_FOUND.
        body.setParents(Arrays.asList(new com.google.api.services.drive.model.ParentReference().setId(folderId)));

        java.io.File fileContent = new java.io.File(pdfPath);
        com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent("application/pdf", fileContent);

        com.google.api.services.drive.model.File file = serviceDrive.files().insert(body, mediaContent).execute();

        // The new Drive id is stored in the row as Pdf Id and used in the View link.
        return file.getId();
    }

    private String updateItemPdf() throws Exception{
        //get record by Id
        ValueRange response = serviceSheets.spreadsheets().values()
                .get(instance.getSubmitToGoogleSpreadsheetId(), instance.getSubmitToGoogleSheetName() + "!C:D")
                .execute();

        String fileId = null;
        // Column C is the Id and column D the Pdf Id. Only the first matching row's PDF is
        // replaced in place, so its Drive id and the View link stay valid. The method returns null
        // when no row matches, or when the row was submitted without a PDF (the values API then
        // leaves out its empty Pdf Id cell).
        for(List<Object> d : response.getValues()){
            if(d.get(0).equals(instance.getFileRef()) && d.size() > 1){
                fileId = d.get(1).toString();

                // Only the title is set in the metadata, so the file's content and name are
                // replaced while its folder and id stay as they were.
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setTitle(instance.getName() + ".pdf");

                java.io.File fileContent = new java.io.File(pdfPath);
                com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent("application/pdf", fileContent);

                com.google.api.services.drive.model.File file = serviceDrive.files().update(fileId, body, mediaContent).execute();

                break;
            }
        }

        return fileId;
    }

    /**
     * The method uploads template.xml to the google drive
     * @param folderId
     * @return record id
     * @throws IOException
     */
    private String uploadTemplateXml(String folderId) throws IOException {

        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setTitle(instance.getName() + ".xml");
        body.setParents(Arrays.asList(new com.google.api.services.drive.model.ParentReference().setId(folderId)));

        java.io.File fileContent = new java.io.File(templateXmlPath);
        com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent("text/xml", fileContent);

        com.google.api.services.drive.model.File file = serviceDrive.files().insert(body, mediaContent).execute();

        // The returned id becomes the row's Id and the googleId in its Edit link.
        return file.getId();
    }


    /**
     * Overwrites the content of the XML file at instance.getFileRef() and renames it to the
     * current instance name. The id stays the same, so the row's Id column and Edit link still
     * match the file.
     */
    private void updateItemTemplateXml() throws Exception{
        java.io.File file = new java.io.File(templateXmlPath);
        com.google.api.client.http.FileContent fileContent = new com.google.api.client.http.FileContent("text/xml", file);
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setTitle(instance.getName() + ".xml");
        com.google.api.services.drive.model.File updating = serviceDrive.files().update(instance.getFileRef(), fileMetadata, fileContent).execute();
    }

    /**
     * Returns the numeric id of the worksheet titled worksheetName inside the spreadsheet, which
     * AppendCells needs, or -1 when no sheet has that title. If several sheets share the title,
     * the last one wins because the loop does not stop early.
     */
    private int getSpreadsheetId(String spreadsheetId, String xmlFileId, String pdfId, String worksheetName) throws Exception{

        int sheetId = -1;
        try {

          Spreadsheet spreadsheet = serviceSheets.spreadsheets().get(spreadsheetId).execute();

          for(Sheet sheet : spreadsheet.getSheets()){

              if(sheet.getProperties().get("title").equals(worksheetName)){
                  sheetId = sheet.getProperties().getSheetId();
              }
          }
        }catch(Exception ex){

             // On a recoverable auth error the two files are removed and the consent intent is
             // started with request code 10, the same code onCancelled uses; -1 is then returned.
             // This requires context to be an Activity. Any other error is rethrown.
             if(ex instanceof UserRecoverableAuthIOException){
                 //run intent here
                    deleteFileFromGoogleDrive(xmlFileId);
                    deleteFileFromGoogleDrive(pdfId);

                    ((Activity) context).startActivityForResult(
                            ((UserRecoverableAuthIOException) ex).getIntent(),
                            10);
             }else{
                 throw ex;
             }
        }

        return sheetId;
    }

    /**
     * The method checks if Form Version column added to spreadsheet
     * @param spreadsheetId worksheet id
     * @param worksheetName worksheet name
     * @return boolean  true if google spreadsheet should contain Form Version column
     *                  false otherwise
     */

    private boolean insertFormVersion(String spreadsheetId, String worksheetName){

        try {
            ValueRange response = serviceSheets.spreadsheets().values()
                    .get(spreadsheetId, worksheetName + "!A1:1")
                    .execute();

            boolean r = true;
            // With no header row yet, a new sheet gets the column. Otherwise the result depends on
            // whether column K (index 10) is titled Form Version. A header row shorter than eleven
            // cells throws inside the try and, like any failed request, yields false.
            if(response.getValues() != null){
                r = response.getValues().get(0).get(10).toString().equals("Form Version");
            }

            return  r;
        }catch (Exception ignored){

        }

        return false;
    }

    /**
     * The method sets headers and its cell values (Information about values will be posted to google spreadsheet)
     * @param spreadsheetId
     * @param worksheetName
     * @param fields        spreadsheet headers list
     * @param fieldValues   field values list
     * @return list of {@link IndexedColumns} if field exists in header then there will be only one object of {@link IndexedColumns}
     *         for header is spreadsheet, otherwise it adds a new {@link IndexedColumns}
     * @throws IOException
     */
    private List<IndexedColumns> setHeaders(String spreadsheetId, String worksheetName, List<String> fields, List<String> fieldValues) throws IOException{
        //get headers
        ValueRange response = serviceSheets.spreadsheets().values()
                .get(spreadsheetId, worksheetName + "!A1:1")
                .execute();

        List<IndexedColumns> indexedColumns = new ArrayList<>();
        List<List<Object>> values = response.getValues();
        if (values != null) {
            // Fields missing from the header row take the columns after it, one each.
            int startCol = values.get(0).size();
            // For example, with header row Edit, View, Name and fields Edit, View, Age, Name, Edit
            // gets 0, View 1 and Name 2, while Age, not found, gets new column 3.
            for(int p = 0; p < fields.size(); p++){

                boolean isFieldAdded = false;
                for (int i = 0; i < values.get(0).size(); i++) {

                    boolean contains = false;

                    String headerName = values.get(0).get(i).toString();
                    // A header cell already claimed by an earlier field is skipped. A repeated
                    // field name therefore takes the next cell with the same name, or a new column
                    // if there is none.
                    for(IndexedColumns c : indexedColumns){
                        if(c.getIndex() == i){
                            contains = true;
                            break;
                        }
                    }

                    if(headerName.equals(fields.get(p)) && !contains){

                        IndexedColumns cln = new IndexedColumns();
                        cln.setIndex(i);
                        cln.setField(headerName);
                        // fieldValues must have at least as many entries as fields, because each
                        // value is taken at the same position as its field.
                        cln.setValue(fieldValues.get(p));
                        cln.setNewField(false);

                        indexedColumns.add(cln);
                        isFieldAdded = true;
                        break;
                    }
                }

                if(!isFieldAdded){
                    IndexedColumns ic = new IndexedColumns();
                    ic.setIndex(startCol++);
                    ic.setField(fields.get(p));
                    ic.setValue(fieldValues.get(p));
                    ic.setNewField(true);

                    indexedColumns.add(ic);

                }
            }
        } else {
            // On an empty sheet every field is new and takes its list position as its column
            // index, so the metadata columns land at A to J.
            for(int i = 0; i < fields.size(); i++) {
                IndexedColumns cln = new IndexedColumns();
                cln.setIndex(i);
                cln.setField(fields.get(i));
                cln.setValue(fieldValues.get(i));
                cln.setNewField(true);

                indexedColumns.add(cln);
            }

        }

        return indexedColumns;

    }

    /**
     *
     * The method appends header values to google spreadsheet
     * @param spreadsheetId worksheet id
     * @param worksheetName worksheet name
     * @param fields list of {@link IndexedColumns} fields to be added as spreadsheet header
     *
     */
    private void appendHeaders(String spreadsheetId, String worksheetName, List<IndexedColumns> fields) {

        Sheets.Spreadsheets.Values values = serviceSheets.spreadsheets().values();

        for (IndexedColumns header : fields) {
            // Only columns that setHeaders marked new are written, one update call each; matched
            // columns keep their existing header.
            if (header.isNewField()) {
                try {
                    Log.i("field: ", header.getField());

                    //change index to character form
                    String columnChar = toBase26(header.getIndex() + 1).toUpperCase();
                    String range = worksheetName + "!" + columnChar + "1" + ":" + columnChar + "1";

                    Log.i("range: ", range);

                    ValueRange vr = new ValueRange();
                    List<List<Object>> cellValues = new ArrayList<>();
                    cellValues.add(Arrays.<Object>asList(header.getField()));

                    vr.setValues(cellValues);
                    vr.setRange(range);

                    Sheets.Spreadsheets.Values.Update u = values.update(spreadsheetId, range, vr);
                    // USER_ENTERED makes Sheets parse the header text as if it had been typed into
                    // the cell.
                    u.setValueInputOption("USER_ENTERED");
                    UpdateValuesResponse r = u.execute();

                    Log.i("Resp. appendHeaders: ", r.toPrettyString());
                } catch (Exception ex) {
                    // A failed header is logged and skipped. The row is still appended, and that
                    // column's header is left blank.
                    Log.e("Ex appendHeaders: ", Arrays.toString(ex.getStackTrace()));
                }
            }
        }
    }

    /**
     *
     * The method appends row value to google spreadsheet
     * @param spreadsheetId worksheet id
     * @param sheetId sheet id inside the spreadsheet
     * @param fields list of {@link IndexedColumns} fields to be added as values to spreadsheet
     *
     */
    private void appendRow(String spreadsheetId, int sheetId, List<IndexedColumns> fields, Document file, XPathParser parser) throws IOException, ParseException{

        List<RowData> values = new ArrayList<>();
        List<CellData> rowDataValues = new ArrayList<>();

        //sort ascending
        Collections.sort(fields, new Comparator<IndexedColumns>() {
            @Override
            public int compare(IndexedColumns indexedColumns, IndexedColumns t1) {

                return indexedColumns.getIndex() - t1.getIndex();
            }
        });

        //define patterns
        Pattern dateRegex = Pattern.compile("(^(\\d\\d\\d\\d)[-]([1-9]|0[1-9]|1[012])[-]([1-9]|0[1-9]|[12][0-9]|3[01])$)");
        Pattern timeRegex = Pattern.compile("(^(\\d|[0-1]\\d|2[0-3]):([0-5]|[0-5]\\d):(\\d|[0-5]\\d)$)");
        String imgHeader = "Base64ImageField:";
        int filedNameLength = imgHeader.length();

        for (IndexedColumns field : fields) {

            // A header column the form has no field for gets an empty cell, as the cells are
            // appended from column A on.
            while (rowDataValues.size() < field.getIndex()) rowDataValues.add(new CellData());
            CellData data = new CellData();

            // Indexes 0 and 1 (Edit and View on a sheet laid out by this code) are sent as
            // formulas. Index 5 (Created) is sent as the current time, whatever value it carries.
            switch (field.getIndex()){
                case 0:
                    data.setUserEnteredValue(new ExtendedValue().setFormulaValue(field.getValue()));
                    break;
                case 1:
                    data.setUserEnteredValue(new ExtendedValue().setFormulaValue(field.getValue()));
                    break;

                case 5:
                    data.setUserEnteredValue(new ExtendedValue().setNumberValue(Utils.getEpochDate(new Date())));
                    // The number from Utils.getEpochDate is shown with the day name, the date and
                    // a 12-hour clock time.
                    data.setUserEnteredFormat(new CellFormat().setNumberFormat(new NumberFormat().setType("DATE-TIME").setPattern("dddd, MM/dd/yyyy at hh:mm:ss")));
                    break;
                default:

                    //check if field value is date
                    Matcher dateMatcher = dateRegex.matcher(field.getValue());
                    Matcher timeMatcher = timeRegex.matcher(field.getValue());

                    if(dateMatcher.find()){
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                        // The text is parsed as local midnight, and three hours are added before
                        // Utils.getEpochDate converts it. The cell shows only the date.
                        java.util.Date dt = df.parse(field.getValue());
                        Calendar c = Calendar.getInstance();

                        c.setTime(dt);
                        c.add(GregorianCalendar.HOUR_OF_DAY, 3);

                        data.setUserEnteredValue(new ExtendedValue().setNumberValue(Utils.getEpochDate(c.getTime())));

                        //set date format
                        data.setUserEnteredFormat(new CellFormat().setNumberFormat(new NumberFormat().setType("DATE").setPattern("yyyy-MM-dd")));
                    }
                    else if(timeMatcher.find()){

                        // Today's midnight and today at the given time are both converted and then
                        // subtracted, so only the time of day remains. For 9:05:30, the groups
                        // give hour 9, minute 5 and second 30.
                        Calendar midnight = new GregorianCalendar(); midnight.set(GregorianCalendar.HOUR_OF_DAY, 0);
                        midnight.set(GregorianCalendar.MINUTE, 0); midnight.set(GregorianCalendar.SECOND,0);
                        midnight.set(GregorianCalendar.MILLISECOND,0);

                        GregorianCalendar g = new GregorianCalendar();
                        g.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(timeMatcher.group(2)));
                        g.set(GregorianCalendar.MINUTE, Integer.parseInt(timeMatcher.group(3))); g.set(GregorianCalendar.SECOND, Integer.parseInt(timeMatcher.group(4)));
                        g.set(GregorianCalendar.MILLISECOND, 0);

                        double diff = Utils.getEpochDate(g.getTime()) - Utils.getEpochDate(midnight.getTime());
                        data.setUserEnteredValue(new ExtendedValue().setNumberValue(diff));

                        //set time format
                        data.setUserEnteredFormat(new CellFormat().setNumberFormat(new NumberFormat().setType("TIME").setPattern("HH:mm:ss")));
                    }
                    else if(field.getValue().startsWith(imgHeader)){

                        try {
                            String fieldPathInfo = field.getValue().substring(filedNameLength);
                            String fieldBase64 = parser.selectNodes(file, fieldPathInfo).item(0).getTextContent();

                            String fileName = fieldPathInfo.substring(fieldPathInfo.lastIndexOf("/") + 1);
                            String fileId = uploadPhoto(instance.getName() + "_" + fileName + ".png", fieldBase64);

                            if (!fileId.equals("")) {
                                ExtendedValue value = new ExtendedValue();
                                value.setFormulaValue(String.format("=hyperlink(\"https://docs.google.com/uc?id=%s\", image(\"https://docs.google.com/uc?export=download&id=%s\"))", fileId, fileId));
                                data.setUserEnteredValue(value);
                            }
                        }catch(Exception ex){
                            // the cell stays empty if the image node is missing or the upload fails
                        }
                    }
                    else {
                        // Only the text true, in any letter case, becomes a boolean cell; false
                        // and any other text are stored as strings.
                        boolean simpleBoolean = Boolean.parseBoolean(field.getValue());
                        if(simpleBoolean == true){
                            data.setUserEnteredValue(new ExtendedValue().setBoolValue(new Boolean(simpleBoolean)));
                        }
                        else{
                            data.setUserEnteredValue(new ExtendedValue().setStringValue(field.getValue()));
                        }

                    }
                    break;
            }

            rowDataValues.add(data);
        }

        RowData row = new RowData();
        row.setValues(rowDataValues);
        values.add(row);

        //define append cell request
        AppendCellsRequest appendCellsRequest = new AppendCellsRequest();
        // AppendCells adds the row below the last row holding data on that sheet. The field mask
        // limits the write to values and number formats.
        appendCellsRequest.setSheetId(sheetId);
        appendCellsRequest.setRows(values);
        appendCellsRequest.setFields("userEnteredValue, userEnteredFormat.numberFormat");

        List<Request> requestList = new ArrayList<>();
        requestList.add(new Request().setAppendCells(appendCellsRequest));


        BatchUpdateSpreadsheetRequest batchUpdateSpreadsheetRequest = new BatchUpdateSpreadsheetRequest();
        batchUpdateSpreadsheetRequest.setRequests(requestList);
        //do batch request

        BatchUpdateSpreadsheetResponse response = serviceSheets.spreadsheets().batchUpdate(spreadsheetId, batchUpdateSpreadsheetRequest).execute();

        Log.i("Response add: ", response.toPrettyString());
    }


    /**
     * Finds the first row whose column C equals the instance's file reference and rewrites its
     * cells from column H on in one batch call. When no row matches, nothing is written.
     */
    private void updateRow(List<IndexedColumns> fields, Document file, XPathParser parser) throws IOException, ParseException {


        //find record by file id
        ValueRange response = serviceSheets.spreadsheets().values()
                .get(instance.getSubmitToGoogleSpreadsheetId(), instance.getSubmitToGoogleSheetName() + "!C:C")
                .execute();

        for(List<Object> d : response.getValues()){
            if(d.get(0).equals(instance.getFileRef())){
                // List index 0 is row 1 because the range C:C starts at the top, so one is added.
                int rowNumber = response.getValues().indexOf(d) + 1;

               BatchUpdateValuesRequest valuesRequest = new BatchUpdateValuesRequest();
               valuesRequest.setValueInputOption("RAW");

               List<ValueRange> valueRangeList = new ArrayList<>();

               ValueRange valueRange = new ValueRange();
               // For example, row 5 gives "<sheet name>!H5:5", which runs from column H to the
               // end of that row. Each value is set at its column's place in it, H being place 0.
               valueRange.setRange(String.format("%s!H%d:%d", instance.getSubmitToGoogleSheetName(), rowNumber, rowNumber));

               List<List<Object>> rows = new ArrayList<>();
               List<Object> rowValues = new ArrayList<>();

                String imgHeader = "Base64ImageField:";
                int filedNameLength = imgHeader.length();

               for(IndexedColumns f : fields){

                   // Columns A to G (Edit to Created By on a sheet laid out by this code) are
                   // never rewritten. A value for column index i goes to list position i - 7, so
                   // index 9 lands at position 2 after positions 0 and 1 are padded with null.
                   if(f.index > 6){

                       // A column given no value holds null, which the update skips, so the cell
                       // keeps what it had.
                       while(rowValues.size() <= f.index - 7) rowValues.add(Data.NULL_STRING);
                       switch(f.index){
                           case 7:
                               // Column H, Modified on this code's layout, is stamped with the
                               // current local time, whatever value the form gave.
                               Timestamp timestamp = new Timestamp(System.currentTimeMillis());

                               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                               rowValues.set(f.index - 7, simpleDateFormat.format(timestamp));

                               break;
                           case 8:
                               // Column I, Checked Out By on this layout, is cleared.
                               rowValues.set(f.index - 7, "");

                               break;
                           default:
                               //search for fileNode
                               if(f.getValue().startsWith(imgHeader)){

                                   try {
                                       String fieldPathInfo = f.getValue().substring(filedNameLength);
                                       String fieldBase64 = parser.selectNodes(file, fieldPathInfo).item(0).getTextContent();

                                       String fileName = fieldPathInfo.substring(fieldPathInfo.lastIndexOf("/") + 1);
                                       String fileId = uploadPhoto(instance.getName() + "_" + fileName + ".png", fieldBase64);

                                       if (!fileId.equals("")) {
                                           rowValues.set(f.index - 7, String.format("=hyperlink(\"https://docs.google.com/uc?id=%s\", image(\"https://docs.google.com/uc?export=download&id=%s\"))", fileId, fileId));
                                       }
                                   }catch(Exception ex){
                                       // the cell keeps its value if the image node is missing or the upload fails
                                   }
                               }
                               else{
                                   // Other values are sent as text and parsed by Sheets as if
                                   // typed, instead of as the typed cells that appendRow builds.
                                   rowValues.set(f.index - 7, f.getValue());
                               }

                               break;
                       }

                   }
               }

               rows.add(rowValues);
               valueRangeList.add(valueRange);
               valueRange.setValues(rows);

               valuesRequest.setData(valueRangeList);
               // This option replaces the one set when the request was created, so the hyperlink
               // strings are stored as formulas.
               valuesRequest.setValueInputOption("USER_ENTERED");

               BatchUpdateValuesResponse result = serviceSheets.spreadsheets().values().batchUpdate(instance.getSubmitToGoogleSpreadsheetId(), valuesRequest).execute();

               break;
            }
        }
    }

    /**
     * Uploads the decoded image bytes as a PNG into the submission folder and returns the new
     * Drive id, which the callers put into a hyperlink and image formula. An empty id leaves the
     * cell unchanged.
     */
    private String uploadPhoto(String photoName, String base64Data) throws IOException {
        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setTitle(photoName);

        body.setParents(Arrays.asList(new com.google.api.services.drive.model.ParentReference().setId(instance.getSubmitToGoogleFolderId())));

        // Base64 text taken from XML may be wrapped, so CR/LF and their "&#13;" entity form are
        // removed before decoding.
        byte[] buffer = Utils.base64ToBytes(base64Data.replaceAll("&#13;", "").replaceAll("\r", "").replaceAll("\n", ""));
        java.io.InputStream targetStream = new ByteArrayInputStream(buffer);
        com.google.api.client.http.InputStreamContent mediaContent = new com.google.api.client.http.InputStreamContent("image/png", targetStream);

        com.google.api.services.drive.model.File file = serviceDrive.files().insert(body, mediaContent).execute();


        return file.getId();
    }

    // converts a 1-based column number to spreadsheet column letters (1 -> A, 27 -> AA)
    public String toBase26(int value){
        String encoded = "";
        while(value > 0){
            // Subtracting 1 makes each digit run from 1 to 26 instead of 0 to 25. For 28 the
            // remainder is 1 (B) and value becomes 1; then the remainder is 0 (A), giving AB.
            // Values of 0 or less give an empty string.
            int remainder = (value - 1) % 26;
            char letter = (char)(remainder + 'A');
            encoded = letter + encoded;
            value = (value - remainder)/26;
        }

        return encoded;
    }

    /**
     * Pairs a 0-based column index with its header name and cell value. newField marks a header
     * that is absent from the sheet and must be written by appendHeaders.
     */
    private class IndexedColumns{

        private int index;
        private String field;
        private String value;
        private boolean newField;

        public String getValue(){
            return this.value;
        }

        public void setValue(String value){
            this.value = value;
        }

        public boolean isNewField() {
            return newField;
        }

        public void setNewField(boolean newField) {
            this.newField = newField;
        }

        public int getIndex(){
            return this.index;
        }

        public void setIndex(int index){
            this.index = index;
        }

        public String getField(){
            return this.field;
        }

        public void setField(String field){
            this.field = field;
        }

    }

    /**
     * Set only on failure, and read by onCancelled to tell a recoverable sign-in error apart from
     * other errors.
     */
    private Exception exception;

    @Override
    protected List<String> doInBackground(Void... params) {

        if(instance.getEllefenApp().isGoogleWorkflow()){
            doWorkflowJob();
        }
        else{
            doJob();
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<String> o) {
        instance.doPostSubmitToGoogle(context, pathToForm, errorMessage);
    }

    @Override
    protected void onCancelled() {

        if(this.exception != null){

            if(this.exception instanceof UserRecoverableAuthIOException){
                ((Activity) context).startActivityForResult(
                        ((UserRecoverableAuthIOException) this.exception).getIntent(),
                        10);
            }
            else{
                instance.doPostSubmitToGoogle(context, pathToForm, errorMessage);
            }
        }
    }
}
