/*
 * Declares the UI hooks for a connection-side transfer. It reports tips, send and receive progress
 * and speed for each packet, and toasts. Its list of transfer items is keyed by ClientSession,
 * which can be added, removed, updated or cancelled. It also exposes the host Context and whether
 * the host is finishing.
 */
package com.renvanix.ui.transfer;

import android.content.Context;

import com.renvanix.message.IncomingPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.session.ClientSession;

public interface ConnectionCallback {

    void showTip(int id, String content, String speed);

    /**
     * As in the client interface, send progress and speed take an IncomingPacket and receive
     * progress and speed take an OutgoingPacket.
     */
    void updateSendProgress(IncomingPacket packet, int count, int start, int end);

    void updateSendSpeed(IncomingPacket packet, long offset, long packetLength, long speedRatio, long allTime);

    void updateReceiveProgress(OutgoingPacket packet, int count, int start, int end);

    void updateReceiveSpeed(OutgoingPacket packet, long offset, long currLength, long speedRatio, long allTime);

    /**
     * Unlike the client side, items here are keyed by ClientSession.
     */
    void addTransferItem(ClientSession clientSession);

    void removeTransferItem(ClientSession clientSession);

    void showToast(String tips);

    void updateItem(ClientSession session);

    void cancelItem(ClientSession session);

    Context getContext();

    /**
     * Lets the caller skip UI updates when the host is going away.
     */
    boolean isFinishing();

}
