// Stand-in replacement of the zkteco4j library, written for SMAttd from the project's own calls
// alone. It is not the original library.
package ps.purelogic.zkteco4j.commands;

/**
 * A device reply to a command.
 */
public class ZKCommandReply {

    private final CommandReplyCode code;

    public ZKCommandReply(CommandReplyCode code) {
        this.code = code;
    }

    public CommandReplyCode getCode() {
        return code;
    }
}
