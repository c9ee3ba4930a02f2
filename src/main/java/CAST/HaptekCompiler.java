/*
 * Converts the lines of a script into timed \setswitch commands for an animation host. Each line
 * goes through genHapCommand. START VISEME lines become viseme switches whose state comes from
 * getVisType's phoneme classes. START and STOP GESTURE lines become switches looked up in the
 * static assocVector, and every other line passes through unchanged. Times in seconds are rounded
 * to whole milliseconds, and gesture lookups only find table entries once the constructor has
 * filled assocVector. The two process overloads run this over a whole script, one writing to a
 * PrintWriter and the other collecting into a list.
 */
package CAST;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class HaptekCompiler {
	private Socket socket;
	private PrintWriter out = null;
	private static String outputDir = "D:\\ipoc\\";
	private String HaptekHost = "localhost";
	private int HaptekPort = 10000;
			
	/**
	 * Parses the table into NVitem entries and appends them to the static assocVector. Each new
	 * instance appends all six entries again, but lookUpGes stops at the first match, so the
	 * repeats do not change its results.
	 */
	public HaptekCompiler()
	{
		// each entry: start/stop, action, hand, type, shape, animation state
		String nvTable[] =
		{
			"START, GESTURE, r, beat, beat1, a",
			"STOP, GESTURE, r, beat, beat1, off",
			
			"START, GESTURE, r, contrast@1, beat1, a",
			"STOP, GESTURE, r, contrast@1, beat1, off",
			
			"START, GESTURE, r, contrast@2, beat1, a",
			"STOP, GESTURE, r, contrast@2, beat1, off"
		};
		
		makeAssocVector(nvTable, assocVector);
	}
	
	/**
	 * Shared by all instances and by the static methods. While it is empty, lookUpGes matches
	 * nothing and falls back to its start-or-stop-plus-type string.
	 */
	public static Vector assocVector = new Vector();
	/**
	 * Inner, non-static class, so instances can only be created through an instance of the
	 * enclosing class; that is why makeNVitem and makeAssocVector are instance methods driven from
	 * the constructor.
	 */
	private class NVitem
	{
		String start_end;
		String act;
		String hand;
		String type;
		String shape;
		String anim_state;
	}
	
	/**
	 * Waits 30 ms, then loads the file as an AudioClip and starts it. Any exception, such as a
	 * missing file, is caught and ignored, so a failure produces no sound and no error.
	 */
	public static void playWavFile(String chosenFile)
	{
		try
		{
			Thread.sleep(30);
			File file = new File(chosenFile);
			AudioClip clip = Applet.newAudioClip(file.toURL());
			clip.play();
		}
		catch (Exception e)
		{	}
	}
	
	
	/**
	 * Writes each generated command followed by CRLF and skips lines for which genHapCommand
	 * returns null. The writer is closed at the end even for an empty script, so the caller must
	 * not write to it afterwards.
	 */
	public static void process(String cid, String uid, Vector scpt, PrintWriter out) 
	{
		String line=new String();
		String output = new String();
		System.out.println("SCRIPT SIZE: " + scpt.size());
		for (int i=0; i<scpt.size(); i++) {
			line = (String)scpt.elementAt(i);
			output = genHapCommand(line);
			if (output != null)
				out.write(output + "\r\n");
		}
		out.close();
	}
	
	
	
	/**
	 * Returns an ArrayList of strings (hap commands)
	 * using the input IPOC Script
	 * */
	public static ArrayList process(String cid, String uid, Vector scpt) 
	{
		String line=new String();
		String output = new String();
		

		
		// Collects non-null commands in script order. An empty script yields an empty list, never
		// null.
		ArrayList outputArray = new ArrayList();
		for (int i=0; i<scpt.size(); i++) {
			line = (String)scpt.elementAt(i);
			output = genHapCommand(line);
			if (output!=null)
			{
				outputArray.add(output);
			}
		}
		return outputArray;
	}
	/**
	 * Dispatches on a case-sensitive prefix. Only START VISEME reaches the viseme path, so a STOP
	 * VISEME line is returned unchanged like any other unmatched line. Only the viseme path can
	 * return null, and a null line throws NullPointerException.
	 */
	public static String genHapCommand(String line) 
	{
		if (line.startsWith("START VISEME")) {
			return genVisemeCommand(line);
		}
		else if (line.startsWith("START GESTURE") || line.startsWith("STOP GESTURE")) {
			return genGesCommand(line);
		}
		else
			return line;
	}
	
	/**
	 * Appends one NVitem per table row, in table order. The order matters because lookUpGes
	 * returns the first entry that matches.
	 */
	public void makeAssocVector(String[] assocList, Vector assocVector)
	{
		String item;
		int i;
		NVitem nvItem;
		for (i=0;i < assocList.length; i++)
		{
			item = assocList[i];
			nvItem = makeNVitem(item);
			assocVector.addElement(nvItem);
		}
	}
	
	/**
	 * Splits on commas and trims each piece. For example, "STOP, GESTURE, r, beat, beat1, off"
	 * gives start_end STOP, act GESTURE, hand r, type beat, shape beat1 and anim_state off. Fewer
	 * than six fields throw NoSuchElementException, and fields past the sixth are ignored.
	 */
	public NVitem makeNVitem(String item)
	{
		StringTokenizer st = new StringTokenizer(item,",");
		NVitem nvi = new NVitem();
		nvi.start_end = st.nextToken().trim();
		nvi.act = st.nextToken().trim();
		nvi.hand = st.nextToken().trim();
		nvi.type = st.nextToken().trim();
		nvi.shape = st.nextToken().trim();
		nvi.anim_state = st.nextToken().trim(); 
		return nvi;
	}
			
	/**
	 * Scans assocVector in order, comparing five fields with case-sensitive equals. The first full
	 * match gives "switch= <shape> state= <anim_state>"; for example, START, GESTURE, r, beat,
	 * beat1 gives "switch= beat1 state= a". With no match it returns the start/stop word and the
	 * type, e.g. "STOP contrast@3".
	 */
	public static String lookUpGes(String se, String act, String hand, String type, String shape)
	{
		String id;
		String state;
		NVitem item;
		int i;
		for (i=0;i< assocVector.size(); i++)
		{
			item = (NVitem)assocVector.elementAt(i);
			if (item.start_end.equals(se) && (item.act.equals(act)) && (item.hand.equals(hand)) && (item.type.equals(type)) && (item.shape.equals(shape)))
			{
				id = item.shape;
				state = item.anim_state;
				return  "switch= "+ id + " state= " + state;
			}
		}
		return se + " " + type;
	}

	private static String genGesCommand(String line) 
	{
		  //gesture=start/end+action+hand+shape+state+type+time, attributes in the order XMLBase.toString writes them
		StringTokenizer st = new StringTokenizer(line);
		// The line needs at least seven whitespace-separated tokens or nextToken throws
		// NoSuchElementException; the fifth, the state, is read only to reach the type and time.
		String se = st.nextToken(); // this is START or STOP
		String act = st.nextToken(); // this is gesture or something else
		String hand = st.nextToken();
		String sp = st.nextToken();
		String state = st.nextToken();
		String ty = st.nextToken();
		String tm = st.nextToken();
		int h = hand.length();
		int t = ty.length();
		int s = sp.length();
		// Strips fixed-width wrappers: six leading characters and the last one from hand and type,
		// and seven leading characters and the last one from shape. For a token hand="r" of length
		// 8, substring(6, 7) gives r. A token shorter than its wrapper throws
		// StringIndexOutOfBoundsException.
		String gesCommand = lookUpGes(se,act,hand.substring(6,h-1),ty.substring(6,t-1),sp.substring(7,s-1));
		// Drops the first five characters of the time token and parses the rest as seconds, so
		// time=0.25 gives 0.25, which rintTime turns into 250. A non-numeric remainder throws
		// NumberFormatException.
		double dtime = new Double(tm.substring(5)).doubleValue();
		int time = rintTime(dtime);
		System.out.println(time+" \\setswitch ["+gesCommand+"]");
		// Yields, for example, 250 \setswitch [switch= beat1 state= a]. The same text has just
		// been printed to standard output.
		return time+" \\setswitch ["+gesCommand+"]";
		
	}

	private static String genGesStopCommand(String line) 
	{
		return line;
	}
	
	private static String genVisemeCommand(String line) 
	{
		String output = new String();
		
		StringTokenizer st = new StringTokenizer(line);
		st.nextToken(); // throwing "START"
		st.nextToken(); // throwing "VISEME"
		// The third token carries the phoneme after five leading characters, and the fourth
		// carries the time in the same form genGesCommand reads. Fewer than four tokens throw
		// NoSuchElementException.
		String ty = st.nextToken();
		String tm = st.nextToken();
		String phoneme = ty.substring(5);
		String type;
		double dtime;
		int time;
		// Phonemes starting with "B", and "xxx", for which getVisType returns null, give null,
		// which both process methods skip.
		if (!phoneme.startsWith("B") && getVisType(phoneme) != null) {
			type = getVisType(phoneme);
			dtime = new Double(tm.substring(5)).doubleValue();
			time = rintTime(dtime);
			System.out.println(time+" \\setswitch [switch= visemes state= "+type+"]");
			// Every viseme uses the single switch named visemes, with the class from getVisType as
			// its state.
			output = time + " \\setswitch [switch= visemes state= "+type+"]";
		}
		else {
			output = null;			
		}
		
		return output;
	}
	
	/**
	 * Converts seconds to whole milliseconds with Math.rint, which rounds ties to the even
	 * integer, so a product of 2.5 gives 2 and 3.5 gives 4. The double-to-int cast clamps values
	 * beyond the int range to Integer.MAX_VALUE or Integer.MIN_VALUE.
	 */
	private static int rintTime(double time)
	{
		int rt;
		rt = (int)Math.rint(time*1000.0);
		return rt;
	}
	
	
	/**
	 * Classifies a phoneme string as aa, neutral, uw, eh or ow by exact comparison against five
	 * lists, checked in that order, so the first list containing the string wins. Any string in no
	 * list keeps the initial neutral. The explicit neutral list therefore only changes the result
	 * for a string that also appears in a later list.
	 */
	public static String getVisType(String phon) 
	{
		// visemes: neutral, eh, ow, aa, uw
		
		String type="neutral";
		// Checked before the lists. genVisemeCommand treats this null as the signal to emit
		// nothing for the line.
		if (phon.equals("xxx")) return null;
		
		else if (phon.equals("\uff71")||phon.equals("\uff94")||phon.equals("\uff9c")||phon.equals("\uff76")||phon.equals("\uff77\uff6c")||phon.equals("\uff78\uff67")
				||phon.equals("\uff7b")||phon.equals("\uff7c\uff6c")||phon.equals("\uff7d\uff67")||phon.equals("\uff80")||phon.equals("\uff81\uff6c")||phon.equals("\uff82\uff67")
				||phon.equals("\uff85")||phon.equals("\uff86\uff6c")||phon.equals("\uff87\uff67")||phon.equals("\uff8a")||phon.equals("\uff8b\uff6c")||phon.equals("\uff8c\uff67")||phon.equals("\uff8f")
				||phon.equals("\uff90\uff6c")||phon.equals("\uff91\uff67")||phon.equals("\uff97")||phon.equals("\uff98\uff6c")||phon.equals("\uff99\uff67")||phon.equals("\uff76\uff9e")
				||phon.equals("\uff77\uff9e\uff6c")||phon.equals("\uff78\uff9e\uff67")||phon.equals("\uff76\uff9f")||phon.equals("\uff77\uff9f\uff6c")||phon.equals("\uff78\uff9f\uff67")||phon.equals("\uff7b\uff9e")
				||phon.equals("\uff7c\uff9e\uff6c")||phon.equals("\uff7d\uff9e\uff67")||phon.equals("\uff80\uff9e")||phon.equals("\uff83\uff9e\uff6c")||phon.equals("\uff84\uff9e\uff69\uff67")||phon.equals("\uff8a\uff9e")
				||phon.equals("\uff8b\uff9e\uff6c")||phon.equals("\uff8c\uff9e\uff67")||phon.equals("\uff8a\uff9f")||phon.equals("\uff8b\uff9f\uff6c")||phon.equals("\uff8c\uff9f\uff67")||phon.equals("\uff8b\uff9f%")
				||phon.equals("\uff83\uff6c")||phon.equals("\uff84\uff69\uff67")||phon.equals("\uff73\uff9e\uff67")||phon.equals("\uff73\uff9e\uff6c")||phon.equals("\uff73\uff9e\uff69\uff67")||phon.equals("\uff8c\uff6c")
				)
			type="aa";
		
		else if (phon.equals("\uff72")||phon.equals("\uff73\uff68")||phon.equals("\uff77")||phon.equals("\uff78\uff68")||phon.equals("\uff77%")||phon.equals("\uff7c")
				||phon.equals("\uff7d\uff69\uff68")||phon.equals("\uff7c%")||phon.equals("\uff81")||phon.equals("\uff82\uff68")||phon.equals("\uff81%")||phon.equals("\uff86")
				||phon.equals("\uff87\uff68")||phon.equals("\uff8b")||phon.equals("\uff8c\uff68")||phon.equals("\uff8b%")||phon.equals("\uff90")||phon.equals("\uff91\uff68")
				||phon.equals("\uff98")||phon.equals("\uff99\uff68")||phon.equals("\uff77\uff9e")||phon.equals("\uff78\uff9e\uff68")||phon.equals("\uff77\uff9f")||phon.equals("\uff78\uff9f\uff68")
				||phon.equals("\uff7c\uff9e")||phon.equals("\uff7d\uff9e\uff69\uff68")||phon.equals("\uff83\uff9e\uff68")||phon.equals("\uff84\uff9e\uff69\uff68")||phon.equals("\uff8b\uff9e")||phon.equals("\uff8c\uff9e\uff68")
				||phon.equals("\uff8b\uff9f")||phon.equals("\uff8c\uff9f\uff68")||phon.equals("\uff83\uff68")||phon.equals("\uff84\uff69\uff68")||phon.equals("\uff73\uff9e\uff68")||phon.equals("\uff73\uff9e\uff69\uff68")
				||phon.equals("\uff7d\uff68")||phon.equals("\uff7d\uff9e\uff68")
				)
			type="neutral";
		
		else if (phon.equals("\uff73")||phon.equals("\uff95")||phon.equals("\uff78")||phon.equals("\uff77\uff6d")||phon.equals("\uff78%")||phon.equals("\uff7d")
				||phon.equals("\uff7c\uff6d")||phon.equals("\uff7d%")||phon.equals("\uff7c\uff6d%")||phon.equals("\uff82")||phon.equals("\uff81\uff6d")||phon.equals("\uff82%")
				||phon.equals("\uff87")||phon.equals("\uff86\uff6d")||phon.equals("\uff8c")||phon.equals("\uff8b\uff6d")||phon.equals("\uff8c%")||phon.equals("\uff91")
				||phon.equals("\uff90\uff6d")||phon.equals("\uff99")||phon.equals("\uff98\uff6d")||phon.equals("\uff78\uff9e")||phon.equals("\uff77\uff9e\uff6d")||phon.equals("\uff78\uff9f")
				||phon.equals("\uff77\uff9f\uff6d")||phon.equals("\uff7d\uff9e")||phon.equals("\uff7c\uff9e\uff6d")||phon.equals("\uff84\uff9e\uff69")||phon.equals("\uff83\uff9e\uff6d")||phon.equals("\uff8c\uff9e")
				||phon.equals("\uff8b\uff9e\uff6d")||phon.equals("\uff8c\uff9f")||phon.equals("\uff8b\uff9f\uff6d")||phon.equals("\uff8c\uff9f%")||phon.equals("\uff84\uff69")||phon.equals("\uff83\uff6d")
				||phon.equals("\uff73\uff9e")||phon.equals("\uff73\uff9e\uff6d")||phon.equals("\uff8c\uff6d")
				)
			type="uw";
		
		else if (phon.equals("\uff74")||phon.equals("\uff72\uff6a")||phon.equals("\uff73\uff6a")||phon.equals("\uff79")||phon.equals("\uff77\uff6a")||phon.equals("\uff78\uff6a")
				||phon.equals("\uff7e")||phon.equals("\uff7c\uff6a")||phon.equals("\uff7d\uff6a")||phon.equals("\uff83")||phon.equals("\uff81\uff74")||phon.equals("\uff82\uff6a")
				||phon.equals("\uff88")||phon.equals("\uff86\uff6a")||phon.equals("\uff87\uff6a")||phon.equals("\uff8d")||phon.equals("\uff8b\uff6a")||phon.equals("\uff8c\uff6a")
				||phon.equals("\uff92")||phon.equals("\uff90\uff6a")||phon.equals("\uff91\uff6a")||phon.equals("\uff9a")||phon.equals("\uff98\uff6a")||phon.equals("\uff99\uff6a")
				||phon.equals("\uff79\uff9e")||phon.equals("\uff77\uff9e\uff6a")||phon.equals("\uff78\uff9e\uff6a")||phon.equals("\uff79\uff9f")||phon.equals("\uff77\uff9f\uff6a")||phon.equals("\uff78\uff9f\uff6a")
				||phon.equals("\uff7e\uff9e")||phon.equals("\uff7c\uff9e\uff6a")||phon.equals("\uff7d\uff9e\uff6a")||phon.equals("\uff83\uff9e")||phon.equals("\uff83\uff9e\uff68\uff6a")||phon.equals("\uff84\uff9e\uff69\uff6a")
				||phon.equals("\uff8d\uff9e")||phon.equals("\uff8b\uff9e\uff6a")||phon.equals("\uff8c\uff9e\uff6a")||phon.equals("\uff8d\uff9f")||phon.equals("\uff8b\uff9f\uff6a")||phon.equals("\uff8c\uff9f\uff6a")
				||phon.equals("\uff83\uff68\uff6a")||phon.equals("\uff84\uff69\uff6a")||phon.equals("\uff73\uff9e\uff6a")||phon.equals("\uff73\uff9e\uff68\uff6a")||phon.equals("\uff73\uff9e\uff69\uff6a")||phon.equals("\uff8c\uff68\uff6a")
				)
			type="eh";
		
		else if (phon.equals("\uff75")||phon.equals("\uff96")||phon.equals("\uff73\uff6b")||phon.equals("\uff7a")||phon.equals("\uff77\uff6e")||phon.equals("\uff78\uff6b")
				 ||phon.equals("\uff7f")||phon.equals("\uff7c\uff6e")||phon.equals("\uff7d\uff6b")||phon.equals("\uff84")||phon.equals("\uff81\uff6e")||phon.equals("\uff82\uff6b")
				 ||phon.equals("\uff89")||phon.equals("\uff86\uff6e")||phon.equals("\uff87\uff6b")||phon.equals("\uff8e")||phon.equals("\uff8b\uff6e")||phon.equals("\uff8c\uff6b")
				 ||phon.equals("\uff93")||phon.equals("\uff90\uff6e")||phon.equals("\uff91\uff6b")||phon.equals("\uff9b")||phon.equals("\uff98\uff6e")||phon.equals("\uff99\uff6b")
				 ||phon.equals("\uff7a\uff9e")||phon.equals("\uff77\uff9e\uff6e")||phon.equals("\uff78\uff9e\uff6b")||phon.equals("\uff7a\uff9f")||phon.equals("\uff77\uff9f\uff6e")||phon.equals("\uff78\uff9f\uff6b")
				 ||phon.equals("\uff7f\uff9e")||phon.equals("\uff7c\uff9e\uff6e")||phon.equals("\uff7d\uff9e\uff6b")||phon.equals("\uff84\uff9e")||phon.equals("\uff83\uff9e\uff6e")||phon.equals("\uff84\uff9e\uff69\uff6b")
				 ||phon.equals("\uff8e\uff9e")||phon.equals("\uff8b\uff9e\uff6e")||phon.equals("\uff8c\uff9e\uff6b")||phon.equals("\uff8e\uff9f")||phon.equals("\uff8b\uff9f\uff6e")||phon.equals("\uff8c\uff9f\uff6b")
				 ||phon.equals("\uff83\uff6e")||phon.equals("\uff84\uff69\uff6b")||phon.equals("\uff73\uff9e\uff6b")||phon.equals("\uff73\uff9e\uff6e")||phon.equals("\uff73\uff9e\uff69\uff6b")||phon.equals("\uff8c\uff6e")
				)
			type="ow";
		
		return type;
	}
}
