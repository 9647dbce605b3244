package com.belmelia.comunidade.listeners;

import com.belmelia.comunidade.data.Moraqui;

import java.util.List;

/**
 * Receives the mor'aqui list once it has been read from the database, on the main thread.
 */
public interface MoraquiListListener {
    void onTaskListener(List<Moraqui> moraquis);
}
