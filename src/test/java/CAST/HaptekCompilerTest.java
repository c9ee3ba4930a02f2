/*
 * Checks how HaptekCompiler turns script lines into timed \setswitch commands, using hand-written
 * lines and also a script that HitVoiceTimeScheduler builds against a stub HitVoice server. Each
 * test constructs a HaptekCompiler before calling the static process, as Pipeline does.
 */
package CAST;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class HaptekCompilerTest
{
    @Test
    public void visemesBecomeSwitchCommandsBookmarksAreSkippedOtherLinesPass()
    {
        new HaptekCompiler();
        // TIME is in seconds; 1.2344 becomes 1234 ms. The viseme ｱ maps to aa. B01 and the unknown
        // viseme xxx produce no command. A START GESTURE line keeps only its type, and a STOP
        // GESTURE line sets its shape to off. The STOP VISEME line passes through unchanged.
        Vector script = new Vector(Arrays.asList(
                "START VISEME type=ｱ TIME=1.2344",
                "START VISEME type=B01 TIME=1.3",
                "START VISEME type=xxx TIME=1.4",
                "START GESTURE hand=\"null\" shape=\"null\" state=\"null\" type=\"contrast\" TIME=0.5",
                "STOP GESTURE hand=\"r\" shape=\"beat1\" state=\"a\" type=\"contrast@1\" TIME=0.7",
                "STOP VISEME type=ｱ TIME=1.5"));
        assertEquals(Arrays.asList(
                "1234 \\setswitch [switch= visemes state= aa]",
                "500 \\setswitch [START contrast]",
                "700 \\setswitch [switch= beat1 state= off]",
                "STOP VISEME type=ｱ TIME=1.5"), HaptekCompiler.process("c1", "u1", script));

        StringWriter written = new StringWriter();
        HaptekCompiler.process("c1", "u1", script, new PrintWriter(written));
        // The writer form prints the same list with one command per line, each ending in CRLF.
        assertEquals("1234 \\setswitch [switch= visemes state= aa]\r\n500 \\setswitch [START contrast]\r\n"
                + "700 \\setswitch [switch= beat1 state= off]\r\nSTOP VISEME type=ｱ TIME=1.5\r\n", written.toString());
    }

    @Test
    public void gesturesChosenForTheTextBecomeSwitchCommands() throws Exception
    {
        TestServer tts = HitVoiceTimeSchedulerTest.hitVoice();
        Vector script = new HitVoiceTimeScheduler("127.0.0.1", tts.port()).process("c1", "u1", HitVoiceTimeSchedulerTest.gestures());
        new HaptekCompiler();

        // The bookmark visemes B00, B01 and B02 all vanish from the script. What remains is the
        // beat start at 1500, ｺ as ow, and the beat stop at 1600.
        assertEquals(Arrays.asList(
                "1500 \\setswitch [switch= beat1 state= a]",
                "1500 \\setswitch [switch= visemes state= ow]",
                "1600 \\setswitch [switch= beat1 state= off]"), HaptekCompiler.process("c1", "u1", script));
    }
}
