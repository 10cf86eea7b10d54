/*
 * Callback contract through which connection results, disconnects and raw native tunnel events
 * reach registered observers.
 */
package com.valmevan.lestorage.repository.ppt;

import java.util.Map;

public interface ProxyListener {

    void connectFail(Map<String,String> connectMap);

    void disConnect(String peerId);

    void connecting();

    void reConnecting();

    void connectSuccess(Map<String,String> connectMap);

    void pgEvent(int iEvent,String sParam);
}
