package com.ti.dvt.symbolmanager;

/**
 * The host's listener for symbol package events; the host implements it.
 */
public interface ISymbolManager
{
    /**
     * Called by a symbol package with the event number, e.g. 0 when a symbol file was loaded.
     */
    public void symbolPackageEvent(ISymbolPackage symbolPackage, int nEvent);
}
