/*
 * Turns a tagged utterance document into a timed animation script, using bookmark timings from a
 * HitVoice speech server over a socket. process first flattens the document's tags into an event
 * list. getTiming then builds the speech text with a numbered bookmark after each BUNSETSU and
 * sends it, and calTimings parses the reply line into TimeEvent records in seconds. The event list
 * is then walked: each BUNSETSU emits viseme lines spanning its bookmarks, and each gesture tag is
 * stamped with the next bookmark's start. getTiming sets the writer and reader fields that
 * getTTSTimings uses, so for each request the two must run in that order.
 */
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

public class HitVoiceTimeScheduler {
	/**
	 * The connection opened in getTiming, then used and closed in getTTSTimings; each request
	 * replaces it.
	 */
	private Socket socket;
	private PrintWriter out = null;
	private InputStreamReader in = null;
	private String TTSHost = "localhost";
	private int    TTSPort = 10000;
	/**
	 * Static, so these are shared by all instances; process sets them before getTiming, whose
	 * request begins with cid_uid.
	 */
	private static String cid;
	private static String uid;

	/**
	 * One timed item from the reply: type is its token, such as B03, and start and end are in
	 * seconds.
	 */
	static class TimeEvent {
		public double start;
		public double end;
		public String type;
	}

	/**
	 *  Returns the TimeEvent with given type (ex. B01)
	 */
	public TimeEvent getTimeEvent(Vector vec, int j) {
		// The bookmark name is j padded to two digits, so 3 gives B03 and 12 gives B12; the first
		// event with that type is returned, or null if none matches.
		for(int i=0; i<vec.size(); i++){
			TimeEvent ev = (TimeEvent) vec.elementAt(i);
			String target = new String();
			if (j < 10) {
				target = "B0"+j;
			} else {
				target = "B"+j;
			}
			if ((ev.type).equals(target)){
				return ev;
			}
		}
		return null;
	}
	
	// Returns the index of the TimeEvent with given type (ex. B01), or -1 if none
	public static int getTimeEventNth(Vector tVec, int j) {
		// Same lookup as getTimeEvent but returns the position, which getVisemes uses as a range
		// bound.
		for(int i=0; i<tVec.size(); i++){
			TimeEvent ev = (TimeEvent) tVec.elementAt(i);
			String target = new String();
			if (j < 10) {
				target = "B0"+j;
			} else {
				target = "B"+j;
			}
			if ((ev.type).equals(target)){
				return i;
			}
		}
		return -1;
	}


	
	/**
	 * Constructor. Initializes TTS Host and Port.
	 */
	public HitVoiceTimeScheduler(String server, int port) throws Exception {			
		// Only stores the address; no connection is made until getTiming.
		TTSHost = server;		
		TTSPort = port;
	}

	/**
	 * Sends the speech text of the given document to HitVoice and builds a script
	 * of viseme and gesture events from the returned timings.
	 */
	public Vector process(String cardID, String utrID, Document xml) throws Exception{
		// Stored before getTiming runs, because the request message is built from them.
		cid = cardID;
		uid = utrID;
		String out;
		String event;
		Vector script = new Vector();
		// Counts BUNSETSU tags seen; starting at -1 makes the first one select bookmark 0, and
		// gesture tags look ahead to bookmark m+1.
		int m = -1;
		Vector eVec = makeEventVec(xml);
		Vector tVec = getTiming(xml);
		String curGes = new String();
		
		System.out.println(" ...got timings");
		
		for(int k=0; k<eVec.size(); k++){
			event = (String) eVec.elementAt(k);
			// Only a token exactly equal to BUNSETSU matches; a tag token carrying attributes
			// matches no branch and is passed over.
			if (event.equals("BUNSETSU")){
				//mark time of viseme
				m++;
				script.addAll(getVisemes(tVec, m));
			}else if(event.equals("/BUNSETSU")){
				// do nothing
			}else if(event.startsWith("GESTURE")){
				//mark start of gesture
				TimeEvent te = getTimeEvent(tVec, m+1);
				curGes = event;
				// A gesture starts at the start time of the bookmark after the current bunsetsu;
				// for example, inside the second bunsetsu (m=1) it uses B02.
				out = "START " + event + " TIME="+te.start;
				System.out.println(out);
				script.addElement(out);
			}else if(event.startsWith("/GESTURE")){
				//mark end of gesture
				TimeEvent te = getTimeEvent(tVec, m+1);
				// The stop line reuses the gesture name remembered from the start tag, with the
				// same next-bookmark time.
				out = "STOP " + curGes + " TIME="+te.start;
				curGes = null; // so that this wont be used
				System.out.println(out);
				script.addElement(out);
			}
		}
		return script;
	}
	
	/**
	 * Emits one START VISEME line for each timing entry from bookmark m to bookmark m+1 inclusive,
	 * by position in reply order; for m=1 this covers B01, any entries between, and B02.
	 */
	public static Vector getVisemes(Vector tVec, int m){	
		//start each viseme node at time mark
		System.out.println("HERE"+m);
		
		Vector result = new Vector();
		int from = getTimeEventNth(tVec, m);
		int to = getTimeEventNth(tVec, m+1);
		for(int i=from; i<to+1; i++){
			TimeEvent ev = (TimeEvent) tVec.elementAt(i);
			String viseme = "START VISEME type="+ev.type + " TIME="+ev.start;
			System.out.println(viseme);
			result.addElement(viseme);
		}
		return result;
	}
	
	/**
	 * Splitting the serialized document on angle brackets makes each tag body and text run a
	 * token. A token starting with W is taken as a word tag, and it and the next two tokens (its
	 * text and closing tag) are skipped, so only the other tags remain, in order.
	 */
	public static Vector makeEventVec(Document xml) {
		Vector vec = new Vector();
		String xmlString = XMLBase.toString(xml);
		StringTokenizer tok = new StringTokenizer(xmlString, "><");
		String token = new String();
		
		while ( tok.hasMoreTokens() == true){			
			token = tok.nextToken();
			if(token.startsWith("W")){
				token = tok.nextToken();
				token = tok.nextToken();		
			}else{
				System.out.println(token);
				vec.addElement(token);
			}			
		}
		return vec;
	}
	

	//////////// Getting the timings and parsing into struct begins ///////////////////////////
	public Vector getTiming(Document xml) throws Exception{
		try{
			System.out.print("[HitVoiceTimingSource] Connecting to HitVoice at "+ TTSHost + ":" + TTSPort + "...");
			// A new connection is opened on every call. A failure is thrown to the caller.
			socket = new Socket(TTSHost, TTSPort);
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "Shift_JIS"));
			in = new InputStreamReader(socket.getInputStream(), "Shift_JIS");
			System.out.println("success!");
			System.out.print("[HitVoiceTimingSource] ");
		} catch (IOException e) {
			System.err.println("failed!!\nIOException: " + e);
			throw e;
		}

		// Receives the bookmarked speech text built from the document.
		StringBuffer output = new StringBuffer();

		getSpeechText(xml, output);	
		Vector timings = getTTSTimings(output.toString());
		return timings;
	}

	// Parses the xml document and builds the bookmarked speech string
	private void getSpeechText(Document xml, StringBuffer output) throws Exception {
	
		Element root = xml.getDocumentElement();
		// getElementsByTagName returns all descendant BUNSETSU elements in document order,
		// whatever their depth.
		NodeList bunsetsuList = root.getElementsByTagName("BUNSETSU");
		for (int i=0; i<bunsetsuList.getLength(); i++) {
			Element bsElement = (Element) bunsetsuList.item(i);
			// Adding 1 makes the first bunsetsu bookmark B01, leaving B00 for the prefix added in
			// getTTSTimings.
			output.append(addBookMark(makeBunsetsuToken(bsElement), i+1));
		}
	}
	
	// Reads a <BUNSETSU> element and builds all word for that Bunsetsu in Kanji.
	private String makeBunsetsuToken(Element bs){
		NodeList wordList = bs.getElementsByTagName("W");
		String out = new String();
		String t = new String();
		
		for (int i=0; i<wordList.getLength(); i++) {
			Element wordElement = (Element) wordList.item(i);

			// Only the first child's value is taken, which is the word's text when that is a
			// single text node.
			t = wordElement.getFirstChild().getNodeValue();
			
			out = out.concat(t);
		}
		return out;
	}	


	/**
	 * For text "ab c" and i=1 the result is abcB01; for i=12 the suffix is B12.
	 */
	private String addBookMark(String text, int i){
		// This uses the default whitespace delimiters, and the whitespace-separated pieces are
		// joined. A blank bunsetsu gets its bookmark alone, so its number has a time too.
		StringTokenizer tok = new StringTokenizer(text);
		if(tok.countTokens()==0){
			// to avoid problem caused by a empty bunsetsu
			return (i<10 ? "B0" : "B") + i;
		}
		StringBuffer buf = new StringBuffer();
		String bk = new String();
		String bunsetsu = tok.nextToken();
		while(tok.hasMoreTokens()) bunsetsu += tok.nextToken();
		
		// if i>=10, directly concat; but if i<10, put 0 in front of it
		if(i<10){
			bk = "B0" + i;
			buf.append(bunsetsu + bk);
		}else{
			bk = "B" + i;
			buf.append(bunsetsu + bk);
		}
		return buf.toString();
	}
	

	private Vector getTTSTimings(String speech) throws Exception {
		BufferedReader reader;
		String fromTTS;
		Vector fromTTSE = new Vector();
		Vector structTTS = new Vector();
		

		// Both streams come from getTiming; if they are unset, nothing is sent and an empty list
		// goes to calTimings.
		if(out != null && in != null) {
			try {
				BufferedWriter writer = new BufferedWriter(out);
				// The layout is cid_uid;B00 followed by the bookmarked text, so B00 marks the
				// point before bookmark B01.
				String msg = cid + "_" + uid + ";B00" + speech;
				System.out.println("Send to TTS: "+ msg);

				writer.write(msg, 0, msg.length());
				writer.newLine();
				writer.flush();

				reader = new BufferedReader(in);
				System.out.println("here1");
				// Reading stops at a line starting with END, which is kept in the list, or at end
				// of stream; calTimings requires exactly two lines.
				while ( (fromTTS = reader.readLine()) != null) {
					fromTTSE.addElement(fromTTS);
					if (fromTTS.startsWith("END")) {
						break;
					}
				}
				System.out.println("here2");
				// The socket is closed both here and on error, so each request uses exactly one
				// connection.
				socket.close();
				System.out.println("SOCKET CLOSED");
			} catch(Exception e) {
				System.out.println("[RealSpeakTimingSrouce] Exception while getting timings" + e);
				socket.close();
				throw e;
			}
		}	
		structTTS = calTimings(fromTTSE);
		return structTTS;
	}

	// Extracts the bookmark timing events from the HitVoice response
	private Vector calTimings(Vector timingSource) throws Exception {
		// Element 0 is read before the size check, so an empty reply list throws here.
		System.out.println("\n" + "******Results from HitVoice****** "+timingSource.elementAt(0));
		String event = new String();
		Vector result = new Vector();
		double startTime=0;
		double end, current = 0;
		
			//check if the response from HitVoice is acceptable
			if (timingSource.size() == 2){
			    String eventString = (String) timingSource.firstElement();
			    System.out.println("eventString: " + eventString);
			    StringTokenizer tok = new StringTokenizer(eventString, " ");
				Vector source = makeTokenList(tok);
				String st = (String) source.firstElement();
				// The first token is the start time in milliseconds.
				startTime = (new Double(st.trim())).doubleValue()/1000; // converting ms into sec;
				current = startTime;
				int i = 1;
				// Tokens alternate between a type and a run of one or more numbers, and the last
				// number in each run is that event's end and the next event's start. For "0 B00
				// 120 B01 450 500 B02 900" this gives B00 0 to 0.12, B01 0.12 to 0.5 and B02 0.5
				// to 0.9.
				while (i < source.size()){	
				    event = (String) source.elementAt(i);
				    TimeEvent te = new TimeEvent();
					te.type = event;
					te.start = current;
					event = (String) source.elementAt(++i);
					String eventP = new String();
					// Only tokens starting with an ASCII digit count as numbers, so the first
					// other token ends the run and becomes the next type.
					while (event.startsWith("0") || event.startsWith("1") || event.startsWith("2")
							|| event.startsWith("3") || event.startsWith("4") || event.startsWith("5")
						|| event.startsWith("6") || event.startsWith("7") || event.startsWith("8")
							|| event.startsWith("9")) {
						eventP = event;
						i++;
					    if(i>=source.size() ){
					        break;
					    }
						event = (String) source.elementAt(i);
					}
					end = (new Double(eventP.trim())).doubleValue()/1000;
					te.end = end;
					result.addElement(te);
					current = end;
				}
			}else{
				System.out.println("Wrong size timingSouce received");
				// Any reply that is not exactly two lines is thrown as an error.
				throw new IOException("Wrong size timingSouce received");
			}
		return result;	
	}
	
	// to change every non-alphanumeric character to a SPACE
	private String formatSpeechString(String speech){
		System.out.println("Speech: "+ speech);
        // Characters are replaced rather than removed, so the length is unchanged;
        // Character.isLetterOrDigit accepts letters of any script, including kana and kanji.
        StringBuffer buf = new StringBuffer(speech);
        for(int i = 0; i < buf.length() ; i++){
        	if(!Character.isLetterOrDigit(buf.charAt(i))){
						buf.setCharAt(i,' ');
					}
				}
				return buf.toString();
		  }


//////////// Mapping of IDs begins ///////////////////////////
		public int mapViseme(int visID) { 
			// Earlier checks win, so 12 gives VISEME_E; any id not listed, such as 14, also gives
			// VISEME_E.
			if (visID == 0) return VISEME_CLOSED;	
			if (visID == 1 || visID == 2 || visID == 3) return VISEME_A;
			if (visID == 4 || visID == 5 || visID == 6 || visID == 12) return VISEME_E;
			if (visID == 7) return VISEME_U;
			if (visID == 8 || visID == 9) return VISEME_O; 
			if (visID == 10 || visID == 11 || visID == 12) return VISEME_DEBUG;
			if (visID == 13) return VISEME_R;
			if (visID == 15 || visID == 19 || visID == 20) return VISEME_D;
			if (visID == 16 || visID == 17) return VISEME_TH;
			if (visID == 18) return VISEME_F;
			if (visID == 21) return VISEME_B;
			return VISEME_E;
		}
		
		public int mapPhonToViseme(int phon){
			
			// Each list of phoneme numbers maps to one viseme constant below; numbers outside
			// every list fall back to VISEME_E.
			if(phon == 1 || phon == 2 || phon== 3 || phon == 4 || phon == 5 || phon == 6 || phon == 7 ||
				phon== 8 || phon== 9)
				return VISEME_CLOSED;
			
			if(phon== 10 || phon== 11 || phon== 12 || phon== 13 || phon== 14 || phon== 15 || phon== 16)
				return VISEME_A;
				
			if(phon==17 || phon==32 || phon==37)
				return VISEME_B;
				
			if(phon==18 || phon==20 || phon==40 || phon==42)
				return VISEME_TH;
				
			if(phon==19 || phon ==25 || phon ==30 || phon ==33 || phon ==48 || phon == 49)
				return VISEME_D;
				
			if(phon==21 || phon==22 || phon==23 || phon==27 || phon==28 || phon==29 || phon==31 ||
				phon==34 || phon==39 || phon==41 || phon ==47)
				return VISEME_E;
				
			if(phon==24 || phon==26 || phon==45)
				return VISEME_F;
				
			if(phon==35 || phon==36)
				return VISEME_O;
				
			if(phon==38 || phon==46)
				return VISEME_R;
				
			if(phon==43 || phon==44)
				return VISEME_OO;
			
			return VISEME_E;
		}
		
		public int mapPhoneme(String phoneme){
			// Comparison is exact and case-sensitive, so "s" gives VISEME_D while "sh" gives
			// VISEME_TH; unknown symbols give VISEME_E.
			if(phoneme.equals("xxx")) return VISEME_DEBUG;
			if(phoneme.equals("uh")||phoneme.equals("@")||phoneme.equals("A")||phoneme.equals("^")||
			   phoneme.equals(">")||phoneme.equals("aI")||phoneme.equals("ai")||phoneme.equals("&") ||
			   phoneme.equals("3r")||phoneme.equals("ei")) return VISEME_A;
			
			if(phoneme.equals("b")||phoneme.equals("m")||phoneme.equals("p")) return VISEME_B;
			
			if(phoneme.equals("jh")||phoneme.equals("d")||phoneme.equals("t")||phoneme.equals("g") ||
				phoneme.equals("n") ||phoneme.equals("N") ||phoneme.equals("k") ||phoneme.equals("s") ||
				phoneme.equals("S")||phoneme.equals("z")||phoneme.equals("T")||phoneme.equals("D") ||
				phoneme.equals("l")||phoneme.equals("Z")) return VISEME_D;
				
			if(phoneme.equals("i:")||phoneme.equals("j")||phoneme.equals("I")||phoneme.equals("ng") ||
				phoneme.equals("i")||phoneme.equals("h")||phoneme.equals("ii")|| 
				phoneme.equals("e")||phoneme.equals("E"))return VISEME_E;
				
			if(phoneme.equals("f")||phoneme.equals("v"))return VISEME_F;
			
			if(phoneme.equals("o")||phoneme.equals("oi")||phoneme.equals("oU")||phoneme.equals("oo")||
				phoneme.equals("aU")||phoneme.equals("au")||phoneme.equals(">i")) return VISEME_O;
				
			if(phoneme.equals("U")||phoneme.equals("uu")||phoneme.equals("u")) return VISEME_OO;
			
			if(phoneme.equals("sh")||phoneme.equals("dh")||phoneme.equals("ch")||phoneme.equals("th")  
	        ||phoneme.equals("tS")||phoneme.equals("ts")||phoneme.equals("dZ")||phoneme.equals("dz"))return VISEME_TH;
	
	        if(phoneme.equals("@@")||phoneme.equals("r")||phoneme.equals("w")||phoneme.equals("9r")) return VISEME_R;
            if(phoneme.equals("#")) return VISEME_CLOSED;
    		return VISEME_E;
		}

		public void printVec(Vector vec){
			String st = new String();

			for(int i=0; i<vec.size(); i++){
				st = (String) vec.elementAt(i);
				System.out.println(st);
			}
		}
		
		/**
		 * Drains the tokenizer into a Vector in order, letting calTimings index tokens by
		 * position.
		 */
		public static Vector makeTokenList(StringTokenizer st){
			Vector TokenList = new Vector();	
			while ( st.hasMoreTokens() == true){
				String token = new String();
				token = st.nextToken();
				TokenList.addElement(token);
			}
			return TokenList;
		}
		//////////////////////////////////////////////////////////////////////
		public static final int WORD = -1;
		public static final int VISEME_CLOSED = 0;
		public static final int VISEME_A = 1;
		public static final int VISEME_O = 2;
		public static final int VISEME_E = 3;
		public static final int VISEME_U = 4;
		public static final int VISEME_OO = 5;
		public static final int VISEME_B = 6;
		public static final int VISEME_D = 7;
		public static final int VISEME_F = 8;
		public static final int VISEME_TH = 9;
		public static final int VISEME_R = 10;
		public static final int VISEME_SMILE = 11;
		public static final int VISEME_DEBUG = 100;

	}
