package com.amazon.epub.reader.swt;

import com.amazon.dalvilix.common.display.SettingsStore;

/**
 * Class to abstract away access to reader preference store.
 */
public class ReaderPreferencesAdapter implements SettingsStore
{
    /** Backing reader wrapper. */
    SWTReader reader;

    /**
     * Create a new instance.
     * @param reader backing store to consult.
     */
    public ReaderPreferencesAdapter( SWTReader reader )
    {
        this.reader = reader;
    }

    /**
     * Get a reader setting.
     * @param name name of the pref to retrieve; must not be null.
     * @param defaultValue default value to use if lookup fails.
     */
    public String getString( String name, String defaultValue )
    {
        // Reads the static preference store, not the reader field.
        return SWTReader.getReaderpreferences().get( name, defaultValue );
    }

    /**
     * Store an updated reader preference.
     * @param name name of the setting to store; must not be null.
     * @param value value to set; must not be null.
     */
    public void putString( String name, String value )
    {
        // Writes to the same static store that getString reads.
        SWTReader.getReaderpreferences().put( name, value );
    }
}
