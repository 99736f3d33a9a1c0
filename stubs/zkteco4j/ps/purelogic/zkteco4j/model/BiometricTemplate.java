// Stand-in replacement of the zkteco4j library, written for SMAttd from the project's own calls
// alone. It is not the original library.
package ps.purelogic.zkteco4j.model;

/**
 * A fingerprint (finger 0-9) or face (index 50, or the legacy slot 0 of the face store) template.
 * {@code userId} is the device UID as text in bulk downloads and the PIN elsewhere.
 */
public class BiometricTemplate {

    private String userId;
    private int fingerId;
    private byte[] templateData;
    private String templateBase64;
    /** Kept on the client only; the device stores every template as valid. */
    private int flag;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getFingerId() {
        return fingerId;
    }

    public void setFingerId(int fingerId) {
        this.fingerId = fingerId;
    }

    public byte[] getTemplateData() {
        return templateData;
    }

    public void setTemplateData(byte[] templateData) {
        this.templateData = templateData;
    }

    public String getTemplateBase64() {
        return templateBase64;
    }

    public void setTemplateBase64(String templateBase64) {
        this.templateBase64 = templateBase64;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
