// Stand-in replacement of the zkteco4j library, written for SMAttd from the project's own calls
// alone. It is not the original library.
package ps.purelogic.zkteco4j.model;

import java.util.Date;

/**
 * One punch stored on the device.
 */
public class AttendanceRecord {

    private final String userId;
    private final Date timestamp;
    private final int verificationMethod;
    private final int operationType;

    /**
     * @param userId the user's PIN
     * @param timestamp device local time, in the JVM's default zone
     * @param verificationMethod 0 password, 1 finger, 2 card, 15 face
     * @param operationType 0 in, 1 out, 2-5 break/overtime
     */
    public AttendanceRecord(String userId, Date timestamp, int verificationMethod, int operationType) {
        this.userId = userId;
        this.timestamp = timestamp;
        this.verificationMethod = verificationMethod;
        this.operationType = operationType;
    }

    public String getUserId() {
        return userId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getVerificationMethod() {
        return verificationMethod;
    }

    public int getOperationType() {
        return operationType;
    }
}
