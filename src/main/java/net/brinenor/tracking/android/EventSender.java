package net.brinenor.tracking.android;

/**
 * Sends the queued events.
 */
interface EventSender {
    /**
     * Called from the dispatch timer's thread and from EventQueue.add.
     */
    void flush();
}
