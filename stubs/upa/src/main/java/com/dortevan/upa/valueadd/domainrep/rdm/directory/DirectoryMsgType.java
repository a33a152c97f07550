/* Stand-in for the UPA library (written from the project's calls): kinds of source directory messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.directory;

/**
 * Kinds of source directory messages.
 */
public enum DirectoryMsgType
{
    REQUEST,
    REFRESH,
    UPDATE,
    STATUS,
    CLOSE
}
