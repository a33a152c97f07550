/* Stand-in for the UPA library (written from the project's calls): error details of a reactor call or event. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.transport.Error;
import com.dortevan.upa.transport.TransportFactory;

/**
 * A return code, the place it was raised and a transport {@link Error} (never null) with its text.
 */
public class ReactorErrorInfo
{
    private final Error error = TransportFactory.createError();
    private int code = ReactorReturnCodes.SUCCESS;
    private String location;

    ReactorErrorInfo()
    {
    }

    /** Resets to SUCCESS without text. */
    public void clear()
    {
        code = ReactorReturnCodes.SUCCESS;
        location = null;
        error.text(null);
        error.errorId(0);
    }

    /** @return the return code */
    public int code()
    {
        return code;
    }

    /** @return the transport error holding the text; never null */
    public Error error()
    {
        return error;
    }

    /** @return where the error was raised, or null */
    public String location()
    {
        return location;
    }

    /**
     * Fills this error info.
     *
     * @return the code, for returning it
     */
    int set(int code, String location, String text)
    {
        this.code = code;
        this.location = location;
        error.text(text);
        error.errorId(code);
        return code;
    }

    @Override
    public String toString()
    {
        return "ReactorErrorInfo code " + ReactorReturnCodes.toString(code) + " location " + location + " text "
                + error.text();
    }
}
