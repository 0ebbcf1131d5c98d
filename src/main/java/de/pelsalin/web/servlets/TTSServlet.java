/*
 * Speaks text for a valid session. It writes a WAV file under files/audio with the shared
 * synthesizer and returns the file's relative path, which a client fetches once at "/" plus that
 * path. An unknown token gets no output object.
 */
package de.pelsalin.web.servlets;

import com.sun.net.httpserver.HttpExchange;

import de.pelsalin.main.Core;
import de.pelsalin.tts.TextToSpeech;
import de.pelsalin.web.CoraServlet;

import java.io.File;
import java.util.UUID;

public class TTSServlet extends CoraServlet {

    public static class InputData {
        public String text = "";
        public String sessionToken = "";
    }

    public static class OutputData {
        public String url = "";
        public OutputData(String url) {
            this.url = url;
        }
    }

    /**
     * Counts the files requested from this instance and prefixes each file name; the UUID keeps
     * names distinct.
     */
    private int id = 0;
    private static TextToSpeech tts = new TextToSpeech();

    @Override
    public Object handleData(HttpExchange exchange, Object data) {
        if (tts == null)
            tts = new TextToSpeech();
        InputData d = (InputData) data;
        OutputData od = null;
        if (Core.sessionManager.DoesSessionExist(d.sessionToken)) {
            File file = new File("files/audio/");
            file.mkdirs();
            // With id 0 this gives "files/audio/0_<uuid>.wav".
            String fileName = "files/audio/" + id + "_" + UUID.randomUUID().toString() + ".wav";
            tts.speak(d.text, fileName);
            od = new OutputData(fileName);
            id++;
        }

        return od;
    }

}
