/*
 * Tests RealSpeakTimeScheduler against a TestServer that speaks Shift_JIS and replies with event
 * lines. The tests check how phoneme codes become visemes and how viseme durations build up the
 * running time at each bookmark. They also check that a refused connection, or one reset before
 * EndStream, reaches the caller as an exception.
 */
package CAST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class RealSpeakTimeSchedulerTest
{
    @Test
    public void scriptTimesVisemesAndGesturesByTheVisemeDurations() throws Exception
    {
        // The sp values are character offsets in the text without bookmarks: どこへ has 3 characters
        // and 行きますか has 5, giving 0, 3 and 8. Phoneme 10 maps to viseme 1, and phoneme 17 maps to
        // viseme 6.
        TestServer tts = new TestServer("Shift_JIS", "Shift_JIS", request -> "BookMark,sn=1,sp=0\n"
                + "Phoneme,sn=1,sp=0,0,0,0,ph=10\nViseme,0,0,du=100\n"
                + "BookMark,sn=1,sp=3\n"
                + "Phoneme,sn=1,sp=3,0,0,0,ph=17\nViseme,0,0,du=200\n"
                + "BookMark,sn=1,sp=8\nEndStream\n");
        String bookmark = "<bookmark mark='Word'/>";

        RealSpeakTimeScheduler scheduler = new RealSpeakTimeScheduler("127.0.0.1", tts.port());
        // The beat opens at the sp=0 bookmark (0.0). It closes at the sp=3 bookmark, after 100 ms:
        // 0.1 × 1.001 = 0.1001. The 200 ms viseme and the sp=8 bookmark add no line.
        assertEquals(Arrays.asList(
                "START " + HitVoiceTimeSchedulerTest.GESTURE + " TIME=0.0",
                "START VISEME type=1 TIME=0.0",
                // each viseme's duration is added and the running time then stretched by 1.001
                "STOP " + HitVoiceTimeSchedulerTest.GESTURE + " TIME=" + (0.1 + 0.1 * 0.001),
                "START VISEME type=6 TIME=" + (0.1 + 0.1 * 0.001)),
                scheduler.process(HitVoiceTimeSchedulerTest.gestures()));
        // "temp;" comes first, then a bookmark before each bunsetsu's text and one bookmark at the
        // end.
        assertEquals("temp;" + bookmark + "どこへ" + bookmark + "行きますか" + bookmark, tts.requests.elementAt(0));
    }

    @Test
    public void anUnreachableServerIsThrownToTheCaller() throws Exception
    {
        // Binding port 0 and closing it leaves a local port with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try
        {
            new RealSpeakTimeScheduler("127.0.0.1", closed.getLocalPort()).process(HitVoiceTimeSchedulerTest.gestures());
            fail();
        }
        catch (ConnectException e)
        {
        }
    }

    @Test
    public void aConnectionResetMidStreamIsThrownNotParsed() throws Exception
    {
        TestServer tts = new TestServer("Shift_JIS", "Shift_JIS", request -> "BookMark,sn=1,sp=0\n"
                + "Phoneme,sn=1,sp=0,0,0,0,ph=10\nViseme,0,0,du=100\nBookMark,sn=1,sp=3\n");
        // With reset set, TestServer closes the socket with a zero linger, which resets the
        // connection. The reply also lacks EndStream, so the scheduler must throw rather than
        // return a partial script.
        tts.reset = true;
        try
        {
            new RealSpeakTimeScheduler("127.0.0.1", tts.port()).process(HitVoiceTimeSchedulerTest.gestures());
            fail();
        }
        catch (IOException e)
        {
        }
    }
}
