/*
 * Nicknames list events; SmileStateMachine.onNicknamesEvent acts only on CANCEL.
 */
package unnamed;

public enum NicknamesEvent {
    CANCEL,
    VIEW_NICKNAMES,
    SEARCH
}
