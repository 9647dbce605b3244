package com.belmelia.comunidade.listeners;

/**
 * Callback of every DataComm call. It is called from a background thread, so UI work must be
 * posted to the main thread.
 */
public interface ICommFeedback {
    void CommCall(String action, boolean success, Object data);
}
