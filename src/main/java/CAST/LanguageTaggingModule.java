/*
 * Sends text to a language-tagging server and assembles the replies into one XML document. process
 * splits the input on '/' characters and sends each piece over a new socket through
 * processMessage. Each reply is wrapped as an UTTERANCE numbered from 1, all inside a DATA root
 * that XMLBase parses. The server address is held in static fields set by the constructor, so an
 * instance must be created before the static process is called.
 */
package CAST;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;


public class LanguageTaggingModule {
    /**
     * Static, so the most recently constructed instance sets the address for every caller.
     */
    public static String mServer = new String();
	public static int mPort;
	/**
	 * Shared reply buffer that processMessage resets at the start and at the end.
	 */
	public static String output = new String();
	
	public LanguageTaggingModule(String server, int port) {
		mServer = server;
		mPort = port;
	}
	
	public static Document process(String message) throws Exception { 
			
		String knpOut = new String("<?xml version=\"1.0\" encoding=\"utf-8\"?><DATA>");
		String currentToken = new String();
		String annotation = new String();
		int utteranceID = 1;
		
		
		// The delimiter set is the single character '/', so each run between slashes is sent as a
		// separate utterance and empty runs are skipped.
		StringTokenizer st = new StringTokenizer(message, "//");
		
		while(st.hasMoreTokens()){
			currentToken = new String(st.nextToken());
			annotation = processMessage(currentToken, utteranceID);
			knpOut = knpOut + annotation;
			utteranceID++;
		}
		knpOut = knpOut + "</DATA>";		
		System.out.println("outputFromKNP: " + knpOut);
		Document lgDoc = XMLBase.createXMLS(knpOut);
		return lgDoc;
	}

	
	public static String processMessage(String message, int uID){
		String outputAll = new String();
		String replacement = new String();
		output = "";
		try {
			Socket socket = new Socket(mServer, mPort);
			// Requests go out in EUC-JP, while replies are decoded as UTF-8.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "euc-jp"));
			writer.write(message, 0, message.length());
			writer.newLine();
			writer.flush();

			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String fromServer;
			// Reading stops at an END line, which is not kept, or at end of stream.
			while ( (fromServer = reader.readLine()) != null) {
				if (fromServer.equals("END")) break;
				// Reply lines are joined with no separator into the shared static buffer, which is
				// cleared before the request and after the reply is wrapped.
				output = output.concat(fromServer);	
				}
			socket.close();
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Usage:java HostAddress hostname");
			System.exit(-1);
		} catch (UnknownHostException e) {
			System.err.println("Host not found");
			System.exit(-1);
		} catch (SocketException e) {
			System.err.println("Socket Error in LTM");
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			System.err.println("IO Error");
			System.exit(-1);
		}
		replacement = "<UTTERANCE UID=" + '"' + uID + '"' + ">";
		// The first 11 characters, the length of <UTTERANCE>, are dropped and replaced by a tag
		// carrying the UID; for example, uID 2 gives <UTTERANCE UID="2">. A reply shorter than 11
		// characters throws here.
		outputAll = replacement.concat(output.substring(11));
		output = "";
		return outputAll;
	}

	/**
	 * Collects the remaining tokens in order, as the helper of the same name in
	 * HitVoiceTimeScheduler does.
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
	
	public static void main(String args[]) throws Exception{
		String test =  new String("<?xml version=\"1.0\" encoding=\"utf-8\"?><UTTERANCE><BUNSETSU ID=\"0\" DP=\"1D\" FTS=\"BGH:今日-+-SM:今日:9128152*****9128120*****9128013*****-+-文頭-+-時間-+-強時間-+-抽象-+-外の関係-+-ハ-+-読点-+-助詞-+-体言-+-係:未格-+-提題-+-区切:3-5-+-RID:1232-+-主題表現\"><W POS=\"名詞\" LEM=\"今日\">今日</W><W POS=\"助詞\" LEM=\"は\">は</W><W POS=\"特殊\" LEM=\"，\">，</W></BUNSETSU><BUNSETSU ID=\"1\" DP=\"-1D\" FTS=\"BGH:天気-+-SM:天気:31120100****-+-文末-+-抽象-+-句点-+-体言-+-用言:判-+-レベル:C-+-区切:5-5-+-ID:（文末）-+-RID:112-+-提題受:30-+-主節-+-先行詞候補\"><W POS=\"名詞\" LEM=\"天気\">天気</W><W POS=\"判定詞\" LEM=\"だ\">です</W><W POS=\"特殊\" LEM=\"．\">．</W></BUNSETSU></UTTERANCE>");
	
		 // The instance is created only so its constructor sets the static server and port from
		 // the first two arguments.
		 new LanguageTaggingModule(args[0], Integer.parseInt(args[1]));
		 process(test);
	}
}
