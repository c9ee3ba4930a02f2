/*
 * Tests HitVoiceTimeScheduler against a TestServer that speaks Shift_JIS and stands in for
 * HitVoice. The tests check the bookmarked request the scheduler sends. They also check the script
 * it builds from the reply, in which gestures start and stop at the times of the bookmarks around
 * their bunsetsu. hitVoice and gestures are shared with HaptekCompilerTest.
 */
package CAST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.w3c.dom.Document;

public class HitVoiceTimeSchedulerTest
{
    /**
     * In the script the gesture attributes come out in alphabetical order: hand, shape, state,
     * type.
     */
    static final String GESTURE = "GESTURE hand=\"r\" shape=\"beat1\" state=\"a\" type=\"beat\"";

    /** The gesture document for どこへ / 行きますか, with a beat on どこへ. */
    static Document gestures() throws Exception
    {
        return AgentBehaviorSelectionModule.process(XMLBase.createXMLS("<DATA><UTTERANCE UID=\"1\">"
                + AgentBehaviorSelectionModuleTest.bs(0, "1D", "文頭-+-体言-+-指示詞", "どこへ")
                + AgentBehaviorSelectionModuleTest.bs(1, "-1D", "文末-+-用言:動", "行きますか") + "</UTTERANCE></DATA>"));
    }

    /** HitVoice's answer: one mora, ｺ, in the first bunsetsu. */
    static TestServer hitVoice() throws Exception
    {
        // The reply is read as "start time, then name and time pairs, then a total". Each entry
        // takes the number before it as its start time: B00 starts at 1500, ｺ at 1500, B01 at 1600
        // and B02 at 1700.
        return new TestServer("Shift_JIS", "Shift_JIS", request -> "1500 B00 1500 ｺ 1600 B01 1700 B02 1900 2000\nEND\n");
    }

    @Test
    public void scriptTimesVisemesAndGesturesByTheBookmarks() throws Exception
    {
        TestServer tts = hitVoice();
        Vector script = new HitVoiceTimeScheduler("127.0.0.1", tts.port()).process("c1", "u1", gestures());

        // The request is cid_uid, then ";", then each bunsetsu's text after its own B-numbered
        // bookmark, with one more bookmark at the end.
        assertEquals("c1_u1;B00どこへB01行きますかB02", tts.requests.elementAt(0));
        // The beat on どこへ starts at B00 (1.5) and stops at B01 (1.6). B01 is listed twice, once on
        // each side of the stop.
        assertEquals(Arrays.asList(
                "START " + GESTURE + " TIME=1.5",
                "START VISEME type=B00 TIME=1.5",
                "START VISEME type=ｺ TIME=1.5",
                "START VISEME type=B01 TIME=1.6",
                "STOP " + GESTURE + " TIME=1.6",
                "START VISEME type=B01 TIME=1.6",
                "START VISEME type=B02 TIME=1.7"), script);
    }

    @Test
    public void aBlankBunsetsuKeepsItsBookmark() throws Exception
    {
        TestServer tts = new TestServer("Shift_JIS", "Shift_JIS", request -> {
            // every bookmark 100 ms after the one before
            String reply = "1000";
            Matcher mark = Pattern.compile("B\\d\\d").matcher(request);
            // Each bookmark's number is 100 ms after the previous one's, starting at 1000. Because
            // times are taken from the preceding number, B02 starts at 1100 and B03 at 1200.
            for (int time = 1000; mark.find(); time += 100)
                reply += " " + mark.group() + " " + time;
            return reply + "\nEND\n";
        });
        Document gestures = AgentBehaviorSelectionModule.process(XMLBase.createXMLS("<DATA><UTTERANCE UID=\"1\">"
                + AgentBehaviorSelectionModuleTest.bs(0, "1D", "", "まあ") + AgentBehaviorSelectionModuleTest.bs(1, "2D", "", " ")
                + AgentBehaviorSelectionModuleTest.bs(2, "-1D", "指示詞", "どこ") + "</UTTERANCE></DATA>"));
        Vector script = new HitVoiceTimeScheduler("127.0.0.1", tts.port()).process("c1", "u1", gestures);

        // The blank bunsetsu sends no text but keeps B02. The bookmarks after it therefore stay
        // aligned with their bunsetsu.
        assertEquals("c1_u1;B00まあB01B02どこB03", tts.requests.elementAt(0));
        // The gesture on どこ runs from B02 (1.1) to B03 (1.2).
        assertTrue(script.toString(), script.contains("START " + GESTURE + " TIME=1.1") && script.contains("STOP " + GESTURE + " TIME=1.2"));
    }
}
