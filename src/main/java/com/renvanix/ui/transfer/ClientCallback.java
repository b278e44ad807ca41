/*
 * Declares the UI hooks that a transfer client calls into: status tips, send and receive progress
 * and speed for each packet, registration of a new transfer item bound to a ConnectThread, error,
 * dialog and toast messages, and access to the host Context and its lifecycle.
 */
package com.renvanix.ui.transfer;

import android.content.Context;

import com.renvanix.connection.ConnectThread;
import com.renvanix.message.IncomingPacket;
import com.renvanix.message.OutgoingPacket;

public interface ClientCallback {
    void showTip(int progress, String info, String speed);

    /**
     * Send-side progress and speed take an IncomingPacket, while the receive-side ones take an
     * OutgoingPacket.
     */
    void updateSendProgress(IncomingPacket packet, int count, int start, int end);

    void updateSendSpeed(IncomingPacket packet, long offset, long packetLength, long speedRatio, long allTime);

    void updateReceiveProgress(OutgoingPacket packet, int count, int start, int end);

    void updateReceiveSpeed(OutgoingPacket packet, long offset, long packetLength, long speedRatio, long allTime);

    void addTransferItem(ConnectThread connectThread);

    /**
     * Pairs the message with a port number.
     */
    void showErrorCode(String msg, int port);

    void showDialog(String title, String message, String buttonText);

    void showToast(String tips);

    /**
     * Lets the caller reach Android services without holding the UI itself.
     */
    Context getContext();

    void closeView();

    /**
     * Lets the caller check whether the host is shutting down before it reports anything.
     */
    boolean isFinishing();
}
