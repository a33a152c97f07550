/* Stand-in for the UPA library (written from the project's calls): stream/data state of a message. */
package com.dortevan.upa.codec;

/**
 * A state: stream state, data state, code and text.
 */
public class State
{
    private int streamState;
    private int dataState;
    private int code;
    private final Buffer text = new Buffer();

    State()
    {
    }

    /** Resets every field; the text becomes empty. */
    public void clear()
    {
        streamState = StreamStates.UNSPECIFIED;
        dataState = DataStates.NO_CHANGE;
        code = StateCodes.NONE;
        text.clear();
    }

    /** @return the stream state */
    public int streamState()
    {
        return streamState;
    }

    /** @param s the stream state */
    public void streamState(int s)
    {
        streamState = s;
    }

    /** @return the data state */
    public int dataState()
    {
        return dataState;
    }

    /** @param s the data state */
    public void dataState(int s)
    {
        dataState = s;
    }

    /** @return the state code */
    public int code()
    {
        return code;
    }

    /** @param c the state code */
    public void code(int c)
    {
        code = c;
    }

    /** @return the state's own text Buffer */
    public Buffer text()
    {
        return text;
    }

    /** @param b the text (the view is copied) */
    public void text(Buffer b)
    {
        text.view(b);
    }

    void put(EncodeIterator it)
    {
        it.put8(streamState);
        it.put8(dataState);
        it.put32(code);
        it.putBytes(text);
    }

    void read(DecodeIterator it)
    {
        streamState = it.get8();
        dataState = it.get8();
        code = it.get32();
        it.getBytes(text);
    }

    @Override
    public String toString()
    {
        return "State: " + StreamStates.toString(streamState) + "/" + dataState + "/" + code + " \"" + text + "\"";
    }
}
