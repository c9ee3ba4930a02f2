package CAST;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class connects to a RealSpeak TTS server to get
 * the speech timings for a command and builds a timed script
 * of gestures and visemes from them.
 */
public class RealSpeakTimeScheduler
{
    private Socket            socket;
    private PrintWriter       out = null;
    private InputStreamReader in = null;
    private String            TTSHost = "localhost";
    private int               TTSPort = 10000;

    // VISEME IMAGES
    public static final int WORD	    = -1;
    /**
     * WORD lies below every viseme code and VISEME_DEBUG far above them, so the range test in
     * makeTimingVec tells bookmarks apart from reportable visemes.
     */
    public static final int VISEME_CLOSED   = 0;
    public static final int VISEME_A	    = 1;
    public static final int VISEME_O	    = 2;
    public static final int VISEME_E	    = 3;
    public static final int VISEME_U	    = 4;	// ooh
    public static final int VISEME_OO	    = 5;	// ooh
    public static final int VISEME_B	    = 6;
    public static final int VISEME_D	    = 7;
    public static final int VISEME_F	    = 8;
    public static final int VISEME_TH       = 9;
    public static final int VISEME_R	    = 10;	// 'r'
    public static final int VISEME_SMILE    = 11;
    public static final int VISEME_DEBUG    = 100;	// not a phoneme
    /**
     * Shared by all instances and never cleared here: every process call appends to it and returns
     * this same vector.
     */
    public static Vector script = new Vector();

    /**
     * This class holds structured timing information
     */
    public class BS_TimeElement
    {
        int    id;
        double start;
        double end;
        Vector visemes = new Vector();

        public BS_TimeElement(int i)
        {
            id = i;
        }
    }

    /**
     * Gets a bunsetsu time element with the given id from the given vector.
     * @param vec
     * @param j
     * @return the matching element, or null if there is none
     */
    public BS_TimeElement getBSElement(Vector vec, int j)
    {
        // Linear search by id; if ids repeat, the first match wins.
        for (int i = 0; i < vec.size(); i++)
        {
            BS_TimeElement element = (BS_TimeElement) vec.elementAt(i);
            if (element.id == j)
                return element;
        }
        return null;
    }
    
    public RealSpeakTimeScheduler(String server, int port) throws Exception
    {
        TTSHost = server;
        TTSPort = port;
    }


    /**
     * One parsed engine event. time is in seconds, and event is WORD for a bookmark or a viseme
     * code for a phoneme.
     */
    static class TimedEvent
    {
        public double time;
        public int    event;
        public String type;
        public int    streamNum;
        public long   streamPos;
        public TimedEvent()
        {
        }
    }
    
    /**
     * This is the main function.  It creates a vector of events out of the document
     * and calls makeTimingVec() to create the timing structure for the same document.
     * The two structures are parsed in parallel to create the final mapping of gesture:speech timings.
     * @param xml Document from the executed command
     * @return the script of gesture and viseme commands
     * @throws Exception
     */
    public Vector process(Document xml) throws Exception
    {
        // Element ids in tVec start at 1 and follow bookmark order. They match the m-th BUNSETSU
        // only when no bunsetsu's text has more than one whitespace-free token, since
        // makeUtterance adds one bookmark per token.
        Vector eVec = makeEventVec(xml);
        Vector tVec = makeTimingVec(xml);

        int m = 0;
        int n = 0;

        String curGes = new String();

        for (int k = 0; k < eVec.size(); k++)
        {
            String event = (String) eVec.elementAt(k);

            // The whole tag text is compared, so a BUNSETSU tag carrying attributes is not counted
            // here while its closing tag still is, which shifts m against n.
            if (event.equals("BUNSETSU"))
            { // append viseme codes
                m++;
                addVisemes(getBSElement(tVec, m));
            }
            else if (event.equals("/BUNSETSU"))
            // increase the /BUNSETSU count
            {
                n++;
            }
            else if (event.startsWith("GESTURE"))
            {
                // A GESTURE tag precedes the BUNSETSU it covers, so it takes the start of the next
                // element, m + 1. If no such element exists, element is null and the next line
                // throws NullPointerException.
                BS_TimeElement element = getBSElement(tVec, m + 1);
                curGes = event;
                String out = "START " + event + " TIME=" + element.start;
                System.out.println(out);
                script.addElement(out);
            }
            else if (event.startsWith("/GESTURE"))
            {
                // A /GESTURE follows the /BUNSETSU it covers, so it takes the end of the n-th
                // closed element. The last element's end is never set and reads 0.0.
                BS_TimeElement element = getBSElement(tVec, n);
                String out = "STOP " + curGes + " TIME=" + element.end;
                curGes = null;
                System.out.println(out);
                script.addElement(out);
            }
        }
        return script;
    }

    /**
     * Adds the viseme commands of a bunsetsu to the command stream.
     * This is used for animation of the agent's face along with matching speech.
     * 
     * @param element
     */
    public static void addVisemes(BS_TimeElement element)
    {
        // element must not be null; getBSElement returns null for an unknown id.
        Vector vec = element.visemes;
        for (int j = 0; j < vec.size(); j++)
        {
            String viseme = (String) vec.elementAt(j);
            System.out.println(viseme);
            script.addElement(viseme);
        }
    }

    /**
     * This function creates a vector script with speech and viseme timing information.
     * It appends the viseme timings to their respective bunsetsu commands.
     * The resulting vector uses the BS_TimeElement class to identify each bunsetsu
     * to its respective words.
     * 
     * @param xml
     * @return Vector
     * @throws Exception
     */
    public Vector makeTimingVec(Document xml) throws Exception
    {
        Vector timing = getTiming(xml);
        Vector bsVec = new Vector();
        int j = 0;

        System.out.println(" ...got timings");

        for (int i = 0; i < timing.size(); i++)
        {
            TimedEvent te = (TimedEvent) timing.elementAt(i);

            if (te.event == WORD)
            {
                if (!bsVec.isEmpty()) // get the /BUNSETSU   time end = currentTime
                {
                    BS_TimeElement bs2 = getBSElement(bsVec, j);
                    // An element ends when the next bookmark arrives, so each end equals the next
                    // start, and the last element keeps end 0.0.
                    bs2.end = te.time;
                }
                j++;
                BS_TimeElement bs = new BS_TimeElement(j);
                bs.start = te.time; // start time for the next bunsetsu
                bsVec.addElement(bs);
            }
            else if (WORD < te.event && te.event < VISEME_SMILE)
            {
                BS_TimeElement bs2 = getBSElement(bsVec, j);
                String st = "START VISEME type=" + te.event + " TIME=" + te.time;
                bs2.visemes.addElement(st);
            }
        }
        return bsVec;
    }
    
    /**
     * This function creates a simple vector of XML events from the
     * document, skipping the W elements.  This is used to parse the CAST command.
     * 
     * @param xml is the transcript of the command 
     * @return vector of the CAST command events
     */
    public static Vector makeEventVec(Document xml)
    {
        Vector vec = new Vector();
        String xmlString = XMLBase.toString(xml);
        // Splitting on '<' and '>' yields tag bodies and text runs alike, including the XML
        // declaration and whitespace between tags. process ignores tokens that match none of its
        // tags.
        StringTokenizer tok = new StringTokenizer(xmlString, "><");
        String token = new String();
        while (tok.hasMoreTokens())
        {
            token = tok.nextToken();
            // Any tag whose text starts with W is taken as a W element, and the next two tokens,
            // its text and closing tag, are dropped. The word text must be non-empty, because the
            // tokenizer skips empty tokens and would swallow the following tag instead. A W at the
            // very end throws NoSuchElementException.
            if (token.startsWith("W"))
            {
                token = tok.nextToken();
                token = tok.nextToken();
            }
            else
            {
                System.out.println(token);
                vec.addElement(token);
            }
        }
        return vec;
    }

    /**
     * This function connects to the RealSpeak server and gets the
     * timings for the speech text of the document.
     * 
     * @param xml 
     * @return Vector of the timings and viseme codes
     */
    public Vector getTiming(Document xml) throws Exception
    {
        // CONNECT TO THE TTS MODULE
        try
        {
            System.out.print("[RealSpeakTimingSource] " + "Connecting to " + "RealSpeak" + " at " + TTSHost
                    + ":" + TTSPort + "...");
            socket = new Socket(TTSHost, TTSPort);
            // Both directions use Shift_JIS, so the server must read and write the same encoding.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "Shift_JIS"));
            in = new InputStreamReader(socket.getInputStream(), "Shift_JIS");
            System.out.println("success!");
            System.out.print("[RealSpeakTimingSource] ");
        }
        catch (IOException e)
        {
            System.err.println("failed!!\nIOException: " + e);
            // A failed connection is thrown to the caller.
            throw e;
        }

        StringBuffer output = new StringBuffer();
        getSpeechText(xml, output);
        
        Vector timings = getTTSTimings(output.toString());

        return timings;
    }

    /**
     * This function gets the speech text from the CAST command, extracting
     * the words from the W elements within the bunsetsu
     * @param xml
     * @param output
     * @return none, changes output
     */
    private void getSpeechText(Document xml, StringBuffer output) throws Exception
    {
        //  get the elements in the document
        Element root = xml.getDocumentElement();
        NodeList bunsetsuList = root.getElementsByTagName("BUNSETSU");
        
        for (int i=0; i<bunsetsuList.getLength(); i++)
        {
            Element bsElement = (Element) bunsetsuList.item(i);
            output.append(makeUtterance(makeBunsetsuToken(bsElement)));
        }
    }
    
    /**
     * takes a bunsetsu element and returns the concatenation of the
     * word tokens
     * @param bs (bunsetsu element)
     * @return the words together
     */
    private String makeBunsetsuToken(Element bs)
    {
        NodeList wordList = bs.getElementsByTagName("W");
        String out = new String();
        String t = new String();

        for(int i = 0; i< wordList.getLength();i++)
        {
            Element wordElement = (Element) wordList.item(i);
            // Each W needs a child node; an empty W throws NullPointerException.
            t = wordElement.getFirstChild().getNodeValue();
            // Words are joined without separators, so only whitespace inside the word text splits
            // a bunsetsu into several bookmarked tokens in makeUtterance.
            out = out.concat(t);
        }
        return out;
    }
    
    private String makeUtterance(String text)
    {
        StringTokenizer tok = new StringTokenizer(text);
        int numTokens = tok.countTokens();
        if (numTokens == 0) return "<bookmark mark='Word'/>";
        
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < numTokens; i++)
        {
            String word = tok.nextToken();
            // Each whitespace-separated token gets its own Word bookmark. Text with no tokens
            // yields the bookmark alone, so a blank bunsetsu keeps its element.
            buf.append(word + "<bookmark mark='Word'/>");
        }
        return buf.toString();
    }

    /**
     * this function gets the speech timing from the RealSpeak engine
     * @param speech
     * @return vector of the word and viseme timings
     */
    private Vector getTTSTimings(String speech) throws Exception
    {
        String line;
        Vector timings = new Vector();
        Vector fromTTS = new Vector();

        if (out != null && in != null)
        {
            try
            {
                BufferedWriter writer = new BufferedWriter(out);
                // Prefix the speech with "temp;" and a leading word bookmark
                String msg = "temp;"+"<bookmark mark='Word'/>"+speech;
                System.out.println("Send to TTS: " + msg);
                writer.write(msg, 0, msg.length());
                writer.newLine();
                writer.flush();
                BufferedReader reader = new BufferedReader(in);
                while ((line = reader.readLine()) != null)
                {
                    fromTTS.addElement(line);
                    // The EndStream line is kept and passed to calTimings, where its type matches
                    // no branch.
                    if (line.startsWith("EndStream"))
                        break;
                }
                socket.close();
                System.out.println("SOCKET CLOSED");
            }
            catch (Exception e)
            {
                // ACKNOWLEDGE ERROR
                System.out.println("[RealSpeakTimingSrouce] Exception while getting timings" +
                                   e);
                socket.close();
                throw e;
            }
        }
        // Read or write errors are printed and thrown to the caller. If out or in was never set,
        // nothing is sent and fromTTS stays empty.
        timings = calTimings(fromTTS);

        return timings;
    }

    /**
     * This function takes the input from getTTSTimings and calculates the
     * timings for sending to the viseme processor.
     * 
     * Each line is a comma separated list starting with the event type:
     * 
     * <li>BookMark: stream number and stream position give a word event</li>
     * <li>Phoneme: stream number, stream position and the phoneme code in the sixth field</li>
     * <li>Viseme: the duration in the third field advances the current time</li>
     * <br>
     * @param timingSource (vector from the RealSpeak engine)
     * @return vector of the timing with associated viseme codes
     * @throws Exception
     */
    private Vector calTimings(Vector timingSource) throws Exception
    {
        int i;
        // An empty response, for example after a failed read, makes elementAt(0) throw
        // ArrayIndexOutOfBoundsException before any parsing.
        System.out.println("\n******Results from RealSpeak****** " + timingSource.elementAt(0));
        String eventString = new String();
        Vector results = new Vector();
        double startTime = 0.0;
        double duration = 0.0;
        
        // Each string contains at least two parts, 1) the type
        // of the RealSpeak marker and 2) the timing information
        // for that marker
        for (i = 0; i < timingSource.size(); i++)
        {
            eventString = (String) timingSource.elementAt(i);
            StringTokenizer tok = new StringTokenizer(eventString, ",");
            // Every line needs at least one token, or nextToken throws NoSuchElementException.
            // Lines of any other type, such as the EndStream line, add nothing.
            String type = tok.nextToken();
            TimedEvent te = new TimedEvent();
            if (type.equals("BookMark"))
            {
                te.type = "Word";
                // Get stream number
                String sn = tok.nextToken();
                StringTokenizer snTok = new StringTokenizer(sn, "=");
                snTok.nextToken();
                // Stream number and position are the text after '=' and are not trimmed, so a
                // space around the number raises NumberFormatException.
                te.streamNum = (new Integer(snTok.nextToken())).intValue();
                // Get stream position
                String sp = tok.nextToken();
                StringTokenizer spTok = new StringTokenizer(sp, "=");
                spTok.nextToken();
                te.streamPos = (new Long(spTok.nextToken())).longValue();

                te.event = WORD;
                if (startTime < 0.0)
                {
                    te.time = 0.0;
                }
                else
                {   // correct the current time
                    // A word or phoneme is stamped with the sum of all Viseme durations read
                    // before it, so its time depends only on the Viseme lines that come earlier in
                    // the stream.
                    te.time = startTime;
                }
                results.addElement(te);
            }
            
            else if (type.equals("Phoneme"))
            {
                te.type = type;
                // Get stream number
                String sn = tok.nextToken();
                StringTokenizer snTok = new StringTokenizer(sn, "=");
                snTok.nextToken();
                te.streamNum = (new Integer(snTok.nextToken())).intValue();
                // Get stream position
                String sp = tok.nextToken();
                StringTokenizer spTok = new StringTokenizer(sp, "=");
                spTok.nextToken();
                te.streamPos = (new Long(spTok.nextToken())).longValue();

                tok.nextToken();
                tok.nextToken();
                tok.nextToken();
                // The phoneme code is the seventh comma field, counting the type, after three
                // fields skipped unread. A line with fewer fields throws NoSuchElementException.
                String ev = tok.nextToken();
                StringTokenizer evTok = new StringTokenizer(ev, "=");
                evTok.nextToken();
                te.event = (new Integer(evTok.nextToken().trim())).intValue();

                te.event = mapPhonToViseme(te.event);

                if (startTime < 0.0)
                {
                    te.time = 0.0;
                }
                else
                {   // correct the current time
                    te.time = startTime;
                }
                results.addElement(te);                
            }
            
            else if (type.equals("Viseme"))
            {
                // Skip the next two fields
                tok.nextToken();
                tok.nextToken();
                // Get the duration and add to the current time
                String du = tok.nextToken();
                StringTokenizer duTok = new StringTokenizer(du, "=");
                duTok.nextToken();
                // The duration arrives in milliseconds and is stored in seconds. It is the fourth
                // comma field, counting the type, and must be name=value; trim allows spaces
                // around the number.
                duration = (new Double(duTok.nextToken().trim())).doubleValue() / 1000;
                // time for the next start time increases
                startTime += duration;
                // After each Viseme line the whole running total is scaled by 1.001, not just the
                // new duration, so the stretch compounds. Durations of 100 ms then 200 ms give 0.1
                // then 0.1001, then 0.3001 then 0.3004001 seconds.
                startTime = startTime + (startTime*0.001);
            }
        }
        return results;
    }

    /**
     * Replaces non-alphanumeric characters in the
     * incoming speech with spaces so it can be spoken.
     * @param speech
     * @return the cleaned speech
     */
    private String formatSpeechString(String speech)
    {
        System.out.println("Speech: " + speech);
        StringBuffer buf = new StringBuffer(speech);
        for (int i = 0; i < buf.length(); i++)
        {
            // Each char is tested alone, so a character outside the Basic Multilingual Plane
            // becomes two spaces. The length never changes.
            if (!Character.isLetterOrDigit(buf.charAt(i)))
                buf.setCharAt(i, ' ');
        }
        return buf.toString();
    }

    /**
     * This function maps an engine viseme code to the viseme 
     * values of this class.
     * 
     * @param visID
     * @return the mapped viseme value
     */
    public int mapViseme(int visID)
    {
        // Codes not listed, such as 14 or anything above 21, fall to VISEME_E.
        if (visID == 0) // Silence
            return VISEME_CLOSED;

        else if ((visID == 1) ||
                    (visID == 2) ||
                    (visID == 3))
            return VISEME_A;

        else if ((visID == 4) ||
                    (visID == 5) ||
                    (visID == 6) ||
                    (visID == 12))
            return VISEME_E;

        else if (visID == 7)
            return VISEME_U;

        else if ((visID == 8) ||
                    (visID == 9))
            return VISEME_O;

        else if ((visID == 10) ||
                    (visID == 11) ||
                    (visID == 12))
            return VISEME_DEBUG;

        else if (visID == 13)
            return VISEME_R;

        else if ((visID == 15) ||
                    (visID == 19) ||
                    (visID == 20))
            return VISEME_D;

        else if ((visID == 16) ||
                    (visID == 17))
            return VISEME_TH;

        else if (visID == 18)
            return VISEME_F;

        else if (visID == 21)
            return VISEME_B;

        else
            // default as e
            return VISEME_E;
    }

    /**
     * Maps the incoming phoneme code number to a viseme value.
     * 
     * @param phon is phoneme code number
     * @return the mapped viseme value
     */
    public int mapPhonToViseme(int phon)
    {
        // Codes not listed, including 0 and anything above 49, fall to VISEME_E. Every return
        // stays within 0 to 10.
        if (phon == 1 ||
                phon == 2 ||
                phon == 3 ||
                phon == 4 ||
                phon == 5 ||
                phon == 6 ||
                phon == 7 ||
                phon == 8 ||
                phon == 9)
            return VISEME_CLOSED;

        else if (phon == 10 ||
                    phon == 11 ||
                    phon == 12 ||
                    phon == 13 ||
                    phon == 14 ||
                    phon == 15 ||
                    phon == 16)
            return VISEME_A;

        else if (phon == 17 ||
                    phon == 32 ||
                    phon == 37)
            return VISEME_B;

        else if (phon == 18 ||
                    phon == 20 ||
                    phon == 40 ||
                    phon == 42)
            return VISEME_TH;

        else if (phon == 19 ||
                    phon == 25 ||
                    phon == 30 ||
                    phon == 33 ||
                    phon == 48 ||
                    phon == 49)
            return VISEME_D;

        else if (phon == 21 ||
                    phon == 22 ||
                    phon == 23 ||
                    phon == 27 ||
                    phon == 28 ||
                    phon == 29 ||
                    phon == 31 ||
                    phon == 34 ||
                    phon == 39 ||
                    phon == 41 ||
                    phon == 47)
            return VISEME_E;

        else if (phon == 24 ||
                    phon == 26 ||
                    phon == 45)
            return VISEME_F;
        else if (phon == 35 ||
                    phon == 36)
            return VISEME_O;

        else if (phon == 38 ||
                    phon == 46)
            return VISEME_R;

        else if (phon == 43 ||
                    phon == 44)
            return VISEME_OO;

        else
            return VISEME_E;
    }
    
    /**
     * maps the various phoneme symbols into a limited set of visemes.
     */
    public int mapPhoneme(String phoneme) {
      // Matching is exact and case-sensitive, so "s" and "S" are separate entries. Unknown symbols
      // fall to VISEME_E, and null throws NullPointerException.
      if(phoneme.equals("xxx"))
        return VISEME_DEBUG;
      else if(phoneme.equals("uh") ||
              phoneme.equals("@") ||
              phoneme.equals("A") ||
              phoneme.equals("^") ||
              phoneme.equals(">") ||
              phoneme.equals("aI") ||
              phoneme.equals("ai") ||
              phoneme.equals("&") ||
              phoneme.equals("3r") ||
              phoneme.equals("ei"))
        return VISEME_A;
      else if(phoneme.equals("b") || 
              phoneme.equals("m")||
              phoneme.equals("p"))
        return VISEME_B;
      else if(phoneme.equals("jh") || 
              phoneme.equals("d") || 
              phoneme.equals("t") || 
              phoneme.equals("g") || 
              phoneme.equals("n") || 
              phoneme.equals("N") || 
              phoneme.equals("k") ||
              phoneme.equals("s") || 
              phoneme.equals("S") || 
              phoneme.equals("z") || 
              phoneme.equals("T") || 
              phoneme.equals("D") || 
              phoneme.equals("l") || 
              phoneme.equals("Z"))
        return VISEME_D;
      else if(phoneme.equals("i:") || 
              phoneme.equals("j") || 
              phoneme.equals("I") ||
              phoneme.equals("ng") ||
              phoneme.equals("i") || 
              phoneme.equals("h") || 
              phoneme.equals("ii") || 
              phoneme.equals("e") || 
              phoneme.equals("E")){
        return VISEME_E;
      }
      else if(phoneme.equals("f") || 
              phoneme.equals("v"))
        return VISEME_F;
      else if(phoneme.equals("o")    || 
              phoneme.equals("oi")   ||
              phoneme.equals("oU")   ||
              phoneme.equals("oo")   || 
              phoneme.equals("aU")   || 
              phoneme.equals("au")   ||
              phoneme.equals(">i"))
        return VISEME_O;
      else if(phoneme.equals("U") || 
              phoneme.equals("uu")  || 
              phoneme.equals("u"))
        return VISEME_OO;
      else if(phoneme.equals("sh") || 
              phoneme.equals("dh")||
              phoneme.equals("ch") || 
              phoneme.equals("th") || 
              phoneme.equals("tS")|| 
              phoneme.equals("ts")||
              phoneme.equals("dZ")||
              phoneme.equals("dz"))
        return VISEME_TH;
      else if(phoneme.equals("@@") || 
              phoneme.equals("r")||
              phoneme.equals("w")||
              phoneme.equals("9r"))
        return VISEME_R;
      else if(phoneme.equals("#"))
        return VISEME_CLOSED;
      else
        return VISEME_E;
    }
    

    
    
    public void printVec(Vector vec)
    {
        String st = new String();
        for (int i = 0; i < vec.size(); i++)
        {
            // Every element must be a String; any other type throws ClassCastException.
            st = (String) vec.elementAt(i);
            System.out.println(st);
        }
    }
}
