package com.symetix.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.ByteReader;
import unnamed.SpamEntry;

/*
 * Threaded class (execution starts in the run() method) which fetches the spam entries
 * of a project from the given url and stores them in the map screen of the canvas.
 */
final class SpamListFetcher implements Runnable {

    private final String baseUrl, section;
    private final NavCanvas canvas;
    private final String projectId;

    /**
     * Stores the parameters and starts the fetching thread.
     * @param canvas       the canvas whose map screen receives the entries
     * @param baseUrl	   the server url       
     * @param section  	   the path segment after the server url, for instance 'category'
     * @param projectId	   the project id
     */
    public SpamListFetcher(NavCanvas canvas, String baseUrl, String section, String projectId) {
        // All fields are assigned before the thread starts, so run always sees the final values.
        this.canvas = canvas;
        this.baseUrl = baseUrl;
        this.section = section;
        this.projectId = projectId;
        //The run method is executed in a separate thread
        new Thread(this).start();
    }

    /**
     * Fetch the spam entries from the url built from the constructor parameters.
     * If the fetching fails, the canvas state is set to 4.
     */
    public final void run() {
        HttpConnection con = null;
        InputStream is = null;
        int iToken; // the token read from the stream, -1 at the end
        int iListCounter = 0; //loops all entries in string vector
        // The vector which stores all entries
        Vector entryStringVec = new Vector();
        String serverURL;
        // This URI fetches all spam entries of the given project id
        serverURL = baseUrl + "/" + section
                + "/?query=SPAMLIST"
                + "&project=" + projectId;

        try {
            con = (HttpConnection) Connector.open(serverURL);
            con.setRequestMethod(HttpConnection.GET);
            int iResponseCode = con.getResponseCode();
            if (iResponseCode == HttpConnection.HTTP_OK) {
                StringBuffer b = new StringBuffer();
                is = con.openDataInputStream();                
                // split the response into lines, one entry per line
                do {
                    // Characters are read one at a time until -1. Only LF (10) ends an entry, so a
                    // CR before it stays inside the entry text.
                    iToken = ByteReader.readUtf8Char(is);
                    if (iToken == -1)
                        break;
                    if ((char)iToken=='\n') { // we got a LF
                        entryStringVec.addElement(b.toString());
                        b = new StringBuffer();
                    }
                    else {
                        b.append((char) iToken);
                    }
                }
                while (true);
                // A last line without a trailing LF is still kept. An empty body yields zero
                // entries.
                if (b.length() > 0) // not ending with LF
                    entryStringVec.addElement(b.toString());
                //If there are results , transfer them into the SpamEntry array
                int iEntries = 0;
                iEntries = entryStringVec.size();
                // The array is sized to the full line count. Skipped entries therefore leave null
                // slots at the end, and readers of entries must allow for them.
                NavCanvas.getMapScreen(canvas).entries = new SpamEntry[iEntries];
                for (int i = 0; i < iEntries; i++) {
                    NavCanvas.getMapScreen(canvas).entries[i] = null;
                }
                if (iEntries > 0) {
                    // a response starting with "<br" is treated as an error
                    if ((((String) entryStringVec.elementAt(0)).startsWith("<br"))) {
                        canvas.state = 4;
                    }
                    else {
                    int iSkipped = 0;
                    for (iListCounter = 0; iListCounter < iEntries; iListCounter++) {
                        try {
                            // An interrupt only prints its trace, and the loop continues with the
                            // next entry.
                            Thread.sleep(100); // pause between entries
                        }
                        catch (InterruptedException ex) {
							ex.printStackTrace();
						}
                        SpamEntry entry = null;
                        // an entry that cannot be parsed is skipped
                        try {
                            entry = new SpamEntry((String) entryStringVec.elementAt(iListCounter),
                                    NavCanvas.getMapScreen(canvas).getModel(),
                                    canvas.mainFont);
                        }
                        catch (IOException e) {
                            entry = null;
                        }
                        if (entry != null) {
                            // Each skipped entry moves the later ones down by one. For example, if
                            // entry 1 of 3 fails, entry 2 is stored in slot 1 and slot 2 stays
                            // null.
                            NavCanvas.getMapScreen(canvas).entries[iListCounter - iSkipped]
                            = entry;
                        }
                        else {
                            iSkipped++; // skipped entries shift the following ones down
                        }
                    }
                } } // Entry >0
                // The vector is not needed anymore
                entryStringVec.removeAllElements();

                // This is called after every HTTP 200 response, including when state was just set
                // to 4 or no lines arrived.
                NavCanvas.getMapScreen(canvas).refreshEntries();
                // Only state 3 advances to 2. A 4 set above is left in place.
                if (canvas.state == 3) {
                    canvas.state = 2;
                }
            }
            else {
                // If the connection reponse is not HTTP.OK then it should
                // switch to the NavCanvas error screen and
                // print some error message to the console
                canvas.state = 4;
                System.out.println("Error in opening HTTP Connection. Error#"
                        + iResponseCode);
            }
        }
        catch (IOException ex){
            canvas.state = 4;
        }
        //Catch security exception and set NavCanvas error screen
        catch (SecurityException s) {
            canvas.state = 4;
        }
        finally {
            // The stream is closed before the connection, and close failures are ignored so the
            // thread always ends quietly.
            try {
                if (is != null) {
                    is.close();
                }
                if (con != null) {
                    con.close();
                }
            }
            catch (IOException e) {
            }  
        }
    }
}
