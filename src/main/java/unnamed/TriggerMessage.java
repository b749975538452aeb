/*
 * Message kinds whose ordinal travels as Message.what to MessageHandler.
 */
package unnamed;

enum TriggerMessage {
    FIRE,
    FIRE_ONE_PARAM
}
