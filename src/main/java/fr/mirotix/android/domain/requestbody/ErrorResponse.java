package fr.mirotix.android.domain.requestbody;

/**
 * Error wrapper.
 * Base object for other domain objects when json has attribute "error"
 */
public class ErrorResponse {
    /**
     * Not serialized by Serializable subclasses, because this class is not Serializable.
     */
    public String error;
}
