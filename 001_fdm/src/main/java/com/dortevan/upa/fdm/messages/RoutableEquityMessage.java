/*
 * Extends the routable FIX message with an equity symbol, a primary RIC and a map of security ids
 * keyed by id type. It reads these either from FIX fields via processFixField or from named
 * encoded values via setNamedValue. It writes them back out as named strings in
 * encodeAdditionalFields. The static block registers the class with the message factory under
 * 32767 when the class is initialised.
 */
package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.encoders.RoutableFixMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;

import java.util.HashMap;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutableEquityMessage extends RoutableFixMessage {

    /**
     * Element name under which the symbol is encoded and recognised on decode.
     */
    private final String Symbol = "05";
    /**
     * Prefix for security id element names. The id type number is appended, as in "SecurityId_7".
     */
    private final String SecurityId = "SecurityId_";

    /**
     * "N/A" is a sentinel: getSymbol falls back to _symbol while _primaryRIC still holds it.
     */
    private String _primaryRIC = "N/A";
    private String _symbol = "N/A";
    private final HashMap<Integer, String> _equitySymbols = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(RoutableEquityMessage.class);

    // Register this message class with the RoutableFixMessageFactory.
    static {
        try {
            RoutableFixMessageFactory.addMessageClass(32767, RoutableEquityMessage.class);
        } catch (FixDomainException fde) {
            // A registration failure is only logged. Class loading still succeeds, but the factory
            // will not know this class.
            logger.error("Unable to install {} for {} in message factory.",
                    RoutableEquityMessage.class.getCanonicalName(), 32767);
        }
    }

    public RoutableEquityMessage() {
        super();
        // Only the no-argument constructor sets the container type. The other constructors leave
        // it to the superclass.
        setContainerType(DataTypes.ELEMENT_LIST);
    }

    public RoutableEquityMessage(final UPAStreamProperties streamParameters) {
        super(streamParameters);
    }

    public RoutableEquityMessage(int msgType) {
        super(msgType);
    }

    public RoutableEquityMessage(int msgType, final UPAStreamProperties streamParameters) {
        super(msgType, streamParameters);
    }

    public RoutableEquityMessage(final String fixString, final char separator)
            throws FixDomainException {
        super();
        // Parses the FIX text with the given separator. commitEquityMessage completes the message
        // afterwards.
        beginFixMessage(fixString, separator);
    }

    public void commitEquityMessage() throws FixDomainException {
        commitFixMessage();
    }

    @Override
    public int getBufferSize() {
        // Estimates size from the string lengths plus 48 bytes per security id. For example, RIC
        // "ABC.N", symbol "N/A" and two ids give super + 5 + 3 + 96.
        return super.getBufferSize()
                + _primaryRIC.length()
                + _symbol.length()
                + (_equitySymbols.size() * 48);
    }


    @Override
    public void encodeAdditionalFields(final RoutableFixMessageEncoder encoder) throws FixDomainException {
        // The encoded symbol is getSymbol's result, so a primary RIC is written under "05".
        // Decoding it back sets _symbol, not _primaryRIC.
        encoder.addString(getSymbol(), Symbol);
        for (Integer key: _equitySymbols.keySet()) {
            String keyName = SecurityId.concat(key.toString());
            encoder.addString(_equitySymbols.get(key), keyName);
        }
    }


    public String getSymbol() {
        return _primaryRIC.equals("N/A") ? _symbol : _primaryRIC;
    }


    @Override
    public String getName() {
        return getSymbol();
    }

    /**
     * This sets the primary RIC rather than _symbol, so it takes precedence in getSymbol unless
     * the value given is "N/A".
     */
    public void setSymbol(String symbol) {
        _primaryRIC = symbol;
    }

    public void addSecurityId(int idType, String securityId) {
        _equitySymbols.put(idType, securityId);
    }

    public Optional<String> getSecurityId(int idType) {
        return Optional.ofNullable(_equitySymbols.get(idType));
    }

    // Decoding Methods
    @Override
    public boolean processFixField(int fid, final String value) {

        // Only tags 55 and 11048 are handled here. Others go to the superclass, and true is
        // returned either way.
        switch(fid) {
            case 55:
                _symbol = value;
                break;

            case 11048:
                _primaryRIC = value;
                break;

            default:
                super.processFixField(fid, value);
                return true;
        }
        return true;
    }


    @Override
    public void setNamedValue(final String name, final Buffer encodedBuffer) {
        if (name.startsWith(SecurityId)) {
            // The id is the text after the first underscore. For example, "SecurityId_12" gives
            // 12. A non-numeric suffix makes parseInt throw NumberFormatException.
            String id = name.substring(name.indexOf('_') + 1);
            Integer idInt = Integer.parseInt(id);
            addSecurityId(idInt, encodedBuffer.toString());
        } else if (name.equals(Symbol)) {
            // Names matching neither the prefix nor "05" are ignored.
            _symbol = encodedBuffer.toString();
        }
    }

    @Override
    public void setNamedValue(final String name, long value) {
        // No numeric fields are expected beyond those handled by the super class.
        logger.trace("Unexpected long value received Name: {} Value: {}", name, value);
    }


    @Override
    public void appendToOutputString(final StringBuilder out) {
        // Both raw fields are shown, including any "N/A" sentinel, before the superclass's output.
        out.append("|Symbol=");
        out.append(_symbol);
        out.append("|PrimaryRIC="); out.append(_primaryRIC); out.append("|");
        super.appendToOutputString(out);
    }

}
