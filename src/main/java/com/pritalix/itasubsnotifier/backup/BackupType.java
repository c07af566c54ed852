package com.pritalix.itasubsnotifier.backup;

import com.pritalix.itasubsnotifier.R;

/**
 * Classe enumeratrice che definisce i due tipi di Backup possibili: manuale o automatico.
 * 
 */
public enum BackupType {
    /*
     * Le due costanti che definiscono i due tipi di backup degli export delle preferenze sono due
     * enumerativi utilizzati per le finalità di scrittura su file (i due caratteri) e anche per
     * riconoscere se l'export è stato effettuato manualmente o automaticamente.
     */
    MANUAL("M", R.string.manual_backup_label),
    /**
     * The identifiers also form the character class of ExportTask.EXPORT_FILE_NAME_REGEX, so
     * adding a type means updating that pattern too.
     */
    AUTOMATIC("A", R.string.automatic_backup_label);

    private String identifier;
    private int textResource;

    private BackupType(String identifier, int resource) {
        this.identifier = identifier;
        this.textResource = resource;
    }
    
    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * @return the textResource
     */
    public int getTextResource() {
        return this.textResource;
    }
    
    /**
     * Returns the constant whose identifier equals the argument exactly and case-sensitively, so
     * "A" gives AUTOMATIC. Any other value, including null, gives null, so callers must check the
     * result.
     */
    public static BackupType getTypeFromIdentifier(String identifier) {
        for (BackupType btype : values()) {
            if (btype.getIdentifier().equals(identifier)) {
                return btype;
            }
        }
        return null;
    }
}
