// Stand-in replacement of the zkteco4j library, written for SMAttd from the project's own calls
// alone. It is not the original library.
package ps.purelogic.zkteco4j.commands;

import java.util.Date;

/**
 * Reply to a clock read: the device's local time as a Date in the JVM's default zone.
 */
public class GetTimeReply extends ZKCommandReply {

    private final Date deviceDate;

    public GetTimeReply(CommandReplyCode code, Date deviceDate) {
        super(code);
        this.deviceDate = deviceDate;
    }

    public Date getDeviceDate() {
        return deviceDate;
    }
}
