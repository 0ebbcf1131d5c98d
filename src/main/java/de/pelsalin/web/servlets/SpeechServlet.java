/*
 * Handles a message for a valid session. It identifies the speaker from an ident string when one
 * is given, passes the message, token and speaker to Parser.Check, and copies the parts of the
 * resulting ReturnMessage into the reply. An unknown token yields no output object, which
 * ServletHandler sends as "{}".
 */
package de.pelsalin.web.servlets;

import com.sun.net.httpserver.HttpExchange;

import de.pelsalin.ai.Parser;
import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.main.Core;
import de.pelsalin.security.ident.Speaker;
import de.pelsalin.security.ident.SpeakerIdentFunctions;
import de.pelsalin.web.CoraServlet;

public class SpeechServlet extends CoraServlet {

    /**
     * Fields missing from the JSON keep these empty defaults, because Gson fills a
     * default-constructed object.
     */
    public static class InputData {
        public String message = "";
        public String speakerIdent = "";
        public String sessionToken = "";
    }

    public static class OutputData {
        public String speakResponse = "";
        public String displayResponse = "";
        public String command = "";
        public String intent = "";
        public String image = "";

        public OutputData(String speakResponse, String displayResponse, String command, String intent, String image) {
            this.speakResponse = speakResponse;
            this.displayResponse = displayResponse;
            this.command = command;
            this.intent = intent;
            this.image = image;
        }
    }

    @Override
    public Object handleData(HttpExchange exchange, Object data) {
        InputData d = (InputData) data;
        OutputData od = null;
        if (Core.sessionManager.DoesSessionExist(d.sessionToken)) {
            Speaker speaker = null;
            // An empty ident skips identification, so Parser.Check gets a null speaker.
            if (d.speakerIdent.length() > 0) {
                double[] ident = SpeakerIdentFunctions.parseIdent(d.speakerIdent);
                speaker = SpeakerIdentFunctions.identify(ident);
            }
            ReturnMessage returnMessage = Parser.Check(d.sessionToken, d.message, speaker);

            // Each getter result is copied as is, and Gson leaves a null value out of the JSON.
            od = new OutputData(
                    returnMessage.getSpeakString(),
                    returnMessage.getDisplayString(),
                    returnMessage.getCommand(),
                    returnMessage.getIntent(),
                    returnMessage.getImage());
        }

        return od;
    }

}
