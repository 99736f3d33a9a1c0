// Stand-in replacement of the zkteco4j library, written for SMAttd from the project's own calls
// alone. It is not the original library.
package ps.purelogic.zkteco4j.commands;

/**
 * Reply codes a device can answer with. A refusal is not a code: the terminal returns null for it.
 */
public enum CommandReplyCode {
    /** The device accepted the command. */
    CMD_ACK_OK
}
