// Chains the modules as the hosting program does: text -> LanguageTaggingModule ->
// AgentBehaviorSelectionModule -> HitVoice or RealSpeak timings -> HaptekCompiler commands.
// Run: java -cp target/classes examples/Pipeline.java KNP_PORT hitvoice|realspeak TTS_PORT TEXT

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Document;

import CAST.AgentBehaviorSelectionModule;
import CAST.HaptekCompiler;
import CAST.HitVoiceTimeScheduler;
import CAST.LanguageTaggingModule;
import CAST.RealSpeakTimeScheduler;

public class Pipeline
{
    public static void main(String[] args) throws Exception
    {
        new LanguageTaggingModule("localhost", Integer.parseInt(args[0]));
        Document tagged = LanguageTaggingModule.process(args[3]);
        Document gestures = AgentBehaviorSelectionModule.process(tagged);

        int ttsPort = Integer.parseInt(args[2]);
        Vector script;
        if (args[1].equals("hitvoice"))
            script = new HitVoiceTimeScheduler("localhost", ttsPort).process("c1", "u1", gestures);
        else
            script = new RealSpeakTimeScheduler("localhost", ttsPort).process(gestures);

        new HaptekCompiler();
        HaptekCompiler.process("c1", "u1", script, new PrintWriter(System.out));
    }
}
