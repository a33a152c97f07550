/* Stand-in for the UPA library (written from the project's calls): codec return codes. */
package com.dortevan.upa.codec;

/**
 * Return codes of the codec: SUCCESS is 0, errors are negative, END_OF_CONTAINER is positive.
 */
public final class CodecReturnCodes
{
    public static final int SUCCESS = 0;
    public static final int END_OF_CONTAINER = 1;
    public static final int FAILURE = -1;
    public static final int BUFFER_TOO_SMALL = -2;
    public static final int INCOMPLETE_DATA = -3;

    private CodecReturnCodes()
    {
    }

    /**
     * @param code a return code
     * @return its name
     */
    public static String toString(int code)
    {
        switch (code)
        {
            case SUCCESS:
                return "SUCCESS";
            case END_OF_CONTAINER:
                return "END_OF_CONTAINER";
            case FAILURE:
                return "FAILURE";
            case BUFFER_TOO_SMALL:
                return "BUFFER_TOO_SMALL";
            case INCOMPLETE_DATA:
                return "INCOMPLETE_DATA";
            default:
                return "UNKNOWN(" + code + ")";
        }
    }
}
