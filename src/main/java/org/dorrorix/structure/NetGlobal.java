package org.dorrorix.structure;

/**
 * A constant net of a Graph; it is never placed or routed.
 */
public class NetGlobal extends Net {
}
