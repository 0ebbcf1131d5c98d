/*
 * Guides registration of a new speaker over several turns. It checks permission, asks for and
 * confirms a name, and gathers voice identity vectors from speaker recognition. It then appends a
 * new Speaker with the next free id and saves the speaker list. The state in step, name and
 * temp_idents persists across OnRecognized calls of one session object. Replies that match no
 * expected answer return null and leave step unchanged.
 */
package de.pelsalin.context.sessions;

import de.pelsalin.ai.Parser;
import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.context.ContextSession;
import de.pelsalin.plugins.CoraPlugin;
import de.pelsalin.security.ident.Speaker;
import de.pelsalin.security.ident.SpeakerIdentFunctions;
import de.pelsalin.security.ident.UserLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps: 0 asks for the name, 1 confirms it, 2 to 4 collect one voice sample each, and reaching 5
 * saves the speaker. -1 marks a refusal: the next message ends the session and goes on to the
 * others.
 */
public class RegisterVoiceSession implements ContextSession {
    private int step = 0;
    private String name = "";
    /**
     * Receives the first ident of the recognized speaker for each accepted sample and becomes the
     * new speaker's ident list.
     */
    private List<double[]> temp_idents = new ArrayList<>();

    @Override
    public ReturnMessage InitSession(CoraPlugin.RecognizeEventArgs recognizeEventArgs) {
        // Only changes the wording of the first question; if both phrase groups match, mode 2 wins
        // because it is checked last.
        int registerMode = 0;
        if(Parser.CloseTo(recognizeEventArgs.GetRecognizedText(), "registriere einen neuen nutzer")
                || Parser.CloseTo(recognizeEventArgs.GetRecognizedText(), "ich möchte dir jemanden vorstellen")) {
            registerMode = 1;
        }
        if(Parser.CloseTo(recognizeEventArgs.GetRecognizedText(), "lerne meine stimme")) {
            registerMode = 2;
        }

        if(registerMode > 0) {
            // By operator precedence, this is either a recognized ADMIN or DEVELOPER, or an empty
            // speaker list, so the very first user can register without being recognized.
            if (recognizeEventArgs.GetSpeaker() != null
                    && (recognizeEventArgs.GetSpeaker().userLevel == UserLevel.ADMIN || recognizeEventArgs.GetSpeaker().userLevel == UserLevel.DEVELOPER)
                    || SpeakerIdentFunctions.speakers.size() == 0) {

                if(registerMode == 1)
                    return new ReturnMessage("Okay, und wie heißt diese Person?");
                else
                    return new ReturnMessage("Gerne, wie ist dein Name?");

            } else if(recognizeEventArgs.GetSpeaker() != null && recognizeEventArgs.GetSpeaker().getDisplayName().length() > 0) {
                step = -1;
                return new ReturnMessage("Tut mir leid, " + recognizeEventArgs.GetSpeaker().getDisplayName() + ". Du hast leider nicht die Rechte dafür.");
            } else {
                step = -1;
                return new ReturnMessage("Tut mir leid, ich konnte deine Stimme nicht erkennen. Du hast leider nicht die Rechte dafür.");
            }
        }

        return null;
    }

    @Override
    public ReturnMessage OnRecognized(CoraPlugin.RecognizeEventArgs recognizeEventArgs) {
        ReturnMessage message = null;
        String msg = recognizeEventArgs.GetRecognizedText();

        switch(step) {
            case 0:
                // A name is accepted after an introducing phrase, or when the whole reply is a
                // single word without spaces.
                if(msg.contains("das ist") || msg.contains("er heißt") || msg.contains("sie heißt")
                        || (msg.chars().filter(ch -> ch == ' ').count() == 0)) {
                    String name = msg;
                    // The longer phrases are removed first: "der heißt" contains "er heißt", so
                    // the reverse order would leave a stray "d" in the name.
                    name = name.replace("das ist der", "");
                    name = name.replace("das ist", "");
                    name = name.replace("der heißt", "");
                    name = name.replace("er heißt", "");
                    name = name.replace("sie heißt", "");
                    name = name.trim();

                    if(name.length() > 0) {
                        // Capitalizes only the first letter, so "anna" becomes "Anna".
                        name = name.substring(0,1).toUpperCase() + name.substring(1);
                        this.name = name;
                        step++;
                        name += "? Habe ich das richtig verstanden?";
                        message = new ReturnMessage(name);
                    }
                }
                break;
            case 1:
                // A plain substring test, so any reply containing "ja" anywhere confirms.
                if(msg.contains("ja")) {
                    step++;
                    message = new ReturnMessage("Hallo " + name +", sag doch bitte ein paar Worte damit ich mir deine Stimme merken kann.");
                } else if(msg.contains("nein")) {
                    // "nein anna" has exactly one space and is taken as a corrected name, with
                    // step staying at 1 to confirm again. Any other denial returns to step 0.
                    if(msg.chars().filter(ch -> ch == ' ').count() == 1) {
                        String name = msg.split(" ")[1];
                        name = name.substring(0,1).toUpperCase() + name.substring(1);
                        this.name = name;
                        name += "? Habe ich das richtig verstanden?";
                        message = new ReturnMessage(name);
                    } else {
                        step--;
                        message = new ReturnMessage("Könntest du den Namen nochmal wiederholen?");
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Continues only with a recognized speaker; at step 2 that speaker must carry
                // exactly one ident, while later steps accept any recognized speaker. Otherwise
                // the session stops with an explanation.
                if(recognizeEventArgs.GetSpeaker() == null || !(recognizeEventArgs.GetSpeaker().spk_idents.size() == 1 && step == 2 || step > 2)) {
                    Parser.StopContextSession(recognizeEventArgs);
                    message = new ReturnMessage(recognizeEventArgs.GetSpeaker() == null ? "Tut mir leid, ich konnte deine Stimme nicht erkennen."
                            : "Diese Stimme kenne ich bereits, sie gehört " + recognizeEventArgs.GetSpeaker().name + ".");
                } else {
                    temp_idents.add(recognizeEventArgs.GetSpeaker().spk_idents.get(0));
                    step++;
                    // Steps 2, 3 and 4 each add one sample, so the third accepted sample makes
                    // step 5 and saves the speaker.
                    if(step == 5) {
                        Speaker speaker = new Speaker();
                        speaker.name = name;
                        speaker.spk_idents = temp_idents;
                        // The new id is the highest existing id plus one: ids 1 and 4 give 5, and
                        // an empty list gives 1.
                        int id = 0;
                        for(Speaker spk : SpeakerIdentFunctions.speakers) {
                            if(spk.id > id)
                                id = spk.id;
                        }
                        id++;
                        speaker.id = id;
                        SpeakerIdentFunctions.speakers.add(speaker);
                        SpeakerIdentFunctions.Save();
                        Parser.StopContextSession(recognizeEventArgs);
                        message = new ReturnMessage("Danke, " + name + ". Ich habe mir deine Stimme gemerkt.");
                    } else
                        message = new ReturnMessage("Bitte noch etwas mehr.");
                }
                break;
            case -1:
                // Follows a refusal from InitSession: the session ends and the reply is null, so
                // the message goes on to the other handlers.
                Parser.StopContextSession(recognizeEventArgs);
                break;
        }

        return message;
    }


}
