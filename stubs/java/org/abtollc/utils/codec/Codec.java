// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.utils.codec;

public enum Codec {
    G723, G729, PCMU, PCMA
}
