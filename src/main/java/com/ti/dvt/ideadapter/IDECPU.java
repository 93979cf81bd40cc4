package com.ti.dvt.ideadapter;

/**
 * The target CPU a symbol package is loaded for. The host hands it in; nothing in this project
 * implements it.
 */
public interface IDECPU
{
    /**
     * The IDE the CPU belongs to, or null when there is none.
     */
    public IDE getIDE();

    /**
     * The target's byte order, applied to the reader only while the IDE is connected.
     */
    public boolean isBigEndian();
}
