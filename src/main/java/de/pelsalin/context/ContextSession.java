/*
 * Callbacks a multi-turn conversation receives when it starts, on each recognized utterance and
 * when it stops. Every default returns null, so an implementation overrides only the events it
 * handles.
 */
package de.pelsalin.context;

import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.plugins.CoraPlugin;

public interface ContextSession {
    public default ReturnMessage InitSession(CoraPlugin.RecognizeEventArgs recognizeEventArgs) { return null; }
    public default ReturnMessage OnRecognized(CoraPlugin.RecognizeEventArgs recognizeEventArgs) { return null; }
    public default ReturnMessage OnStopped(CoraPlugin.RecognizeEventArgs recognizeEventArgs) { return null; }
}
