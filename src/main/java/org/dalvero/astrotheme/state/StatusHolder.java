/*
 * Holds a task state (completed, active or inactive) for subclasses to set and read.
 */
package org.dalvero.astrotheme.state;

public class StatusHolder {
    public enum TaskState {COMPLETED, ACTIVE, INACTIVE};
    protected TaskState state;
}
