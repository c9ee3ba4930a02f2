/*
 * Turns a linguistic-analysis XML Document, made of UTTERANCE elements holding BUNSETSU elements
 * that hold W words, into gesture markup. makeBunsetsuVec copies each utterance into a Vector of
 * BunsetsuInfo, and annotate turns every bunsetsu into a Datum of 0/1 features using prefix, tag
 * and dependency tests. decideGesture then applies single-bunsetsu rules and rules on adjacent
 * pairs, recording gesture start and end points in gesList. createGesXML writes every bunsetsu's
 * words, wrapping the flagged stretches in GESTURE elements. All of this state is held in static
 * vectors, so the steps must run in that order, and process and process2 reset the vectors around
 * each run.
 */
package CAST;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All working state lives in static vectors filled by process or process2 and cleared by resetVars
 * before and after each call, so one call's results depend only on its own input.
 */
public class AgentBehaviorSelectionModule{

    /**
     * Holds one BUNSETSU element. sId is the enclosing UTTERANCE's UID and bId its ID attribute.
     * dependency is its DP attribute, an integer target id followed by one type letter, such as
     * 3D, 7P or -1D. tagString is its FTS attribute, and text joins the text of its W children.
     */
    public static class BunsetsuInfo{
	public int sId; 		//sentence id
	public int bId;			//chunk id
	public String dependency;	//dependency
	public String text;		//bunsetsu
	public String tagString;	//tags
	public Vector wordVec;		//word information vector
    }
 
    /**
     * Holds one W element, filled from its POS and LEM attributes and from the value of its first
     * child node.
     */
    public static class WordInfo{
	public String wPOS;	//POS
	public String wLEM;	//lemma
	public String word;	//word
    }
 
    /**
     * Each element is the Vector of BunsetsuInfo for one UTTERANCE, in document order. annotate
     * and createGesXML both walk it.
     */
    public static Vector utteranceVec = new Vector(); 	//information of every sentence
 
    /**
     * Holds the features annotate computes for one bunsetsu, each 0 or 1. paraST is only ever set
     * to 1 by changeDataParaST, and paraPlus1 is only written when some bunsetsu depends on this
     * one, so both otherwise stay at the int default 0.
     */
    public static class Datum{
	public int sId; 	//sentence id
	public int bId; 	//chunk id
	public String dependency; //current chunk->dependent chunk
	public String text;	//chunk
	public int emph;	//emphasize eg) totemo, kanarazu, hontouni
	public int emphFL;	//emphasize fl
	public int emphDP; 	//emphasize dp from
	public int wh;		//who where when what why how
	public int whFL;	//wh fl
	public int whDP;	//wh dp from
	public int whBF;	//wh dp from
	public int numWord;	//numberic words
	public int mainYougen;
	public int mainTaigen;
	public int subConjYougen;
	public int subConjTaigen;
	public int to;
	public int hobunTo;
	public int keifuku;
	public int toMainYougen;
	public int toMainTaigen;
	public int toSubConjYougen;
	public int toSubConjTaigen;
	public int towa;
	public int wa;
	public int ga;
	public int wo;
	public int ni;
	public int teidai;
	public int para;
	public int paraST;
	public int paraPlus1;
	public int kakariNo;
	public int taigen;
	public int yougen;
	public int yougenDou;
	public int old_new;
	public int cue; 	//cue word
	public int cueFL;	//cue fl
	public int cueDP;	//cue dependency form
	public int dmst;    //demonstration
    }

    /**
     * Records that a word, compared later by its lemma, appeared in sentence sId, bunsetsu bId.
     * checkHistory2 appends one such record per word.
     */
    public static class HistoryItem{
	public int sId;
	public int bId;
	public WordInfo wd;
    }
 
    /**
     * Grows across every utterance of one run, because initTaiYou leaves it alone and only
     * resetLingInfo replaces it.
     */
    public static Vector wordHistory = new Vector();

    /**
     * Describes one gesture boundary. data is the bunsetsu it falls on and type the rule that made
     * it (mod, Cor, Wh, Wo, Cue, Num, Deictic or GazeAtObj). flag holds the rule's counter as
     * text, and start_end is srt, end or srt-end.
     */
    public static class GesInfo{
	public Datum data;
	public String type;
	public String flag;
	public String start_end;
    }

    /**
     * Filled by decideGesture through addGesList in dataSet order. createGesXML reads a filtered
     * copy of it.
     */
    public static Vector gesList = new Vector();

    /**
     * Holds the attribute values createGesXML writes on a GESTURE element.
     */
    public static class GesShape{
	public String hand;
	public String type;
	public String shape;
	public String state;
    }
	
    /**
     * Per-utterance role sets built by drawTree and emptied by initTaiYou before each utterance.
     * They hold the main and subordinate yougen and taigen bunsetsu, and, in the to* vectors,
     * every bunsetsu that depends on one of them directly or through a chain.
     */
    public static Vector mainYougensAll = new Vector();
    public static Vector mainTaigensAll = new Vector();
    public static Vector subConjYougensAll = new Vector();
    public static Vector subConjTaigensAll = new Vector();
    public static Vector toMainYougensAll = new Vector();
    public static Vector toMainTaigensAll = new Vector();
    public static Vector toSubConjYougensAll = new Vector();
    public static Vector toSubConjTaigensAll = new Vector();
    /**
     * Holds one Datum per bunsetsu across all utterances, in utterance then bunsetsu order.
     * findDatum, getDependTo and changeDataParaST search it by sId and bId.
     */
    public static Vector dataSet = new Vector();

    /**
     * Replaces the vectors rather than clearing them, so a Vector a caller still holds from an
     * earlier run keeps its contents.
     */
    private static void resetVars(){
	utteranceVec = new Vector();
	dataSet = new Vector();
	gesList = new Vector();
	resetLingInfo();
    }

    /**
     * Unlike initTaiYou, also replaces wordHistory, so the seen-word history starts empty for each
     * run.
     */
    private static void resetLingInfo(){
	wordHistory = new Vector();
	mainYougensAll = new Vector();
	mainTaigensAll = new Vector();
	subConjYougensAll = new Vector();
	subConjTaigensAll = new Vector();
	toMainYougensAll = new Vector();
	toMainTaigensAll = new Vector();
	toSubConjYougensAll = new Vector();
	toSubConjTaigensAll = new Vector();
    }
	
	
    /*
     * input linguistic information document
     * ch by ch. make lingistic features. 
     * output gesture information XML
     *
     */

   public static Document process(Document lngTag) throws Exception{
	System.out.println("\n*****Processing in Agent Behavior Selection Module(P1)*****\n");
       resetVars();
       Element root = lngTag.getDocumentElement();
       NodeList utteranceList = root.getElementsByTagName("UTTERANCE");
       for (int i=0; i<utteranceList.getLength(); i++){
	   Element utteranceElement =(Element)utteranceList.item(i);
	   // UID must be an integer string, or parseInt throws and the whole call fails. The value
	   // becomes sId of every bunsetsu in this utterance.
	   int utteranceNum = Integer.parseInt(utteranceElement.getAttribute("UID"));
	   Vector v1 = new Vector();
	   //make bunsetsu vector for each utterance
	   v1 = makeBunsetsuVec(utteranceElement, utteranceNum);
	   //add each utterance represented with vector into utteranceVec
	   utteranceVec.add(v1);
       }
       // The order is required. annotate fills dataSet from utteranceVec, decideGesture reads
       // dataSet to fill gesList, and createGesXML reads both gesList and utteranceVec.
       annotate(utteranceVec);
       decideGesture();
        printGesVecT();
       // createGesXML writes all utterances inside one UTTERANCE element; here that is wrapped in
       // a DATA root behind an XML declaration.
       String gesXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><DATA>"+createGesXML(utteranceVec)+"</DATA>";
       Document gesDoc =  XMLBase.createXMLS(gesXML);
       // The static vectors accumulate during a call. They are cleared before it too, so a call
       // that threw leaves nothing for the next one.
       resetVars();
       return gesDoc;
   }

   /**
    * Runs the same steps as process but returns the XML text itself instead of a Document built
    * from it.
    */
   public static String process2(Document lngTag) throws Exception{
	System.out.println("\n*****Processing in Agent Behavior Selection Module(P2)*****\n");
       resetVars();
       Element root = lngTag.getDocumentElement();
       NodeList utteranceList = root.getElementsByTagName("UTTERANCE");
       for (int i=0; i<utteranceList.getLength(); i++){
	   Element utteranceElement =(Element)utteranceList.item(i);
	   int utteranceNum = Integer.parseInt(utteranceElement.getAttribute("UID"));
	   Vector v1 = new Vector();
	   //make bunsetsu vector for each utterance
	   v1 = makeBunsetsuVec(utteranceElement, utteranceNum);
	   //add each utterance represented with vector into utteranceVec
	   utteranceVec.add(v1);
       }
       annotate(utteranceVec);
       decideGesture();
       printGesVecT();
       String gesXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><DATA>"+createGesXML(utteranceVec)+"</DATA>";
       // gesXML is already a complete String at this point, so clearing the static vectors cannot
       // change what is returned.
       resetVars();
       return gesXML;
   }

   /**
    * Returns a new Vector holding a subsequence of gesList, so the caller's vector is never
    * modified. The first entry is kept whatever its start_end, since pg.data starts out null.
    */
   public static Vector GesListSanityCheck(Vector gesList){
       Vector out = new Vector();
       GesInfo g = new GesInfo();
       GesInfo pg = new GesInfo();
       // For example, from (s1,b2,mod,srt), (s1,b3,mod,end), (s1,b3,Wh,srt-end) the third entry is
       // dropped because b3 is not after b3. Likewise Deictic and GazeAtObj on one bunsetsu keep
       // only the Deictic entry, since it was added first.
       for(int i=0; i<gesList.size(); i++){
	   g = (GesInfo)gesList.elementAt(i);
	   if(pg.data == null){
	       out.add(g);
	       pg = g;
	   }
	   else{
	       // An entry is dropped unless it lies after the last kept entry's bunsetsu and closes
	       // the gesture that entry opened ("end" after "srt") or opens one when none is open, so
	       // createGesXML can consume every kept entry and close every GESTURE.
	       if(g.data.sId < pg.data.sId ||
		  (g.data.sId == pg.data.sId && g.data.bId <= pg.data.bId) ||
		  g.start_end.equals("end") != pg.start_end.equals("srt")){
	       }
	       else{
		   out.add(g);
		   pg = g;
	       }
	   }
       }
       System.out.println("Sanity List: "+out.size());
       return out;
   }   

   /**
    * The output has one BUNSETSU element per bunsetsu. Each run of bunsetsu from a kept srt entry
    * to the next end entry sits inside a GESTURE element, and a srt-end entry wraps a single
    * bunsetsu.
    */
   public static String createGesXML(Vector utteranceVec){
       // Every utterance of the run lands in this one element, whose UID is always 1.
       String output = "<UTTERANCE UID=\"1\">";
       Vector gesList_m = gesList;
       GesInfo gi = new GesInfo();
       // The filtered list is a fresh Vector, so the removeElementAt calls below consume it
       // without touching gesList.
       gesList_m = GesListSanityCheck(gesList_m);
       if(gesList_m.size() > 0 ){
	   // gi is read only while gesList_m is non-empty, which is what the isEmpty test in the loop
	   // guarantees.
	   gi = (GesInfo)gesList_m.elementAt(0);
       }
       for(int i=0; i<utteranceVec.size(); i++){
	   Vector uttr = (Vector)(utteranceVec.elementAt(i));
	   for(int j=0; j<uttr.size(); j++){
	       BunsetsuInfo bunsetsu =(BunsetsuInfo) uttr.elementAt(j);
	       // The head of gesList_m is consumed only when it names the current sentence and
	       // bunsetsu, so entries must come in bunsetsu order, at most one per bunsetsu, as
	       // GesListSanityCheck leaves them.
	       if(!gesList_m.isEmpty() &&
		  bunsetsu.sId == gi.data.sId &&
		  bunsetsu.bId == gi.data.bId){
		   GesShape ges = selectGes(gi);
		   // With entries (s1,b0,srt) and (s1,b1,end), bunsetsu 0 opens the GESTURE with its
		   // attributes and its own BUNSETSU. Bunsetsu 1 then adds its BUNSETSU and the closing
		   // tag.
		   if(gi.start_end.equals("srt-end")){
		       output += "<GESTURE hand=\""+ges.hand+"\" type=\""+ges.type+
			   "\" shape=\""+ges.shape+"\" state=\""+ges.state+"\"><BUNSETSU>"+
			   generateWordString(bunsetsu.wordVec)+"</BUNSETSU></GESTURE>"; 
		   }
		   else if(gi.start_end.equals("srt")){
		       output += "<GESTURE hand=\""+ges.hand+"\" type=\""+ges.type+
			   "\" shape=\""+ges.shape+"\" state=\""+ges.state+"\"><BUNSETSU>"+
			   generateWordString(bunsetsu.wordVec)+"</BUNSETSU>"; 
		   }
		   else{
		       output += "<BUNSETSU>"+generateWordString(bunsetsu.wordVec)+"</BUNSETSU></GESTURE>";
		   }
		   // Moving to the next entry only after a match is what lets one linear pass over the
		   // bunsetsu line up with the ordered entry list.
		   gesList_m.removeElementAt(0);
		   if(!gesList_m.isEmpty()){
		   gi = (GesInfo)gesList_m.elementAt(0);
		   }
	       }
	       else{
		   output += "<BUNSETSU>"+generateWordString(bunsetsu.wordVec)+"</BUNSETSU>";
	       }
	   }
       }
       System.out.println(output+"</UTTERANCE>");
       return output+"</UTTERANCE>";
   }
    
   /**
    * shapeSearch as written returns a GesShape whose fields are all null, so the shape is null
    * here and only the fallbacks below set hand, shape and state. For a Num entry, typeSearch
    * gives beat and the result is r, beat1, a. A contrast or empty type keeps all three null.
    */
   private static GesShape selectGes(GesInfo gi){
       GesShape gs = new GesShape();
       gs = shapeSearch(gi.data.text);
       gs.type = typeSearch(gi.type);
       //for contract type (Cor): conjuction word such as yet, but, however
       if(gs.shape != null &&
	  gs.shape.equals("contrast")){
	   // Appending the flag, as in contrast@1, is reached only when shapeSearch reports the
	   // contrast shape.
	   gs.type = "contrast@"+gi.flag;	   
       }
       if(gs.shape == null &&
	  gs.type.equals("beat")){
	   gs.hand = "r";
	   gs.shape = "beat1";
	   gs.state = "a";
       }
       if(gs.shape == null &&
	  gs.type.equals("pointing")){
	   gs.hand = "NA";
	   gs.shape = "NA";
	   gs.state = "NA";
       }
	if(gs.shape == null &&
	   gs.type.equals("GazeAtObj")){
	    gs.hand = "NA";
	    gs.shape = "NA";
	    gs.state = "NA";
	    //pointing + Gaze
	}
	System.out.println("HAND: "+gs.hand+" TYPE: "+gs.type+
			   " SHAPE: "+gs.shape+" STATE: "+gs.state);
	return gs;
    }

       /**
        * Returns a new GesShape with every field left null.
        */
       private static GesShape shapeSearch(String text){
	   GesShape gs = new GesShape();
	   return gs;
       }

    /**
     * Maps a rule name from addGesList to a gesture type. mod, Wh, Wo, Cue and Num all give beat,
     * Cor gives contrast and Deictic gives pointing. Any other name yields the empty string.
     */
    private static String typeSearch(String type){
	String output = new String();
	if(type.equals("Cor")){
	    output = "contrast";
	}
	else if(type.equals("mod")){
	    output= "beat";
	}
	else if(type.equals("Wh")){
	    output = "beat";
	}
	else if(type.equals("Wo")){
	    output = "beat";
	}
	else if(type.equals("Cue")){
	    output = "beat";
	}
	else if(type.equals("Num")){
	    output = "beat";
	}
	else if(type.equals("Deictic")){
	    output = "pointing";
	}
	else if(type.equals("GazeAtObj")){
	    output = "GazeAtObj";
	}
	return output;
    }
	
    /**
     * Concatenates one W element per word in order. The values are escaped so that a word or lemma
     * holding markup characters cannot break the XML that process parses afterwards.
     */
    public static String generateWordString(Vector words){
	String out=new String();
	for(int i=0; i<words.size(); i++){
	    WordInfo wordObj = (WordInfo)words.elementAt(i);
	    out += "<W POS=\""+escape(wordObj.wPOS)+"\" LEM=\""+
		escape(wordObj.wLEM)+"\">"+escape(wordObj.word)+"</W>"; 
	}
	return out;
    }

    /**
     * The ampersand must be replaced first. Otherwise the ampersands produced for the other
     * characters would be escaped a second time, turning less-than into &amp;lt;.
     */
    private static String escape(String text){
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    /**
     * Empties the eight role vectors in place before each utterance, so the role flags annotate
     * sets come only from that utterance's own drawTree pass.
     */
    public static void initTaiYou(){
	mainYougensAll.removeAllElements();
	mainTaigensAll.removeAllElements();
	subConjYougensAll.removeAllElements();
	subConjTaigensAll.removeAllElements();
	toMainYougensAll.removeAllElements();
	toMainTaigensAll.removeAllElements();
	toSubConjYougensAll.removeAllElements();
	toSubConjTaigensAll.removeAllElements();
    }

    /**
     * Pairs each datum with the one before it, but only when both share a sentence, and then
     * applies the single-bunsetsu rules. So for any bunsetsu, its pair entries precede its own
     * single entries in gesList.
     */
    public static void decideGesture(){
	System.out.println("***** decide Gesture *****");
	Datum cdata = new Datum();
	for(int i = 0; i < dataSet.size(); i++){
	    Datum data = (Datum)dataSet.elementAt(i);
	    // cdata starts as a blank Datum whose flags are all 0. A first datum with sId 0 is
	    // therefore paired with it, but no pair rule can fire, and cdata is never null here.
	    if(cdata != null &&
	       cdata.sId == data.sId){
		applyMrules(cdata, data);
	    }
	    applySrules(data);
	    cdata = data;
	}
    }
    
    /**
     * d1 is the bunsetsu before d2 in the same sentence. The to/hobunTo rules mark d1 as the start
     * and d2 as the end of a mod gesture, and the parallel rule does the same with Cor.
     */
    public static void applyMrules(Datum d1, Datum d2){
	// m and p restart at 0 on each call, so every flag this method writes, including in its
	// recursive call, is 1.
	int m=0;
	int p=0;
	//SECOND-to(focus)-HOBUN-FIRST(current)
	if(d1.to == 1 && 
	   d2.hobunTo == 1 && 
	   d2.keifuku == 1){
	    m++;
	    addGesList(d1, "mod", m, "srt");
	    addGesList(d2, "mod", m, "end");
	}
	else if (d1.to == 1 && 
		 d2.hobunTo == 1){
	    m++;
	    addGesList(d1, "mod", m, "srt");
	    addGesList(d2, "mod", m, "end");
	    //what is the word which depend to d2
	    Datum d3 = new Datum();
	    d3 = getDependTo(d2);
	    if(d3 != null){
		addGesList(d3, "mod", m, "srt-end");
	    }
	}
	//SECOND <- FIRST(current)
	if(d1.paraST == 1 && 
	   d2.para == 1){
	    // The DP value splits into its last character and the number before it. For 7P, k is 2,
	    // depType is P and depOnNum is 7.
	    int k = d2.dependency.length();
	    String depType = d2.dependency.substring(k-1, k);
	    String depOn = d2.dependency.substring(0, k-1);
	    int depOnNum = Integer.parseInt(depOn);
	    if(depType.equals("P")){
		p++;
		addGesList(d1, "Cor", p, "srt");
		addGesList(d2, "Cor", p, "end");
		// The call then re-checks the pair ending at the P target, bunsetsu 6 and 7 in the example
		// above, so a chain of parallel phrases is marked one pair at a time.
		applyMrules(findDatum(d2.sId, depOnNum-1), 
			    findDatum(d2.sId, depOnNum));
	    }
	}
    }

    /**
     * Each counter starts at 0 and is raised at most once, so every flag written here is 1. One
     * datum can receive several srt-end entries, but GesListSanityCheck keeps only the first for
     * each bunsetsu.
     */
    public static void applySrules(Datum d){
	int wh=0;
	int wo=0;
	int cue=0;
	int n = 0;
	int dctc=0;
	if(d.wh == 1){
	    wh++;
	    addGesList(d, "Wh", wh, "srt-end");
	}
	if(d.wo == 1){
	    wo ++;
	    addGesList(d, "Wo", wo, "srt-end");
	}
	if(d.cue == 1){
	    cue++;
	    addGesList(d, "Cue", cue, "srt-end");
	}
	if (d.numWord == 1){
	    n ++;
	    addGesList(d, "Num", n, "srt-end");
	}

		//What is IT ? -> deictic+gaze at object
	if (d.dmst == 1){
	    //与えられた発話文に登場するモノをAgentが注視する
	    dctc++;
	    // Both entries fall on the same bunsetsu, so after filtering only the Deictic one reaches
	    // the output.
	    addGesList(d, "Deictic", dctc, "srt-end");
	    addGesList(d, "GazeAtObj", dctc, "srt-end");
	}
    }

    /**
     * Does a linear search of dataSet and returns the first Datum with both ids matching, or null
     * if there is none.
     */
    public static Datum findDatum(int sId, int bId){
	for(int i=0; i<dataSet.size(); i++){
	    Datum item = (Datum)dataSet.elementAt(i);
	    if (item.sId == sId &&
		item.bId == bId){
		return item;
	    }
	}
	return null;
    }
    
    /**
     * Takes the number in front of the DP type letter as a bId and looks within the same sentence.
     * A -1D target matches nothing, so the method prints a notice and returns null.
     */
    public static Datum getDependTo(Datum d){
	int k = d.dependency.length();
	String depOn = d.dependency.substring(0,k-1);
	int depOnNum = Integer.parseInt(depOn);
	for(int i=0; i <dataSet.size(); i++){
	    Datum item = (Datum)dataSet.elementAt(i);
	    if(item.sId == d.sId &&
	       item.bId == depOnNum){
		return item;
	    }
	}
	System.out.println("Can't find depend to");
	return null;
    }

    //gesList: type, id, start(end)
    public static void addGesList(Datum data, String type,
				  int id, String se){
				  GesInfo gi = new GesInfo();
				  gi.data = data;
				  gi.type = type;
				  String ids = Integer.toString(id);
				  gi.flag = ids;
				  gi.start_end = se;
				  gesList.add(gi);
			      }

    // utteranceVec:
    // uttrs(id#) [bnsts(id#)[words[POS; LEM; word]] 
    // [features[main_yougen; ...]]
    public static void annotate(Vector utteranceVec){
	//utteranceVec: utterance <- vector of vector
	for(int i=0; i<utteranceVec.size(); i++){
	    Vector utterance = (Vector)utteranceVec.elementAt(i);
	    //initialize taiyou for an utterance
	    initTaiYou();
	    drawTree(utterance);
	    //bunsetsu: bunsetsu <- vector of word
	    for(int j=0; j<utterance.size(); j++){
		BunsetsuInfo b = (BunsetsuInfo)utterance.elementAt(j);
		//data: an object keeping information on a bunsetsu
		Datum data = new Datum();
		data.sId = b.sId;
		data.bId = b.bId;
		data.dependency = b.dependency;
		data.text = b.text;
		checkEmph(data, b);
		checkEmphFL(data, utterance, b);
		checkEmphDP(data, utterance, b);
		checkWh(data, b);
		checkWhFL(data, utterance, b);
		checkWhDP(data, utterance, b);
		checkWhDPfrom(data, utterance, b);
		checkNumWord(data, b);
		checkMainYougen(data, b);
		checkMainTaigen(data, b);
		checkSubConjYougen(data, b);
		checkSubConjTaigen(data, b);
		checkToMainYougen(data, b);
		checkToMainTaigen(data, b);
		checkToSubConjYougen(data, b);
		checkToSubConjTaigen(data, b);
		checkTo(data, b);
		checkHobunTo(data, b);
		checkKeifuku(data, b);
		checkTowa(data, b);
		checkWa(data, b);
		checkGa(data, b);
		checkWo(data, b);
		checkNi(data, b);
		checkTeidai(data, b);
		checkPara(data, utterance, b);
		checkParaST(utterance, b);
		checkFromParaSeq(data, utterance, b);
		checkKakariNo(data, b);
		checkTaigen(data, b);
		checkYougenDou(data, b);
		checkHistory(data, utterance, b);
		checkCue(data, b);
		checkCueFL(data, utterance, b);
		checkCueDP(data, utterance, b);
		checkDemonstrative(data, b);
		// The datum is added only after all its checks, so checkParaST from a later bunsetsu can
		// still mark it, while its own pass cannot.
		dataSet.add(data);
	    }
	}
	printDataSet();
    }

    /**
     * Sorts each bunsetsu by judgeTY. A yougen whose DP is -1D is a main yougen, and any other
     * yougen is subordinate. A taigen that depends directly on the last bunsetsu is a main taigen,
     * and any other taigen is subordinate. Every bunsetsu depending on it, at any depth, joins the
     * matching to* vector.
     */
    public static void drawTree(Vector utterance){
	int lastBS=0;
	// lastBS is a position, but isDependingFromTo compares it with a bId. The main-taigen test
	// therefore expects ids numbered 0 to size-1 in order.
	lastBS = utterance.size() - 1;
	for(int i=0; i<utterance.size(); i++){
	    BunsetsuInfo item = (BunsetsuInfo)utterance.elementAt(i);
	    int ty = -1;
	    //ty == 0 -> yougen; ty == 1 -> taigen
	    ty = judgeTY(item.tagString);
	    if(ty == 0){
		if(item.dependency.equals("-1D")){
		    mainYougensAll.add(item);
		    Vector toMainYougens = new Vector();
		    toMainYougens = findDependFromAll(toMainYougens, utterance, item.bId);
		    toMainYougensAll.addAll(toMainYougens);
		}
		else{
		    subConjYougensAll.add(item);
		    Vector toSubConjYougens = new Vector();
		    toSubConjYougens = findDependFromAll(toSubConjYougens, utterance, item.bId);
		    toSubConjYougensAll.addAll(toSubConjYougens);
		}
	    }
	    else if(ty == 1){
		if(isDependingFromTo(utterance, item.bId, lastBS)){
		    mainTaigensAll.add(item);
		    Vector toMainTaigens = new Vector();
		    toMainTaigens = findDependFromAll(toMainTaigens, utterance, item.bId);
		    toMainTaigensAll.addAll(toMainTaigens);
		}
		else{
		    subConjTaigensAll.add(item);
		    Vector toSubConjTaigens = new Vector();
		    toSubConjTaigens = findDependFromAll(toSubConjTaigens, utterance, item.bId);
		    toSubConjTaigensAll.addAll(toSubConjTaigens);
		}
	    }
	}
    }
    
    /**
     * Sets emph when the bunsetsu text starts with one of eleven fixed prefixes, the same list
     * checkEmph2 tests. Because text joins the words' surface forms, the test looks at the first
     * word or words.
     */
    public static void checkEmph(Datum data, BunsetsuInfo bs){
	int emph =0;
	// emph rules
	if(bs.text.startsWith("非常に") ||
	   bs.text.startsWith("大変") ||
	   bs.text.startsWith("必ず") ||
	   bs.text.startsWith("常に") ||
	   bs.text.startsWith("特に") ||
	   bs.text.startsWith("当然") ||
	   bs.text.startsWith("全然") ||
	   bs.text.startsWith("極めて") ||
	   bs.text.startsWith("本当に") ||
	   bs.text.startsWith("すごく") ||
	   bs.text.startsWith("いつも")){
	    emph = 1;
	}
	data.emph =  emph;
    }

    /**
     * Looks at the bunsetsu whose bId is one less than this one's. For bId 0 there is none, so
     * emphFL stays 0.
     */
    public static void checkEmphFL(Datum data, Vector utterance, BunsetsuInfo bs){
	// emph first level
	int emphFL = 0;
	BunsetsuInfo bf;
	int currentBid = bs.bId;
	bf = getBunsetsu(utterance, currentBid-1);
	if(bf != null &&
	   checkEmph2(bf) == 1){
	    emphFL= 1;
	}
	data.emphFL = emphFL;
    }
    
    /**
     * Sets emphDP when any bunsetsu depending directly on this one passes checkEmph2.
     */
    public static void checkEmphDP(Datum data, Vector utterance, BunsetsuInfo bs){
	// emph dependency from
	int emphDP = 0;
	Vector vc = findDependFrom(utterance, bs.bId);
	for(int i=0; i<vc.size(); i++){
	    BunsetsuInfo item = (BunsetsuInfo)vc.elementAt(i);
	    if(checkEmph2(item) == 1){
		emphDP = 1;
		data.emphDP = emphDP;
		break;
	    }
	}
	data.emphDP = emphDP;
    }
    
    public static int checkEmph2(BunsetsuInfo bs){
	if(bs.text.startsWith("非常に") ||
	   bs.text.startsWith("大変") ||
	   bs.text.startsWith("必ず") ||
	   bs.text.startsWith("常に") ||
	   bs.text.startsWith("特に") ||
	   bs.text.startsWith("当然") ||
	   bs.text.startsWith("全然") ||
	   bs.text.startsWith("極めて") ||
	   bs.text.startsWith("本当に") ||
	   bs.text.startsWith("すごく") ||
	   bs.text.startsWith("いつも")){
	    return 1;
	}
	else{
	    return 0;
	}
    }

    /**
     * Each branch pairs a text prefix with a required FTS tag. The いつ branch uses equals, so the
     * whole text must match, not just its start. checkWh2 applies the same five tests.
     */
    public static void checkWh(Datum data, BunsetsuInfo bs){
	int wh =0;
	if((bs.text.startsWith("どう") ||
	    bs.text.startsWith("どの")) &&
	   findTag("副詞形態指示詞",bs.tagString)){
	    wh = 1;
	}
	else if ((bs.text.startsWith("どんな") ||
		  bs.text.startsWith("どういう")) &&
		 findTag("連体詞形態指示詞",bs.tagString)){
	    wh = 1;
	}
	else if ((bs.text.startsWith("どこ") ||
		  bs.text.startsWith("だれ")) &&
		 findTag("指示詞",bs.tagString)){
	    wh = 1;
	}
	else if (bs.text.equals("いつ") &&
		 findTag("時間",bs.tagString)){
	    wh = 1;
	}
	else if ((bs.text.startsWith("何") ||
		  bs.text.startsWith("いくつ")) &&
		 findTag("数量", bs.tagString)){
	    wh = 1;
	}
	data.wh = wh;
    }

    /**
     * Sets whFL from the bunsetsu with the previous bId. It is 0 at bId 0.
     */
    public static void checkWhFL(Datum data, Vector utterance, BunsetsuInfo bs){
	int whFL = 0;
	BunsetsuInfo bf;
	int currentBid = bs.bId;
	bf = getBunsetsu(utterance, currentBid-1);
	if(bf != null &&
	   checkWh2(bf)){
	    whFL = 1;
	}
	data.whFL = whFL;
    }
    
    /**
     * Sets whDP when any direct dependent of this bunsetsu passes checkWh2.
     */
    public static void checkWhDP(Datum data, Vector utterance, BunsetsuInfo bs){
	int whDP = 0;
	Vector vc = findDependFrom(utterance, bs.bId);
	for(int i=0; i<vc.size(); i++){
	    BunsetsuInfo item = (BunsetsuInfo)vc.elementAt(i);
	    if(checkWh2(item)){
		whDP = 1;
		data.whDP = whDP;
		break;
	    }
	}
	data.whDP = whDP;
    }

    /**
     * Tests the bunsetsu this one depends on and stores the result in whBF. A -1D dependency has
     * no target, so the flag stays 0.
     */
    public static void checkWhDPfrom(Datum data, Vector utterance, BunsetsuInfo bs){
	int whDPfrom =0;
	BunsetsuInfo b2;
	b2 = findDependTo(utterance, bs);
	if(b2 != null &&
	   checkWh2(b2)){
	    whDPfrom = 1;
	}
	data.whBF = whDPfrom;
    }

    public static boolean checkWh2(BunsetsuInfo bs){
	if((bs.text.startsWith("どう") ||
	    bs.text.startsWith("どの")) &&
	   findTag("副詞形態指示詞",bs.tagString)){
	    return true;
	}
	else if((bs.text.startsWith("どんな") ||
		 bs.text.startsWith("どういう")) &&
		findTag("連体詞形態指示詞",bs.tagString)){
	    return true;
	}
	else if((bs.text.startsWith("どこ") ||
		 bs.text.startsWith("だれ")) &&
		findTag("指示詞",bs.tagString)){
	    return true;
	}
	else if(bs.text.equals("いつ") &&
		findTag("時間",bs.tagString)){
	    return true;
	}
	else if((bs.text.startsWith("何") ||
		 bs.text.startsWith("いくつ")) &&
		findTag("数量",bs.tagString)){
	    return true;
	}
	else{
	    return false;
	}
    }

    public static void checkNumWord(Datum data, BunsetsuInfo bs){
	if (findTag("数量", bs.tagString)){
	    data.numWord = 1;
	}
	else{
	    data.numWord = 0;
	}
    }

    /**
     * contains relies on equals, which BunsetsuInfo does not override, so it matches only the same
     * instance. These flags hold because drawTree stored the very objects annotate is iterating.
     */
    public static void checkMainYougen(Datum data, BunsetsuInfo bs){
	if(mainYougensAll.contains(bs)){
	    data.mainYougen = 1;
	}
	else{
	    data.mainYougen  = 0;
	}
    }

    public static void checkMainTaigen(Datum data, BunsetsuInfo bs){
	if(mainTaigensAll.contains(bs)){
	    data.mainTaigen = 1;
	}
	else{
	    data.mainTaigen  = 0;
	}
    }
    
    public static void checkSubConjYougen(Datum data, BunsetsuInfo bs){
	if(subConjYougensAll.contains(bs)){
	    data.subConjYougen = 1;
	}
	else{
	    data.subConjYougen  = 0;
	}
    }

    public static void checkSubConjTaigen(Datum data, BunsetsuInfo bs){
	if(subConjTaigensAll.contains(bs)){
	    data.subConjTaigen = 1;
	}
	else{
	    data.subConjTaigen  = 0;
	}
    }

    public static void checkToMainYougen(Datum data, BunsetsuInfo bs){
	if(toMainYougensAll.contains(bs)){
	    data.toMainYougen = 1;
	}
	else{
	    data.toMainYougen = 0;
	}
    }
    
    public static void checkToMainTaigen(Datum data, BunsetsuInfo bs){
	if(toMainTaigensAll.contains(bs)){
	    data.toMainTaigen = 1;
	}
	else{
	    data.toMainTaigen = 0;
	}
    }
    
    public static void checkToSubConjYougen(Datum data, BunsetsuInfo bs){
	if(toSubConjYougensAll.contains(bs)){
	    data.toSubConjYougen = 1;
	}
	else{
	    data.toSubConjYougen = 0;
	}
    }
    
    public static void checkToSubConjTaigen(Datum data, BunsetsuInfo bs){
	if(toSubConjTaigensAll.contains(bs)){
	    data.toSubConjTaigen = 1;
	}
	else{
	    data.toSubConjTaigen = 0;
	}
    }

    /**
     * This and the single-tag checks after it set a flag when the FTS string holds a token exactly
     * equal to the tag. Because findTag compares whole tokens, the ト test does not match a token
     * such as 補文ト.
     */
    public static void checkTo(Datum data, BunsetsuInfo bs){
	if(findTag("ト",bs.tagString)){
	    data.to = 1;
	}
	else{
	    data.to = 0;
	}
    }

    public static void checkHobunTo(Datum data, BunsetsuInfo bs){
	if(findTag("補文ト", bs.tagString)){
	    data.hobunTo = 1;
	}
	else{
	    data.hobunTo = 0;
	}
    }

    public static void checkKeifuku(Datum data, BunsetsuInfo bs){
	if(findTag("形副名詞",bs.tagString)){
	    data.keifuku = 1;
	}
	else{
	    data.keifuku = 0;
	}
    }

    public static void checkTowa(Datum data, BunsetsuInfo bs){
	if(findTag("トハ",bs.tagString)){
	    data.towa = 1;
	}
	else{
	    data.towa = 0;
	}
    }

    public static void checkWa(Datum data, BunsetsuInfo bs){
	if(findTag("ハ",bs.tagString)){
	    data.wa = 1;
	}
	else{
	    data.wa = 0;
	}
    }

    public static void checkGa(Datum data, BunsetsuInfo bs){
	if(findTag("ガ", bs.tagString)){
	    data.ga = 1;
	}
	else{
	    data.ga = 0;
	}
    }

    public static void checkWo(Datum data, BunsetsuInfo bs){
	if(findTag("ヲ", bs.tagString)){
	    data.wo = 1;
	}
	else{
	    data.wo = 0;
	}
    }

    public static void checkNi(Datum data, BunsetsuInfo bs){
	if(findTag("ニ", bs.tagString)){
	    data.ni = 1;
	}
	else{
	    data.ni = 0;
	}
    }

    public static void checkTeidai(Datum data, BunsetsuInfo bs){
	if(findTag("提題", bs.tagString)){
	    data.teidai = 1;
	}
	else{
	    data.teidai = 0;
	}
    }

    /**
     * A bunsetsu counts as parallel when its own DP ends in P, or when some direct dependent's DP
     * ends in P. With bunsetsu 2 at 4P, both bunsetsu 2 and bunsetsu 4 get para 1.
     */
    public static void checkPara(Datum data, Vector utterance, BunsetsuInfo  bs){
	int k = bs.dependency.length();
	String depType = bs.dependency.substring(k-1, k);
	if(depType.equals("P")){
	    data.para = 1;
	}
	else if(findWith(utterance, bs)){
	    data.para = 1;
	}
	else{
	    data.para = 0;
	}
    }

    /**
     * Applies the same test as checkPara but returns it instead of writing a Datum.
     */
    public static boolean checkPara2(Vector utterance, BunsetsuInfo  bs){
	int k = bs.dependency.length();
	String depType = bs.dependency.substring(k-1, k);
	if(depType.equals("P")){
	    return true;
	}
	else if(findWith(utterance, bs)){
	    return true;
	}
	else{
	    return false;
	}
    }

    /**
     * When bs is parallel, walks back through immediate predecessors that each depend on the next
     * and sets paraST on their Datum. With bunsetsu 3 at 5P, bunsetsu 2 at 3D and bunsetsu 1 at
     * 2D, bunsetsu 2 and 1 are marked.
     */
    public static void checkParaST(Vector utterance, BunsetsuInfo bs){
	Vector seq = new Vector();
	if(checkPara2(utterance, bs)){
	    seq = findKakariSeq(seq, utterance, bs);
	}
	for(int i=0; i<seq.size(); i++){
	    BunsetsuInfo item = (BunsetsuInfo)seq.elementAt(i);
	    changeDataParaST(bs.sId, item.bId, 1);
	}
    }

    /**
     * Sets paraST on every Datum in dataSet with matching ids. It can reach only bunsetsu whose
     * Datum annotate has already added.
     */
    public static void changeDataParaST(int sId, int bId, int value){
	for(int i=0; i<dataSet.size(); i++){
	    Datum item =(Datum)dataSet.elementAt(i); 
	    if(item.sId == sId &&
	       item.bId == bId){
		item.paraST = value;
	    }
	}
    }
    
    /**
     * Each direct dependent overwrites paraPlus1, so the last one in utterance order decides it.
     * It is 1 only when that dependent is the immediately preceding bunsetsu, has type D and is
     * parallel.
     */
    public static void checkFromParaSeq(Datum data, Vector utterance, BunsetsuInfo bs){
	Vector df = new Vector();
	df = findDependFrom(utterance, bs.bId);
	for(int i=0; i< df.size(); i++){
	    BunsetsuInfo item = (BunsetsuInfo)df.elementAt(i);
	    int k = item.dependency.length();
	    String depType = item.dependency.substring(k-1, k);
	    if(item.bId == bs.bId - 1 &&
	       depType.equals("D") &&
	       checkPara2(utterance, item)){
		data.paraPlus1 = 1;
	    }
	    else{
		data.paraPlus1 = 0;
	    }
	}
    }
    
    public static void checkKakariNo(Datum data, BunsetsuInfo bs){
	if(findTag("係:ノ格", bs.tagString)){
	    data.kakariNo = 1;
	}
	else{
	    data.kakariNo = 0;
	}
    }

    /**
     * Any judgeTY result other than 1, including -1, is counted as yougen.
     */
    public static void checkTaigen(Datum data, BunsetsuInfo bs){
	if(judgeTY(bs.tagString) == 1){
	    data.taigen = 1;
	    data.yougen = 0;
	}
	else{
	    data.taigen = 0;
	    data.yougen = 1;
	}
    }

    public static void checkYougenDou(Datum data, BunsetsuInfo bs){
	if(findTag("用言:動", bs.tagString)){
	    data.yougenDou = 1;
	}
	else{
	    data.yougenDou = 0;
	}
    }

    /**
     * old_new is 1 when every word's lemma was already seen and 0 when at least one is new. A
     * bunsetsu with no words has no new items and gets 1.
     */
    public static void checkHistory(Datum data, Vector utterance, BunsetsuInfo bs){
	int newItems =0;
	newItems = checkHistory2(utterance, bs);
	if(0 < newItems){
	    data.old_new = 0;
	}
	else{
	    data.old_new = 1;
	}
    }

    /**
     * Checks each word against a window one sentence wide and then records the word itself. So a
     * lemma repeated within the same bunsetsu or sentence counts as already seen on its second
     * occurrence.
     */
    public static int checkHistory2(Vector utterance, BunsetsuInfo bs){
	Vector v = bs.wordVec;
	int newItems = 0;
	for(int i=0; i<v.size(); i++){
	    WordInfo wd = (WordInfo)v.elementAt(i);
	    HistoryItem out2 = checkWordHistory2(bs.sId, 1, wd);
	    if(out2 == null){
		newItems++;
	    }
	    HistoryItem hi = new HistoryItem();
	    hi.sId = bs.sId;
	    hi.bId = bs.bId;
	    hi.wd = wd;
	    wordHistory.add(hi);
	}
	return newItems;
    }
    
    /**
     * Scans the whole history, without a sentence window, and returns the first entry with the
     * same lemma, or null.
     */
    public static HistoryItem checkWordHistory(WordInfo wd){
	String m_lemma = wd.wLEM;
	for(int i=0; i<wordHistory.size(); i++){
	    HistoryItem item = (HistoryItem)wordHistory.elementAt(i);
	    WordInfo h_wd = item.wd;
	    String h_lemma = h_wd.wLEM;
	    if(m_lemma.equals(h_lemma)){
		return item;
	    }
	}
	return null;
    }

    /**
     * Sentence 3 with winSize 1 searches only entries from sentences 2 and 3, comparing lemmas by
     * equals.
     */
    public static HistoryItem checkWordHistory2(int currentSt, int winSize, WordInfo wd){
	String m_lemma = wd.wLEM;
	Vector findFrom = getWordHistory(currentSt, winSize);
	for(int i=0; i<findFrom.size(); i++){
	    HistoryItem item = (HistoryItem)findFrom.elementAt(i);
	    WordInfo h_wd = item.wd;
	    String h_lemma = h_wd.wLEM;
	    if(m_lemma.equals(h_lemma)){
		return item;
	    }
	}
	return null;
    }
    
    /**
     * Returns true only for an exact match with one of six part-of-speech names.
     */
    public static boolean isFunctionWd(String cat){
	if(cat.equals("助詞") || 
	   cat.equals("特殊")||
	   cat.equals("助動詞") ||
	   cat.equals("接頭辞") ||
	   cat.equals("接尾辞") ||
	   cat.equals("指示詞")
	       ){
	    return true;
	}
	else{
	    return false;
	}
    }

    /**
     * The range is inclusive at both ends. stID 5 with winSize 1 returns entries from sentences 4
     * and 5, in the order they were recorded.
     */
    public static Vector getWordHistory(int stID, int winSize){
	Vector result = new Vector();
	for(int i=0; i<wordHistory.size(); i++){
	    HistoryItem item = (HistoryItem)wordHistory.elementAt(i);
	    if(item.sId <= stID &&
	       item.sId >= stID - winSize){
		result.add(item);
	    }
	}
	return result;
    }

    /**
     * Sets cue when the text starts with one of thirteen fixed prefixes, the same list checkCue2
     * tests.
     */
    public static void checkCue(Datum data, BunsetsuInfo bs){
	int cue = 0;
	if(bs.text.startsWith("例えば") ||
	   bs.text.startsWith("では") ||
	   bs.text.startsWith("やっぱり") ||
	   bs.text.startsWith("したがって") ||
	   bs.text.startsWith("そこで") ||
	   bs.text.startsWith("やはり") ||
	   bs.text.startsWith("要するに") ||
	   bs.text.startsWith("さらに") ||
	   bs.text.startsWith("まず") ||
	   bs.text.startsWith("だから") ||
	   bs.text.startsWith("ただし") ||
	   bs.text.startsWith("逆に") ||
	   bs.text.startsWith("それでは")){
	    cue = 1;
	}
	data.cue = cue;
    }

      public static int checkCue2(BunsetsuInfo bs){
	if(bs.text.startsWith("例えば") ||
	   bs.text.startsWith("では") ||
	   bs.text.startsWith("やっぱり") ||
	   bs.text.startsWith("したがって") ||
	   bs.text.startsWith("そこで") ||
	   bs.text.startsWith("やはり") ||
	   bs.text.startsWith("要するに") ||
	   bs.text.startsWith("さらに") ||
	   bs.text.startsWith("まず") ||
	   bs.text.startsWith("だから") ||
	   bs.text.startsWith("ただし") ||
	   bs.text.startsWith("逆に") ||
	   bs.text.startsWith("それでは")){
	    return 1;
	}
	return 0;
    }

    /**
     * Tests only the bunsetsu with the previous bId. It is 0 at bId 0.
     */
    public static void checkCueFL(Datum data, Vector utterance, BunsetsuInfo bs){
	int cueFL = 0;
	BunsetsuInfo bf;
	int currentBid = bs.bId;
	bf = getBunsetsu(utterance, currentBid - 1);
	if(bf != null &&
	   checkCue2(bf) == 1){
	    cueFL = 1;
	}
	data.cueFL = cueFL;
    }

    /**
     * Sets cueDP only when the immediately preceding bunsetsu both depends on this one and is a
     * cue.
     */
    public static void checkCueDP(Datum data, Vector utterance, BunsetsuInfo bs){
	int cueDP = 0;
	Vector vc = findDependFrom(utterance, bs.bId);
	for(int i=0; i<vc.size(); i++){
	    BunsetsuInfo item = (BunsetsuInfo)vc.elementAt(i);
	    if(item.bId == bs.bId -1 &&
	       checkCue2( item) == 1){
		cueDP = 1;
	    }
	}
	data.cueDP = cueDP;
    }

    /**
     * Requires both a demonstrative text prefix and one of two demonstrative tags. applySrules
     * turns this flag into Deictic and GazeAtObj entries.
     */
    public static void checkDemonstrative(Datum data, BunsetsuInfo bs){
	int dmst = 0;
	if((bs.text.startsWith("これ") ||
	    bs.text.startsWith("この")) &&
	   (findTag("指示詞",bs.tagString) ||
	    findTag("連体詞形態指示詞",bs.tagString))){
	    dmst = 1;
	}
	data.dmst = dmst;
    }

    //return 1: taigen
    //return 0: yougen
    //return -1: other
    public static int judgeTY(String tagString){
	if(findTag("体言", tagString) &&
	   !findTag("非主題", tagString) &&
	   !findTagStartsWith("用言", tagString)){
	    return 1;
	}
	else if (findTag("補文", tagString) &&
		 !findTag("非主題", tagString) &&
		 !findTag("体言", tagString)){
	    return 1;
	}
	else if (findTagStartsWith("用言", tagString)){
	    return 0;
	}
	else{
	    return -1;
	} 
    }
    
    /**
     * Appends to out, depth first, each immediate predecessor that depends on the current
     * bunsetsu, then that predecessor's own predecessor. The nearest one comes first.
     */
    public static Vector findKakariSeq(Vector out, Vector utterance, BunsetsuInfo bs){
	Vector df = new Vector();
	df =findDependFrom(utterance, bs.bId);
	for(int i=0; i<df.size(); i++){	
	    BunsetsuInfo item = (BunsetsuInfo)df.elementAt(i);
	    if(item.bId == bs.bId -1){
		out.add(item);
		findKakariSeq(out, utterance, item);
	    }
	}
	return out;
    }
    
    /**
     * Returns the direct dependents of bId in utterance order. Every DP in the utterance must
     * start with an integer, or parseInt throws.
     */
    public static Vector findDependFrom(Vector utterance, int bId){
	Vector out = new Vector();
	BunsetsuInfo item;
	String itemDependency;
	for(int i=0; i<utterance.size(); i++){
	    item = (BunsetsuInfo)utterance.elementAt(i);
	    itemDependency = item.dependency; 
	    int k = itemDependency.length();
	    int fromTarget = Integer.parseInt(itemDependency.substring(0,k-1));
	    if(bId == fromTarget){
		out.add(item);
	    }
	}
	return out;
    }

    /**
     * Collects dependents at every depth, depth first, into out. The DP links must form a tree; a
     * cycle would recurse without end.
     */
    public static Vector findDependFromAll(Vector out, Vector utterance, int bId){
	BunsetsuInfo item;
	String itemDependency;
	for(int i=0; i<utterance.size(); i++){
	    item = (BunsetsuInfo)utterance.elementAt(i);
	    itemDependency = item.dependency; 
	    int k = itemDependency.length();
	    int fromTarget = Integer.parseInt(itemDependency.substring(0,k-1));
	    if(bId == fromTarget){
		out.add(item);
		findDependFromAll(out, utterance, item.bId);
	    }
	}
	return out;
    }
    // int targetId is matched with BunsetsuInfo.bId
    public static BunsetsuInfo findDependTo(Vector utterance, BunsetsuInfo bs){
	//in case of java integer: rad[39] -> real number 39
	String d = bs.dependency;
	int k = d.length();
	int targetId = Integer.parseInt(d.substring(0,k-1)); 
	for(int i=0; i<utterance.size(); i++){
	    BunsetsuInfo item =(BunsetsuInfo)utterance.elementAt(i);
	    if(targetId == item.bId){
		return item;
	    }
	}
	return null;
    }

    /**
     * Reports whether bunsetsu from depends directly on the one with bId to. A -1D dependency or a
     * missing target gives false.
     */
    public static boolean isDependingFromTo(Vector utterance, int from, int to){
	BunsetsuInfo realBS, fromBS;
	fromBS = getBunsetsu(utterance, from);
	realBS = findDependTo(utterance, fromBS);
	if(realBS != null && realBS.bId == to){
	    return true;
	}
	else{
	    return false;
	}
    }
	
    /**
     * Does a linear search by bId and returns null when no bunsetsu matches, which the FL checks
     * treat as no feature.
     */
    public static BunsetsuInfo getBunsetsu(Vector utterance, int bId){
	for(int i=0; i<utterance.size(); i++){
	    BunsetsuInfo item = (BunsetsuInfo)utterance.elementAt(i);
	    if (bId == item.bId){
		return item;
	    }
	}
	return null;
    }

    // findWith:
    // finding bunsetsu uttered or written with another bunsetsu
    // target bunsetsu -> bunsetsu: P 
    public static boolean findWith(Vector utterance, BunsetsuInfo bs){
	    Vector vec = findDependFrom(utterance, bs.bId);
	    if(!vec.isEmpty()){
		BunsetsuInfo item;
		String idependType = new String();
		for(int i=0; i<vec.size(); i++){
		    item = (BunsetsuInfo)vec.elementAt(i);
		    int k = item.dependency.length();
		    idependType = item.dependency.substring(k-1,k);
		    if(idependType.equals("P")){
			return true;
		    }
		}
	    }
	    return false;
    }

    /**
     * The delimiter argument is a set of characters, so tags split on every minus and every plus.
     * A+B-C yields A, B and C. A colon is not a delimiter, so 係:ノ格 stays one token.
     */
    public static boolean findTag(String target, String tags){
	StringTokenizer st = new StringTokenizer(tags, "-+-");
	Vector v1 = makeTokenList(st);
	for(int i=0; i<v1.size(); i++){
	    String item = (v1.elementAt(i)).toString();
	    if(item.equals(target)){
		return true;
	    }
	}
	return false;
    }

    /**
     * Uses the same tokenizing as findTag but matches any token that begins with target, so 用言
     * matches 用言:動.
     */
    public static boolean findTagStartsWith(String target, String tags){
	StringTokenizer st = new StringTokenizer(tags, "-+-");
	Vector v1 = makeTokenList(st);
	for(int i=0; i<v1.size(); i++){
	    String item = (v1.elementAt(i)).toString();
	    if(item.startsWith(target)){
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns true only when both tags are present as whole tokens.
     */
    public static boolean findTag2(String tg1, String tg2, BunsetsuInfo bs){
	if(findTag(tg1, bs.tagString) &&
	   findTag(tg2, bs.tagString)){
	    return true;
	}
	else{
	    return false;
	}
    }

    /**
     * Returns true only when all three tags are present as whole tokens.
     */
    public static boolean findTag3(String tg1, String tg2, String tg3, BunsetsuInfo bs){
	if(findTag(tg1, bs.tagString) &&
	   findTag(tg2, bs.tagString) &&
	   findTag(tg3, bs.tagString)){
	    return true;
	}
	else{
	    return false;
	}
    }

    /**
     * Trims every token before it is stored, so spaces around a tag do not affect the exact
     * comparisons in findTag.
     */
    public static Vector makeTokenList(StringTokenizer st){
	Vector TokenList = new Vector();
	while (st.hasMoreTokens()){
	    String token = new String();
	    token = (st.nextToken()).trim();
	    TokenList.addElement(token);
	}
	return TokenList;
    }

    public static void printDataSet(){
	for(int i=0; i<dataSet.size(); i++){
	    Datum data = (Datum)dataSet.elementAt(i);
	    printDatum(data);
	}
    }

    /**
     * Prints one space-separated line per datum, starting with text, sId, bId and dependency and
     * followed by the 0/1 features.
     */
    public static void printDatum(Datum data){
	System.out.println(data.text+" "+data.sId+" "+data.bId+" "+data.dependency+" "+
			   data.emph+" "+ data.emphFL +" "+
			   data.emphDP+" "+ data.wh+" "+
			   data.whFL+" "+
			   data.whDP+" "+data.whBF+" "+data.numWord+" "+
			   data.mainYougen+" "+ data.mainTaigen+" "+
			   data.subConjYougen +" "+ data.subConjTaigen+" "+
			   data.to+" "+data.hobunTo+" "+data.keifuku+" "+
			   data.toMainYougen+" "+data.toMainTaigen+" "+
			   data.toSubConjYougen+" "+data.toSubConjTaigen+" "+
			   data.towa+" "+data.wa+" "+data.ga+" "+data.wo+" "+data.ni+" "+
			   data.teidai+" "+data.para+" "+
			   data.paraST+" "+data.paraPlus1 +" "+
			   data.kakariNo+" "+
			   data.taigen+" "+ data.yougen+" "+
			   data.yougenDou+" "+
			   data.old_new+" "+
			   data.cue+" "+data.cueFL+" "+
			   data.cueDP
			   );
    }

    /**
     * getElementsByTagName returns descendants in document order, so bunsetsu and words keep their
     * input order. ID must parse as an integer.
     */
    public static Vector makeBunsetsuVec(Element bTags, int uNum){
	Vector bunsetsuVec = new Vector();
	NodeList bunsetsuList = bTags.getElementsByTagName("BUNSETSU");
	for (int i=0; i<bunsetsuList.getLength(); i++){
	    Element bunsetsuElement =(Element)bunsetsuList.item(i);
	    BunsetsuInfo newBnstInfo = new BunsetsuInfo();
	    newBnstInfo.sId = uNum;
	    newBnstInfo.bId = Integer.parseInt(bunsetsuElement.getAttribute("ID"));
	    newBnstInfo.dependency = bunsetsuElement.getAttribute("DP");
	    newBnstInfo.tagString = bunsetsuElement.getAttribute("FTS");
	    NodeList wordList = bunsetsuElement.getElementsByTagName("W");
	    String t = new String();
	    Vector wordVec = new Vector(); 
	    for(int j=0; j<wordList.getLength(); j++){
		Element wordElement = (Element)wordList.item(j);
		WordInfo newWordInfo =  new WordInfo();
		newWordInfo.wPOS = wordElement.getAttribute("POS");
		newWordInfo.wLEM = wordElement.getAttribute("LEM");
		// Each W must have a child node; an empty W makes getFirstChild return null and the call
		// throw.
		newWordInfo.word = new String(wordElement.getFirstChild().getNodeValue());
		t=t+newWordInfo.word;
		wordVec.add(newWordInfo);
	    }
	    // text is the words' surface forms joined with nothing between them, which is what the
	    // prefix tests in the check methods look at.
	    newBnstInfo.text = t;
	    newBnstInfo.wordVec = wordVec;
	    bunsetsuVec.add(newBnstInfo);
	}
	return bunsetsuVec;
    }
    
    /**
     * Prints a DATA document with one UTTERANCE per element of utrs. It is a debugging aid and is
     * not called by process.
     */
    public static void printDataXML(Vector utrs){
	System.out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	System.out.println("<DATA>");
	for(int i=0; i<utrs.size(); i++){
	    Vector utr = (Vector)utrs.elementAt(i);
	    printUtteranceXML(utr);
	    }
	System.out.println("</DATA>");
    }
    
    public static void printUtteranceXML(Vector utr){
	System.out.println("<UTTERANCE>");
	    for(int i=0; i<utr.size(); i++){
		BunsetsuInfo bns = (BunsetsuInfo)utr.elementAt(i);
		printBunsetsuXML(bns);
	    }
	System.out.println("</UTTERANCE>");
    }
    
    public static void printBunsetsuXML(BunsetsuInfo bns){
	// Prints values as they are; unlike generateWordString, nothing is escaped here.
	System.out.println("<BUNSETSU sId=\""+bns.sId+"\" bId=\""+bns.bId+"\" >");
	printWordsXML(bns.wordVec);
	System.out.println("</BUNSETSU>");
    }
    
    public static void printWordsXML(Vector wVec){
	for(int i=0; i<wVec.size(); i++){
	    WordInfo wd = (WordInfo)wVec.elementAt(i);
	    System.out.println("<W POS= \""+wd.wPOS+"\" LEM= \""+wd.wLEM+
			       "\" >"+wd.word+"</W>");
	}	
    }

    /**
     * Prints one summary line per bunsetsu for every utterance.
     */
    public static void printUtteranceVec(Vector utrs){
	for(int i=0; i<utrs.size(); i++){
	    Vector bns = (Vector)utrs.elementAt(i);
	    printBunsetsuVec(bns);
	}
    }

    public static void printBunsetsuVec(Vector bns){
	for(int i=0; i<bns.size(); i++){
	    BunsetsuInfo bsi = (BunsetsuInfo)bns.elementAt(i);
	    printBunsetsu(bsi);
	}
    }
 
    public static void printBunsetsu(BunsetsuInfo bsi){
	System.out.println("sId: "+bsi.sId+
			   " bId: "+bsi.bId+
			   " dependency: "+bsi.dependency+
			   " text: "+bsi.text+
			   " tagString: "+bsi.tagString);
    }

    
    /**
     * Prints each entry's bId, text, type, flag and start_end, or NO GESTURE when the list is
     * empty.
     */
    public static void printGesVecT(){
	if(gesList.size() > 0){
	    System.out.println("gesVecSize: "+gesList.size());
	    for(int i=0; i<gesList.size(); i++){
		GesInfo gi = (GesInfo)gesList.elementAt(i);
		System.out.println(gi.data.bId+" "+
				   gi.data.text+" "+gi.type+" "+gi.flag+
				   " "+gi.start_end);
	    }
	}
	else{
	    System.out.println("NO GESTURE");
	}
    }

    /**
     * Expects a four-element Vector holding a Datum, then type, id and start_end as Strings.
     */
    public static void printGes(Vector ges){
	Datum data = (Datum)ges.elementAt(0);
	String type = (String)ges.elementAt(1);
	String id = (String)ges.elementAt(2);
	String se = (String)ges.elementAt(3);
	System.out.println(data.sId+" "+data.bId+" "+
			   data.text+" "+type+" "+id+" "+se);
    }
    
    // Sample

    public static void makeLingObj(Document doc){
	// Prints the root tag, then the FTS of every BUNSETSU in the document, regardless of
	// UTTERANCE, and the text, POS and LEM of each of its W elements.
	Element root = doc.getDocumentElement();
	System.out.println("ROOT: "+root.getTagName());
	NodeList bunsetsuList = root.getElementsByTagName("BUNSETSU");
	for(int i=0; i<bunsetsuList.getLength(); i++){
	    //for every bunsetsu 
	    Element bunsetsuElement = (Element)bunsetsuList.item(i);
	    String bFeatures = bunsetsuElement.getAttribute("FTS");
	    System.out.println("Bunsetsu FTS: "+bFeatures);
	    NodeList wordList = bunsetsuElement.getElementsByTagName("W");
	    for(int j=0; j<wordList.getLength(); j++){
		    //for every word
		    Element wordElement =(Element)wordList.item(j);
		    String wPOS = wordElement.getAttribute("POS");
		    String wLEM = wordElement.getAttribute("LEM");
		    String word = wordElement.getFirstChild().getNodeValue();
		    System.out.println("Word: "+word+
				       " POS: "+wPOS+
				       " LEM: "+wLEM);
		}
	}
    }
    
    /**
     * Passes the Document to XMLBase.pprint and then prints a blank line.
     */
    public static void docPprint(Document dc){
	XMLBase.pprint(dc);
	System.out.println("\n");
    }

    public static void main(String[] args){
	// args[0] is read before the try, so a missing argument is not caught by it.
	String filename = args[0];
	System.out.println("loading "+filename);
	try{
	    BufferedReader reader = new BufferedReader(
	         new InputStreamReader(
		     new FileInputStream(filename),"shift_jis"));
	    
	    // Only the first line is read, decoded as Shift_JIS, so the whole input XML must be on a
	    // single line.
	    String sample = reader.readLine();
	    Document lgDoc = XMLBase.createXMLS(sample);
	    // The returned Document is discarded; the console output printed along the way is the only
	    // visible result.
	    process(lgDoc);
	}catch(Exception e){System.out.println("data loading error 144");}
    }//main
	
    

}//end
