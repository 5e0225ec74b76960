package app.model;

/** The envelope of every server answer: a code (0 is success), a message and the data. */
public class ApiResponse<T> {
    public int code;
    public String message;
    public T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
