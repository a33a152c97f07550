/* Stand-in for the UPA library (written from the project's calls): error details filled by failing calls. */
package com.dortevan.upa.transport;

/**
 * Error id and text.
 */
public class Error
{
    private int errorId;
    private String text = "";

    /** @return the error id */
    public int errorId()
    {
        return errorId;
    }

    /** @param id the error id */
    public void errorId(int id)
    {
        errorId = id;
    }

    /** @return the error text (never null) */
    public String text()
    {
        return text;
    }

    /** @param t the error text */
    public void text(String t)
    {
        text = t == null ? "" : t;
    }

    @Override
    public String toString()
    {
        return "Error " + errorId + ": " + text;
    }
}
