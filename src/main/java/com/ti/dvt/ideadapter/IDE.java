package com.ti.dvt.ideadapter;

/**
 * The IDE a CPU belongs to. The host hands it in; nothing in this project implements it.
 */
public interface IDE
{
    public boolean isConnected();
}
