/* Stand-in for the UPA library (written from the project's calls): close message. */
package com.dortevan.upa.codec;

/**
 * A close message (no members of its own).
 */
public interface CloseMsg extends Msg
{
}
