/*
 * Runs the FIXXMLPrint example with System.err captured, then checks that no exception was
 * reported and that exactly four domain-128 GENERIC elements and the field 23 entry were printed.
 */
package com.dortevan.upa.framework.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * FIXXMLPrint prints its samples with their XML (J-X7).
 */
class FixExamplesTest
{
    @Test
    void fixXmlPrintPrintsEachSampleAndItsXml()
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try
        {
            FIXXMLPrint.main(new String[0]);
        }
        finally
        {
            // System.err is restored in finally so later tests write to the real stream even if
            // main throws.
            System.setErr(err);
        }
        String text = printed.toString();
        assertFalse(text.contains("Exiting on exception"), text);
        // A split limit of -1 keeps trailing empty pieces, so pieces minus one counts every match,
        // including one at the very end. For example, "xAxA" split on "A" gives 3 pieces, which
        // means 2 matches.
        assertEquals(4, text.split("<GENERIC domainType=\"128\"", -1).length - 1, text);
        assertTrue(text.contains("<fieldEntry fieldId=\"23\" dataType=\"11\" data=\"IOI-0001\"/>"), text);
    }
}
