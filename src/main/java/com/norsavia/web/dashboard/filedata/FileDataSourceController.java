/*
 * Serves REST endpoints under /api/filedata that list, read, parse and delete files in the "data"
 * folder of the platform web directory, and pushes change notifications for that folder to
 * WebSocket subscribers. The constructor starts a DirectoryWatcher on the folder with this
 * controller as its listener, so fileEvent forwards each FileEvent to /topic/filedata/updates.
 * Every endpoint that takes a file name resolves it through getValidatedFile against the data
 * folder before touching the file. Any exception from a handler here becomes a 400 response
 * carrying the message text.
 */
package com.norsavia.web.dashboard.filedata;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.PlatformSettings;
import com.norsavia.histdb.client.HistoricalTagValues;
import com.norsavia.histdb.client.HistoricalValue;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.file.FileUtils;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;
import com.norsavia.web.dashboard.common.MessageResponse;
import com.norsavia.web.dashboard.utils.PathUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriUtils;

@CrossOrigin(origins = "http://localhost:8081")
@RestController
@RequestMapping("/api/filedata")
public class FileDataSourceController implements IFileEventListener {
    
    Logger logger = LoggerFactory.getLogger(FileDataSourceController.class);
    /**
     * Separate logger named "audit", used to record successful deletions.
     */
    Logger auditLogger = LoggerFactory.getLogger("audit");
    /**
     * Stays null if the watcher could not be started.
     */
    DirectoryWatcher watcher;
    private final File webDataPath;
        
    /**
     * Field injection happens after the constructor has already started the watcher thread, so
     * events arriving before then meet a null template.
     */
    @Autowired
    private SimpMessagingTemplate messagingTemplate;
    
    public FileDataSourceController() {
        webDataPath = new File(PlatformSettings.GetWebDirectory(),"data");
        try {
            watcher = new DirectoryWatcher(webDataPath.toPath(),this);
        }
        catch (IOException ex) {
            // The controller still serves requests, just without change notifications.
            logger.error("Error starting watcher service",ex);
        }
    }
   
    private File getValidatedFile(String fileName) throws Exception {
        return PathUtils.getValidatedFile(webDataPath, fileName);
    }
    
    @DeleteMapping("/delete/{fileName}")
    public ResponseEntity<?> deleteFile(Authentication auth, @PathVariable String fileName) throws Exception {
        UserDetailsImpl user = (UserDetailsImpl) auth.getPrincipal();
        // Role ids below DEVELOPER's value are refused, and the thrown exception turns into a 400
        // through handleAllExceptions.
        if (user.getRoleId() < Role.DEVELOPER.getValue()) {
            throw new Exception("Insufficient priviledge");
        }
        File toDelete = getValidatedFile(fileName);
        // Success is returned even when delete returns false, but only an actual deletion is
        // audited.
        if (toDelete.delete()) {
            auditLogger.info("User " + user.getUsername() + " deleted " + fileName);
        }
        return ResponseEntity.ok(new MessageResponse("Success"));
    }

    @PostMapping("/csvcontent/{fileName}")
    public HistoricalTagValues[] getCsvData(Authentication auth, @PathVariable String fileName, @Valid @RequestBody CsvDataRequest request) throws Exception {

        File csvFile = getValidatedFile(fileName);
        // One list per requested column, indexed in request order.
        ArrayList<HistoricalValue>[] histValues = new ArrayList[request.getColumns().length];
        for (int i = 0; i < histValues.length; i++) {
            histValues[i] = new ArrayList<HistoricalValue>();
        }

        try (CsvFileReader reader = new CsvFileReader(csvFile.getAbsolutePath(), request.getColumns())) {            
            // The same Date object is passed to every readData call, and its time is read after
            // each call.
            Date rowDate = new Date();
            double [] rowValues;            
            int numRows = 0;
            // readData runs before the count check, so at most 10,000 rows are kept and a 10,001st
            // row is read, then dropped.
            while ((rowValues = reader.readData(rowDate)) != null && numRows < 10000) {                
                numRows++;
                for (int i = 0; i < rowValues.length; i++) {
                    // Values flagged as bad are stored as NaN.
                    if (DoubleMath.IsBad(rowValues[i])) {
                        histValues[i].add(new HistoricalValue(rowDate.getTime(),Double.NaN));
                    }
                    else {
                        histValues[i].add(new HistoricalValue(rowDate.getTime(),rowValues[i]));
                    }
                }
            }
            
        }
        
        // One entry per requested column in request order, empty when the file has no rows.
        HistoricalTagValues[] retval = new HistoricalTagValues[request.getColumns().length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = new HistoricalTagValues();
            retval[i].tagName = request.getColumns()[i];
            retval[i].values = histValues[i].toArray(new HistoricalValue[0]);
        }        
        return retval;
    }

    @GetMapping("/csvcolumns/{fileName}")
    public String[] getCsvColumns(Authentication auth, @PathVariable String fileName) throws Exception {

        File csvFile = getValidatedFile(fileName);
        ColumnInfo[] columnInfos = CsvFileReader.GetColumnInfos(csvFile);
        String[] retval = new String[columnInfos.length];

        for (int i = 0; i < retval.length; i++) {
            retval[i] = columnInfos[i].getName();
        }
        return retval;
    }

    @GetMapping("/listall")
    public String[] listFiles(Authentication auth,@RequestParam(defaultValue = "json") String type) {

        ArrayList<String> files = new ArrayList<>();

        // Searches up to 10 levels below the folder and lowercases only the path, so the default
        // type matches Sub/Report.JSON but a type of "JSON" matches nothing.
        try (Stream<Path> found = Files.find(webDataPath.toPath(), 
                10, 
                (filePath,fileAttr)-> fileAttr.isRegularFile() && filePath.toString().toLowerCase().endsWith(type)
                )) {
            found.forEach(f -> files.add(webDataPath.toPath().relativize(f).toString()));
        } 
        catch (IOException ex) {
            // A failed search, for example a missing folder, yields an empty list rather than an
            // error.
            return new String[0];
        }
        return files.toArray(new String[0]);
    }
    
    @RequestMapping(value = "/content/**",method = RequestMethod.GET)
    public String getFileContent(HttpServletRequest request) throws Exception {

        String requestURL = request.getRequestURL().toString();
        // The name is the decoded text after the first "/content/", so
        // ".../content/sub/content/a%20b.txt" gives "sub/content/a b.txt".
        String fileName = UriUtils.decode(requestURL.split("/content/", 2)[1], StandardCharsets.UTF_8);
        File textFile = getValidatedFile(fileName);
        // The whole file is read into a single string.
        return FileUtils.readFileToString(textFile.getAbsolutePath());
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Object> handleAllExceptions(Exception ex) {
        // Declared in this controller, so it handles exceptions from this controller's endpoints
        // only.
        return ResponseEntity.badRequest().body(new MessageResponse("Error: " + ex.getMessage()));
    }

    @Override
    public void fileEvent(FileEvent event) {
        if (messagingTemplate != null ) {
            // Called from the watcher thread and from the scheduler thread.
            messagingTemplate.convertAndSend("/topic/filedata/updates", event);
        }
    }
}
