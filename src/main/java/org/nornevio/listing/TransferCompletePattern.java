package org.nornevio.listing;

/**
 * Matches the transfer complete reply text.
 */
public final class TransferCompletePattern extends PatternList {
    public TransferCompletePattern () {
        // Any reply text containing this phrase matches, whatever its case.
        addPattern("TRANSFER COMPLETE");
    }
}
