/*
 * Four shutdown states; this enum attaches no behavior to them.
 */
package com.dorlera.exam.securerenderingengine;

public enum SREShutdownState {
    NOT_TRIGGERED,
    IN_PROGRESS,
    COMPLETE_CLEAN,
    COMPLETE_UNCLEAN
}
